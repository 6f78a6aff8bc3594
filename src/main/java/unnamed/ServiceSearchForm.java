/*
 * Builds a search screen with a collapsible tree of stored service categories, a keyword field and
 * a locality field, and sends search requests through the midlet. Item ids encode the choice:
 * 1001–1003 for the fixed fields, 100+i and 200+i for server-offered locality and category
 * choices, 300+n for category header n and 400+m for its subcategory m, with n kept in the item
 * hint. onAction dispatches on these ranges. The reply arrives in onSelect(DataMap), which keeps
 * it as sessionData, saves any new category tree to record 10 and then shows a no-hits alert, a
 * choice list or the result list.
 */
package unnamed;

import com.eltavio.service.midlet.EltavioMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * This class shows a form that is used to do a search on the server
 */

public final class ServiceSearchForm extends MenuScreen2 implements Callback
{
	
	// componenents 

	private TextBox		keywordBox = null;
	/**
	 * Kept so setKeywordText can change the shown keyword along with the box.
	 */
	private ImageTextItem	keywordItem = null;
	private TextBox		localityBox = null;

	// vector of category indexes that have their tree view expanded 

	private Vector expandedCategories = new Vector();

	// the latest response received from the server
	
	private DataMap sessionData = null;

	// the serializeable map where all the categories & related geographical info is stored

	private DataMap categories = null;

	// flag that indicates that the locality choice UI is on
	
	private boolean inLocalityChoice = false;

	/**
	 * @param midlet the midlet instance
	 */
	
	public ServiceSearchForm(EltavioMidlet midlet)
	{
		// call super 
		
		super(midlet, true);

		// init the textboxes 
		
		keywordBox = new TextBox("Hakusana", "", 40, TextField.ANY);
		// Both boxes accept at most 40 characters; search reads them when no override is passed.
		localityBox = new TextBox("Paikannimi", "", 40, TextField.ANY);

		try
		{

			// read the saved category information from the store

			categories = midlet.readRecordMap(10);

		}
		catch(Exception e)
		{
			// On failure categories stays null, so no tree is drawn and no category version is
			// sent.
			midlet.showStorageError(e);
		}

		// build the menu
		
		buildForm();

	}

	/**
	 * Called again after every expand, collapse or return from a choice list, so it clears the
	 * items and resets inLocalityChoice before adding everything anew.
	 */
	private void buildForm()
	{
		// set flag
		
		inLocalityChoice = false;

		// build menu items 
		
		this.items = null;
		super.addSubMenu("Palvelut ja yritykset", false, true);

		addCategories();

		// Starting text is the keyword search last saved in the session, so it survives each
		// rebuild; the locality field below works the same way.
		keywordItem = new ImageTextItem(this, 1001, "Hakusana *: ", "Syötä", "Takaisin", keywordBox, midlet.getSessionString("service.cat"), EltavioMidlet.smallFont, 0);
		super.addItem(keywordItem);

		super.addTextInputItem("Paikannimi: ", 1002, EltavioMidlet.smallFont, 0, localityBox, midlet.getSessionString("service.locality"));
		super.addActionItemStyled("Hae", 1003, "Hae", "Takaisin", EltavioMidlet.underlinedFont, 0);
		super.updateHeader();
		repaint();

	}

	/**
	 * The stored tree uses 1-based keys: service.category.count, then for category n its header,
	 * itemCount and each service.category.item.n.m; counts are stored as strings and parsed here.
	 */
	private void addCategories()
	{	
		if (categories != null)
		{
			int categoryCount = Integer.parseInt((String) categories.get("service.category.count"));

			for (int i = 1; i <= categoryCount; i++)
			{
				String name = (String) categories.get("service.category.header." + i);
				// Stays null when the category has no subcategories; addCategory checks for that.
				Vector items = null;
				int itemCount = 0;

				// if the category has > 0 subcategories, put them to items 
	
				if ((itemCount = Integer.parseInt((String) categories.get("service.category.itemCount." + i))) > 0)
				{
					items = new Vector();

					for (int j = 1; j <= itemCount; j++)
					{
						items.addElement(categories.get("service.category.item." + i + "." + j));
					}
				}

				addCategory(i, name, items);
			}

			this.addEmptyItem();

		}
	}

