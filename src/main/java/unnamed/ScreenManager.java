/*
 * Tracks the current menu screen and an optional displayable that overrides it, and fills the
 * screen's tabs with widgets. Added items get the given commands, the first one as default, with
 * this manager as their command listener, and each item is mapped to an integer id in itemIds.
 * setScreen clears any override, so getDisplayable returns the override only until the next screen
 * is set. setLoading puts a ticker on the current screen while busy.
 */
package unnamed;

import com.eltavio.service.midlet.EltavioMidlet;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

public abstract class ScreenManager implements ItemCommandListener {
    private boolean busy = false;
    public MenuList currentScreen;
    private Displayable overrideDisplayable;
    private Command[] defaultCommands;
    public Hashtable itemIds = new Hashtable();
    public EltavioMidlet midlet;

    public ScreenManager(EltavioMidlet midlet) {
        this.midlet = midlet;
    }

    public void setScreen(MenuList screen) {
        this.currentScreen = screen;
        this.overrideDisplayable = null;
    }

    public void setDisplayable(Displayable displayable) {
        this.overrideDisplayable = displayable;
    }

    public MenuList getScreen() {
        return this.currentScreen;
    }

    public Displayable getDisplayable() {
        if (this.overrideDisplayable != null) {
            return this.overrideDisplayable;
        }
        return this.currentScreen;
    }

    /**
     * When not busy, null is passed as the ticker; with no current screen only the flag changes.
     */
    public void setLoading(boolean busy) {
        this.busy = busy;
        TickerItem indicator = null;
        if (busy) {
            indicator = new TickerItem("Haetaan ...", UiStyles.tickerStyle);
        }
        if (this.currentScreen != null) {
            this.currentScreen.setTicker(indicator);
        }
    }

    /**
     * Adds the item with the default command set and id -1.
     */
    public void addItem(int index, Widget item) {
        addItemWithCommands(index, item, this.defaultCommands, -1);
    }

    /**
     * Items with null commands keep any earlier listener but are still recorded in itemIds; a null
     * currentScreen makes the last call throw after the id is already stored.
     */
    public void addItemWithCommands(int index, Widget item, Command[] commands, int id) {
        if (commands != null) {
            for (int i = 0; i < commands.length; i++) {
                item.addCommand(commands[i]);
                if (i == 0) {
                    item.setDefaultCommand(commands[i]);
                }
            }
            item.setListener(this);
        }
        // The widget itself is the key, so re-adding the same widget replaces its id.
        itemIds.put(item, new Integer(id));
        this.currentScreen.setTabContent(index, item);
    }

    public void showSpacer(int index) {
        // The spacer spans the screen width and is one default-font line tall.
        this.currentScreen.setTabContent(index, new Spacer(this.currentScreen.getWidth(), Font.getDefaultFont().getHeight()));
    }
}
