/*
 * Screen for a route search: it collects start and end place names with optional street addresses,
 * sends a "map"/"searchroute" request and handles the reply. Form rows with ids 1 to 4 open the
 * text boxes, and id 5 submits through submitSearch. The reply comes back to onSelect(DataMap),
 * which opens a RoutePageCanvas on a unique match or lists candidates through showCandidates. A
 * picked candidate returns to onAction, which sends the request again with that point's
 * coordinates. The shared results field links each reply to the candidate choices, and the start
 * fields carry a start choice across a later end choice. The constructor that takes a DataMap
 * skips the form and submits a saved search at once.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The form for "get route" search.
 * Accepts the search phrase and executes the search.
 */
public final class RouteSearchForm extends MenuScreen2 implements Callback {

    /**
     * These boxes hold the typed values; submitSearch reads them on each form submit, and onSelect
     * copies them to the session after a unique match.
     */
    private TextBox startPlaceBox = null;
    private TextBox startStreetBox = null;
    private TextBox endPlaceBox = null;
    private TextBox endStreetBox = null;

    /**
     * Latest reply from the server; showCandidates and the candidate branches of onAction read
     * numbered rows from it, so it must be set before any candidate id arrives.
     */
    private DataMap results = null;

    /**
     * When true, onSelect skips storing the boxes in the session and the route page is given
     * "ownInfo" instead of "MapSearchScreen".
     */
    public boolean fromSaved = false;

    // selected start point, populated during start point selection
    private String startCity = null;
    /**
     * Set only when a start candidate is picked while several end candidates remain, so they can
     * be sent together with the end point chosen later.
     */
    private String startX = null;
    private String startY = null;

    public static Class
        searchFormClass,
        secondaryClass;

    /**
     * @param midlet
     *            the midlet this screen was created in
     */
    public RouteSearchForm(com.eltavio.service.midlet.EltavioMidlet midlet) {
        super(midlet, true);

        // Each box takes up to 40 characters of any kind; buildForm attaches them to the form rows
        // with ids 1 to 4.
        startPlaceBox = new TextBox("Paikannimi", "", 40, TextField.ANY);
        startStreetBox = new TextBox("Katuosoite", "", 40, TextField.ANY);
        endPlaceBox = new TextBox("Paikannimi", "", 40, TextField.ANY);
        endStreetBox = new TextBox("Katuosoite", "", 40, TextField.ANY);

        buildForm();
    }

    /**
     * @param midlet
     *            the midlet this screen was created in
     */
    public RouteSearchForm(com.eltavio.service.midlet.EltavioMidlet midlet, DataMap sel) {
        super(midlet, true);

        // The saved-search path never calls buildForm. The text boxes hold the saved places, as
        // submitSearch sends them again when a candidate is picked. fromSaved keeps onSelect from
        // storing them as the last route search.
        fromSaved = true;
        startPlaceBox = new TextBox("Paikannimi", (String) sel.get("1.sc"), 40, TextField.ANY);
        // Street and number are joined with a space, e.g. "Main" and "5" give "Main 5"; with no
        // street the box is empty even if a number is present.
        startStreetBox = new TextBox("Katuosoite", sel.get("1.ss") != null ? sel.get("1.ss")+(sel.get("1.ssno") != null ? (" "+sel.get("1.ssno")) : "") : "", 40, TextField.ANY);
        endPlaceBox = new TextBox("Paikannimi", (String) sel.get("1.ec"), 40, TextField.ANY);
        endStreetBox = new TextBox("Katuosoite", sel.get("1.es") != null ? sel.get("1.es")+(sel.get("1.esno") != null ? (" "+sel.get("1.esno")) : "") : "", 40, TextField.ANY);

        // Sends at once with no advert; the request is built from sel, so the box contents are not
        // read for this first request.
        submitSearch(false, sel, null, null, null, null, null, null);
    }

