/*
 * Shows a header row and one wrapped action item built from title and details, scrolled a page at
 * a time. The item callbacks hand off to owner, either quitting it or starting SMS registration
 * with promptId.
 */
package unnamed;

import com.eltavio.service.midlet.EltavioMidlet;

public final class ConfirmScreen extends MenuScreen2 {
    public int promptId = 0;
    public EltavioMidlet owner = null;

    public ConfirmScreen(EltavioMidlet midlet, int promptId, EltavioMidlet owner, String title, String details) {
        super(midlet, false);
        this.promptId = promptId;
        this.owner = owner;
        this.mode = 2;
        this.addSubMenu(title, false, true);
        this.addActionItemWithFlag(details, -1, "Hyväksy", "Peruuta", true);
        this.updateHeader();
        // Must come after updateHeader, whose setHeader call resets cursor to 0; index 1 is the
        // action item added after the header row.
        this.cursor = 1;
        this.repaint();
    }

    public final void onSelect(ImageTextItem item) {
        this.owner.quit();
    }

    public final void onAction(ImageTextItem item) {
        this.owner.startSmsRegistration(this.promptId);
    }

}
