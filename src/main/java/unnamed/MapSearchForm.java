/*
 * Runs the place and route search screens of a mobile midlet: a two-tab menu collects place and
 * street text, searchPlace or searchRoute turns it into a map service request, and onSelect reads
 * the reply and moves on to an alert, a map view, a route screen or a picker. A reply counts as a
 * route reply when it carries an "scount" key; otherwise it is handled as a place reply. The inner
 * picker forms send the user's choice back into searchPlace or searchRoute, so one search can take
 * several request and reply rounds. Those rounds share the outer fields mapResult, routeResult and
 * the stored start point. Entered text and the last search type are kept in the midlet session, so
 * a rebuilt menu comes back pre-filled.
 */
package unnamed;

import com.eltavio.service.midlet.EltavioMidlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * Registers itself as the callback for every request it sends, so place and route replies both
 * arrive at onSelect and failures arrive at onStringSelect.
 */
public class MapSearchForm extends ScreenManager implements Callback, CommandListener {

    /**
     * Set only by buildMenu, so it stays null when the form was opened through the route
     * constructor.
     */
    public MenuList menuList;

    private InputField placeField = null;
    private InputField placeStreetField = null;
    /**
     * Last place reply; hits are read under 1-based keys such as "1.x" by showResult and
     * CityPickerForm, while ResultListForm reads services under 0-based keys such as "0.title".
     */
    private DataMap mapResult = null;
    /**
     * Set to true when a CityPickerForm is built and reset by buildMenu; while true, a place reply
     * skips waitForAdvert, since re-searches from the picker send no advert.
     */
    private boolean resultsShown = false;

    private DataMap routeResult = null;
    /**
     * True only through the route constructor; it decides whether onSelect may read the route text
     * fields and which previous screen RouteScreen is given.
     */
    public boolean fromOwnInfo = false;
    /**
     * The start point picked in the start picker, held while the end picker is shown and then
     * passed into the end-point search.
     */
    private String startCityName = null;
    private String startX = null;
    private String startY = null;
    private InputField routeStartPlaceField = null;
    private InputField routeStartStreetField = null;
    private InputField routeEndPlaceField = null;
    private InputField routeEndStreetField = null;
    /**
     * Screen that opened a search through the route constructor; onSelect clears its loading state
     * on the first reply and then drops it.
     */
    private ScreenNavigator parentScreen = null;
    /**
     * Route whose "1."-prefixed keys seed searchRoute; buildMenu nulls it, so picker re-searches
     * started from the menu read the text fields instead.
     */
    private DataMap ownRoute = null;

    /**
     * When the session holds a "mapResult" object, which ResultListForm stores before leaving, the
     * result list is restored in place of the menu.
     */
    public MapSearchForm(EltavioMidlet midlet) {
        super(midlet);
        if (midlet.getSessionObject("mapResult") != null) {
            this.mapResult = (DataMap) midlet.getSessionObject("mapResult");
            // Clearing right after reading means the next construction opens the plain menu unless
            // a result list stores the object again.
            midlet.clearSession();
            setDisplayable(new ResultListForm(midlet).getScreen());
        } else {
            buildMenu(false);
        }
    }

    /**
     * Builds no menu, so every text field stays null; the route search starts at once from the
     * route's stored values, with no advert.
     */
    public MapSearchForm(ScreenNavigator parent, EltavioMidlet parentMidlet, DataMap route) {
        super(parentMidlet);
        this.parentScreen = parent;
        this.fromOwnInfo = true;
        this.ownRoute = route;
        searchRoute(false, route, null, null, null, null, null, null);
    }

