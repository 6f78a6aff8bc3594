/*
 * Drives three menu views chosen by screenType. The main menu clears the session and links to the
 * search screens. The help list comes from the session cache or from a help/gethelps request. The
 * saved results are read from record store 12 and grouped by their type field. In the saved view,
 * the show, rename and delete actions apply to the item under the cursor, whose id minus 200 is
 * its position in savedResults. During start-up these actions are commands on the canvas itself;
 * otherwise pressing an item opens a selection List that commandAction reads. Deleting rewrites
 * the record and rebuilds the view from storage.
 */
package unnamed;

import com.eltavio.service.midlet.EltavioMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MenuScreen extends MenuScreen2 implements CommandListener, Callback {

    /**
     * Pop-up list of saved-entry actions, built only outside start-up; onAction shows it, and
     * commandAction reads its selected string.
     */
    private List menuList = null;
    /**
     * Saved entries as loaded from record 12; positions in it are item ids minus 200, and they
     * shift after each removal.
     */
    public Vector savedResults;
    /**
     * Position to remove; askDelete sets it and deleteEntry consumes it.
     */
    private int pendingRemoveIndex;
    public static final int MAIN_MANU = 1;
    public static final int HELP_MANU = 2;
    public static final int SAVED_DATA = 3;
    /**
     * The command label and the List entry share this string so that commandAction can match the
     * list choice by text.
     */
    private static final String SHOW = "Näytä";
    private static final Command showCommand = new Command(SHOW, Command.ITEM, 1);
    private static final Command deleteCommand = new Command("Poista", Command.ITEM, 1);
    private static final Command renameCommand = new Command("Nimeä uudelleen", Command.ITEM, 1);

    /**
     * Decides which branch every handler takes; it is set only in the constructor.
     */
    private int screenType = 0;

    public MenuScreen(EltavioMidlet midlet, int screenType)
    {
        super(midlet, true);
        this.screenType = screenType;
        switch (screenType) {
        // Main menu ids 1 to 5 map to the targets listed in onAction.
        case MAIN_MANU:
            midlet.clearSession();
            addSubMenu("HAKU - palvelu", false, true);
            addActionItem("Nimet ja numerot", 1, "Siirry", "Sulje");
            addActionItem("Palvelut ja yritykset", 2, "Siirry", "Sulje");
            addActionItem("Kartat ja reitit", 3, "Siirry", "Sulje");
            addActionItem("Tallennetut tiedot", 4, "Siirry", "Sulje");
            addActionItem("Ohjeet ja hinnat", 5, "Siirry", "Sulje");
            break;

        case HELP_MANU:
            addSubMenu("Ohjeet ja hinnat", false, true);
            // Placeholder row shown while the help texts load; showHelps replaces all items.
            addActionItem("", 1, "", "Takaisin");
            // The cached array is reused, so reopening help sends no request.
            if (midlet.getSessionObject("helps") != null) {
                showHelps((String[]) midlet.getSessionObject("helps"));

            } else {
                hasOverlay = true;
                DataMap request = new DataMap();
                request.setService("help");
                request.setAction("gethelps");
                midlet.sendRequest(request, this);
                repaint();
            }
            break;

        case SAVED_DATA:
            // During start-up the actions are canvas commands; otherwise they go through menuList,
            // which onAction shows.
            if (midlet.startingUp) {
                addCommand(showCommand);
                addCommand(renameCommand);
                addCommand(deleteCommand);
                addCommand(EltavioMidlet.backCommand);
                setCommandListener(this);

            } else {
                menuList = new List("Valitse", List.IMPLICIT, new String[] { SHOW, "Nimeä uudelleen", "Poista" }, null);
                menuList.addCommand(EltavioMidlet.backCommand);
                menuList.addCommand(EltavioMidlet.selectCommand);
                menuList.setCommandListener(this);
            }
            addSubMenu("Tallennetut tiedot", false, true);
            // A storage failure shows an error and returns before the header update and repaint.
            try {
                savedResults = midlet.readRecordVector(12);
            } catch (Exception e) {
                midlet.showStorageError(e);
                return;
            }
            if (savedResults == null || savedResults.isEmpty()) {
                ImageTextItem item = new ImageTextItem(this, -1,
                        "Sinulla ei ole tallennettuja tietoja", "", "Takaisin", null, false, true,
                        EltavioMidlet.smallFont, 0);
                item.layoutMode = ImageTextItem.LAYOUT_WRAPPED;
                addItem(item);
            } else {
                // Sections appear in this order, each only if it has entries: maps (4), routes
                // (5), people (1), services (2 or 3) and others (6 or 999). Entries of any other
                // type are not listed.
                addEntries(savedResults, 4, -1, "KARTTA");
                addEntries(savedResults, 5, -1, "REITTI");
                addEntries(savedResults, 1, -1, "HENKILÖT");
                addEntries(savedResults, 2, 3,
                        "PALVELUT");
                addEntries(savedResults, 6, 999, "MUUT");
            }
            break;

        }
        updateHeader();
        repaint();
    }

    // helps holds title/text pairs; the item id is the title's position
    private void showHelps(String[] helps) {
        // Clears the placeholder row before the titles are listed.
        items = null;
        addSubMenu("Ohjeet ja hinnat", false, true);
        // With {"A","a text","B","b text"} the titles get ids 0 and 2, and onAction reads the text
        // at id plus one.
        for (int i = 0; i < helps.length; i += 2) {
            String key = helps[i];
            addActionItem(key, i, "Siirry", "Takaisin");
        }
        updateHeader();
        repaint();
    }

    /**
     * Adds one section of saved entries whose type equals type, or equals secondaryType unless
     * that is -1. The vector is walked from its end, so later-stored entries come first. The
     * header is added once, just before the first match, so an empty section gets no header.
     */
    private void addEntries(Vector results, int type, int secondaryType, String section) {
        boolean sectionAdded = false;
        for (int i = results.size() - 1; i > -1; i--) {
            DataMap entry = (DataMap) results.elementAt(i);
            int entryType = Integer.parseInt((String) entry.get("type"));

            if (entryType == type || (secondaryType != -1 && entryType == secondaryType)) {
                if (!sectionAdded && section != null) {
                    // Header rows get id -1, below the 200 threshold, so commandAction ignores
                    // them.
                    addItem(new ImageTextItem(this, -1, section, null,
                            null, null, true, false, EltavioMidlet.smallFont, 0xFF0000));
                    sectionAdded = true;
                }

                // item ids 200 and up point to positions in the saved list
                ImageTextItem item = new ImageTextItem(this, 200 + i, (String) entry.get("name"), "Valitse",
                        "Takaisin", null, true, true, EltavioMidlet.smallFont, 0);
                addItem(item);
            }
        }
    }

    /**
     * Remembers the position and deletes the entry at once, with a confirmation alert.
     */
    private void askDelete(DataMap source, int i)
    {
        pendingRemoveIndex = i;
        this.deleteEntry(true);
    }

    /**
     * Removes the entry at pendingRemoveIndex and writes the whole vector back; deleteAlert
     * controls only the success alert. Whether or not the write succeeds, a new saved-data screen
     * reloads the list from storage, so the list shown matches what is stored.
     */
    private void deleteEntry(boolean deleteAlert)
    {
        savedResults.removeElementAt(pendingRemoveIndex);
        try {
            midlet.writeRecordVector(12, savedResults);
            if (deleteAlert) {
                Alert alert = midlet.createInfoAlert("Omat tiedot", "Hakutulos poistettu");
                midlet.showAlert(alert, this);
            }
        } catch (Exception e) {
            Alert alert = midlet.createErrorAlert("Muistivirhe", "Hakutuloksen poistaminen ei onnistnut");
            midlet.showAlert(alert, this);
        }
        Display display = Display.getDisplay(midlet);
        display.setCurrent(new MenuScreen(midlet, SAVED_DATA));
    }

    /**
     * Acts on the item under the cursor. Only ids of 200 or more are saved entries, so headers and
     * the empty-list row do nothing; an id of 203 means savedResults position 3.
     */
    public final void commandAction(Command c, Displayable d)
    {
        ImageTextItem item = getItemAt(cursor);
        int index = item.index;

        if (midlet.startingUp) {
            if (c == showCommand) {
                if (index >= 200) {
                    index = index - 200;
                    if (savedResults != null) {
                        openSavedEntry(index);
                    }
                }
            } else if (c == deleteCommand) {
                if (index >= 200) {
                    index = index - 200;
                    if (savedResults != null) {
                        askDelete((DataMap) savedResults.elementAt(index), index);
                    }
                }
            } else if (c == renameCommand) {
                if (index >= 200) {
                    index = index - 200;
                    if (savedResults != null) {
                        // The loop finds the entry at index and opens the rename form with its
                        // name, this screen and the position.
                        for (int i = 0; i < savedResults.size(); i++) {
                            if (i == index) {
                                DataMap entry = (DataMap) savedResults.elementAt(i);
                                Display.getDisplay(midlet).setCurrent(
                                        new SaveSearchForm(midlet, this, entry, index, (String) entry
                                                .get("name"), null).getScreen());
                                return;
                            }
                        }
                    }
                }
            } else if (c == EltavioMidlet.backCommand) {
                Display.getDisplay(midlet).setCurrent(new MenuScreen(midlet, MenuScreen.MAIN_MANU));
            }
        } else {
            // Both the soft select command and the List's implicit select arrive here, and the
            // chosen action is matched by the list string.
            if (c == EltavioMidlet.selectCommand || c == List.SELECT_COMMAND) {
                String selection = menuList.getString(menuList.getSelectedIndex());
                if (SHOW.equals(selection)) {

                    if (index >= 200) {
                        index = index - 200;
                        if (savedResults != null) {
                            openSavedEntry(index);
                        }
                    }

                } else if ("Poista".equals(selection)) {

                    if (index >= 200) {
                        index = index - 200;
                        if (savedResults != null) {
                            askDelete((DataMap) savedResults.elementAt(index), index);
                        }
                    }

                } else if ("Nimeä uudelleen".equals(selection)) {
                    if (index >= 200) {
                        index = index - 200;
                        if (savedResults != null) {
                            for (int i = 0; i < savedResults.size(); i++) {
                                if (i == index) {
                                    DataMap entry = (DataMap) savedResults.elementAt(i);
                                    Display.getDisplay(midlet).setCurrent(
                                            new SaveSearchForm(midlet, this, entry, index, (String) entry
                                                    .get("name"), null).getScreen());
                                    return;
                                }
                            }
                        }
                    }

                }

            } else {
                // Any other command, such as back, returns from the list to this screen.
                Display.getDisplay(midlet).setCurrent(this);
            }
        }
    }

    /**
     * Opens the entry at index with a screen that matches its type: 1 and 2 both open a company
     * screen with a different flag, 3 opens a service list, 4 a map, 5 a route form, and 6 or 999
     * a dialog. Each of these screens receives "ownInfo" as its source.
     */
    private void openSavedEntry(int index) {
        for (int i = 0; i < savedResults.size(); i++) {
            if (i == index) {
                DataMap entry = (DataMap) savedResults.elementAt(i);
                int type = Integer.parseInt((String) entry.get("type"));
                Canvas source = null;
                switch (type) {
                case 1:
                    source = new CompanyScreen(midlet, "ownInfo", entry, true);
                    break;

                case 2:
                    source = new CompanyScreen(midlet, "ownInfo", entry, false);
                    break;

                case 3:
                    source = new ServiceListScreen(midlet, "ownInfo", entry);
                    break;

                case 4:
                    source = new MapCanvas(midlet, "ownInfo", entry);
                    break;

                case 5:
                    source = new RouteSearchForm(midlet, entry);
                    break;

                case 6:
                case 999:
                    source = new DialogScreen(midlet, entry, this);
                    break;
                }
                Display.getDisplay(midlet).setCurrent(source);
                return;
            }
        }
    }

    /**
     * Primary action. In the help view it shows the pressed title with the text stored right after
     * it; in the saved view it opens the action list, which then acts on the current cursor item.
     */
    public final void onAction(ImageTextItem pushedItem) {
        Display display;
        switch (screenType) {
        case MAIN_MANU:
            display = Display.getDisplay(midlet);
            switch (pushedItem.index) {
            case 1:
                display.setCurrent(new PhoneDirectoryForm(midlet));
                break;

            case 2:
                display.setCurrent(new ServiceSearchForm(midlet));
                break;

            case 3:
                display.setCurrent(new MapSearchScreen(midlet));
                break;

            case 4:
                display.setCurrent(new MenuScreen(midlet, MenuScreen.SAVED_DATA));
                break;

            case 5:
                display.setCurrent(new MenuScreen(midlet, MenuScreen.HELP_MANU));
                break;

            }
            break;

        case HELP_MANU:
            String[] helps = (String[]) midlet.getSessionObject("helps");
            if (helps != null) {
                display = Display.getDisplay(midlet);
                DialogScreen screen = new DialogScreen(midlet, pushedItem.content, helps[pushedItem.index + 1]);
                display.setCurrent(screen);
            }
            break;

        case SAVED_DATA:
            Display.getDisplay(midlet).setCurrent(menuList);
            break;

        }

    }

    /**
     * Secondary (back) action: the main menu quits the application, and the other views return to
     * the main menu.
     */
    public final void onSelect(ImageTextItem pushedItem) {
        switch (screenType) {
        case MAIN_MANU:
            midlet.quit();
            break;

        case HELP_MANU:
            // Before leaving help, clearPending is called and this screen is registered through
            // setCallback.
            midlet.clearPending(midlet);
            midlet.setCallback(this);
            Display.getDisplay(midlet).setCurrent(new MenuScreen(midlet, MenuScreen.MAIN_MANU));
            break;

        case SAVED_DATA:
            Display.getDisplay(midlet).setCurrent(new MenuScreen(midlet, MenuScreen.MAIN_MANU));
            break;
        }
    }

    /**
     * Reply handler: a "nosession" key starts the login flow and leaves the overlay on.
     */
    public final void onSelect(DataMap result) {
        if (result.get("nosession") != null) { // session was lost
            midlet.ensureLoggedIn(null, this, false, true);
            return;
        }
        hasOverlay = false;
        switch (screenType) {
        case MAIN_MANU:
            break;

        case HELP_MANU:
            // The help array is shown and then cached in the session for the next visit.
            String[] helps = (String[]) result.get("helps");
            showHelps(helps);
            midlet.putSessionObject("helps", helps);
            break;

        case SAVED_DATA:
            // In the saved view, a reply removes the pending entry and shows the success alert.
            deleteEntry(true);
            break;

        }
    }

    /**
     * Error handler. In the saved view it shows the failure alert and still removes the entry
     * locally, without the success alert.
     */
    public final void onStringSelect(String errorMsg) {
        hasOverlay = false;
        switch (screenType) {
        case MAIN_MANU:
            break;

        case HELP_MANU:
            midlet.showSearchError();
            break;

        case SAVED_DATA:
            Alert alert = midlet.createErrorAlert("Virhe", "Hakutuloksen poistaminen directory.example www-palvelusta epäonnistui");
            midlet.showAlert(alert, this);

            deleteEntry(false);
            break;

        }
    }

}