    public final void onAction(ImageTextItem item) {
        // Ids 1 to 4 open a box, 5 submits, above 1000 is an end candidate and 101 to 1000 is a
        // start candidate; the check for 1000 must come first, since those ids also exceed 100.
        int cmdId = item.index;
        switch (cmdId) {
        case 1:
            Display.getDisplay(midlet).setCurrent(startPlaceBox);
            break;
        case 2:
            Display.getDisplay(midlet).setCurrent(startStreetBox);
            break;
        case 3:
            Display.getDisplay(midlet).setCurrent(endPlaceBox);
            break;
        case 4:
            Display.getDisplay(midlet).setCurrent(endStreetBox);
            break;
        case 5:
            submitSearch(true, null, null, null, null, null, null, null);
            break;
        default:
            if (cmdId > 1000) { // end point selection
                // Rows are 1-based, e.g. item 1003 gives row 3 and reads "3.ex", "3.ey" and
                // "3.ecityName".
                int row = cmdId-1000;

                // The stored start values are still null if the start was unique, and then
                // submitSearch adds no start coordinates.
                submitSearch(false, null, startX, startY, startCity,
                             (String) results.get(row+".ex"),
                             (String) results.get(row+".ey"),
                             (String) results.get(row+".ecityName"));
            } else if (cmdId > 100) { // start point selection
                int row = cmdId-100;

                // Read from the same reply that produced the list; parseInt throws
                // NumberFormatException if the value is missing or not numeric.
                int endCount = Integer.parseInt((String) results.get("ecount"));

                // With several end candidates the start choice is kept in fields while the end
                // list is shown; otherwise one request with the start coordinates is enough.
                if (endCount > 1) {
                    startCity = (String) results.get(row+".scityName");
                    startX = (String) results.get(row+".sx");
                    startY = (String) results.get(row+".sy");

                    askEndPoint();
                } else {
                    submitSearch(false, null,
                                 (String) results.get(row+".sx"),
                                 (String) results.get(row+".sy"),
                                 (String) results.get(row+".scityName"),
                                 null, null, null);
                }
            }
        }
    }

    public final void onSelect(ImageTextItem item) {
        // A candidate row (100 and up) goes back to the route search, the form itself to the map
        // search; the main version has both on its MapSearchScreen.
        if (item.index >= 100) {
            com.eltavio.service.midlet.EltavioMidlet.showScreen("MapSearchScreen", midlet);
        } else {
            com.eltavio.service.midlet.EltavioMidlet.showScreen("MapSearchScreen", midlet);
        }
    }

    /**
     * Initiates the search. If the required place names are missing, an alert is shown.
     */
    public final void submitSearch(boolean showAd, DataMap sel, String sx, String sy, String scity, String ex, String ey, String ecity) {
        DataMap params = new DataMap();

        params.setService("map");
        params.setAction("searchroute");

        // Saved path: place names come straight from sel, and street and number are joined as the
        // constructor does it.
        if (sel != null) {
            params.put("startCity", sel.get("1.sc"));
            if (sel.get("1.ss") != null) {
                params.put("startAddress", sel.get("1.ss")+(sel.get("1.ssno") != null ? (" "+sel.get("1.ssno")) : ""));
            }

            params.put("endCity", sel.get("1.ec"));
            if (sel.get("1.es") != null) {
                params.put("endAddress", sel.get("1.es")+(sel.get("1.esno") != null ? (" "+sel.get("1.esno")) : ""));
            }
        } else {
            String sp = startPlaceBox.getString();
            String ep = endPlaceBox.getString();

            // check required fields
            if (sp == null || sp.trim().length() == 0 || ep == null || ep.trim().length() == 0) {
                Alert a = midlet.createInfoAlert("Hakuehdot", "Et ole syöttänyt paikannimiä alku- ja loppupisteisiin.");
                midlet.showAlert(a, this);
                return;
            } else {
                String ss = startStreetBox.getString();
                String es = endStreetBox.getString();

                params.put("startCity", sp);
                if (ss != null && ss.trim().length() > 0) {
                    params.put("startAddress", ss);
                }

                // Start coordinates, once chosen, go along with the typed start place, so the
                // server can use the chosen start instead of searching for it again.
                if (sx != null) {
                    params.put("selectedStartCity", scity);
                    params.put("sx", sx);
                    params.put("sy", sy);
                }

                params.put("endCity", ep);
                if (es != null && es.trim().length() > 0) {
                    params.put("endAddress", es);
                }

                if (ex != null) {
                    params.put("selectedEndCity", ecity);
                    params.put("ex", ex);
                    params.put("ey", ey);
                }
            }
        }

        // The overlay stays until onSelect or onStringSelect clears it.
        hasOverlay = true;
        // Only the "Hae" action passes true, so saved searches and candidate re-submits send no
        // advert.
        if (showAd) {
            midlet.showAdvert(this);
            midlet.attachAdvert(params);
        }
        repaint();
        // This object is passed as the Callback, and the reply is handled by its onSelect(DataMap)
        // or onStringSelect.
        midlet.sendRequest(params, this);
    }

