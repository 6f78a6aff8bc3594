/*
 * Shows a found route as forms: a summary of start point, end point and length, and paged lists of
 * route steps fetched from the "map" service. Route data comes from the constructor or the session
 * key "route", and the current page is kept in the session key "rp", so a rebuilt screen reopens
 * the page it was on. loadPage sends a "getroutepage" request and onSelect builds the step list
 * from the answer. Item and form commands both go through onCommand, where each item's index picks
 * the map location to open.
 */
package unnamed;

import com.eltavio.service.midlet.EltavioMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class RouteScreen extends ScreenNavigator implements CommandListener, Callback {

    /**
     * Step icons, taken from one strip image in the constructor.
     */
    private Image iconForward, iconAlt, iconStart, iconEnd;
    /**
     * Route summary map holding endpoints, coordinates, length, page count and map parameters.
     */
    private DataMap routeData;
    /**
     * The most recent page answer; openMapFor reads step coordinates from it.
     */
    private DataMap pageData;
    /**
     * 1-based page number, taken from each server answer rather than from the request.
     */
    private int pageNumber = 1;
    private int pageCount;
    private static final Command routeOnMapCommand = new Command("Siirry kartalle", Command.ITEM, 1);
    private static final Command nextCommand = new Command("Näytä seuraavat", Command.ITEM, 2);
    private static final Command prevCommand = new Command("Näytä edelliset", Command.ITEM, 3);
    private static final Command directionsCommand = new Command("Näytä reittiohje", Command.ITEM, 4);
    private static final Command saveRouteCommand = new Command("Tallenna reitti", Command.ITEM, 5);
    private static final Command weekOfferCommand = new Command("Viikon etu", Command.ITEM, 6);
    private String screenName;

    /**
     * True while a step page is shown; it decides what the exit command returns to.
     */
    private boolean showingList = false;

    /**
     * A null data argument reuses the route stored in the session, which must then be present for
     * the page count to parse.
     */
    public RouteScreen(EltavioMidlet midlet, String screenName, DataMap data) {
        super(midlet);

        this.screenName = (screenName != null ? screenName : "MapSearchScreen");

        if (data != null) {
            midlet.putSessionObject("route", data);
            this.routeData = data;
        } else {
            this.routeData = (DataMap)midlet.getSessionObject("route");
        }

        // The page count arrives as a string under "pcount" and must parse as an integer.
        pageCount = Integer.parseInt((String)routeData.get("pcount"));

        // Takes the four icons from the same strip at offsets 0, 12, 24 and 36.
        Image icons = midlet.loadImage("/routeim.png");
        iconStart = midlet.shiftImage(icons, 0, 12);
        iconForward = midlet.shiftImage(icons, 12, 12);
        iconAlt = midlet.shiftImage(icons, 24, 12);
        iconEnd = midlet.shiftImage(icons, 36, 12);

        if (midlet.getSessionString("rp") != null) {
            // a stored page number means the step list is reloaded from the server
            setScreen(new Form(null));
            // A blank Form stands in until the stored page's answer arrives in onSelect.
            this.pageNumber = Integer.parseInt(midlet.getSessionString("rp"));
            loadPage(0);
        } else {
            showRoute(routeData, false);
        }
    }

    /**
     * Builds the summary form; only with prepare true is it also made current.
     */
    public void showRoute(DataMap data, boolean prepare) {
        showingList = false;

        listScreen = new Form("Kartat ja reitit", UiStyles.routeListScreen);
        setScreen(listScreen);

        // show route endpoints
        show(new TextItem(null, "Alkupiste:", 0, UiStyles.routeListStartPoint));
        // Both endpoint items get the same command set, so routeOnMapCommand reaches openMapFor
        // with their indexes 1 and 2.
        Command[] commands = {routeOnMapCommand, directionsCommand, saveRouteCommand, weekOfferCommand, EltavioMidlet.newSearchCommand, EltavioMidlet.homeCommand};
        // Joins city, street and number, e.g. "A", "B" and "5" give "A, B 5"; the number is added
        // only when a street exists, and a missing street leaves just the city.
        String sp = (String)data.get("1.sc") + (data.get("1.ss") != null ? ", " + (String)data.get("1.ss") + (data.get("1.ssno")!=null ? " " + (String)data.get("1.ssno") : "") : "");
        show(new TextItem(null, sp, 2, UiStyles.routeListApTitle), commands, 1);
        show(new TextItem(null, "Loppupiste:", 0, UiStyles.routeListEndPoint));
        String ep = (String)data.get("1.ec") + (data.get("1.es") != null ? ", " + (String)data.get("1.es") + (data.get("1.esno")!=null ? " " + (String)data.get("1.esno") : "") : "");
        show(new TextItem(null, ep, 2, UiStyles.routeListEndPlaceTitle), commands, 2);
        show(new TextItem(null, "Reitin pituus: " + (String)data.get("pituus"), 0, UiStyles.routeListLength));

        // The form's exit command goes to commandAction, which reads showingList.
        listScreen.addCommand(EltavioMidlet.exitCommand);
        listScreen.setCommandListener(this);

        if (prepare) {
            Display.getDisplay(midlet).setCurrent(listScreen);
        }
    }

    /**
     * The form currently built, replaced on every showRoute and showResults.
     */
    public Form listScreen;

    /**
     * Builds the step list for one page and shows it, storing the page number in the session so
     * the page survives a rebuilt screen.
     */
    public void showResults(DataMap data) {
        showingList = true;

        midlet.putSession("rp", "" + pageNumber);

        // create a list for the steps and navigation controls
        listScreen = new Form("Kartat ja reitit", UiStyles.routeListScreen);
        Widget item;
        setScreen(listScreen);

        // page number heading
        show(new TextItem(null, "Sivu " + pageNumber + "/" + pageCount, 0, UiStyles.routeListPage));
        showSpacer();

        Command[] commands;
        // Page navigation depends on position, e.g. page 2 of 3 gets both next and previous, while
        // a single page gets neither.
        if (pageNumber == 1 && pageCount > 1) {
            commands = new Command[] {routeOnMapCommand, nextCommand, saveRouteCommand, EltavioMidlet.newSearchCommand, EltavioMidlet.homeCommand};
        } else if (pageNumber > 1 && pageCount > pageNumber) {
            commands = new Command[] {routeOnMapCommand, nextCommand, prevCommand, saveRouteCommand, EltavioMidlet.newSearchCommand, EltavioMidlet.homeCommand};
        } else if (pageNumber > 1 && pageNumber == pageCount) {
            commands = new Command[] {routeOnMapCommand, prevCommand, saveRouteCommand, EltavioMidlet.newSearchCommand, EltavioMidlet.homeCommand};
        } else {
            commands = new Command[] {routeOnMapCommand, saveRouteCommand, EltavioMidlet.newSearchCommand, EltavioMidlet.homeCommand};
        }

        // Steps are read as "1.n", "2.n" and so on until the first missing name.
        for (int n = 1; ; n++) {
            // get some labels to show
            String name = (String)data.get("" + n + ".n");
            if (name == null) {
                break;
            }
            String sym = (String)data.get("" + n + ".s");
            Image icon;
            // A step without a symbol uses a space, which falls to the end icon like any unknown
            // symbol.
            char symbol = (sym != null ? sym.charAt(0) : ' ');
            switch (symbol) {
                case 'u':
                    icon = iconStart;
                    break;
                case 'o':
                    icon = iconAlt;
                    break;
                case 'v':
                    icon = iconForward;
                    break;
                default:
                    icon = iconEnd;
                    break;
            }
            item = new IconItem(name, icon, UiStyles.routeListItem);
            item.setWeight(2);
            listScreen.addItem(item);
            for (int k = 0; k < commands.length; k++){
                item.addCommand(commands[k]);
            }
            item.setListener(this);
            // Steps are indexed from 101, so openMapFor can tell them apart from the endpoint
            // indexes 1 and 2.
            putIndex(item, 100+n);
        }
        // Make it possible to return to the previous form.
        listScreen.addCommand(EltavioMidlet.exitCommand);
        listScreen.setCommandListener(this);

        Display.getDisplay(midlet).setCurrent(listScreen);
    }

    /**
     * Opens the save form for this route, labelled "start-end" from the session place names, else
     * the route's name, else an empty string.
     */
    private void openSaveForm() {
        String startPlace = midlet.getSessionString("route.sp");
        String endPlace = midlet.getSessionString("route.ep");

        String location = null;
        if (startPlace == null || endPlace == null) {
            location = (String)routeData.get("name");
        } else {
            location = startPlace + "-" + endPlace;
        }

        Display.getDisplay(midlet).setCurrent(new SaveSearchForm(midlet, getScreen(), routeData, 5, location == null ? "" : location).getScreen());
    }

    /**
     * Opens a map centred on the chosen point, always passing both route endpoints: index 1 is the
     * start, 2 the end, and above 100 a step of the current page.
     */
    private void openMapFor(int index) {

        String x = null;
        String y = null;
        String origX = null;
        String origY = null;
        String city = null;
        String street = null;

        String sx = (String)routeData.get("1.sx");
        String sy = (String)routeData.get("1.sy");
        String ex = (String)routeData.get("1.ex");
        String ey = (String)routeData.get("1.ey");
        
        String scale = (String)routeData.get("scale");
        String wspace = (String)routeData.get("wspace");
        String outfile = (String)routeData.get("outfile");

        switch (index) {
             case 1:
                // Start point.
                x = sx;
                y = sy;
                origX = sx;
                origY = sy;
                city = (String)routeData.get("1.sc");
                street = (String)routeData.get("1.ss");
                break;
             case 2:
                // End point.
                x = ex;
                y = ey;
                origX = ex;
                origY = ey;
                city = (String)routeData.get("1.ec");
                street = (String)routeData.get("1.es");
                break;
             default:
                 // Index 103 becomes step 3, whose coordinates are read as "3.x" and "3.y"; any
                 // other index leaves the centre null.
                 if (index > 100) {
                    // Steps.
                    index -= 100;
                    x = (String)pageData.get(""+index+".x");
                    y = (String)pageData.get(""+index+".y");
                    origX = x;
                    origY = y;
               }
        }
        Display.getDisplay(midlet).setCurrent(new MapView(midlet, "RouteListScreen", x, y, origX, origY, sx, sy, ex, ey, scale, city, street, outfile, wspace));
    }

    /**
     * Requests page pageNumber plus dir; pageNumber itself changes only when the answer arrives in
     * onSelect.
     */
    private void loadPage(int dir) {
        DataMap data = new DataMap();
        data.setService("map");
        data.setAction("getroutepage");
        data.put("page", "" + (this.pageNumber + dir));
        midlet.sendRequest(data, this);
        setLoading(true);
    }

    /**
     * An answer flagged "nosession" leads to a login instead of a page.
     */
    public void onSelect(DataMap data) {
        if (data.get("nosession") != null) {
            midlet.ensureLoggedIn(null, this, true, true);
        } else {
            String cmd = data.getAction();
            // Only page answers are handled; a coordinate search answer also resets pageCount from
            // its own "pcount".
            if ("getroutepage".equals(cmd) || "searchroutecoordsgetpage".equals(cmd)) {
                setLoading(false);
                if ("searchroutecoordsgetpage".equals(cmd)) {
                    // a coordinate search also reports the page count
                    this.pageCount = Integer.parseInt((String)data.get("pcount"));
                }

                this.pageNumber = Integer.parseInt((String)data.get("page"));
                this.pageData = data;
                showResults(data);
            }
        }
    }

    /**
     * A failed request stops the loading state and shows the search error.
     */
    public void onStringSelect(String reason) {
        setLoading(false);
        midlet.showSearchError();
    }

    /**
     * Shared by item commands and, through commandAction, form commands, where item is null.
     */
    public void onCommand(Command command, Widget item) {
        if (command == routeOnMapCommand) {
            openMapFor(this.getIndex(item));
        } else if (command == prevCommand) {
            // Previous and next reshow the current screen in its loading state until the new page
            // arrives.
            loadPage(-1);
            Display.getDisplay(midlet).setCurrent(getScreen());
        } else if (command == nextCommand) {
            loadPage(1);
            Display.getDisplay(midlet).setCurrent(getScreen());
        } else if (command == weekOfferCommand) {
            midlet.showCurrentAdvert(getScreen());
            midlet.reportAdvertShown();
        } else if (command == directionsCommand) {
            // Directions restart from page 1.
            pageNumber = 1;
            loadPage(0);
            Display.getDisplay(midlet).setCurrent(getScreen());
        } else if (command == saveRouteCommand) {
            openSaveForm();
        } else if (command == EltavioMidlet.newSearchCommand) {
            // new search
            midlet.putSession("map.type", "r");
            Display.getDisplay(midlet).setCurrent(new MapSearchForm(midlet).getDisplayable());
        } else if (command == EltavioMidlet.homeCommand) {
            // home
            midlet.showHome();
        }
    }

    /**
     * Exit from a step page clears the stored page and goes back to the summary; exit from the
     * summary opens the screen named by screenName.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == EltavioMidlet.exitCommand) {
            if (showingList) {
                midlet.putSession("rp", null);
                showRoute(routeData, true);
            } else {
                EltavioMidlet.showScreen(screenName, midlet);
            }
        } else {
            onCommand(command, null);
        }
    }
}