    /**
     * Rebuilds both tabs from session values; show set to true also makes the menu current, which
     * the inner forms' back commands rely on.
     */
    private void buildMenu(boolean show) {
        resultsShown = false;
        // Dropping the stored route sends later picker re-searches down the text-field path of
        // searchRoute.
        ownRoute = null;

        String[] tabs = { "Hae Kartta", "Hae Reitti" };
        menuList = new MenuList("Kartat ja reitit", tabs, null, UiStyles.routeScreen);
        setScreen(menuList);

        {
            addItem(0, new TextItem(null, "Syötä tiedot ja valitse Hae.", 0, UiStyles.routeScreenInput));
            showSpacer(0);
            // Pre-fills from the values that searchPlace stores before each request, so a failed
            // search still keeps the typed text.
            String location = midlet.getSessionString("map.place");
            placeField = new InputField("Paikannimi *: ", location, 40, TextField.ANY, UiStyles.routePlaceNameTextField);
            addItem(0, placeField);
            String streetName = midlet.getSessionString("map.street");
            placeStreetField = new InputField("Katuosoite: ", streetName, 40, TextField.ANY, UiStyles.routeStreetAddressTextField);
            addItem(0, placeStreetField);
        }
        {
            addItem(1, new TextItem(null, "Syötä tiedot ja valitse Hae.", 0, UiStyles.routeInput));

            addItem(1, new TextItem(null, "Alkupiste:", 0, UiStyles.routeStartPoint));
            // Route values are stored only by onSelect after a unique start and a unique end hit,
            // so fields keep their last successful text.
            String from = midlet.getSessionString("route.sp");
            routeStartPlaceField = new InputField("Paikannimi *: ", from, 40, TextField.ANY, UiStyles.routeStartPlaceNameTextField);
            addItem(1, routeStartPlaceField);
            String fromStreet = midlet.getSessionString("route.ss");
            routeStartStreetField = new InputField("Katuosoite: ", fromStreet, 40, TextField.ANY, UiStyles.routeStartAddressTextField);
            addItem(1, routeStartStreetField);

            addItem(1, new TextItem(null, "Loppupiste:", 0, UiStyles.routeEndPoint));
            String to = midlet.getSessionString("route.ep");
            routeEndPlaceField = new InputField("Paikannimi *: ", to, 40, TextField.ANY, UiStyles.routeEndPlaceNameTextField);
            addItem(1, routeEndPlaceField);
            String toStreet = midlet.getSessionString("route.es");
            routeEndStreetField = new InputField("Katuosoite: ", toStreet, 40, TextField.ANY, UiStyles.routeEndAddressTextField);
            addItem(1, routeEndStreetField);
        }
        menuList.addCommand(EltavioMidlet.searchCommand);
        menuList.addCommand(EltavioMidlet.backCommand);
        menuList.setCommandListener(this);
        String mapType = midlet.getSessionString("map.type");
        // Opens on the route tab when searchRoute was the last search; searchPlace writes "m",
        // which leaves tab 0 selected.
        if (mapType != null && "r".equals(mapType)) menuList.selectTab(1);
        midlet.putSession("rp", null);
        if (show) Display.getDisplay(midlet).setCurrent(menuList);
    }

    private void showResultList() {
        Display.getDisplay(midlet).setCurrent(new ResultListForm(midlet).getScreen());
    }

    private void showCityList() {
        Display.getDisplay(midlet).setCurrent(new CityPickerForm(midlet).getScreen());
    }

    /**
     * Reads one hit by its index prefix, for example index 1 reads "1.x", "1.y", "1.mx", "1.my",
     * "1.scale", "1.city" and "1.street", and always opens the map as a search result.
     */
    private void showResult(int index) {
        String x = (String) mapResult.get(index + ".x");
        String y = (String) mapResult.get(index + ".y");
        String mx = (String) mapResult.get(index + ".mx");
        String my = (String) mapResult.get(index + ".my");
        String scale = (String) mapResult.get(index + ".scale");
        String city = (String) mapResult.get(index + ".city");
        String street = (String) mapResult.get(index + ".street");
        showMapView(x, y, mx, my, scale, city, street, true);
    }