    public final void onSelect(DataMap result) {
        // Without a session the login flow is started; results is not updated and the overlay is
        // not cleared here.
        if (result.get("nosession") != null) {
            midlet.ensureLoggedIn(null, this, false, true);
        } else {
            midlet.waitForAdvert();
            // Stored before the counts are checked, so that candidate ids handled later in
            // onAction read rows from this reply.
            results = result;

            hasOverlay = false;

            int scount = Integer.parseInt((String) result.get("scount"));
            int ecount = Integer.parseInt((String) result.get("ecount"));

            // two fields
            switch (scount) {
            case 0:
                switch (ecount) {
                case 0:
                    midlet.showAlert(midlet.createInfoAlert("Ei osumia", "Haulla ei löytynyt hakutuloksia."), this);
                    Display.getDisplay(midlet).setCurrent(this);
                    break;
                default:
                    midlet.showAlert(midlet.createInfoAlert("Ei osumia", "Alkupistettä ei löytynyt."), this);
                    Display.getDisplay(midlet).setCurrent(this);
                }
                break;
            case 1:
                switch (ecount) {
                case 0:
                    midlet.showAlert(midlet.createInfoAlert("Ei osumia", "Loppupistettä ei löytynyt."), this);
                    Display.getDisplay(midlet).setCurrent(this);
                    break;
                case 1:
                    // ok
                    String st = (String) result.get("sstreet");
                    String et = (String) result.get("estreet");

                    // Street statuses "partial" and "failed" are checked separately, and each
                    // matching case shows an info alert about which point falls back to a coarser
                    // location before the route opens.
                    if ("partial".equals(st)) {
                        if ("partial".equals(et)) {
                            midlet.showAlert(midlet.createInfoAlert("Osuma", "Alku- ja loppupisteen katunumeroita ei löytynyt tai niitä ei annettu. Reitti näytetään antamasi katujen keskipisteiden mukaan."), this);
                        } else {
                            midlet.showAlert(midlet.createInfoAlert("Osuma", "Alkupisteen katunumeroa ei löytynyt tai sitä ei annettu. Reitti näytetään antamasi kadun keskipisteen mukaan."), this);
                        }
                    } else if ("partial".equals(et)) {
                        midlet.showAlert(midlet.createInfoAlert("Osuma", "Loppupisteen katunumeroa ei löytynyt tai sitä ei annettu. Reitti näytetään antamasi kadun keskipisteen mukaan."), this);
                    }

                    if ("failed".equals(st)) {
                        if ("failed".equals(et)) {
                            midlet.showAlert(midlet.createInfoAlert("Osuma", "Antamiasi katuja ei löytynyt, reitti näytetään paikannimien perusteella."), this);
                        } else {
                            midlet.showAlert(midlet.createInfoAlert("Osuma", "Alkupisteen katua ei löytynyt, reitti näytetään paikannimen perusteella."), this);
                        }
                    } else if ("failed".equals(et)) {
                        midlet.showAlert(midlet.createInfoAlert("Osuma", "Loppupisteen katua ei löytynyt, reitti näytetään paikannimen perusteella."), this);
                    }

                    // save this search
                    if (!fromSaved) {
                        midlet.putSession("route.sp", startPlaceBox.getString());
                        midlet.putSession("route.ss", startStreetBox.getString());
                        midlet.putSession("route.ep", endPlaceBox.getString());
                        midlet.putSession("route.es", endStreetBox.getString());
                    }

                    // The second argument differs for saved searches and for typed searches.
                    Display.getDisplay(midlet).setCurrent(new RoutePageCanvas(midlet, fromSaved ? "ownInfo" : "MapSearchScreen", result));
                    break;
                default:
                    // The candidate list is built first, so the screen set below shows it under
                    // the alert.
                    askEndPoint();

                    midlet.showAlert(midlet.createInfoAlert("Useita osumia", "Loppupisteen paikka kohdistui useampaan paikannimeen. Tarkenna valitsemalla seuraavasta listasta."), this);
                    Display.getDisplay(midlet).setCurrent(this);
                }
                break;
            default:
                switch (ecount) {
                case 0:
                    midlet.showAlert(midlet.createInfoAlert("Ei osumia", "Loppupistettä ei löytynyt."), this);
                    Display.getDisplay(midlet).setCurrent(this);
                    break;
                case 1:
                    askStartPoint();
                    midlet.showAlert(midlet.createInfoAlert("Useita osumia", "Alkupisteen paikka kohdistui useampaan paikannimeen. Tarkenna valitsemalla seuraavasta listasta."), this);
                    Display.getDisplay(midlet).setCurrent(this);
                    break;
                default:
                    askStartPoint();
                    midlet.showAlert(midlet.createInfoAlert("Useita osumia", "Antamasi paikat kohdistuivat useisiin paikannimiin. Tarkenna valitsemalla seuraavasta listasta."), this);
                    Display.getDisplay(midlet).setCurrent(this);
                }
            }
        }
    }

