/*
 * Runs the map search flow on one menu canvas: a form collects a place name and an optional
 * street, search sends a map/search request, and onSelect(DataMap) branches on the reply's count
 * to show an alert, a map, a nearby-services list or a city-choice list. Each view is rebuilt in
 * place by clearing items and re-adding entries. Item ids encode which row was pressed: 1 to 5 for
 * fixed entries, 100 plus a position for cities, and 200 plus a service id for services. The
 * result field holds the last reply, and every view reads its keys from it; choosingCity and
 * awaitingDetail tell the shared reply handler which request is answering.
 */
package unnamed;

import com.eltavio.service.midlet.EltavioMidlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class MapSearchScreen extends MenuScreen2 implements Callback {

    /**
     * Both text boxes are created once per screen and reused, so their contents survive switching
     * between views; search reads the place and street from them.
     */
    private TextBox placeBox = null;
    private TextBox streetBox = null;
    /**
     * Last search reply; the services list, the city list and the map launch all read indexed keys
     * such as "1.city" or "2.x" from it.
     */
    private DataMap result = null;
    /**
     * True only while the city list is shown; it stops onSelect(DataMap) from waiting for an
     * advert on the follow-up search.
     */
    private boolean choosingCity = false;
    /**
     * Set when a nearby service is opened, so the next reply goes to a company screen instead of
     * search-result handling; onStringSelect resets it.
     */
    private boolean awaitingDetail = false;

    public MapSearchScreen(EltavioMidlet midlet) {
        super(midlet, true);
        // Each box accepts any text of up to 40 characters.
        placeBox = new TextBox("Paikannimi", "", 40, TextField.ANY);
        streetBox = new TextBox("Katuosoite", "", 40, TextField.ANY);
        // onAction stores "mapResult" before leaving for the map or a service detail, so
        // coming back rebuilds the list from it. The session is cleared once the result is taken.
        if (midlet.getSessionObject("mapResult") != null) {
            result = (DataMap) midlet.getSessionObject("mapResult");
            midlet.clearSession();
            showNearbyServices();

        } else {
            showSearchForm();

        }

    }

    /**
     * Rebuilds the entry form with ids 1 to 4; the text items are prefilled from the session keys
     * that search stores, so returning to the form keeps the last input.
     */
    private void showSearchForm() {
        items = null;
        choosingCity = false;
        showIcons = true;
        addSubMenu("Kartat", false, true);
        addTextInputItem("Paikannimi *: ", 1, EltavioMidlet.smallFont, 0, placeBox, midlet.getSessionString("map.place"));
        addTextInputItem("Katuosoite: ", 2, EltavioMidlet.smallFont, 0, streetBox, midlet.getSessionString("map.street"));
        addActionItemStyled("Hae kartta", 3, "Hae kartta", "Takaisin", EltavioMidlet.underlinedFont, 0);
        addEmptyItem();
        addActionItemStyled("Hae reittiä", 4, "Hae reittiä", "Takaisin", EltavioMidlet.underlinedFont, 0);
        updateHeader();
        repaint();
    }

    /**
     * Lists the single hit's city and the services near it. Services are read from zero-based
     * keys, while the city comes from "1.city", and result must hold total_count as a decimal
     * string. With total_count "2" and ids "14" and "7", the rows get ids 214 and 207, which
     * onAction maps back to service ids 14 and 7.
     */
    private void showNearbyServices() {
        items = null;
        choosingCity = false;
        showIcons = false;
        addSubMenu("Kartat", false, true);
        addStyledItem((String) result.get("1.city"), EltavioMidlet.footerFont, 0xFF0000);
        addActionItemStyled("Siirry kartalle", 5, "Näytä", "Takaisin", EltavioMidlet.underlinedFont, 0);
        addEmptyItem();
        addStyledItem("Lähimmät palvelut:", EltavioMidlet.footerFont, 0);
        int count = Integer.parseInt((String) result.get("total_count"));

        // service item ids are offset by 200
        for (int i = 0; i < count; i++) {
            addActionItemStyled("- " + (String) result.get(i + ".title"), 200 + Integer.parseInt((String) result
                                .get(i + ".id")), "Näytä", "Takaisin", EltavioMidlet.smallFont, 0xFF0000);
        }
        updateHeader();
        repaint();
    }

    /**
     * Lists the candidate places from one-based keys and stops at the first index without a
     * ".city" value, so a gap ends the list there. The third candidate gets id 103, which onAction
     * turns back into the key prefix "3." for its coordinates.
     */
    private void showCitySelection() {
        items = null;
        choosingCity = true;
        showIcons = true;
        addSubMenu("Kartat", false, true);
        addTextItem("Valitse:");
        addEmptyItem();
        // city item ids are offset by 100
        for (int i = 1; true; i++) {
            String city = (String) result.get(i + ".city");
            if (city == null) {
                break;
            }
            ImageTextItem item = new ImageTextItem(this, 100 + i,
                    (String) result.get(i + ".city"), "Valitse", "Takaisin", null, false, true,
                    EltavioMidlet.smallFont, 0);
            item.layoutMode = ImageTextItem.LAYOUT_WRAPPED;
            addItem(item);
        }

        updateHeader();
        repaint();
        // Made current explicitly because onSelect(DataMap) calls this from the reply path and may
        // then show an alert over it.
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Primary action of each item, chosen by its id; ids 1 to 5 are the fixed form and result
     * entries, and the rest are decoded from their offsets.
     */
    public final void onAction(ImageTextItem item) {
        switch (item.index) {

        case 1: // place
            Display.getDisplay(midlet).setCurrent(placeBox);
            break;

        case 2: // street
            Display.getDisplay(midlet).setCurrent(streetBox);
            break;

        case 3: // get map
            search(true, null, null, null);
            break;

        case 4: // get route
            Display display = Display.getDisplay(midlet);
            display.setCurrent(new RouteSearchForm(midlet));
            break;

        case 5: // show map
            midlet.putSessionObject("mapResult", result);
            showMapResult(1);
            break;

        default:
            // Picking id 102 searches again with the "2.x", "2.y" and "2.cityName" values and no
            // advert, which narrows the earlier place search to that candidate.
            if (item.index > 100 && item.index < 200) { // user selected city
                search(false, (String) result.get((item.index - 100) + ".x"), (String) result
                        .get((item.index - 100) + ".y"), (String) result.get((item.index - 100) + ".cityName"));
                break;

            } else if (item.index > 200) { // user pushed nearby business
                midlet.putSessionObject("mapResult", result);
                // The overlay and awaitingDetail are set before the request so that the reply is
                // handled as service details. The request carries the service id with the 200
                // offset removed, plus the screen width.
                hasOverlay = true;
                awaitingDetail = true;
                repaint();
                DataMap param = new DataMap();
                param.setService("service");
                param.setAction("getResult");
                param.put("id", (item.index - 200) + "");
                param.put("screen_width", getWidth() + "");
                midlet.sendRequest(param, this);
                break;

            }
            break;
        }

    }

    /**
     * Reads the hit's city coordinates, map coordinates, scale, city and street under the prefix
     * "i." and hands them to showMap; both callers pass 1, the first hit.
     */
    private void showMapResult(int i) {
        showMap((String) result.get(i + ".x"), (String) result.get(i + ".y"), (String) result.get(i + ".mx"),
                (String) result.get(i + ".my"), (String) result.get(i + ".scale"),
                (String) result.get(i + ".city"), (String) result.get(i + ".street"), true);
    }

    /**
     * Secondary (back) action: the form entries leave for the main menu, and the map entry or any
     * city or service row returns to the search form.
     */
    public final void onSelect(ImageTextItem item) {
        switch (item.index) {
        case 1: // place
        case 2: // street
        case 3: // get map
        case 4: // get route
            Display.getDisplay(midlet).setCurrent(new MenuScreen(midlet, MenuScreen.MAIN_MANU));
            break;

        default:
            if (item.index == 5 || item.index > 100) {
                // show initial options
                showSearchForm();
                Display.getDisplay(midlet).setCurrent(this);
            }
            break;
        }
    }

    /**
     * Checks that a place name was typed; if not, it shows an alert and sends nothing. checkAd is
     * true only for the form's search entry, so refining by city neither attaches nor shows an
     * advert.
     */
    public final void search(boolean checkAd, String realLocationX, String realLocationY, String findCity) {
        String place = placeBox.getString();
        if (place == null || place.trim().length() == 0) {
            Alert alert = midlet.createInfoAlert("Hakuehdot", "Et ole syöttänyt paikannimeä.");
            midlet.showAlert(alert, this);

        } else {
            String street = streetBox.getString();
            // Input is saved to the session before sending so that showSearchForm can prefill it
            // later.
            midlet.putSession("map.place", placeBox.getString());
            midlet.putSession("map.street", streetBox.getString());

            DataMap param = new DataMap();
            param.setService("map");
            param.setAction("search");
            param.put("startCity", place);

            // A blank street is left out, so the reply covers the place alone.
            if (street != null && street.trim().length() > 0) {
                param.put("startAddress", street);
            }

            // City coordinates and name are sent only when refining; a null x means a plain
            // search, and the y and name are then ignored as well.
            if (realLocationX != null) {
                param.put("selectedCity", findCity);
                param.put("x", realLocationX);
                param.put("y", realLocationY);

            }

            // The overlay is set before repaint so it is visible while the request is pending;
            // onSelect and onStringSelect clear it.
            hasOverlay = true;
            if (checkAd) {
                midlet.attachAdvert(param);
                midlet.showAdvert(this);
            }
            repaint();
            midlet.sendRequest(param, this);
        }
    }

    /**
     * Records in the session whether the hit came from the multi-hit path, then replaces this
     * screen with a map canvas that receives this screen's height.
     */
    private void showMap(String cityX, String cityY, String finalX, String finalY, String scale, String city,
            String street, boolean isMultiple) {
        String source = "MapSearchScreen";
        // The multiple-hits alert in onSelect appears only while "map.multiple" is unset.
        // showMapResult always passes true here.
        if (isMultiple) {
            midlet.putSession("map.multiple", "true");
        } else {
            midlet.putSession("map.multiple", null);
        }
        Display.getDisplay(midlet).setCurrent(
                new MapCanvas(midlet, source, cityX, cityY, finalX, finalY, scale, city, street, getHeight()));
    }

    /**
     * Reply handler for both searches and service details. A "nosession" key sends the user
     * through the login flow and leaves the overlay on.
     */
    public final void onSelect(DataMap result) {
        if (result.get("nosession") != null) { // session was lost
            midlet.ensureLoggedIn(null, this, false, true);
            return;
        }
        hasOverlay = false;

        if (awaitingDetail) {
            Displayable dest = new CompanyScreen(midlet, "MapSearchScreen", result, false);
            Display.getDisplay(midlet).setCurrent(dest);
            return;
        }
        // The advert is waited for only after a search from the form, which matches search showing
        // it only when checkAd is true.
        if (!choosingCity) {
            midlet.waitForAdvert();
        }
        // The reply replaces the previous result before any view reads it, so a refining search
        // discards the earlier city list.
        this.result = result;

        // count must be a decimal string: "0" shows a no-hits alert, "1" shows either the
        // nearby-services list or the map, and any other value lists the candidates.
        switch (Integer.parseInt((String) result.get("count"))) {
        case 0:
            Alert alert = midlet.createInfoAlert("Ei osumia", "Haulla ei löytynyt hakutuloksia.");
            midlet.showAlert(alert, this);
            Display.getDisplay(midlet).setCurrent(this);
            break;

        case 1:
            String streetResult = (String) result.get("street");
            // A street answer of "partial" or "failed" only adds an alert; the single hit is still
            // shown.
            if ("partial".equals(streetResult)) {
                alert = midlet
                        .createInfoAlert("Osuma",
                                "Katunumeroa ei löytynyt tai sitä ei annettu. Sijainti näytetään antamasi kadun keskipisteen mukaan.");
                midlet.showAlert(alert, this);
            } else if ("failed".equals(streetResult)) {
                alert = midlet.createInfoAlert("Osuma",
                        "Antamaasi katua ei löytynyt, sijainti näytetään paikannimen perusteella.");
                midlet.showAlert(alert, this);
            }

            // The services list is used only when the reply asks for it with "showclosest" and has
            // no "nohits" key; otherwise the first hit opens on the map.
            if (result.get("showclosest") != null && result.get("nohits") == null) {
                showNearbyServices();
                Display.getDisplay(midlet).setCurrent(this);
            } else {
                showMapResult(1);
            }
            break;

        default: // multiple
            showCitySelection();
            // Once a map has opened, showMap has set "map.multiple", so this hint is skipped on
            // later multi-hit replies until the session is cleared.
            if (midlet.getSessionString("map.multiple") == null) {
                alert = midlet
                        .createInfoAlert("Useita osumia",
                                "Antamasi paikka kohdistui useampaan paikannimeen. Tarkenna valitsemalla seuraavasta listasta.");
                midlet.showAlert(alert, this);
            }
            break;

        }

    }

    /**
     * Error handler for any request sent from this screen.
     */
    public final void onStringSelect(String errorMsg) {
        // The screen is made current again and the overlay is cleared before the error is shown. A
        // failed detail request no longer waits, so the next search reply shows its results.
        Display.getDisplay(midlet).setCurrent(this);
        hasOverlay = false;
        awaitingDetail = false;
        midlet.showSearchError();
    }
}