    // service = map
    // method = search
    // startCity
    // startAddress (optional)
    // selectedCity (optional)
    // x (optional)
    // y (optional)
    public void searchPlace(boolean waitForAd, String selectedCityX, String selectedCityY, String selectedCityName) {
        // Only the place name is required; an empty or blank name shows an alert over the current
        // screen and sends nothing.
        String city = placeField.getText();
        if (city == null || city.trim().length() == 0) {
            Alert alert = midlet.createInfoAlert("Hakuehdot", "Et ole syöttänyt paikannimeä.");
            midlet.showAlert(alert, getDisplayable());
            return;
        }

        String streetName = placeStreetField.getText();
        // Stored before the request goes out, so buildMenu can pre-fill the fields even when the
        // search later fails.
        midlet.putSession("map.place", placeField.getText());
        midlet.putSession("map.street", placeStreetField.getText());

        DataMap request = new DataMap();
        request.setService("map");
        request.setAction("search");
        request.put("startCity", city);
        // A blank street is left out of the request entirely rather than sent empty.
        if (streetName != null && streetName.trim().length() > 0) {
            request.put("startAddress", streetName);
        }
        // A non-null X is passed only by CityPickerForm; it pins the search to the chosen city's
        // name and coordinates, and the Y value is taken together with it.
        if (selectedCityX != null) {
            request.put("selectedCity", selectedCityName);
            request.put("x", selectedCityX);
            request.put("y", selectedCityY);
        }
        setLoading(true);
        // Only searches started from the menu carry an advert; picker re-searches pass false and
        // onSelect then skips waitForAdvert because resultsShown is true.
        if (waitForAd) {
            midlet.attachAdvert(request);
            midlet.showAdvert(getDisplayable());
        }
        midlet.sendRequest(request, this);
        // Records the search type after sending, which buildMenu later reads to pick the tab.
        midlet.putSession("map.type", "m");
    }

