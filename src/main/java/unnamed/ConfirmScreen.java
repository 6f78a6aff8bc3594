package unnamed;

import com.eltavio.service.midlet.EltavioMidlet;

import javax.microedition.lcdui.Canvas;

/**
 * Paged prompt: a title row plus one details action item.
 */
public final class ConfirmScreen extends MenuScreen2 {
    public int itemId = 0;
    public EltavioMidlet owner = null;

    public ConfirmScreen(EltavioMidlet midlet, int msg, EltavioMidlet owner, String title, String details) {
        super(midlet, false);
        this.itemId = msg;
        this.owner = owner;
        this.mode = 2;
        this.addSubMenu(title, false, true);
        this.addActionItemWithFlag(details, -1, "Hyväksy", "Peruuta", true);
        this.updateHeader();
        // updateHeader resets the cursor to 0, so the cursor is set afterward to the details item
        // the soft keys act on.
        this.cursor = 1;
        ((Canvas) this).repaint();
    }

    public final void onSelect(ImageTextItem item) {
        this.owner.quit();
    }

    public final void onAction(ImageTextItem item) {
        this.owner.startSmsRegistration(this.itemId);
    }

}
