/*
 * Shows a route in two modes: a summary with start point, end point and length, and pages of route
 * steps fetched from the server one page at a time. The constructor takes the route from its
 * argument or from the session, cuts four step icons from one image, and then shows either the
 * summary or, if the session holds "rp", that saved page again. fetchPage sends a "getroutepage"
 * request, and the reply returns through onSelect(DataMap), which sets page and pageCount and
 * calls showPage. Actions are canvas Commands when midlet.startingUp is true, and otherwise
 * entries of a List built by setListItems. Both kinds lead in commandAction to the same saveRoute,
 * openMap and fetchPage calls.
 */
package unnamed;

import com.eltavio.service.midlet.EltavioMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Displays the route summary and the route steps page by page.
 */
public final class RoutePageCanvas extends MenuScreen2 implements CommandListener, Callback {
    private Image iconVia;
    private Image iconOther;
    private Image iconUpTurn;
    private Image iconDefault;
    /**
     * The commands are static and shared by every instance, so setCommands removes each of them
     * before adding the chosen ones, which keeps repeated calls from stacking duplicates.
     */
    private static final Command goToMapCommand = new Command("Siirry kartalle", Command.ITEM, 1);
    private static final Command saveRouteCommand = new Command("Tallenna reitti", Command.ITEM, 2);
    private static final Command showWaypointsCommand = new Command("N\u00e4yt\u00e4 v\u00e4lipisteet", Command.ITEM, 3);
    private static final Command showNextCommand = new Command("N\u00e4yt\u00e4 seuraavat", Command.ITEM, 4);
    private static final Command showPrevCommand = new Command("N\u00e4yt\u00e4 edelliset", Command.ITEM, 5);
    private static final Command weeklyOfferCommand = new Command("Viikon etu", Command.ITEM, 6);
    /**
     * Stays null until setListItems runs, which happens only when midlet.startingUp is false;
     * onAction checks for null for this reason.
     */
    private List pageList;
    /**
     * Passed to EltavioMidlet.showScreen when Back is used on the summary.
     */
    private String backClassName;
    private DataMap route;
    /**
     * Holds the latest page reply so openMap can read step coordinates; it is null until the first
     * page arrives.
     */
    private DataMap pageRoute;
    /**
     * One-based number of the page shown, set from each server reply.
     */
    private int page;
    /**
     * Parsed from "pcount", first in the route and later in any "searchroutecoordsgetpage" reply.
     */
    private int pageCount;
    /**
     * True while a page of route steps is shown, false while the route summary
     * is shown.
     */
    private boolean listMode;
    /**
     * Cached Class object of the default screen to return to.
     */
    public static Class ownClass;
    public RoutePageCanvas(final EltavioMidlet parent, String back, DataMap reqroute) {
        super(parent, false);
        page = 1;
        listMode = false;
        if (back != null) {
            backClassName = back;
        } else {
            // The default return screen is the map search, where the route search is.
            backClassName = "MapSearchScreen";
        }
        if (reqroute != null) {
            // Storing the route lets a later instance that is created with a null reqroute reuse
            // it.
            parent.putSessionObject("route", reqroute);
            route = reqroute;
        } else {
            route = (DataMap) parent.getSessionObject("route");
        }
        // "pcount" must hold a decimal page count, or parseInt throws.
        pageCount = Integer.parseInt((String) route.get("pcount"));
        Image icons = parent.loadImage("/routeim.png");
        iconUpTurn = parent.shiftImage(icons, 0, 12);
        iconVia = parent.shiftImage(icons, 12, 12);
        iconOther = parent.shiftImage(icons, 24, 12);
        iconDefault = parent.shiftImage(icons, 36, 12);
        // "rp" is written by showPage, so a recreated screen returns to the page last shown. For
        // example, "rp" equal to "3" makes fetchPage(0) request page 3. The return skips
        // showRoute, and the screen stays empty until the reply arrives.
        if (parent.getSessionString("rp") != null) {
            page = Integer.parseInt(parent.getSessionString("rp"));
            fetchPage(0);
            return;
        }
        showRoute(route);
    }
    public final void showRoute(DataMap result) {
        ImageTextItem iti;
        listMode = false;
        // These labels must match the string comparisons in commandAction exactly, because the
        // List branch dispatches on the selected text.
        if (midlet.startingUp) { 
            setCommands(new Command[] {goToMapCommand, showWaypointsCommand, saveRouteCommand, weeklyOfferCommand });
        } else {
            setListItems(new String[] {
                    "Siirry kartalle", "N\u00e4yt\u00e4 v\u00e4lipisteet", "Tallenna reitti", "Viikon etu" });
        }
        // Clears the items of the previous view before the summary is rebuilt.
        items = null;
        addSubMenu("Reitit", false, true);
        addStyledItem("Alkupiste:", EltavioMidlet.footerFont, 0);
        // Adds ", street" only when "1.ss" is present, and adds the number only inside that case.
        // For example, sc=A, ss=B and ssno=3 give "A, B 3"; without ss, the number is left out
        // even when ssno is set.
        String spdesc = (String) result.get("1.sc")
                + (result.get("1.ss") != null ? ", " + (String) result.get("1.ss")
                + (result.get("1.ssno") != null ? " " + (String) result.get("1.ssno") : "") : "");
        // Ids 1 and 2 are the cases openMap matches to open the map at the start point or the end
        // point.
        iti = new ImageTextItem(this, 1, spdesc, "Valitse", "Takaisin", null, false, true, EltavioMidlet.smallFont, 0); //$NON-NLS-1$ //$NON-NLS-2$
        iti.layoutMode = ImageTextItem.LAYOUT_WRAPPED;
        addItem(iti);
        addStyledItem("Loppupiste:", EltavioMidlet.footerFont, 0);
        String epdesc = (String) result.get("1.ec")
                + (result.get("1.es") != null ? ", " + (String) result.get("1.es")
                + (result.get("1.esno") != null ? " " + (String) result.get("1.esno") : "") : "");
        iti = new ImageTextItem(this, 2, epdesc, "Valitse", "Takaisin", null, false, true, EltavioMidlet.smallFont, 0); //$NON-NLS-1$ //$NON-NLS-2$
        iti.layoutMode = ImageTextItem.LAYOUT_WRAPPED;
        addItem(iti);
        addTextItem("Reitin pituus: " + (String) result.get("pituus") + ""); 
        updateHeader();
        repaint();
    }
    /**
     * A new IMPLICIT List is built each time. Selecting an entry fires List.SELECT_COMMAND, which
     * commandAction treats like selectCommand.
     */
    private void setListItems(String[] labels) {
        pageList = new List("Valitse", List.IMPLICIT, labels, null); //$NON-NLS-1$ //$NON-NLS-2$
        pageList.addCommand(EltavioMidlet.backCommand);
        pageList.addCommand(EltavioMidlet.selectCommand);
        pageList.setCommandListener(this);
    }
    /**
     * All six route commands are removed first, so only the given set plus Back remain.
     */
    private void setCommands(Command[] cmds) {
        removeCommand(goToMapCommand);
        removeCommand(showNextCommand);
        removeCommand(showPrevCommand);
        removeCommand(weeklyOfferCommand);
        removeCommand(saveRouteCommand);
        removeCommand(showWaypointsCommand);
        for (int i = 0; i < cmds.length; i++) {
            addCommand(cmds[i]);
        }
        addCommand(EltavioMidlet.backCommand);
        setCommandListener(this);
    }
    public final void showPage(DataMap result) {
        listMode = true;
        // Saving the page in the session is what the constructor reads back through "rp".
        midlet.putSession("rp", "" + page);
        String key;
        if (midlet.startingUp) {
            Command cmds[] = null;
            // Page 1 of several offers Next, a middle page offers Next and Previous, and the last
            // of several offers Previous. A single page offers neither; for example, page 2 of 3
            // gets both, and page 1 of 1 falls through to the last branch.
            if (page == 1 && pageCount > 1) {
                cmds = new Command[] {goToMapCommand, showNextCommand, saveRouteCommand };
            } else if (page > 1 && pageCount > page) {
                cmds = new Command[] {goToMapCommand, showNextCommand, showPrevCommand, saveRouteCommand };
            } else if (page > 1 && page == pageCount) {
                cmds = new Command[] {goToMapCommand, showPrevCommand, saveRouteCommand };
            } else {
                cmds = new Command[] {goToMapCommand, saveRouteCommand };
            }
            setCommands(cmds);
        } else {
            String[] cmds = null;
            if (page == 1 && pageCount > 1) {
                cmds = new String[] {"Siirry kartalle", "N\u00e4yt\u00e4 seuraavat", "Tallenna reitti" }; //$NON-NLS-1$ //$NON-NLS-2$
            } else if (page > 1 && pageCount > page) {
                cmds = new String[] {"Siirry kartalle", "N\u00e4yt\u00e4 seuraavat", "N\u00e4yt\u00e4 edelliset", "Tallenna reitti" }; //$NON-NLS-1$ //$NON-NLS-2$
            } else if (page > 1 && page == pageCount) {
                cmds = new String[] {"Siirry kartalle", "N\u00e4yt\u00e4 edelliset", "Tallenna reitti" }; //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                cmds = new String[] {"Siirry kartalle", "Tallenna reitti" };
            }
            setListItems(cmds);
        }
        items = null;
        addSubMenu("Reitit", false, true);
        addStyledItem("Sivu " + page + "/" + pageCount, EltavioMidlet.footerFont, 0);
        addEmptyItem();
        int index = 1;
        // Steps are read as "1.n", "2.n" and onward until the first missing key, so a gap in the
        // numbering ends the list there.
        while ((key = (String) result.get(index + ".n")) != null) { //$NON-NLS-1$
            String price = (String) result.get(index + ".p"); //$NON-NLS-1$
            String routeKey = (String) result.get(index + ".s");
            Image icon = null;
            // The first letter of the step's ".s" value picks the icon. A null value, or any
            // letter other than u, v or o, gives iconDefault.
            switch(routeKey != null ? routeKey.charAt(0) : ' ') {
                case 'u':
                    icon = iconUpTurn;
                    break;
                case 'v':
                    icon = iconVia;
                    break;
                case 'o':
                    icon = iconOther;
                    break;
                default:
                    icon = iconDefault;
            }
            // The id is 100 plus the step number (101, 102 and so on), so openMap can subtract 100
            // to find the step's ".x" and ".y" keys.
            ImageTextItem iti = new ImageTextItem(this, 100 + index, key, "Valitse", "Takaisin", new Image[] { icon }, true, true, EltavioMidlet.smallFont, 0); //$NON-NLS-1$ //$NON-NLS-2$
            iti.layoutMode = ImageTextItem.LAYOUT_WRAPPED;
            addItem(iti);
            // Id -1 matches none of the cases openMap recognises, so the map opens with no from
            // coordinates when this row is under the cursor.
            iti = new ImageTextItem(this, -1, " " + price, "", "",
                    new Image[] { iconDefault }, true, false, EltavioMidlet.smallFont, 0);
            iti.layoutMode = ImageTextItem.LAYOUT_WRAPPED;
            addItem(iti);
            index++;
        }
        updateHeader();
        repaint();
    }
    public final void commandAction(Command command, Displayable screen) {
        // In startingUp mode the dispatch compares Command objects; otherwise it compares the text
        // of the selected List entry.
        if (midlet.startingUp) {
            if (command == showPrevCommand) {
                fetchPage(-1);
                Display.getDisplay(midlet).setCurrent(this);
            } else if (command == showNextCommand) {
                fetchPage(1);
                Display.getDisplay(midlet).setCurrent(this);
            } else if (command == weeklyOfferCommand) {
                midlet.showCurrentAdvert(this);
                midlet.reportAdvertShown();
            } else if (command == showWaypointsCommand) {
                // Resetting page before fetchPage(0) makes the request ask for page 1, whatever
                // page was shown before.
                page = 1;
                fetchPage(0);
                Display.getDisplay(midlet).setCurrent(this);
            } else if (command == saveRouteCommand) {
                saveRoute();
            } else if (command == goToMapCommand) {
                openMap();
            } else if (command == EltavioMidlet.backCommand) { 
                // Back from a step page returns to the stored summary without a new request, and
                // only Back from the summary leaves this screen.
                if (listMode) {
                    showRoute(route);
                } else {
                    EltavioMidlet.showScreen(backClassName, midlet);
                }
            }
        } else {
            if (command == EltavioMidlet.selectCommand || command == List.SELECT_COMMAND) {
                String selected = pageList.getString(pageList.getSelectedIndex());
                if ("N\u00e4yt\u00e4 edelliset".equals(selected)) { //$NON-NLS-1$
                    fetchPage(-1);
                    Display.getDisplay(midlet).setCurrent(this);
                } else if ("N\u00e4yt\u00e4 seuraavat".equals(selected)) { //$NON-NLS-1$
                    fetchPage(1);
                    Display.getDisplay(midlet).setCurrent(this);
                } else if ("Viikon etu".equals(selected)) { //$NON-NLS-1$
                    midlet.showCurrentAdvert(this);
                    midlet.reportAdvertShown();
                } else if ("N\u00e4yt\u00e4 v\u00e4lipisteet".equals(selected)) { //$NON-NLS-1$
                    page = 1;
                    fetchPage(0);
                    Display.getDisplay(midlet).setCurrent(this);
                } else if ("Tallenna reitti".equals(selected)) { //$NON-NLS-1$
                    saveRoute();
                } else if ("Siirry kartalle".equals(selected)) { //$NON-NLS-1$
                    openMap();
                }
            } else {
                // Back, or any other command on the List, returns to the canvas without an action.
                Display.getDisplay(midlet).setCurrent(this);
            }
        }
    }
    /**
     * Names the save from the session's "route.sp" and "route.ep" joined with "-". If both are
     * null, it uses the route's "name", and if that is null too, it uses an empty string.
     */
    private void saveRoute() {
        String sp = midlet.getSessionString("route.sp");
        String ep = midlet.getSessionString("route.ep");
        String savename = null;
        if (sp == null && ep == null) {
            savename = (String) route.get("name");
        } else {
            savename = sp + "-" + ep;
        }
        Display.getDisplay(midlet).setCurrent(new SaveSearchForm(midlet, this, route, 5, savename != null ? savename : "").getScreen());
    }
    private void openMap() {
        // The item under the cursor decides where the map centres, and the route's two end points
        // are passed in every case.
        ImageTextItem iti = getItemAt(cursor);
        int index = iti.index;
        String fromx = null;
        String fromy = null;
        String startx = null;
        String starty = null;
        String city = null;
        String street = null;
        String cx1 = (String) route.get("1.sx");
        String cy1 = (String) route.get("1.sy");
        String cx2 = (String) route.get("1.ex");
        String cy2 = (String) route.get("1.ey");
        String scale = (String) route.get("scale");
        String workspace = (String) route.get("wspace");
        String outputFile = (String) route.get("outfile");
        // Id 1 gives the start point, id 2 gives the end point, and ids above 100 give a step. For
        // example, id 103 reads "3.x" and "3.y" from pageRoute.
        switch(index) {
            case 1:
                fromx = cx1;
                fromy = cy1;
                startx = cx1;
                starty = cy1;
                city = (String) route.get("1.sc");
                street = (String) route.get("1.ss");
                break;
            case 2:
                fromx = cx2;
                fromy = cy2;
                startx = cx2;
                starty = cy2;
                city = (String) route.get("1.ec");
                street = (String) route.get("1.es");
                break;
            default:
                // Route step items carry ids starting from 101
                if (index > 100) {
                    index -= 100;
                    fromx = (String) pageRoute.get((index) + ".x");
                    fromy = (String) pageRoute.get((index) + ".y");
                    startx = fromx;
                    starty = fromy;
                }
        }
        Display.getDisplay(midlet).setCurrent(new MapCanvas(midlet, "RouteListScreen", fromx, fromy, startx, starty, cx1,
                cy1, cx2, cy2, scale, city, street, outputFile, workspace, getHeight()));
    }
    public final void keyPressed(int keyCode) {
        // hasOverlay is true while a page request is pending, so keys are ignored until the reply
        // or the error arrives.
        if (!hasOverlay) {
            super.keyPressed(keyCode);
            int action = getGameAction(keyCode);
            // Right or 6 moves forward only when this is not the last page, and left or 4 moves
            // back only after page 1. For example, on page 3 of 3, right does nothing.
            if ((action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) && pageCount > 1 && page != pageCount) {
                fetchPage(1);
            }
            if ((action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) && pageCount > 1 && page > 1) {
                fetchPage(-1);
            }
        }
    }
    /**
     * Activating an item opens the menu of route actions. In startingUp mode the actions are this
     * canvas's commands and no menu is built, so nothing opens.
     */
    public final void onAction(ImageTextItem item) {
        if (pageList != null) {
            Display.getDisplay(midlet).setCurrent(pageList);
        }
    }
    /**
     * dstep is relative to the current page: -1 is the previous page, 0 is the same page, and 1 is
     * the next page.
     */
    private void fetchPage(int dstep) {
        DataMap request = new DataMap();
        request.setService("map"); //$NON-NLS-1$
        request.setAction("getroutepage"); //$NON-NLS-1$
        // The page number changes only when the reply arrives: onSelect sets it to the page the
        // server returns, so a failed fetch leaves it on the page still shown.
        request.put("page", "" + (page + dstep));
        // The reply arrives at onSelect(DataMap), and a failure arrives at onStringSelect.
        midlet.sendRequest(request, this);
        // Blocks key handling until onSelect or onStringSelect clears the flag.
        hasOverlay = true;
        repaint();
    }
    /**
     * Selecting an item through this callback acts like Back: from a step page it returns to the
     * summary, and from the summary it leaves the screen.
     */
    public final void onSelect(ImageTextItem item) {
        if (listMode) {
            showRoute(route);
        } else {
            EltavioMidlet.showScreen(backClassName, midlet);
        }
    }
    public final void onSelect(DataMap data) {
        // A reply marked "nosession" starts a login instead of showing a page.
        if (data.get("nosession") != null) {
            midlet.ensureLoggedIn(null, this, true, true);
            return;
        }
        String action = data.getAction();
        // Both actions carry a page of steps, but only "searchroutecoordsgetpage" also carries a
        // new page count.
        if ("getroutepage".equals(action) || "searchroutecoordsgetpage".equals(action)) {
            hasOverlay = false;
            if ("searchroutecoordsgetpage".equals(action)) {
                pageCount = Integer.parseInt((String) data.get("pcount"));
            }
            // The page number comes from the reply and not from the request, so the shown page and
            // the stored number stay in step.
            page = Integer.parseInt((String) data.get("page"));
            pageRoute = data;
            showPage(pageRoute);
        }
    }
    public final void onStringSelect(String message) {
        // Clearing the flag enables keys again; page and the view stay as they were.
        hasOverlay = false;
        midlet.showSearchError();
    }
    /**
     * Returns the Class object associated with the class or interface with the
     * given string name.
     * 
     * @param name the fully qualified name of the desired class.
     * @return the Class object for the class with the specified name.
     * @throws NoClassDefFoundError if the class could not be found.
     */
    public static final Class classForName(final String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            // The checked exception is rethrown as NoClassDefFoundError, so callers need no try block.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
