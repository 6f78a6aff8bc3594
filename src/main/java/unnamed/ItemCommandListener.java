/*
 * Handles a command for one widget; BaseScreen calls it on a new thread.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public interface ItemCommandListener {
    public void onCommand(Command command, Widget item);
}