	/**
	 * Replaces the main form with a list built from the latest reply. inLocalityChoice stays true
	 * until buildForm runs again, which stops onSelect(DataMap) from waiting for an advert after a
	 * follow-up search.
	 */
	private void showLocalityChoices()
	{
		// build menu items 

		this.items = null;

		// set flag 

		inLocalityChoice = true;

		super.addSubMenu("Palvelut ja yritykset", false, true);
		super.addTextItem("Valitse:");
		super.addEmptyItem();

		String text = null;
		ImageTextItem newItem = null;

		// Checked in the same order as onSelect: a locality list wins over a category list.
		if (sessionData.get("locality_count") != null)
		{
			// Locality rows get ids 100+i for zero-based i, and onAction subtracts 100 to read the
			// same entry: the third row is id 102 and reads 2.cityName, 2.cityCode, 2.x and 2.y.
			int count = Integer.parseInt((String) sessionData.get("locality_count"));

			for (int i = 0; i < count; i++)
			{
				text = (String) sessionData.get(i + ".city");

				newItem = new ImageTextItem(this, 100 + i, text, "Valitse", "Takaisin", null, false, true, EltavioMidlet.smallFont, 0);
				newItem.layoutMode = ImageTextItem.LAYOUT_WRAPPED;

				super.addItem(newItem);

			}

		}
		else if (sessionData.get("cat_count") != null)
		{
			int count = Integer.parseInt((String) sessionData.get("cat_count"));

			for (int i = 0; i < count; i++)
			{
				text = (String) sessionData.get(i + ".cat");

				// Category rows get ids 200+i; onAction reads i.cat back as the new keyword.
				newItem = new ImageTextItem(this, 200 + i, text, "Valitse", "Takaisin", null, false, true, EltavioMidlet.smallFont, 0);
				newItem.layoutMode = ImageTextItem.LAYOUT_WRAPPED;

				super.addItem(newItem);
			}

		}

		super.updateHeader();
		repaint();

		Display.getDisplay(midlet).setCurrent(this);

	}

	/**
	 * Adds the header with id 300+index and, only while its index string is in expandedCategories,
	 * one row per subcategory.
	 */
	private void addCategory(int index, String name, Vector items)
	{
		String opposingCommand = null;
		String command = "Valitse";

		// check if we should show the subcategories 
		
		if (isExpanded(index + ""))
		{
			opposingCommand = "Takaisin";
			// An expanded header offers hiding instead of selecting; the back command is the same
			// either way.
			command = "Piilota";
		}
		else
		{
			opposingCommand = "Takaisin";
		}

		super.addActionItem("> " + name, 300 + index, command, opposingCommand);

		if (isExpanded(index + ""))
		{
			if (items != null)
			{
				for (int i = 0; i < items.size(); i++)
				{
					// Ids restart at 401 in each category, so the id alone is ambiguous and the
					// hint holds the category. The second item of category 3 gets id 402 and hint
					// "3", which onAction turns into the key service.category.item.3.2.
					ImageTextItem newItem = new ImageTextItem(this, (i + 1) + 400, "  > " + (String) items.elementAt(i), "Valitse", "Takaisin", null, false, true, EltavioMidlet.smallFont, 0);

					// store the index to the category containing the item in the hint

					newItem.hint = index + "";

					super.addItem(newItem);
				}
			}
		}

	}

	/**
	 * A non-null city replaces the typed locality and adds its code; a non-null keyword replaces
	 * the typed one. x and y are sent together, keyed on x alone.
	 */
	public final void search(String city, String cityCode, String keyword, String x, String y, boolean showAd)
	{
		String locality = localityBox.getString();
		String newKeyword = keywordBox.getString();
		String newLocality = locality;
		String newCode = null;

		if (city != null)
		{
			newLocality = city;
			newCode = cityCode;
		}

		if (keyword != null)
		{
			newKeyword = keyword;
		}

		// Saved before validation, so the form shows these values again even when the search is
		// refused.
		midlet.putSession("service.locality", newLocality);
		midlet.putSession("service.cat", newKeyword);

		// check for valid search terms
		
		if ( (newKeyword == null) || (newKeyword.trim().length() == 0))
		{
			// A null, empty or blank keyword stops here with an alert and sends no request.
			Alert alert = midlet.createInfoAlert("Hakuehdot", "Et ole syöttänyt hakusanaa.");
			midlet.showAlert(alert, this);
		}
		else
		{        

			// prepare request
			
			DataMap dataContent = new DataMap();

			dataContent.setService("service");
			dataContent.setAction("search");

		
			if ( (newLocality != null) && (newLocality.trim().length() > 0))
			{
				dataContent.put("locality", newLocality);
			}

			if (newCode != null)
			{
				dataContent.put("localityCode", newCode);
			}

			// Echoes givenLocality from the previous reply, so searches from a choice list carry
			// it.
			if ( (sessionData != null) && (sessionData.get("givenLocality") != null))
			{
				dataContent.put("givenLocality", sessionData.get("givenLocality"));
			}

			if (x != null)
			{
				dataContent.put("x", x);
				dataContent.put("y", y);
			}

			dataContent.put("cat", newKeyword);
			dataContent.put("page", "1");

			// pass the local category db version to the server

			if (categories != null)
			{
				dataContent.put("category.version", categories.get("category.version"));
			}

			// Stays on until onSelect(DataMap) receives the reply and clears it.
			this.hasOverlay = true;

			// show the ad screen

			if (showAd)
			{
				// Only searches from the Hae item pass showAd, matching the waitForAdvert call in
				// onSelect(DataMap).
				midlet.showAdvert(this);
				midlet.attachAdvert(dataContent);
			}

			repaint();

			midlet.sendRequest(dataContent, this);

		}

	}