    public final void onStringSelect(String text) {
        // A text reply returns to this screen, clears the overlay and shows the search error.
        Display.getDisplay(midlet).setCurrent(this);
        hasOverlay = false;
        midlet.showSearchError();
    }

    /**
     * Shows start point candidates.
     */
    public final void askStartPoint() {
        // Start ids become 101, 102 and so on, end ids 1001 and on, which keeps them apart from
        // the form ids 1 to 5.
        showCandidates("Valitse alkupiste:", "s", 100);
    }

    /**
     * Shows end point candidates.
     */
    public final void askEndPoint() {
        showCandidates("Valitse loppupiste:", "e", 1000);
    }

    /**
     * Shows candidates for the view.
     */
    public final void showCandidates(String header, String type, int minId) {
        String city;

        // Clearing items drops the previous form or list before the new rows are added.
        items = null;
        addSubMenu("Reitit", false, true);

        addTextItem(header);
        addEmptyItem();

        int i = 1;
        // Rows are read from 1 upward until the first missing key, e.g. "1.sc", "2.sc"; a gap in
        // the numbering ends the list.
        while ((city = (String) results.get(i+"."+type+"c")) != null) {
            // Item id is minId plus the row, which onAction turns back into the row number.
            ImageTextItem item = new ImageTextItem(this, minId+i, (String) results.get(i+"."+type+"c"), "Valitse", "Takaisin", null, false, true, com.eltavio.service.midlet.EltavioMidlet.smallFont, 0);
            item.layoutMode = ImageTextItem.LAYOUT_WRAPPED;
            addItem(item);
            i++;
        }

        updateHeader();
        repaint();
    }

    /**
     * Builds the initial input form.
     */
    public final void buildForm() {
        items = null;
        addSubMenu("Reitit", false, true);

        addTextItem("Alkupiste:");

        // The session values fill the rows here, before clearSession below empties the session.
        addTextInputItem(" Paikannimi *: ", 1, com.eltavio.service.midlet.EltavioMidlet.smallFont, 0, startPlaceBox, midlet.getSessionString("route.sp"));
        addTextInputItem(" Katuosoite: ", 2, com.eltavio.service.midlet.EltavioMidlet.smallFont, 0, startStreetBox, midlet.getSessionString("route.ss"));

        addTextItem("Loppupiste:");

        addTextInputItem(" Paikannimi *: ", 3, com.eltavio.service.midlet.EltavioMidlet.smallFont, 0, endPlaceBox, midlet.getSessionString("route.ep"));
        addTextInputItem(" Katuosoite: ", 4, com.eltavio.service.midlet.EltavioMidlet.smallFont, 0, endStreetBox, midlet.getSessionString("route.es"));

        // Id 5 is the only one that reaches submitSearch with the advert shown.
        addActionItemStyled("Hae", 5, "Hae", "Takaisin", com.eltavio.service.midlet.EltavioMidlet.underlinedFont, 0);

        // Runs after all four session values are read; calling it earlier would leave the rows
        // without their saved text.
        midlet.clearSession();
        updateHeader();
        repaint();
    }


    /**
     * Wraps the checked ClassNotFoundException in a NoClassDefFoundError with the same message, so
     * callers need no try block.
     */
    public static final Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
