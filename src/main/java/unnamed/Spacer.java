/*
 * An empty widget that only reserves space. It keeps the preferred size it was given, draws
 * nothing, and rejects commands and text with IllegalStateException.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class Spacer extends Widget {

	public Spacer(int width, int height) {
		preferredWidth = width;
		preferredHeight = height;
	}

	public void addCommand(Command command) {
		throw new IllegalStateException("Spacer cannot have a command.");
	}

	public void setDefaultCommand(Command command) {
		throw new IllegalStateException("Spacer cannot have a command.");
	}

	public void setText(String text) {
		throw new IllegalStateException("Spacer cannot have a label.");
	}

	public void draw(int x, int top, int left, int right, Graphics g) {
	}

	/**
	 * Measuring leaves the constructor's size as it is, whatever width is offered.
	 */
	public void measure(int firstWidth, int maxWidth) {
	}

	public String getTypeName() {
		return "spacer";
	}

}
