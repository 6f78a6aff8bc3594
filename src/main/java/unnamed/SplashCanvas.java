/*
 * Full-screen splash that shows the logo and a title, and on first run a blinking wait message
 * with a cancel label until login completes. A thread started in the constructor drives it. On
 * later runs it waits LoginScreenDisplayTime milliseconds, then calls finishSplash. On first run
 * it repaints in a loop until midlet.loggedIn, flipping blinkOn each pass and calling
 * midlet.onStringSelect(null) once LoginScreenTimeout has passed.
 */
package unnamed;

import com.eltavio.service.midlet.EltavioMidlet;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable{
	
	private EltavioMidlet midlet;
	private Thread thread = null;
	public Image logo;
	private boolean blinkOn = true;
	public final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	
	public SplashCanvas(EltavioMidlet midlet) {
		try {
			// If loading fails, logo stays null.
			logo = Image.createImage("/logo.png");
		} catch(IOException e) {}
		setFullScreenMode(true);
		this.midlet = midlet;
		thread = new Thread(this);
		thread.start();
		
	}
	
	public void run() {
		if (!midlet.firstRun) {
			repaint();
			try {
				Thread.sleep(Integer.parseInt(midlet.getAppProperty("LoginScreenDisplayTime")));
			} catch (InterruptedException ex) {}
			// Only while the splash is on screen: an alert of the login reply or of an error is left to that path
			if (isShown()) finishSplash();
		} else {
			long until = System.currentTimeMillis() + Long.parseLong(midlet.getAppProperty("LoginScreenTimeout"));
			while (!midlet.loggedIn) {
				repaint();
				try {
					// The message stays visible for 1000 ms and blank for 350 ms, giving an uneven
					// blink.
					if (blinkOn)
						Thread.sleep(1000);
					else
						Thread.sleep(350);
				} catch (InterruptedException ex) {}
				// The deadline is checked on every pass, so once it has passed the call repeats on
				// each later pass while loggedIn stays false.
				if (System.currentTimeMillis() > until)
					midlet.onStringSelect(null);
				blinkOn = !blinkOn;
			}
		}
	}
	public void keyPressed(int keyCode) {
		super.keyPressed(keyCode);
		// This key quits only during the first-run wait; on later runs it does nothing here.
		if (keyCode == -7 && midlet.firstRun)
			midlet.quit();
	}
	
	public synchronized void finishSplash() {
		// Both the display timer and the login reply finish the splash; only the first shows home.
		if (thread == null) return;
		thread = null;
		midlet.showHome();
	}
	
	public void paint(Graphics g) {
		g.setClip(0, 0, getWidth(), getHeight());
		
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		g.setFont(boldFont);
		g.setColor(0x333333);
		g.drawImage(logo, getWidth() /2 , getHeight() / 2 - logo.getHeight() - 7, Graphics.HCENTER|Graphics.TOP);
		g.drawString("FINDER", getWidth() /2, getHeight() / 2 , Graphics.HCENTER|Graphics.TOP);
		
		if (midlet.firstRun) {
			g.setColor(0xffffff);
			// The strip under the title is cleared on every paint, so the blank blink phase erases
			// the previous message.
			g.fillRect(0, getHeight() / 2 + 16 + boldFont.getHeight() + 5 + 3, getWidth(), smallFont.getHeight() + 3);
			if (blinkOn) {
				g.setColor(0x000000);
				g.setFont(smallFont);
				g.drawString("Odota...", getWidth() / 2, getHeight() / 2 + 9 + boldFont.getHeight() + 16 + 3,
						Graphics.HCENTER | Graphics.TOP);
			}
			drawSoftKeys(g, this, "", "Peruuta", false);
		}
		// Each paint records the canvas size into static EltavioMidlet fields for later use.
		EltavioMidlet.screenWidth = getWidth();
		EltavioMidlet.screenHeight = getHeight();
	}
	
	
	/**
	 * Shared soft-key painter: labels go in the bottom corners in the bold font, and a null label
	 * is skipped. With line set, the strip is first cleared to white and a 1 px grey separator is
	 * drawn above it.
	 */
	public static void drawSoftKeys(Graphics g, Canvas canvas, String leftKey, String rightKey, boolean line) {
		final Font f = boldFont;
		
		if (line) {
			g.setColor(0xffffff);
			g.fillRect(0, canvas.getHeight() - f.getHeight() - 2, canvas.getWidth(), f.getHeight() + 2);
			g.setColor(0x333333);
			g.fillRect(0, canvas.getHeight() - f.getHeight() - 3, canvas.getWidth(), 1);
		}
		g.setColor(0);
		g.setFont(f);
		
		if (leftKey != null)
			g.drawString(leftKey, 2, canvas.getHeight() - f.getHeight(), Graphics.LEFT | Graphics.TOP);
		if (rightKey != null)
			g.drawString(rightKey, canvas.getWidth() - 2, canvas.getHeight() - f.getHeight(), Graphics.RIGHT | Graphics.TOP);
	}
	
}
