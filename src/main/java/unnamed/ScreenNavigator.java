/*
 * Base for screens that add widgets to a BaseScreen. It attaches the current command set to each
 * shown widget, routes those commands back to itself, and records an integer index per widget so a
 * later command can tell which entry was chosen. The index table is cleared whenever a new screen
 * is set, so setScreen must come before the show calls for that screen. setLoading puts a ticker
 * on the current screen, so a screen must be set first.
 */
package unnamed;

import com.eltavio.service.midlet.EltavioMidlet;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

public abstract class ScreenNavigator implements ItemCommandListener {

	public BaseScreen screen;
	public Command[] commands;
	public EltavioMidlet midlet;

	public boolean loading = false;
	/**
	 * Keyed by widget identity; items shown without an index map to -1.
	 */
	private Hashtable indexes = new Hashtable();

	public ScreenNavigator(EltavioMidlet midlet) {
		this.midlet = midlet;
	}

	public void setScreen(BaseScreen screen) {
		indexes.clear();
		this.screen = screen;
	}

	public BaseScreen getScreen() {
		return screen;
	}

	public boolean isLoading() {
		return loading;
	}

	public void setLoading(boolean value) {
		loading = value;

		if (loading) {
			TickerItem item = new TickerItem("Haetaan ...",
				UiStyles.tickerStyle);

			screen.setTicker(item);
		}
		else {
			screen.setTicker((TickerItem)null);
		}
	}

	public void setCommands(Command[] values) {
		commands = values;
	}

	public void show(Widget item) {
		show(item, -1);
	}

	public void show(Widget item, int index) {
		show(item, commands, index);
	}

	public void show(Widget item, Command[] commands, int index) {
		if (commands != null) {
			for (int ci = 0; ci < commands.length; ++ci) {
				item.addCommand(commands[ci]);
				if (ci == 0) {
					// The first command in the array becomes the item's default command.
					item.setDefaultCommand(commands[ci]);
				}
			}

			item.setListener(this);
		}

		indexes.put(item, new Integer(index));

		if (screen instanceof Form) {
			((Form)screen).addItem(item);
		}
		else {
			((Form)screen).addItem(item);
		}
	}

	public void putIndex(Widget item, int index) {
		indexes.put(item, new Integer(index));
	}

	public void showSpacer() {
		Spacer item = new Spacer(screen.getWidth(),
			Font.getDefaultFont().getHeight());

		if (screen instanceof Form) {
			((Form)screen).addItem(item);
		}
		else {
			((Form)screen).addItem(item);
		}
	}

	public int getIndex(Widget item) {
		Integer index = (Integer)indexes.get(item);
		if (index == null) {
			// Widgets that were never shown or put report -1, the same value show(item) stores.
			return -1;
		}

		return index.intValue();
	}

}
