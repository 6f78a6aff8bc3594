/*
 * Builds a detail view for one directory entry from a DataMap and handles the commands on it. The
 * constructor fills a phone-number list from the keys "1.cnumber", "2.cnumber" and so on. It then
 * lays out one of two views: a short subscriber view made of numbered ".item" paragraphs, or a
 * non-subscriber view whose sections each appear only when their key or "_count" key is present.
 * The commands added at the end depend on what was built and on platform support. commandAction
 * sends each command to calling, saving, the map or another screen, and the business-card send
 * reports back through onSelect and onStringSelect.
 */
package unnamed;

import com.eltavio.service.midlet.EltavioMidlet;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Detaili view.
 */
public class DetailScreen extends ScreenNavigator implements CommandListener, Callback {
	
	/**
	 * Passed back to EltavioMidlet.showScreen on Back, and also to MapView and showMemoryError.
	 */
	private String title = null;
	/**
	 * Source of every shown field. openCardEditor writes "locality" and "cat" into it and removes
	 * "logo", and openMap sets it to null after handing its values to the map.
	 */
	private DataMap data;
	/**
	 * Holds every "N.cnumber" value; its size decides whether the call command dials at once or
	 * shows this list first.
	 */
	private ChoiceList phoneChoice = null;
	
	/**
	 * MIDP treats a lower priority value as more important, so sendAppCommand (1) ranks ahead of
	 * these screen commands.
	 */
	private static final Command mapCommand = new Command("Siirry kartalle", Command.SCREEN, 3);
	private static final Command orderCardCommand = new Command("Tilaa k\u00e4yntikortti", Command.SCREEN, 4);
	private static final Command saveContactCommand = new Command("Tallenna osoitekirjaan", Command.SCREEN, 4);
	private static final Command saveWebCommand = new Command("Tallenna directory.example", Command.SCREEN, 5);
	private static final Command sendAppCommand = new Command("L\u00e4het\u00e4 sovellus", Command.SCREEN, 1);
	
	/**
	 * Used only on phoneChoice, where it returns to the detail form without calling.
	 */
	private static final Command backCommand = new Command("Takaisin", Command.BACK, 1);
	/**
	 * Set as the implicit command of the number list, so selecting a number fires it with that row
	 * selected.
	 */
	private static final Command callCommand = new Command("Soita", Command.SCREEN, 2);
	private Form detailList;
	/**
	 * Fixed at construction; it picks the layout, the fields used for the address book and the
	 * vCard, and which search screen New search opens.
	 */
	private boolean subscriber = false;
	/**
	 * Set only in the subscriber branch from findGsmItem; sendAppCommand is added only when this
	 * is non-null and the session holds "lah.kav".
	 */
	private String smsNumber = null;
	