    // service = map
    // method = searchroute
    // startCity
    // startAddress (optional)
    // endCity
    // endAddress (optional)
    // selectedStartCity (optional)
    // selectedEndCity (optional)
    // sx (optional)
    // sy (optional)
    // ex (optional)
    // ey (optional)
    // routeinfo=t
    public void searchRoute(boolean waitForAd, DataMap from, String selectedStartX, String selectedStartY, String selectedStartCity, String selectedEndX, String selectedEndY, String selectedEndCity) {
        DataMap request = new DataMap();
        request.setService("map");
        request.setAction("searchroute");
        request.put("routeinfo", "t");
        // Route path: keys are copied from the stored route; a street and its number are joined
        // with a space, so "1.ss" = "Street" and "1.ssno" = "5" give startAddress "Street 5".
        if (from != null) {
            try {
                request.put("startCity", from.get("1.sc"));
                if (from.get("1.ss") != null) request.put("startAddress", "" + from.get("1.ss") + (from.get("1.ssno") != null ? " " + from.get("1.ssno") : ""));
                request.put("endCity", from.get("1.ec"));
                if (from.get("1.es") != null) request.put("endAddress", "" + from.get("1.es") + (from.get("1.esno") != null ? " " + from.get("1.esno") : ""));
                // Without a picked start, the selected start city repeats startCity and
                // coordinates come from "1.sx" and "1.sy"; after a start pick, the picker's city
                // and coordinates replace them while the end still comes from the route.
                request.put("selectedStartCity", selectedStartX != null ? selectedStartCity : request.get("startCity"));
                request.put("selectedEndCity", selectedEndX != null ? selectedEndCity : request.get("endCity"));

                request.put("sx", selectedStartX != null ? selectedStartX : from.get("1.sx"));
                request.put("sy", selectedStartX != null ? selectedStartY : from.get("1.sy"));
                request.put("ex", selectedEndX != null ? selectedEndX : from.get("1.ex"));
                request.put("ey", selectedEndX != null ? selectedEndY : from.get("1.ey"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Form path: both place names are required, and a blank one alerts and returns before
            // the loading state is set.
            String startPlace = routeStartPlaceField.getText();
            String endPlace = routeEndPlaceField.getText();
            if (startPlace == null || startPlace.trim().length() == 0 || endPlace == null || endPlace.trim().length() == 0) {
                Alert alert = midlet.createInfoAlert("Hakuehdot", "Et ole syöttänyt paikannimiä alku- ja loppupisteisiin.");
                midlet.showAlert(alert, getDisplayable());
                return;
            }
            String startStreet = routeStartStreetField.getText();
            String endStreet = routeEndStreetField.getText();
            request.put("startCity", startPlace);
            if (startStreet != null && startStreet.trim().length() > 0) {
                request.put("startAddress", startStreet);
            }
            // Selected cities and coordinates are added only after a picker choice; otherwise the
            // service resolves the typed names itself.
            if (selectedStartX != null) {
                request.put("selectedStartCity", selectedStartCity);
                request.put("sx", selectedStartX);
                request.put("sy", selectedStartY);
            }
            request.put("endCity", endPlace);
            if (endStreet != null && endStreet.trim().length() > 0) {
                request.put("endAddress", endStreet);
            }
            if (selectedEndX != null) {
                request.put("selectedEndCity", selectedEndCity);
                request.put("ex", selectedEndX);
                request.put("ey", selectedEndY);
            }
        }
        setLoading(true);
        if (waitForAd) {
            // When opened from another screen, the advert is shown over that screen instead of
            // this form.
            midlet.showAdvert(parentScreen != null ? parentScreen.getScreen() : getDisplayable());
            midlet.attachAdvert(request);
        }
        midlet.sendRequest(request, this);
        midlet.putSession("map.type", "r");
    }

    /**
     * The search flag sets or clears the session's "map.multiple" entry before the MapView is
     * opened with "MapSearchScreen" as the screen to return to.
     */
    private void showMapView(String x, String y, String mx, String my, String scale, String place, String street, boolean search) {
        String prevScreen = "MapSearchScreen";
        if (search) {
            midlet.putSession("map.multiple", "true");
        } else {
            midlet.putSession("map.multiple", null);
        }
        Display.getDisplay(midlet).setCurrent(new MapView(midlet, prevScreen, x, y, mx, my, scale, place, street));
    }

    public void onCommand(Command c, Widget source) {
    }

    public void commandAction(Command c, Displayable d) {
        if (c == EltavioMidlet.searchCommand) {
            // Four items is taken to mean the place tab is showing; any other count runs a route
            // search from the route fields.
            if (getScreen().getItemCount() == 4) {
                searchPlace(true, null, null, null);
            } else {
                searchRoute(true, null, null, null, null, null, null, null);
            }
        } else if (c == EltavioMidlet.backCommand) {
            midlet.showHome();
        }
    }

    /**
     * A "nosession" reply triggers a login and returns before loading is cleared, leaving the
     * reply otherwise unhandled.
     */
    public void onSelect(DataMap result) {
        if (result.get("nosession") != null) {
            midlet.ensureLoggedIn(null, this, false, true);
            return;
        }
        setLoading(false);
        // Cleared after the first reply so later replies do not touch a screen that is no longer
        // the caller.
        if (parentScreen != null) {
            parentScreen.setLoading(false);
            parentScreen = null;
        }

        // Place reply: "count" decides between no hits, a single hit and a choice of cities.
        if (result.get("scount") == null) {
            if (!resultsShown) {
                midlet.waitForAdvert();
            }

            mapResult = result;
            // parseInt throws a NumberFormatException when "count" is missing or not a number.
            int count = (Integer.parseInt((String) result.get("count")));
            switch(count) {
                case 0:
                    {
                        Alert alert = midlet.createInfoAlert("Ei osumia", "Haulla ei löytynyt hakutuloksia.");
                        midlet.showAlert(alert, getDisplayable());
                        Display.getDisplay(midlet).setCurrent(getDisplayable());
                    }
                    break;
                // A single hit may first warn that the street number or the street itself was not
                // found; it then shows the nearby-services list when "showclosest" is set and
                // "nohits" is not, and otherwise shows the map for hit 1.
                case 1:
                    {
                        String streetStatus = (String) result.get("street");
                        if ("partial".equals(streetStatus)) {
                            Alert alert = midlet.createInfoAlert("Osuma", "Katunumeroa ei löytynyt tai sitä ei annettu. Sijainti näytetään antamasi kadun keskipisteen mukaan.");
                            midlet.showAlert(alert, Display.getDisplay(midlet).getCurrent());
                        } else if ("failed".equals(streetStatus)) {
                            Alert alert = midlet.createInfoAlert("Osuma", "Antamaasi katua ei löytynyt, sijainti näytetään paikannimen perusteella.");
                            midlet.showAlert(alert, Display.getDisplay(midlet).getCurrent());
                        }
                        if (result.get("showclosest") != null && result.get("nohits") == null) {
                            showResultList();
                        } else {
                            showResult(1);
                        }
                    }
                    break;
                default:
                    {
                        // The "multiple hits" alert is skipped whenever the session holds
                        // "map.multiple", which showMapView sets after any map opened from a
                        // search.
                        if (midlet.getSessionString("map.multiple") == null) {
                            Alert alert = midlet.createInfoAlert("Useita osumia", "Antamasi paikka kohdistui useampaan paikannimeen. Tarkenna valitsemalla seuraavasta listasta.");
                            midlet.showAlert(alert, getDisplayable());
                        }
                        showCityList();
                    }
            }
        } else {
            // Route reply: "scount" and "ecount" give how many places matched the start and the
            // end.
            midlet.waitForAdvert();

            routeResult = result;
            setLoading(false);
            int startCount = Integer.parseInt((String) result.get("scount"));
            int endCount = Integer.parseInt((String) result.get("ecount"));
            // The two counts pick the outcome: a zero count alerts and returns to the form, 1 and
            // 1 opens the route, and any count above 1 opens a picker; for example, scount 2 with
            // ecount 3 opens the start picker first, whose choice then leads to the end picker.
            switch(startCount) {
                case 0:
                    switch(endCount) {
                        case 0:
                            {
                                Alert alert = midlet.createInfoAlert("Ei osumia", "Haulla ei löytynyt hakutuloksia.");
                                midlet.showAlert(alert, getDisplayable());
                                Display.getDisplay(midlet).setCurrent(getDisplayable());
                            }
                            break;
                        default:
                            {
                                Alert alert = midlet.createInfoAlert("Ei osumia", "Alkupistettä ei löytynyt.");
                                midlet.showAlert(alert, getDisplayable());
                                Display.getDisplay(midlet).setCurrent(getDisplayable());
                            }
                            break;
                    }
                    break;
                case 1:
                    switch(endCount) {
                        case 0:
                            {
                                Alert alert = midlet.createInfoAlert("Ei osumia", "Loppupistettä ei löytynyt.");
                                midlet.showAlert(alert, getDisplayable());
                                Display.getDisplay(midlet).setCurrent(getDisplayable());
                            }
                            break;
                        case 1:
                            {
                                String startStreetStatus = (String) result.get("sstreet");
                                String endStreetStatus = (String) result.get("estreet");
                                // The partial and failed checks run one after the other, so both
                                // can alert; a partial start with a failed end shows the
                                // start-partial alert and then the end-failed alert.
                                if ("partial".equals(startStreetStatus)) {
                                    if ("partial".equals(endStreetStatus)) {
                                        Alert alert = midlet.createInfoAlert("Osuma", "Alku- ja loppupisteen katunumeroita ei löytynyt tai niitä ei annettu. Reitti näytetään antamasi katujen keskipisteiden mukaan.");
                                        midlet.showAlert(alert, getDisplayable());
                                    } else {
                                        Alert alert = midlet.createInfoAlert("Osuma", "Alkupisteen katunumeroa ei löytynyt tai sitä ei annettu. Reitti näytetään antamasi kadun keskipisteen mukaan.");
                                        midlet.showAlert(alert, getDisplayable());
                                    }
                                } else if ("partial".equals(endStreetStatus)) {
                                    Alert alert = midlet.createInfoAlert("Osuma", "Loppupisteen katunumeroa ei löytynyt tai sitä ei annettu. Reitti näytetään antamasi kadun keskipisteen mukaan.");
                                    midlet.showAlert(alert, getDisplayable());
                                }
                                if ("failed".equals(startStreetStatus)) {
                                    if ("failed".equals(endStreetStatus)) {
                                        Alert alert = midlet.createInfoAlert("Osuma", "Antamiasi katuja ei löytynyt, reitti näytetään paikannimien perusteella.");
                                        midlet.showAlert(alert, getDisplayable());
                                    } else {
                                        Alert alert = midlet.createInfoAlert("Osuma", "Alkupisteen katua ei löytynyt, reitti näytetään paikannimen perusteella.");
                                        midlet.showAlert(alert, getDisplayable());
                                    }
                                } else if ("failed".equals(endStreetStatus)) {
                                    Alert alert = midlet.createInfoAlert("Osuma", "Loppupisteen katua ei löytynyt, reitti näytetään paikannimen perusteella.");
                                    midlet.showAlert(alert, getDisplayable());
                                }

                                // The text fields exist only when the menu was built, so they are
                                // saved only outside the route-constructor mode.
                                if (!fromOwnInfo) {
                                    midlet.putSession("route.sp", routeStartPlaceField.getText());
                                    midlet.putSession("route.ss", routeStartStreetField.getText());
                                    midlet.putSession("route.ep", routeEndPlaceField.getText());
                                    midlet.putSession("route.es", routeEndStreetField.getText());
                                }
                                // The previous-screen name tells RouteScreen whether to return to
                                // the stored-route caller or to this search form.
                                Display.getDisplay(midlet).setCurrent(new RouteScreen(midlet, fromOwnInfo ? "ownInfo" : "MapSearchScreen", result).getScreen());
                            }
                            break;
                        default:
                            {
                                Alert alert = midlet.createInfoAlert("Useita osumia", "Loppupisteen paikka kohdistui useampaan paikannimeen. Tarkenna valitsemalla seuraavasta listasta.");
                                midlet.showAlert(alert, getDisplayable());
                                // With a unique start, only the end needs choosing; the end
                                // picker's search reuses the stored start fields, which still hold
                                // values only if a start was picked earlier.
                                showEndPicker();
                            }
                            break;
                    }
                    break;
                default:
                    switch(endCount) {
                        case 0:
                            {
                                Alert alert = midlet.createInfoAlert("Ei osumia", "Loppupistettä ei löytynyt.");
                                midlet.showAlert(alert, getDisplayable());
                                Display.getDisplay(midlet).setCurrent(getDisplayable());
                            }
                            break;
                        case 1:
                            {
                                Alert alert = midlet.createInfoAlert("Useita osumia", "Alkupisteen paikka kohdistui useampaan paikannimeen. Tarkenna valitsemalla seuraavasta listasta.");
                                midlet.showAlert(alert, getDisplayable());
                                // With an ambiguous start, the start picker checks "ecount" itself
                                // to decide whether the end picker must follow.
                                showStartPicker();
                            }
                            break;
                        default:
                            {
                                Alert alert = midlet.createInfoAlert("Useita osumia", "Antamasi paikat kohdistuivat useisiin paikannimiin. Tarkenna valitsemalla seuraavasta listasta.");
                                midlet.showAlert(alert, getDisplayable());
                                showStartPicker();
                            }
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Failure callback: returns to this form, clears both loading states, and shows the midlet's
     * search error without dropping parentScreen.
     */
    public void onStringSelect(String reason) {
        Display.getDisplay(midlet).setCurrent(getDisplayable());
        setLoading(false);
        if (parentScreen != null) parentScreen.setLoading(false);
        midlet.showSearchError();
    }

    /**
     * Lists the services near a single place hit, letting the user open the hit's map or request
     * one service's details.
     */
    class ResultListForm extends ScreenNavigator implements CommandListener, Callback {

        public Form resultList;
        public Command mapCommand;
        public Command searchCommand;

        public ResultListForm(EltavioMidlet parentMidlet) {
            super(parentMidlet);

            mapCommand = new Command("Kartta", Command.OK, 1);
            searchCommand = new Command("Hae", Command.OK, 1);

            resultList = new Form("Kartat ja reitit", UiStyles.mapInfoScreen);
            setScreen(resultList);

            String city = (String) mapResult.get("1.city");
            // The city row gets index -1 so it cannot clash with a service id given to the service
            // rows.
            show(new TextItem(null, city, 2, UiStyles.mapInfoCity), new Command[] { mapCommand }, -1);
            showSpacer();

            show(new TextItem(null, "Lähimmät palvelut:", 0, UiStyles.mapInfoNearestServices));

            // Services are read under keys 0 to total_count minus 1, and each row's widget index
            // is the service's numeric id from "i.id".
            int total = Integer.parseInt((String) mapResult.get("total_count"));
            Command[] commands = new Command[] { searchCommand };
            for (int i = 0; i < total; i++) {
                String title = (String) mapResult.get(i + ".title");
                show(new TextItem(null, "- " + title, 2, UiStyles.mapInfoNearestServicesTitle), commands, Integer.parseInt((String) mapResult.get(i + ".id")));
            }

            resultList.addCommand(EltavioMidlet.backCommand);
            resultList.setCommandListener(this);
        }

        public void onCommand(Command c, Widget source) {
            if (c == mapCommand) {
                // Storing the result first means a MapSearchForm created later, on return,
                // restores this list through the first constructor.
                midlet.putSessionObject("mapResult", mapResult);
                showResult(1);
            } else if (c == searchCommand) {
                midlet.putSessionObject("mapResult", mapResult);
                setLoading(true);
                DataMap req = new DataMap();
                req.setService("service");
                req.setAction("getResult");
                // getIndex gives back the service id that was attached to the chosen row, along
                // with the screen size for the reply.
                req.put("id", "" + getIndex(source));
                req.put("screen_width", getScreen().getWidth() + "");
                req.put("screen_height", getScreen().getHeight() + "");
                midlet.sendRequest(req, this);
            }
        }

        public void commandAction(Command c, Displayable d) {
            if (c == EltavioMidlet.backCommand) {
                // Back rebuilds the outer menu, which also resets resultsShown and the stored
                // route.
                buildMenu(true);
            }
        }

        /**
         * A detail reply opens DetailScreen with "MapSearchScreen" as the return target; a
         * "nosession" reply asks for login and returns.
         */
        public void onSelect(DataMap result) {
            if (result.get("nosession") != null) {
                midlet.ensureLoggedIn(null, this, false, true);
                return;
            }

            setLoading(false);
            Display.getDisplay(midlet).setCurrent(new DetailScreen(midlet, "MapSearchScreen", result, false).getScreen());
        }

        public void onStringSelect(String reason) {
            Display.getDisplay(midlet).setCurrent(getScreen());
            setLoading(false);
            midlet.showSearchError();
        }
    }

    /**
     * Lets the user pick one of several matched cities and re-runs the place search pinned to that
     * city.
     */
    class CityPickerForm extends ScreenNavigator implements CommandListener {

        public Form cityList;
        public Command selectCommand;

        public CityPickerForm(EltavioMidlet parentMidlet) {
            super(parentMidlet);

            selectCommand = new Command("Valitse", Command.OK, 1);
            // Tells onSelect that the re-search coming from this picker carries no advert to wait
            // for.
            resultsShown = true;

            cityList = new Form("Kartat ja reitit", UiStyles.multipleHitsScreen);
            setScreen(cityList);

            show(new TextItem(null, "Valitse:", 0, UiStyles.multipleHitsSelect));
            showSpacer();

            int index = 1;
            Command[] commands = new Command[] { selectCommand };
            // Lists hits from index 1 up to the first index whose ".city" key is missing, using
            // that index as the row's widget index.
            while (mapResult.get(index + ".city") != null) {
                show(new TextItem(null, (String) mapResult.get(index + ".city"), 2, UiStyles.multipleHitsCity), commands, index);
                index++;
            }

            cityList.addCommand(EltavioMidlet.backCommand);
            cityList.setCommandListener(this);
        }

        public void onCommand(Command c, Widget source) {
            if (c == selectCommand) {
                // The loading check ignores repeated selects while a re-search is still running.
                if (!isLoading()) {
                    int index = getIndex(source);
                    String indexValue = "" + index;
                    setLoading(true);
                    // The typed place and street are read again from the menu fields, while the
                    // ".cityName" and coordinates of the chosen hit pin the result.
                    searchPlace(false,
                               (String) mapResult.get(indexValue + ".x"),
                               (String) mapResult.get(indexValue + ".y"),
                               (String) mapResult.get(indexValue + ".cityName"));
                }
            }
        }

        public void commandAction(Command c, Displayable d) {
            if (c == EltavioMidlet.backCommand) {
                buildMenu(true);
            }
        }
    }

    /**
     * Lets the user pick a route start ("s") or end ("e") from routeResult, then continues the
     * route search.
     */
    class PointPickerForm extends ScreenNavigator implements CommandListener {

        public Form pointList;
        public Command selectCommand;
        public String pointType;

        public PointPickerForm(EltavioMidlet parentMidlet, String title, String pointType) {
            super(parentMidlet);

            selectCommand = new Command("Valitse", Command.OK, 1);
            this.pointType = pointType;

            pointList = new Form("Kartat ja reitit", UiStyles.routeSelectScreen);
            setScreen(pointList);

            show(new TextItem(null, title, 0, UiStyles.routeSelectTitle));
            showSpacer();

            int index = 1;
            Command[] commands = new Command[] { selectCommand };
            while (true) {
                // Keys combine index and type, so the start picker reads "1.sc", "2.sc" and onward
                // until the first missing one.
                String partPoint = (String) routeResult.get(index + "." + pointType + "c");
                if (partPoint == null) break;
                show(new TextItem(null, partPoint, 2, UiStyles.routeSelectItem), commands, index);
                index++;
            }

            pointList.addCommand(EltavioMidlet.backCommand);
            pointList.setCommandListener(this);
        }

        public void onCommand(Command c, Widget source) {
            if (c == selectCommand) {
                if (!isLoading()) {
                    int index = getIndex(source);
                    // An end choice is combined with the start kept in startX, startY and
                    // startCityName, which are null unless a start was picked first.
                    if ("e".equals(pointType)) {
                        setLoading(true);
                        searchRoute(false, ownRoute, startX, startY, startCityName,
                                    (String) routeResult.get(index + ".ex"),
                                    (String) routeResult.get(index + ".ey"),
                                    (String) routeResult.get(index + ".ecityName"));
                    } else {
                        // A start choice is held for the end picker only when the end was also
                        // ambiguous; otherwise the route is searched at once with no picked end.
                        int endCount = Integer.parseInt((String) routeResult.get("ecount"));
                        if (endCount > 1) {
                            startCityName = (String) routeResult.get(index + ".scityName");
                            startX = (String) routeResult.get(index + ".sx");
                            startY = (String) routeResult.get(index + ".sy");
                            showEndPicker();
                        } else {
                            setLoading(true);
                            searchRoute(false, ownRoute,
                                        (String) routeResult.get(index + ".sx"),
                                        (String) routeResult.get(index + ".sy"),
                                        (String) routeResult.get(index + ".scityName"), null, null, null);
                        }
                    }
                }
            }
        }

        public void commandAction(Command c, Displayable d) {
            if (c == EltavioMidlet.backCommand) {
                buildMenu(true);
            }
        }
    }

    /**
     * Builds a fresh start picker from the current routeResult each time and makes it the current
     * screen.
     */
    public void showStartPicker() {
        Display.getDisplay(midlet).setCurrent(new PointPickerForm(midlet, "Valitse alkupiste:", "s").getScreen());
    }

    /**
     * Builds a fresh end picker, reading keys such as "1.ec", from the current routeResult.
     */
    public void showEndPicker() {
        Display.getDisplay(midlet).setCurrent(new PointPickerForm(midlet, "Valitse loppupiste:", "e").getScreen());
    }
}
