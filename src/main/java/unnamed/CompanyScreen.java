/*
 * Shows one directory entry, either a subscriber as name and number rows or a company as a detail
 * page built from a DataMap, and carries out the actions the user picks for it. The midlet's
 * startingUp flag, read at construction, picks the menu style: when true the actions are commands
 * on this screen, and when false they are labels in an implicit actionList that onAction opens and
 * commandAction matches by text. Numbers stored under "1.cnumber", "2.cnumber" and so on fill
 * phoneList, which the call action dials directly or shows for a choice. sendVCard sends a vCard
 * by SMS to midlet.msisdn and also sends a report request; the results return through the card and
 * response methods at the end.
 */
package unnamed;

import com.eltavio.service.midlet.EltavioMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class CompanyScreen extends MenuScreen2 implements CommandListener, CardCallback, Callback {
	
	/**
	 * Passed to showScreen when a row is selected or the back command is used, to MapCanvas, and
	 * to showMemoryError.
	 */
	private String companyId = null;
	private List actionList = null;
	/**
	 * Source map for everything shown and sent; openSaveScreen adds keys to it and removes "logo",
	 * and openMap sets it to null.
	 */
	private DataMap details;
	/**
	 * Index 0 holds the number stored under "1.cnumber", because the keys start at 1 and the list
	 * starts at 0.
	 */
	private List phoneList = null; // puhelinnumerolista
	
	private static final Command mapCommand = new Command("Siirry kartalle", Command.ITEM, 4); 
	private static final Command saveCommand = new Command("Tallenna esimerkki.example", Command.ITEM, 1);
	private static final Command newSearchCommand = new Command("Uusi haku", Command.ITEM, 5);
	private static final Command homeCommand = new Command("Etusivulle", Command.ITEM, 6);
	private static final Command orderCardCommand = new Command("Tilaa käyntikortti", Command.ITEM, 3);
	/**
	 * Added only when PIM is supported; orderCardCommand is added only when SMS is supported and
	 * PIM is not, so at most one of the two appears.
	 */
	private static final Command addressBookCommand = new Command("Tallenna osoitekirjaan", Command.ITEM, 3); // emulaattorissa
	/**
	 * callCommand belongs to this screen and dialCommand to phoneList; commandAction compares
	 * commands by identity, so the two "Soita" commands stay distinct.
	 */
	private static final Command callCommand = new Command("Soita", Command.ITEM, 2); 
	/**
	 * Belongs only to phoneList; this screen's own back command is EltavioMidlet.backCommand.
	 */
	private static final Command backCommand = new Command("Takaisin", Command.BACK, 1); // puhelinnumerolistassa
	private static final Command dialCommand = new Command("Soita", Command.OK, 1); // puhelinnumerolistassa
	
	/**
	 * Decides which keys are read for saving, the address book and the vCard, and whether a new
	 * search clears the session first.
	 */
	private boolean isSubscriber = false;
	
	
	public CompanyScreen(EltavioMidlet midlet, String companyId, DataMap details, boolean isSubscriber) {
		super(midlet, false);
		this.companyId = companyId;
		this.mode = 2;
		this.details = details;

		// Commands can only be added here, because showDetails adds mapCommand later, once it
		// knows whether the map coordinates exist.
		if (midlet.startingUp) {
			addCommand(saveCommand);
			addCommand(newSearchCommand);
			addCommand(homeCommand);
			addCommand(callCommand);

			if (EltavioMidlet.isPimSupported()) {
				addCommand(addressBookCommand);
			} else {
				if (EltavioMidlet.isSmsSupported()) {
					addCommand(orderCardCommand);
				}
			}

			addCommand(EltavioMidlet.backCommand);
			setCommandListener(this);
		} // startingUp
		
		// puhelinnumerot
		String cnumberText;
		// Keys start at 1 and the loop ends at the first missing key, so the numbers 1, 2 and 4
		// would give a list of only two.
		int counter = 1;
		phoneList = new List("Valitse numero", List.IMPLICIT);
		phoneList.addCommand(backCommand);
		phoneList.addCommand(dialCommand);
		phoneList.setCommandListener(this);
		
		while ((cnumberText = (String)this.details.get(counter + ".cnumber")) != null) {
			// Index counter-1 always equals the current size, so each insert appends.
			phoneList.insert(counter-1, cnumberText, null);
			counter++;
		}
		
		// tilaaja
		if (isSubscriber) {
			this.isSubscriber = true;
						
			// nimet ja numerot			
			addSubMenu("Nimet ja numerot", false, true);
			String name = null;
			counter = 1;
			
			// Uses the same gap rule as the numbers; the first row is red (0xFF0000) and every
			// later row is black.
			while ((name = (String)this.details.get(counter + ".item")) != null) {
				ImageTextItem item = new ImageTextItem(this, -1, name, "Valinnat", "Takaisin", null, false, true, EltavioMidlet.smallFont, counter == 1? 0xFF0000 : 0x000000);
				item.layoutMode = ImageTextItem.LAYOUT_WRAPPED;
				addItem(item);
				counter++;
			}
			
			// tyhjä rivi
			ImageTextItem item = new ImageTextItem(this, -1, "", "Valinnat", "Takaisin", null, false, true, EltavioMidlet.smallFont, counter == 1? 0xFF0000 : 0x000000);
			item.layoutMode = ImageTextItem.LAYOUT_WRAPPED;
			addItem(item);
			
			if (!midlet.startingUp) {
				// Each label must match a string that commandAction compares with equals, or
				// selecting it does nothing.
				String[] actions = { "Soita", "Tallenna esimerkki.example", "Uusi haku", "Etusivulle" };

				if (EltavioMidlet.isPimSupported()) {
					actions = new String[] { "Soita", "Tallenna osoitekirjaan", "Tallenna esimerkki.example", "Uusi haku", "Etusivulle" };
				} else {
					if (EltavioMidlet.isSmsSupported()) {
						actions = new String[] { "Soita", "Tilaa käyntikortti", "Tallenna esimerkki.example", "Uusi haku", "Etusivulle" };
					}
				}
				
				actionList = new List("Valitse", List.IMPLICIT, actions, null);
				actionList.addCommand(EltavioMidlet.backCommand);
				actionList.addCommand(EltavioMidlet.selectCommand);
				actionList.setCommandListener(this);
			}
			
			
			
			updateHeader();
			cursor = 1;
			
		} else { // not subscriber
			// Company entries get the full detail page; showDetails also builds actionList and
			// sets the cursor for this case.
			showDetails(details);
			
		}
		
	} // konstruktori
	
	
	// yrityksen tiedot
	private void showDetails(DataMap details) {
			
		Image logo = null;
		
		int counter = 1;
		boolean hasMap = false;
		
		// Every section icon comes from this one image: each section passes a different multiple
		// of 17, together with 17, to shiftImage.
		Image iconsImage = midlet.loadImage("/icons.png");
		
		// aseta logo, jos saatavissa
		if (details.get("logo") != null) {
			// The value must be a byte array in a format Image.createImage can decode, or
			// construction fails here.
			byte[] logoData = (byte[])details.get("logo"); 
			logo = Image.createImage(logoData, 0, logoData.length);
			ImageTextItem item = new ImageTextItem(this, -1, " ", "Valinnat", "Takaisin", new Image[] { logo }, true, true, EltavioMidlet.smallFont, 0x000000);
			addItem(item);
		}
		
		// otsikko
		addImageItem((String)details.get("title"), null, EltavioMidlet.smallFont, 0xff0000, true);
		
		// lisätiedot
		if (details.get("info_count") != null) {
			// Count keys hold decimal strings, and unlike the number keys these lists start at 0:
			// an info_count of "3" reads 0.info, 1.info and 2.info.
			counter = Integer.parseInt((String)details.get("info_count"));
			for(int i = 0; i < counter; i++) {
				ImageTextItem infoItem = new ImageTextItem(this, -1, (String)details.get(i + ".info"), "Valinnat", "Takaisin", null, false, true, EltavioMidlet.smallFont, 0x000000);
				infoItem.layoutMode = ImageTextItem.LAYOUT_WRAPPED;
				addItem(infoItem);
			}
		}
		
		// aukioloajat
		if (details.get("auki_count") != null) {
			addEmptyItem();
			addImageItem("Aukioloajat", new Image[] { midlet.shiftImage(iconsImage, 102, 17) }, EltavioMidlet.smallFont, 0xff0000, true);
			
			counter = Integer.parseInt((String)details.get("auki_count"));
			for(int i = 0; i < counter; i++) {
				addHeadingItem((String)details.get(i + ".auki"), true);
			}
		}
		
		// kampanjat ja tarjoukset
		if (details.get("coupon_text") != null) {
			addEmptyItem();
			addImageItem("Kampanjat ja tarjoukset", new Image[] { midlet.shiftImage(iconsImage, 68, 17) }, EltavioMidlet.smallFont, 0xff0000, true);
			addHeadingItem((String)details.get("coupon_text"), true);
		}
		
		// maksuasiat ja etukortit
		if (details.get("mako_count") != null) {
			addEmptyItem();
			addImageItem("Maksu ja etukortit", new Image[] { midlet.shiftImage(iconsImage, 0, 17) }, EltavioMidlet.smallFont, 0xff0000, true);
			
			counter = Integer.parseInt((String)details.get("mako_count"));
			for(int i = 0; i < counter; i++) {
				addHeadingItem((String)details.get(i + ".mako"), true);
			}
		}
		

		// lisätiedot
		if (details.get("yhti_count") != null) {
			addEmptyItem();
			addImageItem("Lisätiedot", new Image[] { midlet.shiftImage(iconsImage, 85, 17) }, EltavioMidlet.smallFont, 0xff0000, true);
			
			counter = Integer.parseInt((String)details.get("yhti_count"));
			
			for(int i = 0; i < counter; i++) {
				// Each entry may have an optional red sub-heading above its text.
				if (details.get(i + ".yhti_header") != null) {
					addImageItem((String)details.get(i + ".yhti_header"), null, EltavioMidlet.smallFont, 0xff0000, true);
				}
					
				addHeadingItem((String)details.get(i + ".yhti"), true);
			}
		}
		
		// kartta ja liikenneyhteydet
		if ((details.get("map_x") != null && details.get("map_y") != null) || details.get("lyht_count") != null) {
			addEmptyItem();
			addImageItem("Kartta ja liikenneyhteydet", new Image[] { midlet.shiftImage(iconsImage, 34, 17) }, EltavioMidlet.smallFont, 0xff0000, true);
			
			if (details.get("lyht_count") != null) {
				counter = Integer.parseInt((String)details.get("lyht_count"));
				for(int i = 0; i < counter; i++) {
					addHeadingItem((String)details.get(i + ".lyht"), true);
				}
			}
			
			if (details.get("map_x") != null && details.get("map_y") != null) {
				addHeadingItem("Siirry kartalle Valitse-valikon kautta", true);
				// Decides whether "Siirry kartalle" is offered, as mapCommand or as an actionList
				// label.
				hasMap = true;
			}
		} // map and/or lyht
		
		
		// sähköiset linkit
		if (details.get("link_count") != null) {
			addEmptyItem();
			addImageItem("Sähköiset linkit", new Image[] { midlet.shiftImage(iconsImage, 17, 17) }, EltavioMidlet.smallFont, 0xff0000, true);
			
			counter = Integer.parseInt((String)details.get("link_count"));
			for(int i = 0; i < counter; i++) {
				if (details.get(i + ".link_header") != null) {
					addImageItem((String)details.get(i + ".link_header"), null, EltavioMidlet.smallFont, 0xff0000, true);
				}
					
				addHeadingItem((String)details.get(i + ".link"), true);
			}
		}
		
		// avaintiedot
		if (details.get("facts") != null) {
			addEmptyItem();
			addImageItem("Avaintiedot", null, EltavioMidlet.smallFont, 0xff0000, true);
			addHeadingItem((String)details.get("facts"), true);
		}
		
		// toimialat ja tuotemerkit
		if (details.get("toimialat") != null || details.get("tuotemerkit_count") != null) {
			addEmptyItem();
			addImageItem("Toimialat ja tuotemerkit", new Image[] { midlet.shiftImage(iconsImage, 51, 17) }, EltavioMidlet.smallFont, 0xff0000, true);
			
			if (details.get("toimialat") != null) {
				addHeadingItem((String)details.get("toimialat"), true);
			}
			

			if (details.get("tuotemerkit_count") != null) {
				counter = Integer.parseInt((String)details.get("tuotemerkit_count"));
				for(int i = 0; i < counter; i++) {
					addHeadingItem((String)details.get(i + ".tuotemerkit"), true);
				}
			}
		}
		
		
		// aseta komennot
		if (midlet.startingUp) {
			if (hasMap) {
				addCommand(mapCommand);
			}
		} else { // ei startingUp
			// The label order depends on hasMap, PIM and SMS support; with SMS only, "Tilaa
			// käyntikortti" comes after the save label.
			String[] actions = null;

			if (hasMap) {
				if (EltavioMidlet.isPimSupported()) {
					actions = new String[] { "Soita", "Siirry kartalle", "Tallenna osoitekirjaan", "Tallenna esimerkki.example", "Uusi haku", "Etusivulle" };
				} else {
					if (EltavioMidlet.isSmsSupported()) {
						actions = new String[] { "Soita", "Siirry kartalle", "Tallenna esimerkki.example", "Tilaa käyntikortti", "Uusi haku", "Etusivulle" };
					} else {
						actions = new String[] { "Soita", "Siirry kartalle", "Tallenna esimerkki.example", "Uusi haku", "Etusivulle" };
					}
				}
			} else {
				if (EltavioMidlet.isPimSupported()) {
					actions = new String[] { "Soita", "Tallenna osoitekirjaan", "Tallenna esimerkki.example", "Uusi haku", "Etusivulle" };
				} else {
					if (EltavioMidlet.isSmsSupported()) {
						actions = new String[] { "Soita", "Tilaa käyntikortti", "Tallenna esimerkki.example", "Uusi haku", "Etusivulle" };
					} else {
						actions = new String[] { "Soita", "Tallenna esimerkki.example", "Uusi haku", "Etusivulle" };
					}
				}
			}

			// For company entries this is the only place actionList is built, because the
			// constructor's own list is built only for subscribers.
			actionList = new List("Valitse", List.IMPLICIT, actions, null);
			actionList.addCommand(EltavioMidlet.backCommand);
			actionList.addCommand(EltavioMidlet.selectCommand);
			actionList.setCommandListener(this);
		} 

		
		updateHeader();
		cursor = 2;
		repaint();
		
		
	} // showDetails
		
	
	/**
	 * Selecting any row goes to the screen showScreen opens for companyId, the same target as
	 * the back command in startingUp mode.
	 */
	public final void onSelect(ImageTextItem item) {
		
		EltavioMidlet.showScreen(companyId, midlet);
	}
	
	public final void onAction(ImageTextItem item) {
		
		// actionList is built only when startingUp was false at construction; otherwise the
		// actions are this screen's commands and nothing opens.
		if (actionList != null) {
			Display.getDisplay(midlet).setCurrent(actionList);
		}
		
	}
	
	
	/**
	 * The branch is chosen by startingUp at the time of the event, so it must still have the value
	 * it had at construction, or the commands and the handling will not match.
	 */
	public final void commandAction(Command c, Displayable d) {
		
		if (midlet.startingUp) {
			if (c == saveCommand) {
				openSaveScreen();
				
			} else if (c == mapCommand) {
				openMap();
			} else if (c == newSearchCommand) {
				
				// A subscriber search clears the session before PhoneDirectoryForm opens; the
				// service search keeps the session values that openSaveScreen reads.
				if (isSubscriber) {
					midlet.clearSession();
					Display.getDisplay(midlet).setCurrent(new PhoneDirectoryForm(midlet));
				} else {
					Display.getDisplay(midlet).setCurrent(new ServiceSearchForm(midlet));
				}
										
			} else if (c == homeCommand) {
				Display.getDisplay(midlet).setCurrent(new MenuScreen(midlet, MenuScreen.MAIN_MANU));
			} else if (c == addressBookCommand) { 
				// Makes this screen current before saving, so the resulting alert is shown over
				// this screen.
				Display.getDisplay(midlet).setCurrent(this);
				saveToAddressBook();
			} else if (c == orderCardCommand) { 
				Display.getDisplay(midlet).setCurrent(this);
				sendVCard();
			} else if (c == EltavioMidlet.backCommand) {
				
				EltavioMidlet.showScreen(companyId, midlet);

			// Soita
			} else if (c == callCommand) {
				
				// kun lista, näytä se
				if (phoneList.size() > 1) {
					Display.getDisplay(midlet).setCurrent(phoneList);
				} else {
					// yksi numero: soitetaan suoraan
					if (phoneList.size() == 1) {
						try {
							// platformRequest is given a "tel:" URL; any exception it throws is
							// turned into an error alert.
							midlet.platformRequest("tel:" + phoneList.getString(0));
						} catch (Exception e) {
							midlet.showAlert(midlet.createErrorAlert("Virhe", "Numeroon soittaminen epäonnistui."), this);
						}
					}
				}
				
				// puhelinnumerolistassa
			} else if (c == dialCommand || c == List.SELECT_COMMAND) {
				
				try {
					// Returns to this screen before dialling, so phoneList is not left showing
					// after the call request.
					Display.getDisplay(midlet).setCurrent(CompanyScreen.this);
					midlet.platformRequest("tel:" + phoneList.getString(phoneList.getSelectedIndex()));
				} catch (Exception e) {
					e.printStackTrace();
					midlet.showAlert(midlet.createErrorAlert("Virhe", "Numeroon soittaminen epäonnistui."), this);
				}
								
			} else if (c == backCommand) {
				Display.getDisplay(midlet).setCurrent(this);
			}

		} else { // not startingUp
			// In this mode one listener serves both phoneList and actionList, so the source is
			// checked first; phoneList's backCommand falls to the else branch and returns here.
			if (d == phoneList) {
				if (c == dialCommand || c == List.SELECT_COMMAND) {
					try {
						
						Display.getDisplay(midlet).setCurrent(CompanyScreen.this);
						midlet.platformRequest("tel:" + phoneList.getString(phoneList.getSelectedIndex()));
					} catch (Exception e) {
						midlet.showAlert(midlet.createErrorAlert("Virhe", "Numeroon soittaminen epäonnistui."), this);
					}
				} else {
					Display.getDisplay(midlet).setCurrent(CompanyScreen.this);
				}
				
			// actionlist
			} else if (c == EltavioMidlet.selectCommand || c == List.SELECT_COMMAND) {
								
				String action = actionList.getString(actionList.getSelectedIndex());

				if ("Tallenna esimerkki.example".equals(action)) {
					openSaveScreen();

				} else if ("Siirry kartalle".equals(action)) {
					openMap();
					
				} else if ("Uusi haku".equals(action)) {
					if (isSubscriber) {
						midlet.clearSession();
						Display.getDisplay(midlet).setCurrent(new PhoneDirectoryForm(midlet));
					} else {
						Display.getDisplay(midlet).setCurrent(new ServiceSearchForm(midlet));
					}
					
				} else if ("Etusivulle".equals(action)) {
					Display.getDisplay(midlet).setCurrent(new MenuScreen(midlet, MenuScreen.MAIN_MANU));
				} else if ("Tallenna osoitekirjaan".equals(action)) { 
					Display.getDisplay(midlet).setCurrent(this);
					saveToAddressBook();
				} else if ("Tilaa käyntikortti".equals(action)) { 
					Display.getDisplay(midlet).setCurrent(this);
					sendVCard();
					
					// soita
				} else if ("Soita".equals(action)) {
					
					// kun lista, näytä se
					if (phoneList.size() > 1) {
						Display.getDisplay(midlet).setCurrent(phoneList);
					} else {
						// yksi numero: soitetaan suoraan
						if (phoneList.size() == 1) {
							try {
								Display.getDisplay(midlet).setCurrent(CompanyScreen.this);
								midlet.platformRequest("tel:" + phoneList.getString(0)); // soittaa
							} catch (Exception e) {
								midlet.showAlert(midlet.createErrorAlert("Virhe", "Numeroon soittaminen epäonnistui."), this);
							}
						}
					}
				}
				
			} else {
				// muut komennot: takaisin tähän ruutuun
				Display.getDisplay(midlet).setCurrent(CompanyScreen.this);
			}
		} // not startingUp - toiminnallisuus
		
	} // commandAction
	
	


	// tallennusformille
	private void openSaveScreen() {
		
		try {
			// Subscribers are saved with type 1 under "subsname"; companies are saved with type 2
			// under the title, or "" when there is no title.
			if (isSubscriber) {
				Display.getDisplay(midlet).setCurrent(new SaveSearchForm(midlet, this, details, 1, (String)details.get("subsname")).getScreen());
			} else {
				
				// Copies the session's locality and category into details so the saved search
				// keeps them; these keys stay in the map afterwards.
				if (midlet.getSessionString("service.locality") != null) {
					details.put("locality", midlet.getSessionString("service.locality"));
				}
				if (midlet.getSessionString("service.cat") != null) {
					details.put("cat", midlet.getSessionString("service.cat"));
				}

				// Removes the logo bytes from details before it is handed to the save form; the
				// logo image already on screen is not affected.
				details.remove("logo"); // poistetaan logo

				Display.getDisplay(midlet).setCurrent(new SaveSearchForm(midlet, this, details, 2,
								(details.get("title") == null ? "" : (String) details.get("title"))).getScreen());
			}
		} catch (OutOfMemoryError e) {
			// Running out of memory while building the save form shows the midlet's memory error
			// for this company instead.
			midlet.showMemoryError(companyId);
		}
	} // openSaveScreen
	
	
	// kartalle
	private void openMap() {

		String map_x = (String)details.get("map_x");
		String map_y = (String)details.get("map_y");
		
		// Both coordinates are passed twice, along with the title; a missing coordinate key
		// arrives as null.
		Display.getDisplay(midlet).setCurrent(new MapCanvas(midlet, companyId, map_x, map_y, map_x, map_y, "25", (String)details.get("title"), "", getHeight()));
		
		// detailsin tuhoaminen
		details = null;
		items = null;
		
	} // openMap
	
	
	// tallenna osoitekirjaan
	private void saveToAddressBook() {
		
		// tiedot vain luetaan; osoitekirjaan ei kirjoiteta mitään
		try {
			Object subsName = null;
			Object mobile = null;
			Object phone = null;
			Object fax = null;
				
			if (isSubscriber) {
				// tilaaja
				
				subsName = details.get("subsname");
				mobile = details.get("mob");
				phone = details.get("tel");
				fax = details.get("fax");
				
			} else { // yritys

				subsName = details.get("title");
				phone = details.get("puh");
				fax = details.get("fax");
			}

			midlet.showAlert(midlet.createInfoAlert("Info", "Osoitekirjaan tallennus onnistui."), this);

		} catch (SecurityException e) {
			// A permission failure gets its own message asking the user to check the application's
			// storage rights.
			midlet.showAlert(midlet.createErrorAlert("Virhe", "Osoitekirjaan tallennus epäonnistui. Tarkista, että sovellukseksella on tallennusoikeudet puhelimeesi."), this);	
		} catch (Exception e) {
			midlet.showAlert(midlet.createErrorAlert("Virhe", "Osoitekirjaan tallennus epäonnistui."), this);	
		}
	} // saveToAddressBook
	
	
	// tilaa käyntikortti
	private void sendVCard() {

		StringBuffer vcard = new StringBuffer();

		// Every line ends with CRLF, and the card begins with a fixed token and a space before
		// BEGIN:VCARD.
		vcard.append("//SCKL23F4").append(" ").append("BEGIN:VCARD").append("\r\n");

		if (isSubscriber) {
			// nimi
			vcard.append("FN:").append(details.get("subsname")).append("\r\n");
	
			// puhelinnumerot
			if (details.get("mob") != null) {
				// Subscriber numbers are tagged CELL, VOICE and FAX; the company main number "puh"
				// is tagged PREF.
				vcard.append("TEL;CELL:").append(details.get("mob")).append("\r\n");
			}
			if (details.get("tel") != null) {
				vcard.append("TEL;VOICE:").append(details.get("tel")).append("\r\n");
			}
			if (details.get("fax") != null) {
				vcard.append("TEL;FAX:").append(details.get("fax")).append("\r\n");
			}
		} else {
			// nimi
			vcard.append("FN:").append(details.get("title")).append("\r\n");
			
			// puhelinnumerot
			if (details.get("puh") != null) {
				vcard.append("TEL;PREF:").append(details.get("puh")).append("\r\n");
			}
			if (details.get("fax") != null) {
				vcard.append("TEL;FAX:").append(details.get("fax")).append("\r\n");
			}
		}

		vcard.append("END:VCARD").append("\r\n");
		
		// Passing this as the callback routes the SMS result to onCardSent or onCardError.
		midlet.sendSms(midlet.msisdn, vcard.toString(), this);
		
		// A separate "account" service request with the action "reportvcard" is sent after the
		// SMS; its response reaches onSelect or onStringSelect.
		DataMap req = new DataMap();
		req.setService("account");
		req.setAction("reportvcard");

		midlet.sendRequest(req, this);
	} // sendVCard


	public final void onCardSent(String receiver, String vcard) {
		// The receiver and card text are not used; only a success alert is shown over this screen.
		midlet.showAlert(midlet.createInfoAlert("Info", "Käyntikortin lähetys onnistui."), this);
	}

	public final void onCardError(String message) {
		midlet.showAlert(midlet.createErrorAlert("Virhe", "Käyntikortin lähetyksessä tapahtui virhe."), this);
	}

	
	/**
	 * Responses to the reportvcard request are ignored, so the user sees only the SMS result: the
	 * queue reports a sent SMS with a null map and a failed one as an error.
	 */
	public final void onSelect(DataMap responseMap) {
		if (responseMap == null) onCardSent(null, null);
	}

	public final void onStringSelect(String message) {
		// Any string result is reported as a card sending error, whatever its message text.
		onCardError(message);
	}
	
	
} // class