	/**
	 * A category with subcategories joins the expanded set and the form is rebuilt; one without
	 * any acts as a leaf and its header becomes the keyword. Nothing happens if it is already
	 * expanded.
	 */
	private void expandCategory(String catIndex)
	{
		if (isExpanded(catIndex) == false)
		{
			// get subcategory count from the stored categories 

			int count = Integer.parseInt((String) categories.get("service.category.itemCount." + catIndex));

			if (count > 0)
			{
				expandedCategories.addElement(catIndex);

				this.items = null;

				buildForm();

				// Rebuilding resets the items, so selection is put back on the header, only when
				// its position is above 1.
				int selectIndex = indexOfId(300 + Integer.parseInt(catIndex));

				if (selectIndex > 1)
				{
					selectItem(selectIndex);
				}
			}
			else
			{
				String keyword = (String) categories.get("service.category.header." + catIndex);

				setKeywordText(keyword, true);
			}
		}
	}

	private void collapseCategory(String catIndex)
	{
		if (isExpanded(catIndex) == true)
		{
			expandedCategories.removeElement(catIndex);

			this.items = null;

			buildForm();

			int selectIndex = indexOfId(300 + Integer.parseInt(catIndex));

			if (selectIndex > 1)
			{
				selectItem(selectIndex);
			}
		}
	}

	public final boolean isExpanded(String catIndex)
	{
		// Entries are strings such as "3", so callers pass the index as text.
		return expandedCategories.contains(catIndex);
	}

	public final void setKeywordText(String category, boolean primaryCat)
	{

		String newKeyword = null;
		int selectIndex = -1;

		if (primaryCat)
		{
			// parse the number out

			int index = category.indexOf("> ");

			// The cut starts one character after the marker's start; when the marker is absent
			// indexOf gives -1, the offset becomes 0 and the whole text is kept.
			newKeyword = category.substring(index + "> ".length() - 1);
		}
		else
		{
			int index = category.indexOf("  > ");

			newKeyword = category.substring(index + "  > ".length());
		}

		keywordBox.setString(newKeyword);

		// Box and displayed item are both set so they show the same keyword; focus then moves to
		// the locality field.
		this.keywordItem.textValue = newKeyword;

		// select the location field 

		selectIndex = indexOfId(1002);

		selectItem(selectIndex);

	}

