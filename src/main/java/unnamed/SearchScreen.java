/*
 * Drives a service search. A form with category pop-ups and keyword and place fields sends a
 * search request. The reply either opens a result form or, when the place or keyword is ambiguous,
 * switches to a choice list whose picks rerun the search. The two layouts reuse resultList, and
 * categoryMode tells which one is shown. The last reply is kept in response, so a choice command
 * can look up its entry by the index stored with each item. Category data is read from a stored
 * record at start and replaced when a reply carries a new copy.
 */
package unnamed;

import com.eltavio.service.midlet.EltavioMidlet;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public class SearchScreen extends ScreenNavigator
	implements CommandListener, Callback, ItemListener
{

	/**
	 * Last server reply. showChoices, the choice commands and the next request's givenLocality
	 * read it, so it must be set before showChoices runs.
	 */
	private DataMap response = null;
	private DataMap categoryData = null;

	/**
	 * True while the choice list is shown. Back then returns to the search form instead of home,
	 * and onSelect skips waiting for an advert.
	 */
	private boolean categoryMode = false;

	public InputField searchField, localityField;

	/**
	 * The three select commands share label and priority but are separate objects, and onCommand
	 * tells them apart by reference.
	 */
	public static final Command selectCityCommand =
		new Command("Valitse", Command.ITEM, 1);

	public static final Command selectCategoryCommand =
		new Command("Valitse", Command.ITEM, 1);

	public static final Command selectCommand =
		new Command("Valitse", Command.ITEM, 1);

	public static final Command searchCommand =
		new Command("Hae", Command.ITEM, 2);

	public Form resultList;
	/**
	 * Category ChoiceGroups on the search form; onItemAction resets every other group in this list
	 * to its header entry.
	 */
	public Vector resultItems = new Vector();

	public SearchScreen(EltavioMidlet root) {
		super(root);

		try {
			// A storage failure is reported and leaves categoryData null, so the form is built
			// without category pop-ups.
			categoryData = root.readRecordMap(10);
		}
		catch (Exception e) {
			root.showStorageError(e);
		}

		showSearchForm();
	}

	/**
	 * Rebuilds the search form on the shared resultList. The fields are prefilled from the session
	 * values that the last runSearch wrote, so returning from the choice list keeps the user's
	 * input.
	 */
	private void showSearchForm() {
		categoryMode = false;

		if (resultList == null) {
			resultList = new Form("Palvelut ja yritykset",
				UiStyles.servicesScreen);
		}
		else {
			resultList.clearItems();
			resultList.removeCommand(EltavioMidlet.backCommand);
		}

		setScreen(resultList);
		resultItems.removeAllElements();

		addCategories();

		searchField = new InputField("Hakusana *: ",
			midlet.getSessionString("service.cat"), 40, TextField.ANY,
			UiStyles.servicesSearchTextField);

		show(searchField);
		// The search command is added directly, so the field's listener must be this screen for
		// onCommand to receive it.
		searchField.addCommand(searchCommand);
		searchField.setListener(this);

		localityField = new InputField("Paikannimi: ",
			midlet.getSessionString("service.locality"), 40,
			TextField.ANY, UiStyles.servicesPlaceNameTextField);

		show(localityField);
		localityField.addCommand(searchCommand);
		localityField.setListener(this);

		resultList.addCommand(EltavioMidlet.backCommand);
		resultList.setCommandListener(this);
	}

	/**
	 * Builds one pop-up per category from flat keys, counting from 1. service.category.count gives
	 * the number of categories, and category ci has a header and itemCount items keyed
	 * service.category.item.ci.ii. For example, count 2 with itemCount.1 = 3 makes a first group
	 * with its header and three items. A missing count key makes parseInt throw.
	 */
	private void addCategories() {
		if (categoryData != null) {
			int count = Integer.parseInt((String)
				categoryData.get("service.category.count"));

			for (int ci = 1; ci <= count; ++ci) {
				String header = (String)categoryData
					.get("service.category.header." + ci);

				int itemCount = Integer.parseInt((String)
					categoryData.get("service.category.itemCount." + ci));

				Vector items = null;
				// A category with zero items passes null, so its pop-up holds only the header.
				if (itemCount > 0) {
					items = new Vector();

					for (int ii = 1; ii <= itemCount; ++ii) {
						items.addElement(categoryData
							.get("service.category.item." + ci + "." + ii));
					}
				}

				addCategory(ci, header, items);
			}

			showSpacer();
		}
	}

	private void addCategory(int index, String header, Vector items) {
		ChoiceGroup group = null;

		String[] all = null;

		if (items != null) {
			// Slot 0 is the header and the items follow from slot 1, each prefixed with two spaces
			// and an asterisk; selectSuggestion strips that prefix again. For example, items [a,
			// b] give [header, "  * a", "  * b"].
			all = new String[items.size() + 1];
			for (int i = 0; i < items.size(); ++i) {
				all[i+1] = "  * " + (String)items.elementAt(i);
			}
		}
		else {
			all = new String[1];
		}

		all[0] = header;
		group = new ChoiceGroup(null, Choice.POPUP, all, null,
			UiStyles.servicesFastChoiceGroup);

		// The category number becomes the group's stored index.
		show(group, index);
		resultItems.addElement(group);
		resultList.setItemListener(this);
	}

	/**
	 * Rebuilds resultList as a list of either place or keyword choices from the response. Each
	 * entry gets its position i as its index, so the select commands can read i.cityName,
	 * i.cityCode or i.cat back. Place choices win when the reply carries both counts.
	 */
	private void showChoices() {
		categoryMode = true;

		if (resultList == null) {
			resultList =
				new Form("Palvelut ja yritykset", UiStyles.servicesMultipleScreen);
		}
		else {
			resultList.clearItems();
			resultList.removeCommand(EltavioMidlet.searchCommand);
			resultList.removeCommand(EltavioMidlet.backCommand);
		}

		setScreen(resultList);

		resultItems.removeAllElements();

		TextItem field = new TextItem(null, "Valitse:", 0,
			UiStyles.servicesMultipleSelect);

		show(field);
		showSpacer();

		int count = 0;

		if (response.get("locality_count") != null) {
			count = Integer.parseInt((String)response.get("locality_count"));

			for (int i = 0; i < count; ++i) {
				String label = (String)response.get(i + ".city");

				TextItem item = new TextItem(null, label, 2, UiStyles.servicesMultipleItem);
				show(item, new Command[] { selectCityCommand }, i);
			}
		}
		else if (response.get("cat_count") != null) {
			count = Integer.parseInt((String)response.get("cat_count"));

			for (int i = 0; i < count; ++i) {
				String label = (String)response.get(i + ".cat");

				TextItem item = new TextItem(null, label, 2, UiStyles.servicesMultipleItem);
				show(item, new Command[] { selectCategoryCommand }, i);
			}
		}

		resultList.addCommand(EltavioMidlet.backCommand);
		resultList.setCommandListener(this);
		// not made current here: the alert that follows leads to it (MicroEmulator would show a
		// queued setCurrent over that alert)
	}

	/**
	 * Builds and sends a search request. Explicit locality and cat arguments override the field
	 * texts, and a place code is sent only together with an explicit locality. Both texts are
	 * stored in the session before validation, so the next rebuild of the form shows them. An
	 * empty or blank keyword shows an alert and sends nothing.
	 */
	public void runSearch(String locality, String localityCode,
		String cat, String x, String y, boolean advert)
	{
		String localityText = localityField.getText();
		String categoryText = searchField.getText();

		String selectedLocalityCode = null;

		if (locality != null) {
			localityText = locality;
			selectedLocalityCode = localityCode;
		}

		if (cat != null) {
			categoryText = cat;
		}

		midlet.putSession("service.locality", localityText);
		midlet.putSession("service.cat", categoryText);

		if (categoryText == null || categoryText.trim().length() == 0) {
			Alert alert = midlet.createInfoAlert("Hakuehdot",
				"Et ole syöttänyt hakusanaa.");

			midlet.showAlert(alert, getScreen());
			return;
		}

		DataMap dm = new DataMap();
		dm.setService("service");
		dm.setAction("search");

		if (localityText != null && localityText.trim().length() > 0) {
			dm.put("locality", localityText);
		}

		if (selectedLocalityCode != null) {
			dm.put("localityCode", selectedLocalityCode);
		}

		// Passes back the place that the previous reply returned, if there is one.
		if (response != null && response.get("givenLocality") != null) {
			dm.put("givenLocality", response.get("givenLocality"));
		}

		// y is sent only alongside x.
		if (x != null) {
			dm.put("x", x);
			dm.put("y", y);
		}

		dm.put("cat", categoryText);
		dm.put("page", "1");

		// Sends the stored categories' version; a reply that carries a categories entry is saved
		// by onSelect.
		if (categoryData != null) {
			dm.put("category.version", categoryData.get("category.version"));
		}

		// Both branches start the loading ticker; only the advert branch also shows an advert and
		// attaches it to the request.
		if (advert) {
			setLoading(true);

			midlet.showAdvert(getScreen());
			midlet.attachAdvert(dm);

		}
		else {
			setLoading(true);
		}

		midlet.sendRequest(dm, this);
	}

	/**
	 * With withName false, the text after the first two-space-asterisk marker is used, so "  *
	 * Taxi" gives "Taxi". If the marker is absent, indexOf gives -1 and the first three characters
	 * are cut.
	 */
	public void selectSuggestion(String name, boolean withName) {
		String suggestion = name;

		if (!withName) {
			suggestion = name.substring(name.indexOf("  * ") +
				"  * ".length());
		}

		searchField.setText(suggestion);
		searchField.refresh();
	}

	/**
	 * Handles a search reply in order. A nosession flag triggers login instead. Otherwise the
	 * reply is stored, loading stops and any embedded categories are saved. Then the first match
	 * is shown: a no-hits alert, the ambiguous place list, the ambiguous keyword list, or the
	 * result form. A closest flag adds an alert before the results.
	 */
	public void onSelect(DataMap dm) {
		if (dm.get("nosession") != null) {
			midlet.ensureLoggedIn(null, this, false, true);
			return;
		}

		response = dm;
		setLoading(false);

		if (dm.get("categories") != null) {
			try {
				DataMap cats = new DataMap();
				cats.readFrom((byte[])dm.get("categories"));
				midlet.saveParams(10, cats);
				categoryData = cats;
			}
			catch (Exception e) {
				midlet.showStorageError(e);
				return;
			}
			finally {
				// The raw category bytes are removed from the reply even when saving fails, so
				// response never holds them.
				dm.remove("categories");
			}
		}

		if (!categoryMode) {
			// Searches started from the choice list send no advert, so waiting happens only
			// outside categoryMode.
			midlet.waitForAdvert();
		}

		if (dm.get("nohits") != null) {
			Alert alert = midlet.createInfoAlert("Ei osumia",
				"Hakuehdot täyttävää vastausta ei löytynyt. " +
				"Jos et ole varma hakusanan kirjoitustavasta, " +
				"voit lyhentää hakusanaa *-merkkiä käyttäen " +
				"(esim. consult*).");

			// the alert leads to this screen; no setCurrent first (MicroEmulator would show it over the alert)
			midlet.showAlert(alert, getScreen());
			return;
		}

		if (dm.get("locality_count") != null) {
			// The layout is switched first, so the alert returns to the rebuilt choice list.
			showChoices();

			Alert alert = midlet.createInfoAlert("Useita osumia",
				"Antamasi paikka kohdistui useampaan paikannimeen. " +
				"Tarkenna valitsemalla seuraavasta listasta.");

			midlet.showAlert(alert, getScreen());
			return;
		}

		if (dm.get("cat_count") != null) {
			showChoices();

			Alert alert = midlet.createInfoAlert("Useita osumia",
				"Antamasi hakusana kohdistui useampaan toimialaan. " +
				"Tarkenna valitsemalla seuraavasta listasta.");

			midlet.showAlert(alert, getScreen());
			return;
		}

		if (dm.get("closest") != null) {
			Alert a = midlet.createInfoAlert("Lähimmät palvelut", "Antamastasi paikasta ei löytynyt palveluita. Näytetään lähimmät.");
			midlet.showAlert(a, getScreen());
		}

		// The results open in a new LocalityForm built from the whole reply.
		Display.getDisplay(midlet).setCurrent(new
			LocalityForm(midlet, "ServiceSearchScreen", dm).getScreen());
	}

	/**
	 * Error path: loading stops, this screen is shown again and the midlet reports the failure.
	 */
	public void onStringSelect(String reason) {
		setLoading(false);
		Display.getDisplay(midlet).setCurrent(getScreen());
		midlet.showSearchError();
	}

	public void onCommand(Command command, Widget item) {
		if (command == searchCommand) {
			runSearch(null, null, null, null, null, true);
		}
		else if (command == selectCityCommand) {
			// The index stored by show when the list was built maps the chosen item back to its
			// reply entry; the keyword comes from the reply's cat.
			int index = getIndex(item);

			runSearch((String)response.get(index + ".cityName"),
				(String)response.get(index + ".cityCode"),
				(String)response.get("cat"),
				(String)response.get(index + ".x"),
				(String)response.get(index + ".y"), false);

			// Makes this screen current so the loading ticker is visible while the reply is
			// awaited.
			setLoading(true);
			Display.getDisplay(midlet).setCurrent(getScreen());
		}
		else if (command == selectCategoryCommand) {
			int index = getIndex(item);

			runSearch((String)response.get("locality"),
				(String)response.get("localityCode"),
				(String)response.get(index + ".cat"), null, null, false);

			setLoading(true);
			Display.getDisplay(midlet).setCurrent(getScreen());
		}
	}

	/**
	 * Back from the choice list rebuilds the search form; back from the search form goes home.
	 */
	public void commandAction(Command command, Displayable screen) {
		if (command == EltavioMidlet.backCommand) {
			if (categoryMode) {
				showSearchForm();
				Display.getDisplay(midlet).setCurrent(getScreen());
			}
			else {
				midlet.showHome();
			}
		}
	}

	/**
	 * Only ChoiceGroups with no text react. Picking index 0 puts the header itself into the
	 * keyword field, and any other entry puts in its stripped item name. Every other group is then
	 * reset to its header, so only one category shows a selection at a time.
	 */
	public void onItemAction(Widget item) {
		if (item instanceof ChoiceGroup && item.getText() == null) {
			ChoiceGroup group = (ChoiceGroup)item;

			String selected = group.getItemLabel(group.getSelectedIndex());
			if (group.getSelectedIndex() == 0) {
				selectSuggestion(selected, true);
			}
			else {
				selectSuggestion(selected, false);
			}

			for (Enumeration e = resultItems.elements(); e.hasMoreElements();) {
				ChoiceGroup other = (ChoiceGroup)e.nextElement();
				if (other != item) {
					other.setItemSelected(0, true);
				}
			}

			getScreen().replaceItem(localityField);
		}
	}

}
