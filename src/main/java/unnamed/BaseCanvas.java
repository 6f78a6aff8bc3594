/*
 * Base for custom canvas widgets: the content measures to zero and paints nothing, so subclasses
 * mainly supply key handling through onKeyAction.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends GraphicItem {

	public BaseCanvas() {
		super(null);
	}

	public int getContentWidth(int maxWidth) {
		return 0;
	}

	public int getContentHeight(int maxHeight) {
		return 0;
	}

	public void paintContent(Graphics g, int width, int height) {
	}

	public abstract void onKeyAction(int key);

}
