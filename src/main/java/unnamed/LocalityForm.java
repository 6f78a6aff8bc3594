/*
 * Shows search results for services and companies one entry at a time, ten entries to a page, with
 * keys and menu commands to move between entries and pages. populateList rebuilds a fresh form for
 * the entry at itemIndex on currentPage, and the key handler and commands change those two values
 * before redrawing. Pages already received are kept in pageCache, with pageHistory recording their
 * order so that at most six stay cached. A missing page or an entry's details is fetched by
 * requestPage through midlet.sendRequest, and the reply comes back to onSelect. openDetails saves
 * the current page in the session so that a later instance built with null info can restore it.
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

public class LocalityForm extends ScreenNavigator implements Callback, CommandListener {
    /**
     * The third argument is the command priority; lower numbers rank higher, so these five appear
     * in menus in the order declared.
     */
    private final static Command cmdViewDetails = new Command("Katso tiedot", Command.ITEM, 2);
    private final static Command cmdNextPages = new Command("Näytä seuraavat", Command.ITEM, 3);
    private final static Command cmdPrevPages = new Command("Näytä edelliset", Command.ITEM, 4);
    private final static Command cmdSaveList = new Command("Tallenna lista", Command.ITEM, 5);
    private final static Command cmdWeekOffer = new Command("Viikon etu", Command.ITEM, 6);
    private String callerClass = null;
    /**
     * Hit count across all pages, read from "total_count".
     */
    private int totalCount = 0;
    private int pageCount = 0;
    /**
     * One-based number of the page being shown.
     */
    private int currentPage = 0;
    /**
     * Zero-based index, within the current page, of the single entry on screen; it is reset to 0
     * on every page change.
     */
    private int itemIndex = 0;
    /**
     * Number of entries in the current page, read from its "count".
     */
    private int itemCount = 0;
    /**
     * Received pages, keyed by the page number as a decimal string.
     */
    private Hashtable pageCache = null;
    /**
     * Page keys in ascending order, used by updateHistory to choose which cached page to drop.
     */
    private Vector pageHistory = null;
    /**
     * Set when a detail request is sent, so that onSelect opens a detail screen instead of
     * treating the reply as a page.
     */
    private boolean awaitingResult = false;
    private boolean nearbyMode = false;
    /**
     * Page map now on screen; requestPage copies its search parameters into the next request.
     */
    private DataMap currentResult;
    public Form resultList;
    /**
     * Digits of the shown entry's first "puh. " line, or null when it has none.
     */
    public String phoneNumber = null;

    public LocalityForm(EltavioMidlet midlet, String callingScreen,
                      DataMap info) {
        super(midlet);
        callerClass = callingScreen;
        nearbyMode = info != null && "getclosest".equals(info.getAction());
        currentPage = 1;
        pageHistory = new Vector();
        pageCache = new Hashtable();
        // Null info means the screen is being rebuilt from the page, caller and nearby mode that
        // openDetails and the else branch stored in the session.
        if(info == null) {
            info = (DataMap) midlet.getSessionObject("serviceList");
            currentPage = Integer.parseInt((String) info.get("page"));
            callerClass = (String) midlet.getSessionObject("callerClass");
            nearbyMode = midlet.getSessionString("nearbyMode") != null;
        } else {
            midlet.putSessionObject("callerClass", callerClass);
            midlet.putSession("nearbyMode", nearbyMode ? "true" : null);
        }
        // Example: 25 hits gives 25 / 10 + 1 = 3 pages; 30 gives 4, and then the remainder of 0
        // brings it down to 3; 10 or fewer gives 1.
        totalCount = Integer.parseInt((String) info.get("total_count"));
        if(totalCount > 10) {
            pageCount = totalCount / 10 + 1;
            if(totalCount % 10 == 0) pageCount--;
        } else {
            pageCount = 1;
        }
        // A reply holding more than ten entries already contains the whole list, so paging is
        // turned off.
        if(Integer.parseInt((String) info.get("count")) > 10) {
            pageCount = 1;
        }
        // Seeds the cache and the history with the first page so that later page moves can find
        // it.
        pageCache.put(currentPage + "", info);
        pageHistory.addElement(currentPage + "");
        populateList(info);
    }

    /**
     * Redraws from a page map and makes the new form current; the key handler and onSelect call
     * it.
     */
    private synchronized void showPage(DataMap info) {
        populateList(info);
        Display.getDisplay(midlet).setCurrent(getScreen());
    }

    private void populateList(DataMap info) {
        currentResult = info;
        resultList = new Form("Palvelut ja yritykset", UiStyles.servicesListScreen);
        setScreen(resultList);
        int i = 0;
        itemCount = Integer.parseInt((String) info.get("count"));
        // Example: page 2, itemIndex 3, ten entries, 25 in total gives "Vastaus 14 (11-20/25)"; on
        // page 3 with five entries the range is 21-25.
        show(new TextItem(null,
                "Vastaus "
                        + ( currentPage * 10 - 10 + itemIndex + 1) + " (" +
                        (currentPage * 10 - 9) + "-" + (currentPage * 10 - (10 - itemCount))
                        + "/" + totalCount + ")"
                , 0, UiStyles.servicesListAnswer));
        TextItem header = new TextItem(null,
                (String) info.get(itemIndex + ".title"), 0, UiStyles.servicesListTitle);
        show(header);
        // Keys 8 or down and 2 or up move within the page and redraw from the cache without a
        // request; 6 or right and 4 or left change page within 1..pageCount. Keys are ignored
        // while a request is loading or when the form is not shown.
        BaseCanvas canvas = new BaseCanvas() {
            public void onKeyAction(int keyCode) {
            	if (!isLoading() && resultList.isShown()) {
	                int gameAction = toGameAction(keyCode);
	                
	                // down
	                if ((keyCode == Canvas.KEY_NUM8 ||
	                		gameAction == Canvas.DOWN) && itemIndex < (itemCount - 1)) {
	                	itemIndex++;
	                	showPage((DataMap) pageCache.get(currentPage + ""));
	                }
	                // up
	                if ((keyCode == Canvas.KEY_NUM2 ||
	                		gameAction == Canvas.UP) && itemIndex > 0) {
	                	itemIndex--;
	                	showPage((DataMap) pageCache.get(currentPage + ""));
	                }
	                // right
	                if ((gameAction == Canvas.RIGHT ||
	                		keyCode == Canvas.KEY_NUM6) && pageCount > 1 &&
	                		currentPage != pageCount) {
	                	nextPage();
	                }
	                // left
	                if ((gameAction == Canvas.LEFT ||
	                		keyCode == Canvas.KEY_NUM4) && pageCount > 1 &&
	                		currentPage > 1) {
	                	previousPage();
	                }
            	}
            }
        };
        resultList.addItemWithStyle(canvas,
                UiStyles.keyReaderStyle);
        // Cleared first so that the call command reflects only the entry being drawn.
        phoneNumber = null;
        // Entry lines are keyed "entry.line.info", with the line count under "entry.info_count".
        int count = Integer.parseInt((String) info.get(itemIndex + ".info_count"));
        for(i=0; i < count; i++) {
            String line = (String) info.get(itemIndex + "." + i + ".info");
            // Example: "puh. 09 123" gives "09 123" after the five-character prefix, which is
            // passed to digitsOnly; only the first such line is used.
            if(phoneNumber == null && line.startsWith("puh. ")) {
                phoneNumber = EltavioMidlet.digitsOnly(line.substring(5));
            }
            show(new TextItem(null, line, 0, UiStyles.servicesListItem));
        }
        // Commands are added again on every redraw because each redraw builds a new form.
        resultList.addCommand(EltavioMidlet.backCommand);
        if(phoneNumber != null)
            resultList.addCommand(EltavioMidlet.callCommand);
        resultList.addCommand(cmdViewDetails);
        // Middle pages get both page commands, the first page gets only next, the last page only
        // previous, and a single page gets neither.
        if(pageCount > 1 && currentPage != pageCount && pageCount > 1 && currentPage > 1) {
            resultList.addCommand(cmdNextPages);
            resultList.addCommand(cmdPrevPages);
        } else if(pageCount > 1 && currentPage != pageCount) {
            resultList.addCommand(cmdNextPages);
            resultList.removeCommand(cmdPrevPages);
        } else if(pageCount > 1 && currentPage > 1) {
            resultList.removeCommand(cmdNextPages);
            resultList.addCommand(cmdPrevPages);
        }
        resultList.addCommand(cmdSaveList); // Tallenna lista
        resultList.addCommand(cmdWeekOffer); // Viikon etu
        resultList.addCommand(EltavioMidlet.homeCommand); // Home
        resultList.setCommandListener(this);
    }

    public void onCommand(Command command, Widget widget) {
    }

    public void commandAction(Command command, Displayable cmdSrc) {
        Display display = Display.getDisplay(midlet);
        if(command == EltavioMidlet.callCommand) {
            if(phoneNumber != null) {
	            try {
	                // Dials through a tel: URI; any exception shows an error alert over this
	                // screen.
	                midlet.platformRequest("tel:" + phoneNumber);
	            } catch(Exception ex) {
	                midlet.showAlert(midlet.createErrorAlert("Virhe",
	                        "Numeroon soittaminen epäonnistui."), getScreen());
	            }
            }
        } else if(command == cmdSaveList) {
            showSummary();
        } else if(command == cmdViewDetails) {
            openDetails((String)
                    currentResult.get(itemIndex + ".id"));
        } else if (command == cmdPrevPages && !isLoading()) {
        	this.previousPage();
        	display.setCurrent(this.getScreen());
        } else if (command == cmdNextPages && !isLoading()) {
        	this.nextPage();
        	display.setCurrent(getScreen());
        } else if(command == cmdWeekOffer) {
            midlet.showCurrentAdvert(getScreen());
            midlet.reportAdvertShown();
        } else if(command == EltavioMidlet.backCommand) {
        		// Back returns to the screen that opened this one, except that "ServiceListScreen"
        		// leads to "MapSearchScreen".
        		EltavioMidlet.showScreen((callerClass.equals("ServiceListScreen")?"MapSearchScreen":callerClass), midlet);
        } else if(command == EltavioMidlet.homeCommand) {
        	midlet.showHome();
        }
    }

    /**
     * Builds the label for the save form: nearby results use the locality, otherwise category and
     * locality, or the result's "name" when neither is set in the session.
     */
    private void showSummary() {
        String place = midlet.getSessionString("service.locality");
        String cat = midlet.getSessionString("service.cat");
        String summary = null;
        if(nearbyMode) {
            summary = "Lähimmät palvelut, " + place;
        } else {
            if(place == null && cat == null) {
                summary = (String) currentResult.get("name");
            } else {
                if(place != null && place.length() > 0) {
                    summary = cat + ", " + place;
                } else {
                    summary = cat;
                }
            }
        }
        // A copy is saved, so the page on screen and in the cache keeps its own count and page;
        // for a list split over pages, the copy is a single first page of its own count.
        DataMap saved = new DataMap();
        Enumeration keys = currentResult.keys();
        while(keys.hasMoreElements()) {
            Object key = keys.nextElement();
            saved.put(key, currentResult.get(key));
        }
        if(totalCount > 10 && !currentResult.get("count").
                equals(currentResult.get("total_count"))) {
            saved.put("total_count", currentResult.get("count"));
            saved.put("page", "1");
        }
        Display display = Display.getDisplay(midlet);
        Displayable screen = new SaveSearchForm(midlet, getScreen(),
                saved,
                3, summary == null ? "" : summary).getScreen();
        display.setCurrent(screen);
    }

    /**
     * Records the page number in the cached map and stores that map in the session, so the
     * constructor can restore this page when it is given null info.
     */
    private void openDetails(String resultId) {
    	((DataMap) pageCache.get(currentPage + "")).put("page", currentPage + "");
        midlet.putSessionObject("serviceList", pageCache.get(currentPage + ""));
        // the list is on screen already; a setCurrent here could cover a quick error alert (MicroEmulator)
        requestPage(0, resultId);
    }

    /**
     * currentPage moves first, so both the cache lookup and the request use the new page number.
     */
    private void nextPage() {
        currentPage++;
        itemIndex = 0;
        if(pageCache.get("" + currentPage) != null) {
            showPage((DataMap) pageCache.get("" + currentPage));
        } else {
            // The history is updated before the request is sent; onSelect fills the cache once the
            // reply arrives.
            updateHistory(true);
            requestPage(currentPage - 1, null);
        }
    }

    private void previousPage() {
        currentPage--;
        itemIndex = 0;
        if(pageCache.get(currentPage + "") != null) {
            showPage((DataMap) pageCache.get(currentPage + ""));
        } else {
            updateHistory(false);
            requestPage(currentPage + 1, null);
        }
    }

    /**
     * When six pages are held, the one farthest from the direction of travel is evicted from both
     * the history and the cache. Example: history 1..6 and moving to 7 drops "1" and appends "7";
     * history 2..7 and moving back to 1 drops "7" and puts "1" first.
     */
    private void updateHistory(boolean appending) {
        if(pageHistory.size() == 6) {
            String prune = null;
            if(appending) {
                prune = (String) pageHistory.firstElement();
            } else {
                prune = (String) pageHistory.lastElement();
            }
            pageCache.remove(prune);
            pageHistory.removeElement(prune);
        }
        if(appending) {
            pageHistory.addElement(currentPage + "");
        } else {
            // Prepends by copying into a new Vector, which keeps the history in ascending page
            // order.
            Vector oldHistory = pageHistory;
            pageHistory = new Vector();
            pageHistory.addElement(currentPage + "");
            for(int i=0; i < oldHistory.size(); i++) {
                pageHistory.addElement(oldHistory.elementAt(i));
            }
        }
    }

    /**
     * Sends either a detail request when resultId is given or a search request for currentPage,
     * and turns on the loading state until onSelect runs.
     */
    public void requestPage(int index, String resultId) {
        setLoading(true);
        DataMap request = new DataMap();
        request.setService("service");
        if(resultId != null) {
            awaitingResult = true;
            request.setAction("getResult");
            request.put("id", resultId);
            request.put("screen_width", "" + getScreen().getWidth());
            request.put("screen_height", "" + getScreen().getHeight());
        } else {
            // Search parameters come from the page now shown; optional ones are copied only when
            // present, and y is copied together with x.
            String locality = (String) currentResult.get("locality");
            String cat = (String) currentResult.get("cat");
            if(currentResult.get("givenLocality") != null) {
                request.put("givenLocality", currentResult.get("givenLocality"));
            }
            if(currentResult.get("localityCode") != null) {
                request.put("localityCode", currentResult.get("localityCode"));
            }
            if(currentResult.get("x") != null) {
                request.put("x", currentResult.get("x"));
                request.put("y", currentResult.get("y"));
            }
            request.setAction("search");
            if(locality != null && locality.trim().length() > 0) {
                request.put("locality", locality);
            }
            request.put("cat", cat);
            request.put("nocat", "true");
            request.put("page", currentPage + "");
        }
        midlet.sendRequest(request, this);
    }

    /**
     * A "nosession" reply starts a login and returns before the loading state is cleared.
     */
    public void onSelect(DataMap info) {
        if(info.get("nosession") != null) {
            midlet.ensureLoggedIn(null, this, false, true);
            return;
        }
        setLoading(false);
        if(awaitingResult) {
            awaitingResult = false;
            Displayable screen = new DetailScreen(midlet, "ServiceListScreen",
                    info, false).getScreen();
            Display.getDisplay(midlet).setCurrent(screen);
        } else {
            // currentPage already points to the requested page, so the reply is cached under the
            // right key.
            pageCache.put(currentPage + "", info);
            showPage(info);
        }
    }

    /**
     * A plain string reply is handled as a failed search: the loading state ends and the page on
     * screen is the current one again, so the keys and commands work for another try.
     */
    public void onStringSelect(String reason) {
        setLoading(false);
        awaitingResult = false;
        currentPage = Integer.parseInt((String) currentResult.get("page"));
        midlet.showSearchError();
    }

}