	public final void onAction(ImageTextItem item)
	{
		switch(item.index)
		{
		case 1001:
			Display.getDisplay(this.midlet).setCurrent(keywordBox);
			break;

		case 1002:
			Display.getDisplay(this.midlet).setCurrent(localityBox);
			break;

		case 1003:
			search(null, null, null, null, null, true);
			break;

		default:

			// Searches with the chosen city, its code and coordinates, keeping the typed keyword
			// and skipping the advert.
			if ((item.index >= 100) && (item.index < 200))
			{
				int index = item.index - 100;

				// user has selected to search with locality 

				String city = (String) sessionData.get(index + ".cityName");
				String cityCode = (String) sessionData.get(index + ".cityCode");
				String x = (String) sessionData.get(index + ".x");
				String y = (String) sessionData.get(index + ".y");

				search(city, cityCode, null, x, y, false);

				this.hasOverlay = true;

				Display.getDisplay(midlet).setCurrent(this);

			}
			else if ((item.index >= 200) && (item.index < 300))
			{
				// Keeps the reply's locality and uses the chosen category as the keyword.
				int index = item.index - 200;

				// user has selected a category 

				String locality = (String) sessionData.get("locality");
				String localityCode = (String) sessionData.get("localityCode");
				String category = (String) sessionData.get(index + ".cat");

				search(locality, localityCode, category, null, null, false);

				this.hasOverlay = true;

				Display.getDisplay(midlet).setCurrent(this);

			}
			else if ( (item.index > 300) && (item.index < 400))
			{
				// Headers use ids 301 and up because category numbers start at 1.
				int index = item.index - 300;

				// display (or hide) the subcategories of the category in question 

				if (isExpanded(index + "") == false)
				{
					// see if we have a sub category list

					expandCategory(index + "");
				}
				else
				{
					collapseCategory(index + "");
				}
			}
			else if ( (item.index >= 400) )
			{
				// a category from the sub category tree has been selected

				// hint contains the category index

				String catIndex = item.hint;

				int index = item.index - 400;               

				String category = (String) categories.get("service.category.item." + catIndex + "." + index);

				setKeywordText(category, true);
			}

		}
	}

	public final void onSelect(ImageTextItem item)
	{
		// Going back from a choice list rebuilds the main form; going back from the main form
		// leaves for the main menu.
		if ( (item.index >= 100) && (item.index < 300))
		{
			buildForm();
			Display.getDisplay(midlet).setCurrent(this);
		}
		else
		{
			Display.getDisplay(midlet).setCurrent(new MenuScreen(midlet, MenuScreen.MAIN_MANU));
		}
	}

	public final void onSelect(DataMap data)
	{
		// No session: the user is sent to log in, and sessionData and the overlay are left as they
		// were.
		if (data.get("nosession") != null)
		{
			midlet.ensureLoggedIn(null, this, false, true);
		}
		else
		{
			// The whole reply is kept for the choice lists and for givenLocality in the next
			// search.
			sessionData = data;

			this.hasOverlay = false;

			// check if the response contains the category info

			if (data.get("categories") != null)
			{
				try
				{
					DataMap map = new DataMap();
					// Only the stored record changes; the categories field keeps the map read in
					// the constructor until a new form is created.
					map.readFrom( (byte[]) data.get("categories"));
					midlet.saveParams(10, map);
				}
				catch(Exception e)
				{
					midlet.showStorageError(e);
					// A storage failure shows no result; the finally block still runs first.
					return;
				}
				finally
				{
					// Removed in every case, so the raw bytes do not stay in sessionData, which is
					// this same map.
					data.remove("categories");
				}
			}

			if (inLocalityChoice == false)
			{
				midlet.waitForAdvert();
			}

			Alert alert = null;

			// The first key present decides the outcome, in the order nohits, locality_count,
			// cat_count, then results.
			if (data.get("nohits") != null)
			{
				// no results, notify user

				alert = midlet.createInfoAlert("Ei osumia", "Hakuehdot täyttävää vastausta ei löytynyt. Jos et ole varma hakusanan kirjoitustavasta, voit lyhentää hakusanaa *-merkkiä käyttäen (esim. consult*).");

				Display.getDisplay(midlet).setCurrent(this);
				midlet.showAlert(alert, this);

			}
			else if (data.get("locality_count") != null)
			{
				showLocalityChoices();
				alert = midlet.createInfoAlert("Useita osumia", "Antamasi paikka kohdistui useampaan paikannimeen. Tarkenna valitsemalla seuraavasta listasta.");
				midlet.showAlert(alert, this);
			}
			else if (data.get("cat_count") != null)
			{
				showLocalityChoices();
				alert = midlet.createInfoAlert("Useita osumia", "Antamasi hakusana kohdistui useampaan toimialaan. Tarkenna valitsemalla seuraavasta listasta.");
				midlet.showAlert(alert, this);
			}
			else
			{

				// closest still leads to the result list, shown after the alert.
				if (data.get("closest") != null)
				{
					alert = midlet.createInfoAlert("Lähimmät palvelut", "Antamastasi paikasta ei löytynyt palveluita. Näytetään lähimmät.");
					midlet.showAlert(alert, this);
				}

				Display.getDisplay(midlet).setCurrent(new ServiceListScreen(midlet, "ServiceSearchScreen", data));

			}
		}
	}

	public final void onStringSelect(String message)
	{
		// An error string returns the user to this form before the error is shown.
		Display.getDisplay(midlet).setCurrent(this);
		midlet.showSearchError();
	}

}
