/*
 * Polls the current screen forever and repaints it whenever tick reports a change. It polls every
 * 100 ms while active, and every 300 ms after more than ten idle ticks or when there is no screen;
 * exceptions are ignored, so the loop keeps running.
 */
package unnamed;

public class RepaintThread extends Thread {
	
	public void run() {
		int idleTicks = 0;
		long timeout = 100;
		
		while (true) {
			try {
				Thread.sleep(timeout);
				
				final BaseScreen scr = UiStyles.currentScreen;
				if (scr != null) {
					
					if (scr.tick()) {
						scr.repaint();
						idleTicks = 0;
						timeout = 100;
					} else if (++idleTicks > 10) {
						// ei muutoksia hetkeen: harvennetaan päivitystä
						idleTicks = 0;
						timeout = 300;
						
					}
				} else {
					timeout = 300;
				}
			} catch (InterruptedException ex) {
			} catch (Exception ex) {
			}
		}
	}
	
}