	public DetailScreen(EltavioMidlet midlet, String title, DataMap data, boolean subscriber) {
		super(midlet);
		this.title = title;
		this.data = data;
		phoneChoice = new ChoiceList("Valitse numero", Choice.IMPLICIT, UiStyles.callNumbersList);
		phoneChoice.addCommand(backCommand);
		phoneChoice.setImplicitCommand(callCommand);
		phoneChoice.setCommandListener(this);
		
		// Reads consecutive keys from 1 and stops at the first missing one, so with "1.cnumber"
		// and "3.cnumber" but no "2.cnumber" only the first number is listed.
		for (int i = 1; ; i++) {
			String number = (String) this.data.get(i + ".cnumber");
			if (number == null)
				break;
			phoneChoice.append(number, null);
		}
		
		boolean hasRoute = false;
		
		if (subscriber) {
			this.subscriber = true;
			detailList = new Form(null, UiStyles.mediaScreenFinder);
			setScreen(detailList);
			show(new TextItem(null, "", 0));
			
			// Paragraphs run from "1.item" up to the first missing index; the first gets the title
			// style and every later one the routeStartPoint style.
			for (int i = 1; ; i++) {
				String paragraph = (String) this.data.get(i + ".item");
				if (paragraph == null)
					break;
				
				TextItem contactItem;
				
				if (i == 1)
					contactItem = new TextItem(null, paragraph, 0, UiStyles.mediaScreenFinderTitle);
				else
					contactItem = new TextItem(null, paragraph, 0, UiStyles.routeStartPoint);
				show(contactItem);
			}
		
			smsNumber = midlet.findGsmItem(this.data);
		} else {
			detailList = new Form(null, UiStyles.mediaScreen);
			setScreen(detailList);
			
			int count = 0; 
			// One image is shared by every section header; each header takes its icon from it
			// through shiftImage with an offset and 17.
			Image icons = midlet.loadImage("/icons.png");
			
			// logo
			if (data.get("logo") != null)
			{
				// The logo arrives as raw image bytes. Like every section icon, it is added
				// straight to the form with weight 0 rather than through show.
				byte[] logoData = (byte[])data.get("logo");
				Image logo = Image.createImage(logoData, 0, logoData.length); 
				IconItem item = new IconItem(null, logo, UiStyles.mediaScreenLogo);
				item.setWeight(0);
				detailList.addItem(item);
			}
			else
			{
				show(new TextItem(null, "", 0)); //logon takia
			}
			
			show(new TextItem(null, (String) data.get("title"), 0, UiStyles.mediaScreenTitle));
			// Count values are parsed with parseInt, so a non-numeric count throws
			// NumberFormatException out of the constructor. Rows are zero-based: "info_count" =
			// "2" reads "0.info" and "1.info".
			if (data.get("info_count") != null) {
				count = Integer.parseInt((String) data.get("info_count"));

				for (int j = 0; j < count; j++) {
					show(new TextItem(null, (String) data.get(j + ".info"), 0, UiStyles.mediaScreenInfo));
				}
			}
			
	
			
			// Each section below follows the same pattern: a spacer, an icon header with weight 0,
			// then one styled text row per entry.
			if (data.get("auki_count") != null) {
				showSpacer();
				IconItem item = new IconItem("Aukioloajat", midlet.shiftImage(icons, 102, 17), UiStyles.mediaScreenOpeningHoursTitle);
				item.setWeight(0);
				detailList.addItem(item);

				count = Integer.parseInt((String) data.get("auki_count"));

				for (int j = 0; j < count; j++) {
					show(new TextItem(null,	(String) data.get(j + ".auki"), 0, UiStyles.mediaScreenOpen));
				}
			}
			
			
			if (data.get("coupon_text") != null) {
				showSpacer();
				IconItem item = new IconItem("Kampanjat ja tarjoukset",	midlet.shiftImage(icons, 68, 17), UiStyles.mediaScreenCampaignsTitle);
				item.setWeight(0);
				detailList.addItem(item);

				show(new TextItem(null,	(String) data.get("coupon_text"), 0, UiStyles.mediaScreenKampanja));
			}
			
			
			if (data.get("mako_count") != null) {
				showSpacer();
				IconItem item = new IconItem("Maksu- ja etukortit",	midlet.shiftImage(icons, 0, 17), UiStyles.mediaScreenPaymentCardsTitle);
				item.setWeight(0);
				detailList.addItem(item);

				count = Integer.parseInt((String) data.get("mako_count"));

				for (int j = 0; j < count; j++) {
					show(new TextItem(null, (String) data.get(j + ".mako"), 0, UiStyles.mediaScreenPayment));
				}
			}

			
			if (data.get("yhti_count") != null) {
				showSpacer();
				IconItem item = new IconItem("Lis\u00e4tiedot",	midlet.shiftImage(icons, 85, 17), UiStyles.mediaScreenMoreInfoTitle);
				item.setWeight(0);
				detailList.addItem(item);

				count = Integer.parseInt((String) data.get("yhti_count"));

				for (int j = 0; j < count; j++) {
					// The header is optional per row; the row text itself is always shown, even
					// when its header is absent.
					if( data.get(j + ".yhti_header") != null)
					{
					show(new TextItem ( null, 
							(String) data.get(j + ".yhti_header"),0, UiStyles.mediaScreenCompanyHeader));
					}
					show(new TextItem(null,	(String) data.get(j + ".yhti"), 0, UiStyles.mediaScreenCompany));
				}
			}
			
			
			// && binds tighter than ||, so the section appears when both coordinates exist or when
			// "lyht_count" exists. For example, "map_x" alone plus "lyht_count" = "1" shows one
			// row but no map hint.
			if (data.get("map_x") != null && data.get("map_y") != null || data.get("lyht_count") != null) {
				showSpacer();
				IconItem item = new IconItem("Kartta ja liikenneyhteydet",	midlet.shiftImage(icons, 34, 17), UiStyles.mediaScreenMapTitle);
				item.setWeight(0);
				detailList.addItem(item);
				
				if (data.get("lyht_count") != null) {
					count = Integer.parseInt((String) data.get("lyht_count"));
					for (int j = 0; j < count; j++) {
						show(new TextItem(null, (String) data.get(j + ".lyht"), 0, UiStyles.mediaScreenShort));
					}
				}
				if (data.get("map_x") != null && data.get("map_y") != null) {
					// Only a full coordinate pair enables the map, and hasRoute later decides
					// whether mapCommand is added.
					hasRoute = true;
					show(new TextItem(null,	"Siirry kartalle Valinnat-valikon kautta", 0, UiStyles.mediaScreenGoToMap));
				}
			}

			
			if (data.get("link_count") != null) {
				showSpacer();
				IconItem item = new IconItem("S\u00e4hk\u00f6iset linkit", midlet.shiftImage(icons, 17, 17), UiStyles.mediaScreenLinksTitle);
				item.setWeight(0);
				detailList.addItem(item);

				count = Integer.parseInt((String) data.get("link_count"));
				for (int j = 0; j < count; j++) {
					if(data.get(j + ".link_header") != null)
						show(new TextItem(null,	(String) data.get(j + ".link_header"), 0, UiStyles.mediaScreenLinkHeader));
					show(new TextItem(null, (String) data.get(j + ".link"),	0, UiStyles.mediaScreenLink));
				}
			}
			
			
			// Unlike the other sections, this one uses a plain text header with no icon.
			if (data.get("facts") != null) {
				showSpacer();
				show(new TextItem(null, "Avaintiedot", 0, UiStyles.mediaScreenKeyInfo));
				show(new TextItem(null, (String) data.get("facts"), 0, UiStyles.mediaScreenFacts));
			}
			
			
			// The section appears if either key is present, and each part is filled only from the
			// keys that exist.
			if (data.get("toimialat") != null || data.get("tuotemerkit_count") != null) {
				showSpacer();
				IconItem item = new IconItem("Toimialat ja tuotemerkit", midlet.shiftImage(icons, 51, 17), UiStyles.mediaScreenIndustriesTitle);
				item.setWeight(0);
				detailList.addItem(item);

				if (data.get("toimialat") != null)
					show(new TextItem(null, (String) data.get("toimialat"), 0, UiStyles.mediaScreenIndustries));

				if (data.get("tuotemerkit_count") != null) {
					count = Integer.parseInt((String) data.get("tuotemerkit_count"));

					for (int j = 0; j < count; j++)
						show(new TextItem(null, (String) data.get(j + ".tuotemerkit"), 0, UiStyles.mediaScreenBrands));
				}
			}
		}

		// Added even when no numbers were found; with an empty list, commandAction then does
		// nothing for it.
		detailList.addCommand(EltavioMidlet.callCommand);
		
		if (hasRoute)
			detailList.addCommand(mapCommand);
		
		// Saving to the address book takes precedence; the SMS business card is offered only when
		// PIM is unsupported and SMS is supported.
		if (EltavioMidlet.isPimSupported()) {
			detailList.addCommand(saveContactCommand);
		} else if (EltavioMidlet.isSmsSupported()) {
			detailList.addCommand(orderCardCommand);
		}

		detailList.addCommand(saveWebCommand);
		detailList.addCommand(EltavioMidlet.newSearchCommand);
		detailList.addCommand(EltavioMidlet.homeCommand);
		if (smsNumber != null && midlet.getSessionString("lah.kav") != null)
			detailList.addCommand(sendAppCommand);
		detailList.addCommand(EltavioMidlet.backCommand);
		detailList.setCommandListener(this);
	}
	
	
/**
 * Serves both the detail form and phoneChoice, since both register this listener; commands are
 * matched by reference.
 */
public void commandAction(Command c, Displayable form) {
		
		if (c == saveContactCommand) {
			saveToAddressBook();
		} else if (c == EltavioMidlet.callCommand) {
			// More than one number opens the chooser, exactly one dials it through a "tel:"
			// platform request, and none does nothing.
			if (phoneChoice.getSize() > 1) {
				Display.getDisplay(midlet).setCurrent(phoneChoice);
			} else if (phoneChoice.getSize() == 1) {
				try {
					midlet.platformRequest("tel:"	+ phoneChoice.getString(0));
				} catch (Exception e) {
					midlet.showAlert(midlet.createErrorAlert("Virhe", "Numeroon soittaminen ep\u00e4onnistui."), getScreen());
				}
			}
		} else if (c == callCommand) {
			try {
				// Returns to the detail form before dialing, so the chooser does not stay on
				// screen after a number is picked.
				Display.getDisplay(midlet).setCurrent(getScreen());
				midlet
						.platformRequest("tel:"
								+ phoneChoice.getString(phoneChoice
										.getSelectedIndex()));
			} catch (Exception e) {
				midlet.showAlert(midlet.createErrorAlert("Virhe",
						"Numeroon soittaminen ep\u00e4onnistui."), getScreen());
			}
		} else if (c == backCommand)
		{
			Display.getDisplay(midlet).setCurrent(getScreen());
		}
		else if (c == saveWebCommand)
		{
			openCardEditor();
		} else if (c == mapCommand) {
			openMap();
		} else if (c == EltavioMidlet.newSearchCommand) {
			// The session is cleared first; the subscriber flag then decides between the person
			// search and the general search screen.
			midlet.clearSession();
			if (this.subscriber) {
				Display.getDisplay(midlet).setCurrent(
						new PersonSearchScreen(midlet).getScreen());
			} else {
				Display.getDisplay(midlet).setCurrent(
						new SearchScreen(midlet).getScreen());
			}
		} else if (c == EltavioMidlet.homeCommand) {
			midlet.showHome();
		} else if (c == orderCardCommand) {
			sendBusinessCard();
		} else if(c == EltavioMidlet.backCommand){
			EltavioMidlet.showScreen(title, midlet);
		} else if (c == sendAppCommand) {
			// The number is handed over through the session key "send.num" for ServiceScreen in
			// MODE_SEND_MIDLET.
			midlet.putSession("send.num", smsNumber);
			Display.getDisplay(midlet).setCurrent(new ServiceScreen(midlet, ServiceScreen.MODE_SEND_MIDLET).getScreen());
		}
	}
	
	
	/**
	 * Subscribers are saved with subsname, mob, tel and fax, and other entries with title, no
	 * mobile, puh and fax. A SecurityException gets its own message asking the user to check
	 * storage permissions; any other exception gets a generic failure alert.
	 */
	private void saveToAddressBook() {
		try {
			if (subscriber)
				ContactSaver.saveContact((String) data.get("subsname"), (String) data.get("mob"), (String) data.get("tel"),
						(String) data.get("fax"));
			else
				ContactSaver.saveContact((String) data.get("title"), null, (String) data.get("puh"), (String) data.get("fax"));
			midlet.showAlert(midlet.createInfoAlert("Info", "Osoitekirjaan tallennus onnistui."), getScreen());
		} catch (SecurityException ex) {
			midlet.showAlert(midlet.createErrorAlert("Virhe",
					"Osoitekirjaan tallennus ep\u00e4onnistui. Tarkista, ett\u00e4 sovelluksella on tallennusoikeudet puhelimeesi."), getScreen());
		} catch (Exception ex) {
			midlet.showAlert(midlet.createErrorAlert("Virhe",
					"Osoitekirjaan tallennus ep\u00e4onnistui."), getScreen());
		}
	}
	
	
	/**
	 * Opens SaveSearchForm in mode 1 for subscribers or mode 2 otherwise. The non-subscriber path
	 * first copies the session locality and category into data and drops the logo bytes, and it
	 * passes "" when there is no title. An OutOfMemoryError while building the form is reported
	 * through showMemoryError.
	 */
	private void openCardEditor() {
		try {
			if (subscriber) {
				Display.getDisplay(midlet).setCurrent(new SaveSearchForm(midlet, getScreen(), data, 1, (String) data.get("subsname")).getScreen());
			} else {
				if (midlet.getSessionString("service.locality") != null) {
					data.put("locality", midlet.getSessionString("service.locality"));
				}
				if (midlet.getSessionString("service.cat") != null) {
					data.put("cat", midlet.getSessionString("service.cat"));
				}
				data.remove("logo");
				Display.getDisplay(midlet).setCurrent(new SaveSearchForm(midlet, getScreen(), data, 2,
						data.get("title") == null ? "" : (String) data.get("title"))
						.getScreen());
			}
		} catch(OutOfMemoryError e) {
			midlet.showMemoryError(title);
		}
	}
	

