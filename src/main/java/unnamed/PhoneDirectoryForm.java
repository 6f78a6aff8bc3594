/*
 * Drives a phone directory search screen with two views. The first is an input form for searching
 * by number or by name and city. The second is a result view that shows one hit at a time from
 * pages of up to ten. Searches, page fetches and detail lookups are sent through the midlet with
 * this object as callback, and onSelect(DataMap) handles each reply: it shows an alert and
 * rebuilds the form, opens a details screen, or caches the page and shows it. Up to six result
 * pages are kept in cachedPages, so paging reuses them before asking the server, and hasOverlay
 * blocks key handling while a request is outstanding.
 */
package unnamed;

import com.eltavio.service.midlet.EltavioMidlet;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;

/**
 * <p>
 * Implements the phone directory form with search options and
 * result page display options.
 * </p>
 */
public final class PhoneDirectoryForm extends MenuScreen2
implements CommandListener, Callback, CardCallback
{

	/** The phone number input text box. */
	private TextBox numberBox = null;
	/** The person name input text box. */
	private TextBox nameBox = null;
	/** The city selection list. */
	private List cityList = null;
	/** The other city input text box. */
	private TextBox otherCityBox = null;
	
	/** Command for showing details of a specific person/company. */
	private static final Command detailsCommand = new Command("Katso tiedot", Command.ITEM, 1);
	/** Command for showing next page. */
	private static final Command nextPageCommand = new Command("Näytä seuraavat", Command.ITEM, 2);
	/** Command for showing the previous page. */
	private static final Command previousPageCommand = new Command("Näytä edelliset", Command.ITEM, 3);
	/** Command for showing the advertisement. */
	private static final Command weeklyOfferCommand = new Command("Viikon etu", Command.ITEM, 4);
	/** The current search result. */
	private DataMap currentResult = null;
	/** The current result page. */
	private int currentPage = 0;
	/**
	 * Result pages already received, at most six; showResult adds each page it shows that is not
	 * yet here, evicting the page farthest from the one being shown.
	 */
	private Vector cachedPages = new Vector();
	/**
	 * One-based index of the hit shown within the current page; it selects the keys n.header,
	 * n.itemK and n.ei of the page map.
	 */
	private int currentItem = 1;
	/**
	 * One more than the number of headers on the current page, as computed in showResult.
	 */
	private int headerCount = 0;
	/**
	 * Last page number of the search, read from the maxpage value of a reply; requestPage ignores
	 * pages above it.
	 */
	private int maxPage = 0;
	/**
	 * Action list used instead of canvas commands when the midlet is not starting up; each
	 * showResult call rebuilds it.
	 */
	private List choiceList = null;
	/**
	 * Checked by startSmsListener and stopped in onSelect when leaving the form.
	 */
	private SmsReceiver smsListener = null;

	/**
	 * Creates a new phone directory form that allows the user to
	 * enter phone and person details. If the previous search is
	 * still available, sets up a form to display the search result
	 * instead.
	 *  
	 * @param midlet the main application MIDlet.
	 */
	public PhoneDirectoryForm(EltavioMidlet midlet)
	{
		super(midlet, true);
		DataMap result = null;
		
		// A result list saved in the session by an earlier successful search reopens the result
		// view at its stored page, so returning to this screen keeps the last search.
		if ((result = (DataMap) midlet.getSessionObject("ppllist")) != null)
		{
			currentResult = result;
			// maxPage must be set before showResult, which uses it to choose which paging actions
			// to offer.
			maxPage = Integer.parseInt((String) currentResult.get("maxpage"));
			showResult(result);
		}
		else resetForm();
	}
	
	/**
	 * Sets up the phone directory form.
	 */
	public final void resetForm()
	{
		// showIcons is true only on the form; onSelect and commandAction test it to tell the two
		// views apart.
		mode = 0;
		showIcons = true;
		
		// Clearing the cache and the current result means a later search starts paging from
		// scratch, and the form entries are added after items is cleared.
		cachedPages = new Vector();
		currentResult = null;
		items = null;
		currentItem = 1;
		
		numberBox = new TextBox("Numero", "", 20, TextField.NUMERIC);
		nameBox = new TextBox("Nimi", "", 40, TextField.ANY);
		cityList = new List("Kaupunki", Choice.IMPLICIT, 
			new String[] {"Muu kaupunki", "Espoo", "Helsinki", "Hyvinkää", "Hämeenlinna",
			"Joensuu", "Jyväskylä", "Kajaani", "Kotka", "Kuopio", "Lahti", "Lappeenranta",
			"Mikkeli", "Oulu", "Pori", "Porvoo", "Rauma", "Rovaniemi", "Tampere", "Turku",
			"Vaasa", "Vantaa"}, null);
		otherCityBox = new TextBox("Muu kaupunki", "", 40, TextField.ANY);

		addSubMenu("Nimet ja numerot", false, true);

		// Item indexes 1 to 6 given here are the cases dispatched in onAction; the number, name
		// and other-city fields are prefilled from the values onSelect stored in the session.
		addTextInputItem("Numero *: ", 1, EltavioMidlet.smallFont,
			0, numberBox, midlet.getSessionString("ppl.numero"));
		addActionItemStyled("Hae numerolla", 2, "Hae", "Takaisin", 
			EltavioMidlet.underlinedFont, 0);
		addEmptyItem();
		
		addTextInputItem("Nimi *: ", 3, EltavioMidlet.smallFont,
			0, nameBox, midlet.getSessionString("ppl.nimi"));
		addChoiceItem("Kaupunki: ", 4, EltavioMidlet.smallFont,
			0, cityList, null);
		addTextInputItem("Muu kaupunki: ", 5, EltavioMidlet.smallFont,
			0, otherCityBox, midlet.getSessionString("ppl.muukaup"));
		addActionItemStyled("Hae nimellä", 6, "Hae", "Takaisin", 
			EltavioMidlet.underlinedFont, 0);

		// The result view's listener and commands are dropped so none of them appear on the form.
		setCommandListener(null);
		
		removeCommand(detailsCommand);
		removeCommand(nextPageCommand);
		removeCommand(previousPageCommand);
		removeCommand(weeklyOfferCommand);
		removeCommand(EltavioMidlet.backCommand);
		
		updateHeader();
		repaint();
	}

	
	
	/**
	 * Switches to the page view in order to display the search result.
	 *  
	 * @param result the search result.
	 */
	public final void showResult(DataMap result)
	{
		mode = 2;
		showIcons = false;
		currentPage = Integer.parseInt((String) result.get("page"));
		// Every page shown, from the server or the cache, brings its own hits, so the result and
		// header count are taken from it. The do-while loop leaves headerCount one above the number
		// of headers, since headers are numbered from 1. With headers "1.header" to "10.header" it
		// ends at 11. keyPressed and the range shown below both rely on this offset.
		currentResult = result;
		headerCount = 0;
		do headerCount++; while (result.get(headerCount + ".header") != null);
		
		// When a new page arrives and six are already cached, the page whose number is farthest
		// from currentPage is dropped, and ties keep the first one found. With pages 1 to 6 cached
		// and page 7 arriving, the distances run from 6 down to 1, so page 1 is removed.
		if (findPage(currentPage) == null)
		{
			if (cachedPages.size() == 6)
			{
				DataMap removePage = null;
				int diff = 0;
				
				for (Enumeration i = cachedPages.elements(); i.hasMoreElements(); )
				{
					DataMap page = (DataMap) i.nextElement();
					int currentDiff = 0;
					
					if ((currentDiff = Math.abs(Integer.parseInt((String) page.get("page")) - currentPage)) > diff)
					{
						diff = currentDiff;
						removePage = page;
					}
				}
				cachedPages.removeElement(removePage);
			}
			cachedPages.addElement(result);
		}
		
		items = null;
		addSubMenu("Nimet ja numerot", false, true);

		// Hit line: with currentPage 2, currentItem 3 and headerCount 11, it reads Vastaus 13
		// (11-20/maxhits).
		addStyledItem("Vastaus " + (currentPage * 10 - 10 + currentItem) + " (" + 
			(currentPage * 10 - 9) + "-" + (currentPage * 10 - (10 - headerCount + 1)) + 
			"/" + (String) result.get("maxhits") + ")", EltavioMidlet.footerFont, 0);
		// The header item gets index 100 + currentItem, which onAction and the details action turn
		// back into the hit number.
		addActionItemStyled((String) result.get(currentItem + ".header"), 100 + currentItem,
			"Valitse", "Takaisin", EltavioMidlet.footerFont, 0xff0000);
		String line;
		// Detail lines n.item1, n.item2 and so on are added until the first missing one.
		for (int i = 1; (line = (String) result.get(currentItem + ".item" + i)) != null; i++)
			addTextItem(line);

		// While the midlet is starting up, the actions are canvas commands; otherwise they are
		// entries of choiceList, whose labels commandAction matches by string, so both branches
		// use the same texts.
		if (midlet.startingUp)
		{
			addCommand(detailsCommand);
			addCommand(weeklyOfferCommand);
			addCommand(EltavioMidlet.backCommand);
			// Next is offered unless on the last page, previous unless on the first, and neither
			// when there is only one page.
			if (maxPage > 1 && currentPage != maxPage && maxPage > 1 && currentPage > 1)
	        {
	        	addCommand(nextPageCommand);
	        	addCommand(previousPageCommand);
	        }
	        else if (maxPage > 1 && currentPage != maxPage)
	        {
	        	addCommand(nextPageCommand);
	        	removeCommand(previousPageCommand);
	        }
	        else if (maxPage > 1 && currentPage > 1)
	        {
	        	removeCommand(nextPageCommand);
	        	addCommand(previousPageCommand);
	        }
			setCommandListener(this);
		}
		else
		{
			String[] strings = null;
	        if (maxPage > 1 && currentPage != maxPage && maxPage > 1 && currentPage > 1)
	        {
	        	strings = new String[] {"Katso tiedot",
	        		"Näytä seuraavat", "Näytä edelliset", "Viikon etu"};
	        }
	        else if (maxPage > 1 && currentPage != maxPage)
	        {
	        	strings = new String[] {"Katso tiedot",
	        		"Näytä seuraavat", "Viikon etu"};
	        }
	        else if (maxPage > 1 && currentPage > 1)
	        {
	        	strings = new String[] {"Katso tiedot",
	        		"Näytä edelliset", "Viikon etu"};
	        }
	        else strings = new String[] {"Katso tiedot",
	        	"Viikon etu"};
	        
			choiceList = new List("Valitse", Choice.IMPLICIT, strings, null);
			choiceList.addCommand(EltavioMidlet.backCommand);
			choiceList.addCommand(EltavioMidlet.selectCommand);
			choiceList.setCommandListener(this);
		}
		
		updateHeader();
		cursor = 2;
		repaint();
	}

	/**
	 * Handles the actions set up by showResult, either as canvas commands or as a selection from
	 * choiceList.
	 */
	public final void commandAction(Command c, Displayable d)
	{
		if (midlet.startingUp)
		{
			if (c == detailsCommand)
			{
				ImageTextItem item = getItem(cursor);
				// The selected item's index minus 100 is the hit number, whose ei value identifies
				// the entry passed to requestDetails.
				requestDetails((String) currentResult.get((item.index - 100) + ".ei"));
			}
			else if (c == previousPageCommand)
			{
				showPreviousPage();
			}
			else if (c == nextPageCommand)
			{
				showNextPage();
			}
	       	else if (c == weeklyOfferCommand)
			{
	       		midlet.showCurrentAdvert(this);
	       		midlet.reportAdvertShown();
			}
	       	else if (c == EltavioMidlet.backCommand)
			{
				// Back from the form goes to the main menu; back from the result view returns to a
				// fresh form.
				if (showIcons) Display.getDisplay(midlet).setCurrent(new MenuScreen(midlet, MenuScreen.MAIN_MANU));
				else
				{
		        	currentItem = 1;
		        	currentResult = null;
		        	resetForm();
				}
	        }
		}
		else
		{
	       	// The choice list is replaced by this screen first, so any screen opened by the chosen
	       	// action is shown over this one.
	       	Display.getDisplay(midlet).setCurrent(this);
	       	if (c == EltavioMidlet.selectCommand || c == List.SELECT_COMMAND)
			{
	       		String selection = choiceList.getString(choiceList.getSelectedIndex());
	       		if ("Katso tiedot".equals(selection))
	       		{
					ImageTextItem item = getItem(cursor);
					requestDetails((String) currentResult.get((item.index - 100) + ".ei"));
	       		}
	       		else if ("Näytä edelliset".equals(selection))
	       		{
	       			showPreviousPage();
	       		}
	       		else if ("Näytä seuraavat".equals(selection))
	       		{
	       			showNextPage();
	       		}
	       		else if ("Viikon etu".equals(selection))
	       		{
	       			midlet.showCurrentAdvert(this);
	       			midlet.reportAdvertShown();
	       		}
			}
			repaint();
		}
	}
	
	/**
	 * Activating a form item opens its input screen or starts a search; activating the result
	 * header, index above 100, opens the action list.
	 */
	public final void onAction(ImageTextItem item)
	{
		switch (item.index)
		{
			case 1: Display.getDisplay(midlet).setCurrent(numberBox); break;
			case 2: searchByNumber(); break;
			case 3: Display.getDisplay(midlet).setCurrent(nameBox); break;
			case 4: Display.getDisplay(midlet).setCurrent(cityList); break;
			case 5: Display.getDisplay(midlet).setCurrent(otherCityBox); break;
			case 6: searchByNameAndCity(); break;
			default:
			{
				if (item.index > 100) Display.getDisplay(midlet).setCurrent(choiceList);
				break;
			}
		}
	}
	
	/**
	 * A cached next page is shown at once; otherwise it is requested, and onSelect shows it when
	 * the reply arrives. requestPage ignores a page past maxPage.
	 */
	private void showNextPage()
	{
		DataMap page;
		if ((page = findPage(currentPage + 1)) == null)
		{
			requestPage(currentPage + 1, currentResult);
		}
		else
		{
			// Moving to the next page starts again at its first hit.
			currentItem = 1;
			showResult(page);
		}
	}

	/**
	 * Does nothing on page 1; otherwise it shows the previous page from the cache or requests it.
	 */
	private void showPreviousPage()
	{
		if (currentPage > 1)
		{
			currentItem = 1;
			DataMap page;
			if ((page = findPage(currentPage - 1)) == null)
			{
				requestPage(currentPage - 1, currentResult);
			}
			else showResult(page);
		}
	}

	/**
	 * While no request overlay is up, down or 8 and up or 2 step through the hits on the current
	 * page, and left or 4 and right or 6 change page.
	 */
	public final void keyPressed(int keyCode)
	{
		if (!hasOverlay)
		{
			super.keyPressed(keyCode);

			int action = getGameAction(keyCode);
			
			if (currentResult != null)
			{
				// This test is true only when another header follows; with 10 headers, headerCount
				// is 11 and the last step is from hit 9 to hit 10.
				if ((keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) && currentItem < (headerCount - 1))
				{
					currentItem++;
					// showResult caches each page it shows, so the current page is found here and
					// redrawn with the new hit.
					showResult(findPage(currentPage));
				}
				if ((keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) && currentItem > 1)
				{
					currentItem--;
					showResult(findPage(currentPage));
				}
				
				if (action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) showPreviousPage();
				if (action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) showNextPage();
			}
		}
	}

	/**
	 * Linear search of the cache by each map's page value; returns null when the page is not
	 * cached.
	 */
	public final DataMap findPage(int page)
	{
		for (Enumeration i = cachedPages.elements(); i.hasMoreElements(); )
		{
			DataMap p = (DataMap) i.nextElement();
			if (Integer.parseInt((String) p.get("page")) == page) return p;
		}
		return null;
	}

	/**
	 * Selecting from the form stops any SMS receiver and leaves to the main menu. Selecting from
	 * the result view clears pending midlet state, registers this object as callback again and
	 * rebuilds the form.
	 */
	public final void onSelect(ImageTextItem item)
	{
		if (showIcons)
		{
			if (smsListener != null) try
			{
				smsListener.stop();
			}
			catch (Exception e) {}
			Display.getDisplay(midlet).setCurrent(new MenuScreen(midlet, MenuScreen.MAIN_MANU));
		}
		else
		{
			midlet.clearPending(midlet);
			midlet.setCallback(this);
	       	
        	currentItem = 1;
        	currentResult = null;
        	resetForm();
		}
	}
	
	private void searchByNumber()
	{
		String number = null;
		
        // A blank or whitespace-only number raises an alert and sends nothing.
        if ((number = numberBox.getString()) == null
			|| number.trim().length() == 0)
        {
        	Alert alert = midlet.createInfoAlert("Hakuehdot", "Et ole syöttänyt numeroa.");
        	midlet.showAlert(alert, this);
        }
        else
        {
			DataMap request = new DataMap();
			request.setService("finder");
			request.setAction("searchbynumber");
			request.put("number", number);
			// An advert is shown and attached to the request before it is sent; onSelect calls
			// waitForAdvert before showing the reply.
			midlet.showAdvert(this);
			midlet.attachAdvert(request);
			// The overlay blocks keyPressed until onSelect or onStringSelect clears it.
			hasOverlay = true;
			repaint();
			startSmsListener();
			midlet.sendRequest(request, this);
        }
	}

	private void searchByNameAndCity()
	{
		String name = null;
		
        if ((name = nameBox.getString()) == null
			|| name.trim().length() == 0)
        {
        	Alert alert = midlet.createInfoAlert("Hakuehdot", "Et ole syöttänyt nimeä.");
        	midlet.showAlert(alert, this);
        }
        else
        {
        	// Index 0 of cityList is Muu kaupunki, so any index above 0 is a named city; giving
        	// both a named city and other-city text is rejected.
        	if (otherCityBox.getString().length() > 0
				&& cityList.getSelectedIndex() > 0)
            {
            	Alert alert = midlet.createInfoAlert("Hakuehdot", "Anna vain yksi paikkakunta.");
            	midlet.showAlert(alert, this);
            }
            else
            {
	            String city = otherCityBox.getString();
	            // A named city from the list wins; with none chosen, the other-city text is sent,
	            // which may be empty.
	            if (cityList.getSelectedIndex() > 0)
	            {
	            	city = cityList.getString(cityList.getSelectedIndex());
	            }
		       	
				DataMap request = new DataMap();
				request.setService("finder");
				request.setAction("searchbynameandcity");
				request.put("name", name);
				if (city != null) request.put("city", city);
				midlet.showAdvert(this);
				midlet.attachAdvert(request);
				hasOverlay = true;
				repaint();
				startSmsListener();
				midlet.sendRequest(request, this);
            }
        }
	}
	
	/**
	 * Starts the SMS receiver through its static method; any exception is swallowed so the search
	 * still goes ahead.
	 */
	private void startSmsListener()
	{
		if (smsListener == null) try
		{
			SmsReceiver.startReceiver(midlet);
		}
		catch (Exception e) {}
	}
	
	/**
	 * Rebuilds the query from the given result map: a number value means a number search,
	 * otherwise a name search with an optional city, and pp is passed on when present.
	 */
	private void requestPage(int page, DataMap map)
	{
		// Pages outside 1..maxPage are ignored, so no request is sent and no overlay is raised.
		if (page > maxPage || page <= 0) return;
		
		DataMap request = new DataMap();
		request.setService("finder");
		request.put("page", "" + page);
		
		Object num = null;
		if ((num = map.get("number")) != null)
		{
			request.setAction("searchbynumber");
			request.put("number", num);
		}
		else
		{
			request.setAction("searchbynameandcity");
			request.put("name", map.get("name"));
			Object city = null;
			if ((city = map.get("city")) != null) request.put("city", city);
		}
		Object pp = null;
		if ((pp = map.get("pp")) != null) request.put("pp", pp);
       	midlet.sendRequest(request, this);
		hasOverlay = true;
		repaint();
	}
	
	/**
	 * Asks for the details of one hit; the reply comes back to onSelect with the action getdetails
	 * and opens a CompanyScreen.
	 */
	public final void requestDetails(String ei)
	{
		DataMap request = new DataMap();
		request.setService("finder");
		request.setAction("getdetails");
		request.put("ei", ei);
		midlet.sendRequest(request, this);
       	hasOverlay = true;
       	repaint();
	}
	
    /**
     * Handles each search reply. A nosession value sends the user to log in; otherwise the current
     * inputs are stored in the session and the reply is checked in order: details, paymentok
     * (nothing shown), service not active, error, too many hits, then the hit count.
     */
    public final void onSelect(DataMap map)
    {
		if (map.get("nosession") != null)
		{
			midlet.ensureLoggedIn(null, this, true, true);
		}
		else
		{
			if (numberBox != null
				&& numberBox.getString() != null)
			{
				midlet.putSession("ppl.numero", numberBox.getString());
			}
			if (nameBox != null
				&& nameBox.getString() != null)
			{
				midlet.putSession("ppl.nimi", nameBox.getString());
			}
			if (cityList != null
				&& cityList.getSelectedIndex() > 0)
			{
				midlet.putSession("ppl.kaup", 
					cityList.getString(cityList.getSelectedIndex()));
			}
			if (otherCityBox != null
				&& otherCityBox.getString() != null)
			{
				midlet.putSession("ppl.muukaup", otherCityBox.getString());
			}
			
			// The overlay is cleared before any branch, so keys work again whatever the reply.
			hasOverlay = false;
			currentResult = map;
			
			if (map.getAction().equals("getdetails"))
			{
				midlet.waitForAdvert();
				Display.getDisplay(midlet).setCurrent(this);
				Displayable d = new CompanyScreen(midlet, "PeopleSearchScreen", map, true);
				Display.getDisplay(midlet).setCurrent(d);
				return;
			}
			else if (map.get("paymentok") != null)
			{
				return;
			}
			else if (map.get("finderNotActive") != null)
			{
				Display.getDisplay(midlet).setCurrent(this);
				resetForm();
				Alert alert = midlet.createInfoAlert((String) map.get("finderNotActiveHeader"), 
					(String) map.get("finderNotActive"));
				midlet.showAlert(alert, this);
				return;
			}
			else if (map.get("error") != null)
			{
				Display.getDisplay(midlet).setCurrent(this);
				resetForm();
				Alert alert = midlet.createInfoAlert((String) map.get("errorHeader"),
					(String) map.get("error"));
				midlet.showAlert(alert, this);
				return;
			}
			else if (map.get("toomany") != null)
			{
				Display.getDisplay(midlet).setCurrent(this);
				resetForm();
				Alert alert = midlet.createInfoAlert("Liikaa osumia", 
					"Haulla palautui liian monta tulosta. Tarkenna hakua ja yritä uudelleen.");
				midlet.showAlert(alert, this);
				return;
			}
			
			// A count of zero returns to the form with a no-hits alert. Any other count starts at
			// the first hit, records maxPage, saves the reply under ppllist for the constructor,
			// and shows it.
			switch (Integer.parseInt((String) map.get("count")))
			{
				case 0:
				{
					midlet.waitForAdvert();
					Display.getDisplay(midlet).setCurrent(this);
					resetForm();
					Alert alert = midlet.createInfoAlert("Ei osumia", 
						"Annetuilla hakutekijöillä ei löytynyt vastauksia. " +
						"Tarkista haku. Numero voi olla salainen tai Prepaid-liittymä.");
					midlet.showAlert(alert, this);
					break;
				}
				default:
				{
					midlet.waitForAdvert();
		        	currentItem = 1;
		        	maxPage = Integer.parseInt((String) map.get("maxpage"));
		        	midlet.putSessionObject("ppllist", map);
		        	showResult(map);
		        	Display.getDisplay(midlet).setCurrent(this);
					break;
				}
			}
		}
    }

    /**
     * Failure callback: returns to this screen, clears the overlay and lets the midlet report the
     * search error.
     */
    public final void onStringSelect(String message)
    {
    	Display.getDisplay(midlet).setCurrent(this);
       	hasOverlay = false;
       	midlet.showSearchError();
    }

    public final void onCardSent(String code, String text) { }
    
    /**
     * Payment failures are shown with a fixed prefix before the given message.
     */
    public final void onCardError(String message)
	{
		showError("Maksutapahtuma epäonnistui: " + message);
	}

	/**
	 * Displays the given error message in a pop-up alert.
	 * 
	 * @param message payment error message.
	 */
	private void showError(String message)
	{
		// The form is rebuilt under the alert, so after a payment error the user is back at the
		// search inputs.
		Display.getDisplay(midlet).setCurrent(this);
		resetForm();
		midlet.showAlert(midlet.createErrorAlert("Virhe", message), this);
	}
}
