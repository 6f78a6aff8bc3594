/*
 * Shows search results one at a time, in pages of up to 10 supplied by a server reply. At most six
 * pages are cached, keyed by their page number as a decimal string. The constructor either takes a
 * fresh reply or restores the page and caller saved in the session. showPage rebuilds the screen
 * for the item at itemIndex and either adds softkey commands or builds a selection list, depending
 * on midlet.startingUp. Paging and detail requests go out through requestPage. Replies come back
 * through onSelect(DataMap) or onStringSelect, and awaitingDetail decides whether a reply is a
 * page or a single result.
 */
package unnamed;

import com.eltavio.service.midlet.EltavioMidlet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class ServiceListScreen extends MenuScreen2 implements Callback, CommandListener {
	private static final Command CMD_DETAILS = new Command("Katso tiedot", Command.ITEM, 1);
	private static final Command CMD_SAVE_LIST = new Command("Tallenna lista", Command.ITEM, 4);
	private static final Command CMD_NEXT_PAGE = new Command("Näytä seuraavat", Command.ITEM, 2);
	private static final Command CMD_PREV_PAGE = new Command("Näytä edelliset", Command.ITEM, 3);
	private static final Command CMD_WEEKLY_OFFER = new Command("Viikon etu", Command.ITEM, 5);
	private String callerClassName = null;
	private int totalCount = 0;
	/**
	 * Number of pages derived from totalCount in the constructor. Paging commands and keys are
	 * offered only when it exceeds 1.
	 */
	private int pageCount = 0;
	/**
	 * One-based page number. It is changed before a page request is sent and put back on failure.
	 */
	private int currentPage = 0;
	/**
	 * Zero-based index of the shown item within the current page. Item entries in the reply are
	 * keyed by this index, such as "3.title".
	 */
	private int itemIndex = 0;
	private int itemCount = 0;
	private Hashtable pageCache = null;
	/**
	 * Keys of pageCache from lowest page to highest, kept by trackPageKey so its ends are the
	 * pages to evict.
	 */
	private Vector pageKeys = null;
	private List selectionList = null;
	private boolean awaitingDetail = false;
	/**
	 * The page on screen. saveList and requestPage read search parameters from it.
	 */
	private DataMap currentResult;
	
	public ServiceListScreen(EltavioMidlet aMidlet, String aCallerClassName, DataMap result) {
		super(aMidlet, false);
		this.callerClassName = aCallerClassName;
		this.mode = 2;
		this.currentPage = 1;
		this.pageKeys = new Vector();
		this.pageCache = new Hashtable();
		
		if (result == null) {
			// The restored map also carries the "page" entry that showDetails stored before
			// leaving.
			result = (DataMap)aMidlet.getSessionObject("serviceList");
			this.currentPage = Integer.parseInt((String)result.get("page"));
			this.callerClassName = (String)aMidlet.getSessionObject("callerClass");
		} else {
			aMidlet.putSessionObject("callerClass", callerClassName);
		}
		
		this.totalCount = Integer.parseInt((String)result.get("total_count"));
		
		// Pages are totalCount divided by 10, rounded up. For example, 25 gives 25/10+1 = 3, and
		// 30 gives 4 and then 3 because the remainder is 0. Ten or fewer gives 1.
		if (this.totalCount > 10) {
			this.pageCount = this.totalCount / 10 + 1;
			
			if (0 == this.totalCount % 10) {
				this.pageCount--;
			}
			
		} else {
			this.pageCount = 1;
		}
		
		// A page holding more than 10 results is treated as the only page
		if (Integer.parseInt((String)result.get("count")) > 10) {
			this.pageCount = 1;
		}
		
		// The first page is cached and tracked so paging back to it needs no request.
		this.pageCache.put(this.currentPage + "", result);
		this.pageKeys.addElement(this.currentPage + "");
		this.showPage(result);
	}
	
	/**
	 * The screen is rebuilt from scratch for each item, and the item list is cleared first.
	 */
	private void showPage(DataMap result) {
		this.currentResult = result;
		this.items = null;
		this.addSubMenu("Palvelut ja yritykset", false, true);
		this.itemCount = Integer.parseInt((String)result.get("count"));
			
		// Heading text as a worked example: page 2, itemIndex 3, count 7, total 17. That gives
		// answer 2*10-10+3+1 = 14, range start 2*10-9 = 11, range end 20-(10-7) = 17, so "Vastaus
		// 14 (11-17/17)".
		this.addStyledItem("Vastaus " + (this.currentPage * 10 - 10 + this.itemIndex + 1) + " (" + (this.currentPage * 10 - 9) + "-" + ((this.currentPage * 10) - (10 - this.itemCount)) + "/" + this.totalCount + ")", EltavioMidlet.footerFont, 0);
		int argb = 0xff0000;
		
		super.addActionItemStyled((String)result.get(this.itemIndex + ".title"),
								  Integer.parseInt((String)result.get(this.itemIndex + ".id")),
								  "Valitse",
								  "Takaisin",
								  EltavioMidlet.smallFont,
								  argb);
		
		// Each item carries info_count extra lines keyed "<item>.<line>.info", shown as text
		// items.
		int infoCount = Integer.parseInt((String)result.get(this.itemIndex + ".info_count"));
		
		for (int i = 0; i < infoCount; i++) {
			this.addTextItem((String)result.get(this.itemIndex + "." + i + ".info"));
		}

		if (this.midlet.startingUp) {
			
			this.addCommand(CMD_DETAILS);
			this.addCommand(CMD_SAVE_LIST);
			this.addCommand(CMD_WEEKLY_OFFER);
			
			// A middle page gets both paging commands, the first page only "next" and the last
			// page only "previous".
			if (this.pageCount > 1 && this.currentPage != this.pageCount && this.pageCount > 1 && this.currentPage > 1) {
				this.addCommand(CMD_NEXT_PAGE);
				this.addCommand(CMD_PREV_PAGE);
			} else if (this.pageCount > 1 && this.currentPage != this.pageCount) {
				this.addCommand(CMD_NEXT_PAGE);
				this.removeCommand(CMD_PREV_PAGE);
			} else if (this.pageCount > 1 && this.currentPage > 1) {
				this.removeCommand(CMD_NEXT_PAGE);
				this.addCommand(CMD_PREV_PAGE);
			}
			
			this.setCommandListener(this);
		} else {
			
			String[] items;
			if (this.pageCount > 1 && this.currentPage != this.pageCount && this.pageCount > 1 && this.currentPage > 1) {
				items = new String[]{"Katso tiedot", "Näytä seuraavat", "Näytä edelliset", "Tallenna lista", "Viikon etu"};	
			} else if (this.pageCount > 1 && this.currentPage != this.pageCount) {
				items = new String[]{"Katso tiedot", "Näytä seuraavat", "Tallenna lista", "Viikon etu"};
			} else if (this.pageCount > 1 && this.currentPage > 1) {
				items = new String[]{"Katso tiedot", "Näytä edelliset", "Tallenna lista", "Viikon etu"};
			} else {
				items = new String[]{"Katso tiedot", "Tallenna lista", "Viikon etu"};
			}
			
			// The list is shown by onAction. Its entry texts are matched literally in
			// commandAction, so both places must use the same strings.
			this.selectionList = new List("Valitse", List.IMPLICIT, items, null);
			this.selectionList.addCommand(EltavioMidlet.backCommand);
			this.selectionList.addCommand(EltavioMidlet.selectCommand);
			this.selectionList.setCommandListener(this);
		}
		
		this.updateHeader();
		// showDetails reads the selected item at this cursor position.
		this.cursor = 2;
		this.repaint();
	}
	
	/**
	 * In softkey mode commands are compared by identity. In list mode the chosen entry's text
	 * decides the action. Any other command from the list just returns to this screen.
	 */
	public final void commandAction(Command c, Displayable d) 	{
		if (this.midlet.startingUp) {
			if (c == CMD_SAVE_LIST) {
				this.saveList();
			} else if (c == CMD_DETAILS) {
				this.showDetails();
			} else if (c == CMD_PREV_PAGE) {
				this.previousPage();
				// Returns from the selection list to this screen while a cached page is shown or a
				// request runs.
				Display.getDisplay(this.midlet).setCurrent(this);
			} else if (c == CMD_NEXT_PAGE) {
				this.nextPage();
				Display.getDisplay(this.midlet).setCurrent(this);
			} else if (c == CMD_WEEKLY_OFFER) {
				this.midlet.showCurrentAdvert(this);
				this.midlet.reportAdvertShown();
			}
		} else if (c == EltavioMidlet.selectCommand || c == List.SELECT_COMMAND) {
			String title = this.selectionList.getString(this.selectionList.getSelectedIndex());
			
			if ("Tallenna lista".equals(title)) {
				this.saveList();
			} else if ("Katso tiedot".equals(title)) {
				this.showDetails();
			} else if ("Näytä edelliset".equals(title)) {
				this.previousPage();
				Display.getDisplay(this.midlet).setCurrent(this);
			} else if ("Näytä seuraavat".equals(title)) {
				this.nextPage();
				Display.getDisplay(this.midlet).setCurrent(this);			
			} else if ("Viikon etu".equals(title)) {
				this.midlet.showCurrentAdvert(this);
				this.midlet.reportAdvertShown();
			}
			
		} else {
			Display.getDisplay(this.midlet).setCurrent(this);
		}
	}
	
	// Stuff for "tallenna neuvojen lista"
	private void saveList() {
		String place = this.midlet.getSessionString("service.locality");
		String cat = this.midlet.getSessionString("service.cat");
		String search = null;
		
		if (place == null && cat == null) {
			search = (String)this.currentResult.get("name");
		} else {  
			// Worked cases: cat "Kahvila" with place "" gives "Kahvila". Place "Turku" with cat
			// null gives "Turku". Both set give "Kahvila, Turku".
			search = (place == null || place.length() <= 0) ? cat : cat == null ? place : cat + ", " + place;   
		}
		
		// Only the current page is saved, as a copy marked as page 1 of its own count, so the page
		// in the cache keeps its count and page.
		DataMap saved = new DataMap();
		Enumeration keys = this.currentResult.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			saved.put(key, this.currentResult.get(key));
		}
		if (this.totalCount > 10 && !this.currentResult.get("count").equals(this.currentResult.get("total_count"))) {
			saved.put("total_count", this.currentResult.get("count"));
			saved.put("page", "1");
		}
		
		// A null search text is passed on as an empty string.
		Display.getDisplay(this.midlet).setCurrent(new SaveSearchForm(this.midlet, this, saved, 3, search == null ? "" : search).getScreen());
	}

	/**
	 * The cached map gets the current "page" and is stored in the session, so the constructor can
	 * restore this page when it is called with a null result.
	 */
	private void showDetails() {
		ImageTextItem selected = this.getItem(this.cursor);
		DataMap result = (DataMap)this.pageCache.get("" + this.currentPage); 
		result.put("page", "" + this.currentPage);
		this.midlet.putSessionObject("serviceList", this.pageCache.get("" + this.currentPage));

		Display.getDisplay(this.midlet).setCurrent(this);
		// The selected item's index field is sent as the id of the result to fetch.
		this.requestPage(0, "" + selected.index);
	}
		
	private void nextPage() {
		this.currentPage++;
		this.itemIndex = 0;
		// A cached page is shown at once. Otherwise its key is tracked before the request, so a
		// successful reply fills that slot.
		if (this.pageCache.get("" + this.currentPage) != null) {
			this.showPage((DataMap)this.pageCache.get("" + this.currentPage));
		} else {
			this.trackPageKey(true);
			this.requestPage(this.currentPage - 1, null);
		}
	}
	
	private void previousPage() {
		this.currentPage--;
		this.itemIndex = 0;
		if (this.pageCache.get("" + this.currentPage) != null) {
			this.showPage((DataMap)this.pageCache.get("" + this.currentPage));
		} else {
			this.trackPageKey(false);
			this.requestPage(this.currentPage + 1, null);
		}
	}
	
	/**
	 * Choosing the shown item opens the action list built in showPage.
	 */
	public final void onAction(ImageTextItem item) {
		Display.getDisplay(this.midlet).setCurrent(this.selectionList);
	}
	
	/**
	 * Back returns to the screen named by callerClassName.
	 */
	public final void onSelect(ImageTextItem item) {
		// When the caller is a service list itself, the map search is opened instead, so Back never
		// reopens a service list.
		EltavioMidlet.showScreen(this.callerClassName.equals("ServiceListScreen") ? "MapSearchScreen" : this.callerClassName, this.midlet);
	}
	
	public final void keyPressed(int aKeyCode) {
		if (!this.hasOverlay) {
			
			super.keyPressed(aKeyCode);
			
			int action = this.getGameAction(aKeyCode);
			
			// Moving within a page re-renders from the cached map for the current page, limited to
			// indices 0 to itemCount-1.
			if ((aKeyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) && this.itemIndex < this.itemCount - 1) {
				this.itemIndex++;
				this.showPage((DataMap)this.pageCache.get("" + this.currentPage));
			}
			
			if ((aKeyCode == Canvas.KEY_NUM2 || action == Canvas.UP) && this.itemIndex > 0) {
				this.itemIndex--;
				this.showPage((DataMap)this.pageCache.get("" + this.currentPage));
			}
			
			// The same bounds as the paging commands apply, so keys cannot move past the first or
			// last page.
			if ((action == Canvas.RIGHT || aKeyCode == Canvas.KEY_NUM6) && this.pageCount > 1 && this.currentPage != this.pageCount) {
				this.nextPage();
			}
			
			if ((action == Canvas.LEFT || aKeyCode == Canvas.KEY_NUM4) && this.pageCount > 1 && this.currentPage > 1) {
				this.previousPage();
			}
		}
	}
	
	/**
	 * Caps the cache at six pages. Moving forward evicts the lowest page and appends the new key.
	 * Moving back evicts the highest page and puts the new key in front. For example, keys 1 to 6
	 * and a move to 7 leave keys 2 to 7.
	 */
	private void trackPageKey(boolean aNextPage) {
		if (this.pageKeys.size() == 6) {
			String element;
			
			if (aNextPage) {
				element = (String)this.pageKeys.firstElement();
			} else {
				element = (String)this.pageKeys.lastElement();
			}
			
			this.pageCache.remove(element);
			this.pageKeys.removeElement(element);
		}
		
		if (aNextPage) {
			this.pageKeys.addElement(this.currentPage + "");
		} else {
			Vector oldKeys = this.pageKeys;
			this.pageKeys = new Vector();
			this.pageKeys.addElement(this.currentPage + "");
			
			for (int i = 0; i < oldKeys.size(); i++) {
				this.pageKeys.addElement(oldKeys.elementAt(i));
			}
			
		}
	}
	
	/**
	 * Builds a detail request when selected is given, otherwise a search for currentPage. The
	 * search reuses the locality, category and coordinates from the page on screen.
	 */
	public final void requestPage(int diff, String selected) {
		// The overlay stays up until a non-nosession reply or a failure arrives, and keyPressed
		// ignores keys while it is up.
		this.hasOverlay = true;
		this.repaint();
		    	
		DataMap request = new DataMap();
		request.setService("service");
		
		if (selected != null) {
			this.awaitingDetail = true;
			request.setAction("getResult");
			request.put("id", selected);
			request.put("screen_width", this.getWidth() + "");
		} else {
			String locality = (String)this.currentResult.get("locality");
			String category = (String)this.currentResult.get("cat");
			
			if (this.currentResult.get("givenLocality") != null) {
				request.put("givenLocality", this.currentResult.get("givenLocality"));
			}
			
			if (this.currentResult.get("localityCode") != null) {
				request.put("localityCode", this.currentResult.get("localityCode"));
			}
			
			if (this.currentResult.get("x") != null) {
				request.put("x", this.currentResult.get("x"));
				request.put("y", this.currentResult.get("y"));
			}
			
			request.setAction("search");
			
			if (locality != null && locality.trim().length() > 0) {
				request.put("locality", locality);
			}
			
			request.put("cat", category);
			request.put("nocat", "true");
			request.put("page", this.currentPage + "");
		}
		this.midlet.sendRequest(request, this);
	}
	
	/**
	 * Reply handler for requestPage. A "nosession" reply triggers a login with this screen as
	 * callback and leaves the overlay up.
	 */
	public final void onSelect(DataMap result) {
		if (result.get("nosession") != null) {
			this.midlet.ensureLoggedIn(null, this, false, true);
		} else {
			this.hasOverlay = false;
	
			if (this.awaitingDetail) {
				Display.getDisplay(this.midlet).setCurrent(new CompanyScreen(this.midlet, "ServiceListScreen", result, false));
			} else {
				// The reply is cached under the page number that was requested, since currentPage
				// was already moved.
				this.pageCache.put(this.currentPage + "", result);
				this.showPage(result);
			}
		}
	}
	
	public final void onStringSelect(String errorMessage) {
		// A failed request ends the overlay and the detail wait, and the page on screen is the
		// current one again, so keys and commands work for another try.
		this.hasOverlay = false;
		this.awaitingDetail = false;
		// The page number comes back from the "page" entry of the page still on screen.
		this.currentPage = Integer.parseInt((String)this.currentResult.get("page"));
		this.midlet.showSearchError();
	}
	
	public static Class fallbackClass;
	
	public static final Class loadClass(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			// The checked exception is rethrown as NoClassDefFoundError so callers need no throws
			// clause.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