	/**
	 * Passes map_x and map_y twice, plus "25", the title and "", as MapView expects them; data is
	 * then cleared.
	 */
	private void openMap() {
		Display.getDisplay(midlet).setCurrent(
				new MapView(midlet, title, (String) data.get("map_x"),
						(String) data.get("map_y"), (String) data.get("map_x"),
						(String) data.get("map_y"), "25", (String) data
								.get("title"), ""));
		data = null;
	}
	
	
	/**
	 * Builds the vCard text with CRLF line ends; TEL lines appear only for fields that are
	 * present. The card goes by SMS to midlet.msisdn, then an "account"/"reportvcard" request is
	 * sent, and both use this screen as callback.
	 */
	private void sendBusinessCard() {
		StringBuffer card = new StringBuffer();
		card.append("//SCKL23F4 BEGIN:VCARD").append("\r\n");

		if (subscriber) {
			card.append("FN:").append(data.get("subsname")).append("\r\n");

			if (data.get("mob") != null)
				card.append("TEL;CELL:").append(data.get("mob")).append(
						"\r\n");

			if (data.get("tel") != null)
				card.append("TEL;VOICE:").append(data.get("tel")).append(
						"\r\n");

			if (data.get("fax") != null)
				card.append("TEL;FAX:").append(data.get("fax")).append(
						"\r\n");
		} else {
			card.append("FN:").append(data.get("title")).append("\r\n");

			if (data.get("puh") != null)
				card.append("TEL;PREF:").append(data.get("puh")).append(
						"\r\n");

			if (data.get("fax") != null)
				card.append("TEL;FAX:").append(data.get("fax")).append(
						"\r\n");
		}

		card.append("END:VCARD").append("\r\n");

		midlet.sendSms(midlet.msisdn, card.toString(), this);

		DataMap map = new DataMap();
		map.setService("account");
		map.setAction("reportvcard");
		midlet.sendRequest(map, this);
	}
	
	
	/**
	 * Shows the success alert only when called with null; any non-null map is ignored.
	 */
	public void onSelect(DataMap data) {
		if (data == null)
			midlet.showAlert(midlet.createInfoAlert("Info", "K\u00e4yntikortin l\u00e4hetys onnistui."), getScreen());
	}

	/**
	 * Any call shows the business-card error alert; the text passed in is not used.
	 */
	public void onStringSelect(String text) {
		midlet.showAlert(midlet.createErrorAlert("Virhe",
				"K\u00e4yntikortin l\u00e4hetyksess\u00e4 tapahtui virhe."), getScreen());
	}

	/**
	 * Required by Callback; no widget commands are handled here.
	 */
	public void onCommand(Command c, Widget w) {
	}
}
