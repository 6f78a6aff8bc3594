/*
 * Runs a keyword search for people and phone numbers. A form collects the keyword, runSearch sends
 * a "finder"/"searchbykeyword" request, and onSelect turns the reply into an alert or a result
 * screen. The inner result screen shows one entry of a page at a time, keeps up to six pages in
 * cachedPages, and moves between entries and pages by keys or commands, fetching missing pages
 * with the stored keyword. Both screens share the paging fields on the outer object (currentPage,
 * currentItem, itemCount, maxPage, currentResult). The last page is saved in the session under
 * "ppllist" so a new instance reopens it.
 */
package unnamed;

import com.eltavio.service.midlet.EltavioMidlet;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public class PersonSearchScreen extends ScreenNavigator implements CommandListener,
		Callback {

	private InputField searchInput = null;

	public static final Command detailsCommand = new Command(
			"Katso tiedot", Command.ITEM, 2);

	public static final Command nextCommand = new Command("Näytä seuraavat",
			Command.ITEM, 4);

	public static final Command prevCommand = new Command("Näytä edelliset",
			Command.ITEM, 5);

	public static final Command offerCommand = new Command("Viikon etu",
			Command.ITEM, 6);

	private final static Command sendAppCommand = new Command("Lähetä sovellus", Command.OK, 3);
	
	public Form searchForm;
	
	/**
	 * The page whose entry is on display; detailsCommand reads the entry's ".ei" key from it, and
	 * fetchPage copies "keyword" and "pp" from it.
	 */
	public DataMap currentResult = null;

	/**
	 * Set from the reply's "page" key each time a result screen is built; pages count from 1.
	 */
	public int currentPage = 0;

	public Vector cachedPages = new Vector();

	/**
	 * 1-based index of the shown entry, used to form keys such as "3.header", "3.item1" and
	 * "3.ei".
	 */
	public int currentItem = 1;

	/**
	 * One more than the number of entries on the page, because the counting loop stops on the
	 * first missing header: with three entries it ends at 4.
	 */
	public int itemCount = 0;

	public int maxPage = 0;

	/**
	 * Reopens a page saved in the session if there is one, otherwise builds the empty search form
	 * without displaying it.
	 */
	public PersonSearchScreen(EltavioMidlet midlet) {
		super(midlet);
		
		// Check if there is a live previous search result
		DataMap savedList = (DataMap)midlet.getSessionObject("ppllist");
		if (savedList != null) {
			currentResult = savedList;
			// maxPage must be set before the result screen is built, because its constructor reads
			// maxPage to choose the paging commands.
			maxPage = Integer.parseInt((String)currentResult.get("maxpage"));
			setScreen(new SearchResultScreen(midlet, savedList).getScreen());
		} else {
			// Show normal search form
			showSearchForm(false);
		}

	}

	/**
	 * Each call builds a new form and drops the page cache and current result, so paging starts
	 * over after it. The input is refilled from "ppl.input", which onSelect saves. The form is put
	 * on the display only when showNow is true.
	 */
	public void showSearchForm(boolean showNow) {
		cachedPages = new Vector();
		currentResult = null;
		
		searchForm = new Form("Nimet ja numerot", UiStyles.nameNumberScreen);
		setScreen(searchForm);
		
		TextItem infoItem = new TextItem(null, "Syötä puhelinnumero tai henkilön nimi ja paikkakunta.", 0, UiStyles.nameNumberInputNumber);
		show(infoItem);
		
		showSpacer();
		
		searchInput = new InputField(null, midlet.getSessionString("ppl.input"),
				80, TextField.ANY, UiStyles.nameNumberTextField);
		
		show(searchInput);
		
		searchForm.addCommand(EltavioMidlet.searchCommand);
		searchForm.addCommand(EltavioMidlet.backCommand);
		
		searchForm.setCommandListener(this);
		
		if (showNow)
			Display.getDisplay(midlet).setCurrent(getScreen());
		
		searchForm.repaint();
		searchForm.serviceRepaints();
	}
	
	
	public void showResultScreen(DataMap dm) {
		// the page shown, also from the cache, is the one "Katso tiedot" reads
		currentResult = dm;
		Display.getDisplay(midlet).setCurrent(new SearchResultScreen(midlet, dm).getScreen());
	}
	
	
	public void commandAction(Command c, Displayable d) {
		if (c == EltavioMidlet.searchCommand) {
			runSearch(true);
		}
		else if (c == EltavioMidlet.backCommand) {
			midlet.showHome();
		}
	}
	
	
	/**
	 * A null, empty or whitespace-only keyword shows an alert over the form and sends nothing.
	 * With doAd the advert is shown and attached to the request before it is sent, and this object
	 * is the callback for the reply.
	 */
	private void runSearch(boolean doAd) {
		String keyword = searchInput.getText();
		
		if (keyword == null || keyword.trim().length() == 0) {
			Alert alert = midlet.createInfoAlert("Hakuehdot", "Et ole syöttänyt hakuehtoa.");
			
			midlet.showAlert(alert, getScreen());
			return;
		}
		
		DataMap dm = new DataMap(); 
		dm.setService("finder");
		dm.setAction("searchbykeyword");
		dm.put("keyword", keyword);
		
		setLoading(true);
		if (doAd) {
			midlet.showAdvert(getScreen());
			midlet.attachAdvert(dm);
		}
		SmsReceiver.startReceiver(midlet);
		midlet.forwardRequest(dm, this);
	}
	


	/**
	 * A "nosession" reply starts a login with this object as callback and goes no further.
	 * Otherwise the typed keyword is saved for the next form. A reply carrying "paymentok" only
	 * clears loading here. Without it the checks run in order: not active, error, too many, then
	 * count.
	 */
	public void onSelect(DataMap dm) {
		if (dm.get("nosession") != null) {
			midlet.ensureLoggedIn(null, this, true, true);
			return;
		}
		
		if (searchInput != null && searchInput.getText() != null)
			midlet.putSession("ppl.input", searchInput.getText());
		
		setLoading(false);
		currentResult = dm;
		
		if (dm.get("paymentok") == null) {
			// The finder service is disabled for this service user
			if (dm.get("finderNotActive") != null) {
				Alert alert = midlet.createInfoAlert((String)dm.get("finderNotActiveHeader"),
					(String)dm.get("finderNotActive"));
				midlet.showAlert(alert, getScreen());
			
			} else if (dm.get("error") != null) {
				Alert alert = midlet.createInfoAlert((String)dm.get("errorHeader"),
					(String)dm.get("error"));
				
				midlet.showAlert(alert, getScreen());
			
			} else if (dm.get("toomany") != null) {
				Alert alert = midlet.createInfoAlert("Liikaa osumia",
					"Haulla palautui liian monta tulosta. Tarkenna hakua ja yritä uudelleen.");
				
				midlet.showAlert(alert, getScreen());
			} else {
				// A "count" that is not numeric throws NumberFormatException; 0 gives the no-hits
				// alert and any other value opens the result screen at its first entry.
				switch (Integer.parseInt((String)dm.get("count"))) {
					case 0:
						midlet.waitForAdvert();
						// showAlert's next screen is the search form: a setCurrent(getScreen()) here could
						// take effect after the alert on a host that defers it (MicroEmulator) and hide it
	
						Alert alert = midlet.createInfoAlert("Ei osumia",
								"Annetuilla hakutekijöillä ei löytynyt vastauksia. Tarkista haku. " +
								"Numero voi olla salainen tai Prepaid-liittymä.");
	
						midlet.showAlert(alert, getScreen());
						break;
						
					default:
						midlet.waitForAdvert();
						currentItem = 1;
						maxPage = Integer.parseInt((String)dm.get("maxpage"));
						// Saving the page under "ppllist" is what lets the constructor reopen it
						// later.
						midlet.putSessionObject("ppllist", dm);
						
						showResultScreen(dm);
						break;
				}
			}
		}
	}


	/**
	 * Puts this navigator's screen back, clears loading and lets the midlet show its search error.
	 */
	public void onStringSelect(String reason) {
		Display.getDisplay(midlet).setCurrent(getScreen());
		setLoading(false);
		
		midlet.showSearchError();
	}
	
	
	public void onCommand(Command comm, Widget w) {
		
	}
	
	
	/**
	 * Declared as an inner class so that it reads and writes the outer paging fields and the page
	 * cache directly.
	 */
	class SearchResultScreen extends ScreenNavigator implements CommandListener,
			Callback {
	
		public Form resultForm;
	
		public String phoneNumber = null;
		public String mobileNumber = null;

		/**
		 * The list is built first because buildResultList sets currentPage and itemCount, which
		 * the paging checks below use.
		 */
		public SearchResultScreen(EltavioMidlet midlet, DataMap dm) {
			super(midlet);
	
			resultForm = new Form("Nimet ja numerot", UiStyles.nameNumberListScreen);
			setScreen(resultForm);
			
			// Populate the screen with data
			String[] phoneNumbers = buildResultList(dm);
			// Index 0 holds the entry's first "puh. " number and index 1 the first such number
			// when the entry carries ".ismob". Either may be null.
			phoneNumber = phoneNumbers[0];
			if (phoneNumber != null)
				resultForm.addCommand(EltavioMidlet.callCommand);
			
			resultForm.addCommand(detailsCommand);
	
			if (phoneNumbers[1] != null) {
				// A mobile number was found, offer sending the app to it when allowed
				String number = midlet.getSessionString("lah.kav");
				// The send command is added only when the entry has a mobile number and the
				// session holds "lah.kav"; otherwise mobileNumber stays null.
				if (number != null) {
					resultForm.addCommand(getSendAppCommand());
					mobileNumber = phoneNumbers[1];
				}
			}
			
			// Adjust page navigation
			if (maxPage > 1 && currentPage != maxPage && maxPage > 1 && currentPage > 1) {
				// Have many pages before and after
				resultForm.addCommand(nextCommand);
				// Trace with maxPage 3: page 2 gets both next and previous, page 1 only next, page
				// 3 only previous. With maxPage 1 neither is added.
				resultForm.addCommand(prevCommand);
				
			} else if (maxPage > 1 && currentPage != maxPage) {
				// Show next page
				resultForm.addCommand(nextCommand);
				resultForm.removeCommand(prevCommand);
				
			} else if (maxPage > 1 && currentPage > 1) {
				// Show previous page
				resultForm.removeCommand(nextCommand);
				resultForm.addCommand(prevCommand);
			}
			
			resultForm.addCommand(offerCommand);
			resultForm.addCommand(EltavioMidlet.newSearchCommand);
			resultForm.addCommand(EltavioMidlet.homeCommand);
			resultForm.addCommand(EltavioMidlet.backCommand);
		
			resultForm.setCommandListener(this);
		}
	
		
		private String[] buildResultList(DataMap dm) {
			// Calculate the number of items in the list
			itemCount = 0;
			// The do-while counts at least once, so itemCount is never below 1, even for a reply
			// without entries.
			do {
				itemCount++;
			} while (dm.get(itemCount + ".header") != null);
			
			resultForm.clearItems();
			
			// Cache the page
			currentPage = Integer.parseInt((String)dm.get("page"));
			if (findCachedPage(currentPage) == null) {
				// With six pages cached, the page farthest from currentPage is dropped before the
				// new one is added. Example: pages 1 to 6 are cached and page 9 arrives, so page
				// 1, at distance 8, goes. Only a strictly larger distance replaces the candidate,
				// so ties drop the first one found.
				if (cachedPages.size() == 6) {
					// The cache is full, so need to drop one
					Enumeration e = cachedPages.elements();
					int maxDist = 0;
					DataMap toRemove = null;
					while (e.hasMoreElements()) {
						DataMap cacheEntry = (DataMap)e.nextElement();
						int dist = Math.abs(Integer.parseInt((String)cacheEntry.get("page")) - currentPage);
						if (dist > maxDist) {
							maxDist = dist;
							toRemove = cacheEntry;
						}
					}
					
					cachedPages.removeElement(toRemove);
				}
				
				cachedPages.addElement(dm);
			}
	
			// Pages hold ten entries. With currentPage 2, currentItem 3 and itemCount 4 this reads
			// 13 (11-13/maxhits).
			TextItem headerItem = new TextItem(null, "Vastaus "
					+ (currentPage * 10 - 10 + currentItem) + " (" + (currentPage * 10 - 9) + "-"
					+ (currentPage * 10 - (10 - itemCount + 1)) + "/"
					+ (String)dm.get("maxhits") + ")", 0, UiStyles.nameNumberListAnswer);
			show(headerItem);
			
			headerItem = new TextItem(null, (String) dm.get(currentItem + ".header"),
					0, UiStyles.nameNumberListHeader);
			show(headerItem);
			
			// Item that reads keys to move between results and pages
			BaseCanvas keyReader = new BaseCanvas() {
				// Keys are ignored while a request is loading or when the result form is not
				// shown. Up/down or 2/8 move within the page and rebuild the screen from the
				// cache; left/right or 4/6 change page.
				public void onKeyAction(int keyCode) {
					int gameKey = this.toGameAction(keyCode);
					if (isLoading())
						return;
					
					if (resultForm.isShown() && currentResult != null) {
						if (keyCode == Canvas.KEY_NUM8 || gameKey == Canvas.DOWN) {
							// itemCount - 1 is the last entry index, because itemCount counts one
							// past it.
							if (currentItem < itemCount - 1) {
								currentItem++;
								showResultScreen(findCachedPage(currentPage));
							}
						}
						if (keyCode == Canvas.KEY_NUM2 || gameKey == Canvas.UP) {
							if (currentItem > 1) {
								currentItem--;
								showResultScreen(findCachedPage(currentPage));
							}
						}
						if (gameKey == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
							showPreviousPage();
						}
						if (gameKey == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
							showNextPage();
						}
						
					}
					
					
				}};
			resultForm.addItemWithStyle(keyReader, UiStyles.keyReaderStyle);

			// Show given answers 
			
			String phoneNumber = null;
			String mobileNumber = null;
			
			// Reads ".item1", ".item2" and so on for the shown entry until the first missing key.
			int i = 1;
			while (true) {
				String item = (String)dm.get(currentItem + ".item" + i);
				if (item == null)
					break;
				
				// Only lines starting with "puh. " hold numbers; the five-character prefix is cut
				// off and digitsOnly is applied to the rest.
				if (item.startsWith("puh. ")) {
					if (phoneNumber == null)
						phoneNumber = EltavioMidlet.digitsOnly(item.substring(5));
					
					// The first number of an entry flagged ".ismob" also becomes the mobile
					// number, so both slots can hold the same number.
					if (mobileNumber == null &&
							dm.get(currentItem + ".ismob") != null)
						mobileNumber = EltavioMidlet.digitsOnly(item.substring(5));
				}
				
				TextItem lineItem = new TextItem(null, item, 0,
						UiStyles.nameNumberListItem);
				
				show(lineItem);
				
				i++;
			}
			
			return new String[] {phoneNumber, mobileNumber };
		}
	
		
		/**
		 * Linear scan comparing each cached page's parsed "page" key; returns null when the page
		 * is not cached.
		 */
		public DataMap findCachedPage(int page) {
			Enumeration e = cachedPages.elements();
			while (e.hasMoreElements()) {
				DataMap dm = (DataMap)e.nextElement();
				if (Integer.parseInt((String)dm.get("page")) == page)
					return dm;
			}
			
			return null;
		}
		
		
		/**
		 * The reply comes back to this inner object's onSelect, which tells a details reply from a
		 * page by its action.
		 */
		public void fetchDetails(String ei) {
			DataMap dm = new DataMap();
			dm.setService("finder");
			dm.setAction("getdetails");
			dm.put("ei", ei);
	
			midlet.forwardRequest(dm, this);
			setLoading(true);
		}
		
		
		/**
		 * A missing page is fetched, and its reply resets currentItem in onSelect. Past maxPage,
		 * fetchPage ignores the request, so nothing happens on the last page.
		 */
		public void showNextPage() {
			DataMap dm = findCachedPage(currentPage + 1);
			if (dm == null)
				fetchPage(currentPage + 1, currentResult);
			else {
				// a cached page, like a fetched one (onSelect), opens at its first entry
				currentItem = 1;
				showResultScreen(dm);
			}
		}
		
		/**
		 * Does nothing on page 1. currentItem is reset before either path, so the page opens at
		 * its first entry.
		 */
		public void showPreviousPage() {
			if (currentPage <= 1)
				return;
			
			currentItem = 1;
			
			DataMap dm = findCachedPage(currentPage - 1);
			if (dm == null)
				fetchPage(currentPage - 1, currentResult);
			else
				showResultScreen(dm);
		}
		
		
		/**
		 * Pages below 1 or above maxPage are ignored. The keyword and the optional "pp" value are
		 * copied from the given page so that the request repeats the same search for another page.
		 */
		private void fetchPage(int page, DataMap dm) {
			if (page > maxPage || page <= 0)
				return;
			
			DataMap req = new DataMap();
			req.setService("finder");
			req.put("page", page + "");
			req.setAction("searchbykeyword");
			req.put("keyword", dm.get("keyword"));
			
			if (dm.get("pp") != null)
				req.put("pp", dm.get("pp"));
			
			midlet.sendRequest(req, this);
			// Loading stays on until the reply arrives, which blocks the key handler in the
			// meantime.
			setLoading(true);
		}
		
		
		
		public void commandAction(Command c, Displayable d) {
			if (c == EltavioMidlet.callCommand) {
				if (phoneNumber != null)
					try { midlet.platformRequest ("tel:" + phoneNumber); }
					catch (Exception e) {
						midlet.showAlert(midlet.createErrorAlert("Virhe",
								"Numeroon soittaminen epäonnistui."), getScreen());
					}
			}
			else if (c == detailsCommand) {
				// The entry's ".ei" value from the shown page identifies which entry to fetch
				// details for.
				fetchDetails((String)currentResult.get(currentItem + ".ei"));
				return;
			}
			if (c == prevCommand) {
				showPreviousPage();
			}
			else if (c == nextCommand) {
				showNextPage();
			}
			else if (c == offerCommand) {
				midlet.showCurrentAdvert(this.getScreen());
				midlet.reportAdvertShown();
			}
			else if (c == EltavioMidlet.backCommand) {
				currentItem = 1;
				currentResult = null;
				showSearchForm(true);
			}
			else if (c == EltavioMidlet.newSearchCommand) {
				// Unlike back, which keeps the session, this also calls clearSession before the
				// form is rebuilt.
				currentItem = 1;
				currentResult = null;
				midlet.clearSession();
				showSearchForm(true);
			}
			else if (c == EltavioMidlet.homeCommand) {
				midlet.showHome();
			}
			else if (c == getSendAppCommand()) {
				// The mobile number is handed over through the session key "send.num" before the
				// service screen opens.
				midlet.putSession("send.num", mobileNumber);
				
				Display.getDisplay(midlet).setCurrent(
						new ServiceScreen(midlet, ServiceScreen.MODE_SEND_MIDLET).getScreen());
				return;
			}
		}
		
		public void onCommand(Command comm, Widget w) {}
	
		/**
		 * A details reply (action "getdetails") opens a DetailScreen. Any other reply is treated
		 * as a page: the counters are reset, itemCount is recounted, maxPage is read, and the page
		 * is saved in the session before it is shown.
		 */
		public void onSelect(DataMap dm) {
			if (dm.get("nosession") != null) {
				midlet.ensureLoggedIn(null, this, true, true);
				return;
			}
			
			setLoading(false);
			currentResult = dm;
			if (dm.getAction().equals("getdetails")) {
				midlet.waitForAdvert();
				Display.getDisplay(midlet).setCurrent(
					new DetailScreen(midlet, "PeopleSearchScreen", dm, true).getScreen());
			} else {
				midlet.waitForAdvert();
				currentItem = 1;
				itemCount = 0;
				maxPage = Integer.parseInt((String)dm.get("maxpage"));
				do {
					itemCount++;
				} while (dm.get(itemCount + ".header") != null);
				midlet.putSessionObject("ppllist", dm);
				
				showResultScreen(dm);
			}
		}
	
	
		/**
		 * Same handling as the outer onStringSelect, but it restores the result screen instead of
		 * the form.
		 */
		public void onStringSelect(String reason) {
			Display.getDisplay(midlet).setCurrent(getScreen());
			setLoading(false);
			
			midlet.showSearchError();
		}
	
	}


	/**
	 * Always returns the same instance, so the identity check in commandAction matches the command
	 * added in the constructor.
	 */
	public static Command getSendAppCommand() {
		return sendAppCommand;
	}
}
