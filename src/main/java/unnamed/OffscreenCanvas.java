/*
 * Paints a fixed 176x220 offscreen image as the main view, narrowed by a pending clip rectangle
 * when one is set, and tracks game-action keys as bit masks. dispatchKey sets an action's pressed
 * bit and clears its released bit, and keyReleased sets the released bit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class OffscreenCanvas extends BaseScreen {
    private Image buffer = Image.createImage(176, 220);
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private boolean clipPending;
    private int pressedKeys;
    private int releasedKeys;

    public OffscreenCanvas(boolean suppressKeyEvents) {
        super(null, null, false);
    }

    public void paintMainView(Graphics g) {
        g.setClip(0, 0, 176, 220);
        if (this.clipPending) {
            g.clipRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            // The stored clip applies to one paint only; later paints show the whole buffer until
            // a new clip is pending.
            this.clipPending = false;
        }
        g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public boolean dispatchKey(int key, int action) {
        if (action != 0) {
            // Each game action gets its own bit, e.g. action 2 gives mask 4.
            int mask = 1 << action;
            this.pressedKeys |= mask;
            this.releasedKeys &= ~mask;
        }
        return false;
    }

    public void keyReleased(int keyCode) {
        int action = getGameAction(keyCode);
        if (action != 0) {
            this.releasedKeys |= 1 << action;
        }
    }

    public String getFormName() {
        return "gamecanvas";
    }
}
