/*
 * Shows a titled text page on a MenuScreen2: setupScreen adds a heading sub-menu and wrapped text
 * items, then sets the cursor and repaints. The three constructors differ in how the page is left:
 * a help page that opens the help menu when selected, a page that returns to a given screen, and a
 * page rebuilt from a DataMap. onSelect shows the stored screen again, falls back to the start
 * screen, or opens the help menu. onAction works only when saveable and packs heading and body
 * into a DataMap under "o" and "t", the same keys the DataMap constructor reads back.
 */
package unnamed;

import com.eltavio.service.midlet.EltavioMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class DialogScreen extends MenuScreen2 {
    
    /**
     * Only the six-argument constructor can set this; when true, onAction opens the save form.
     */
    private boolean saveable = false;
    /**
     * When false, onSelect opens the help menu instead of returning to returnTo.
     */
    private boolean returnable = false;
    /**
     * onSelect casts this to Displayable, and also to Callback when hasOverlay is set; null sends
     * the user to the start screen.
     */
    private Object returnTo = null;
    private String headingText;
    private String bodyText;

    // constructs "ohjeet"
    public DialogScreen(EltavioMidlet parent, String header, String text) {
        super(parent, false);
        // The header argument is passed as links, so it is drawn as a red wrapped item above the
        // text, under the fixed title.
        setupScreen("Ohjeet", header, text, "", "Takaisin");
    }

    // constructs a screen that returns to the given parent screen
    public DialogScreen(EltavioMidlet parent, String header, String text,
            boolean saveable, boolean forward, Object parentScreen) {
        super(parent, false);
        this.returnable = true;
        this.saveable = saveable;
        this.returnTo = parentScreen;

        // primary stays null unless saveable; secondary gets a label on every branch.
        String primary = null;
        String secondary = null;

        if (this.saveable) {
            primary = "Tallenna";
            secondary = "Takaisin";
        } else {
            if (forward) {
                secondary = "Jatka";
            } else {
                // The overlay flag is set only for the cancel case. onSelect then casts
                // parentScreen to Callback, so that screen must be one.
                super.hasOverlay = true;
                secondary = "Peruuta";
            }
        }

        // links is null here, so only the content item follows the heading.
        setupScreen(header, null, text, primary, secondary);
    }

    // constructs DialogScreen from stored view
    public DialogScreen(EltavioMidlet parent, DataMap data,
            Displayable parentScreen) {

        // keep informed of parent screen
        super(parent, false);
        returnable = true;
        saveable = false;
        returnTo = parentScreen;

        // The keys "o" and "t" match the ones written in onAction, so a saved dialog reopens with
        // the same heading and text.
        String header = (String) data.get("o");
        String readContent = (String) data.get("t");
        setupScreen(header, null, readContent, "", "Takaisin");
    }

    private void setupScreen(String title, String links, String content,
            String hint, String exit) {
        headingText = title;
        bodyText = content;
        super.mode = 2;

        // header
        super.addSubMenu(title, false, true);

        // links
        if (links != null) {
            ImageTextItem link = new ImageTextItem(this, -1, links, hint, exit,
                    null, false, true, EltavioMidlet.smallFont, 0xff0000);
            link.layoutMode = ImageTextItem.LAYOUT_WRAPPED;
            super.addItem(link);
        }

        // content
        if (content != null) {
            ImageTextItem content_text = new ImageTextItem(this, -1, content,
                    hint, exit, null, false, true,
                    EltavioMidlet.smallFont, 0x000000);
            content_text.layoutMode = ImageTextItem.LAYOUT_WRAPPED;
            super.addItem(content_text);
        }

        // header
        updateHeader();
        super.cursor = 1;

        repaint();
    }

    public final void onSelect(ImageTextItem item) {
        if (returnable) {
            if (returnTo != null) {
                Display.getDisplay(super.midlet).
                        setCurrent((Displayable) returnTo);
                if (super.hasOverlay) {
                    super.midlet.setCallback((Callback) returnTo);
                }
                // Cleared after the first return so this happens only once.
                super.hasOverlay = false;
                repaint();
            } else {
                super.midlet.showStartScreen();
            }
        } else {
            // open a new menu screen
            Display.getDisplay(super.midlet).setCurrent(
                    new MenuScreen(super.midlet, MenuScreen.HELP_MANU));
        }
    }

    public final void onAction(ImageTextItem item) {

        // save
        if (saveable) {
            DataMap savedSearch = new DataMap();
            savedSearch.put("o", headingText);
            savedSearch.put("t", bodyText);

            // The dialog passes itself to SaveSearchForm along with the DataMap and the heading.
            Display.getDisplay(super.midlet).setCurrent(
                    new SaveSearchForm(super.midlet, this, savedSearch,
                    6, headingText).getScreen());
        }
    }
}
