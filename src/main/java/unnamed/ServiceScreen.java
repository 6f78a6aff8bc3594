/*
 * Builds and runs the service screens of the midlet in five modes chosen by screenType: the main
 * menu, the help list, the saved results list, the number-call list and the send-to-friend form.
 * The constructor lays out the form for its mode. Where it needs data, it sends a request with
 * this object as the callback, and replies come back through onSelect, or through onStringSelect
 * on failure. Item commands arrive in onCommand with the id given to each item in show, and form
 * commands arrive in commandAction; both switch on screenType. Moving between modes builds a fresh
 * ServiceScreen, and saved results are shared through midlet.cachedData and a local record vector.
 */
package unnamed;

import com.eltavio.service.midlet.EltavioMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public class ServiceScreen extends ScreenNavigator implements CommandListener, Callback
{
	/**
	 * Values of screenType; each one selects how the constructor builds the form and how replies
	 * and commands are handled.
	 */
	public final static int MODE_MENU = 1;
	public final static int MODE_HELP = 2;
	public final static int MODE_SAVED = 3;
	public final static int MODE_CALL02 = 4;
	public final static int MODE_SEND_MIDLET = 5;
	
	/**
	 * Item ids of the main menu entries, passed to show and read back through getIndex in
	 * onCommand; MENU_MAP opens the MODE_CALL02 screen.
	 */
	public final static int MENU_MAP = 0;
	public final static int MENU_CONTACT = 1;
	public final static int MENU_SERVICE = 2;
	public final static int MENU_ROUTE = 3;
	public final static int MENU_SAVED = 4;
	public final static int MENU_HELP = 5;
	public final static int MENU_SEND = 6;
	
	/**
	 * cmdShow, cmdRename and cmdDelete go on every saved-result item, and cmdSendApp and
	 * cmdSearchNumber go on the send-to-friend form; the last argument orders them in the device
	 * menu.
	 */
	private final static Command cmdShow = new Command("N\u00e4yt\u00e4",Command.ITEM,1);
	private final static Command cmdRename = new Command("Nime\u00e4 uudelleen",Command.ITEM,2);
	private final static Command cmdDelete = new Command("Poista",Command.ITEM,3);
	private final static Command cmdSendApp = new Command("L\u00e4het\u00e4 sovellus",Command.ITEM,5);
	private final static Command cmdSearchNumber = new Command("Etsi numero",Command.ITEM,6);
	private final static Command cmdSubscribe = new Command("Tilaa",Command.ITEM,1);
	private final static Command cmdHelp = new Command("Ohje",Command.ITEM,2);
	private final static Command cmdHome = new Command("Etusivulle",Command.BACK,1);
	
	public int screenType; // MODE_MENU, MODE_HELP, MODE_SAVED, MODE_CALL02 or MODE_SEND_MIDLET
	
	public Form form;
	
	private boolean loading2 = false;
	private boolean pending = false;
	
	private String draftName = null;
	
	private InputField numberField;
	
	/**
	 * Local saved results read from record vector 12, each a DataMap with a type and a name;
	 * Integer entries in itemKeys index into this vector.
	 */
	public Vector results;
	/**
	 * Index into results of the local item being deleted, or -1 when the item lives on the server;
	 * finishDelete reads it.
	 */
	private int selectedIndex;
	/**
	 * Position p holds the key of the saved item shown with id 200 + p: either a String such as
	 * smap.id.0 that names the server id in cachedData, or an Integer index into results.
	 */
	private Vector itemKeys;
	
	public ServiceScreen( EltavioMidlet midlet, int screenType )
	{
		super(midlet);
		this.midlet = midlet;
		this.screenType = screenType;
		
		switch(screenType)
		{
			case MODE_MENU:
				midlet.clearSession();
				form = new Form("ACME - palvelu",UiStyles.menuScreen);
				setScreen(form);
				setCommands(new Command[]{EltavioMidlet.selectCommand,EltavioMidlet.exitCommand});
				show(new TextItem(null,"02-Numeropalvelut",2,UiStyles.menu02np),MENU_MAP);
				show(new TextItem(null,"Nimet ja numerot",2,UiStyles.menuNjan),MENU_CONTACT);
				show(new TextItem(null,"Palvelut ja yritykset",2,UiStyles.menuPjay),MENU_SERVICE);
				show(new TextItem(null,"Kartat ja reitit",2,UiStyles.menuKjar),MENU_ROUTE);
				show(new TextItem(null,"Tallennetut tiedot",2,UiStyles.menuTt),MENU_SAVED);
				show(new TextItem(null,"Ohjeet ja hinnat",2,UiStyles.menuHelp),MENU_HELP);
				show(new TextItem(null,"L\u00e4het\u00e4 kaverille",2,UiStyles.menuLk),MENU_SEND);
				break;
			case MODE_HELP:
				form = new Form("Ohjeet",UiStyles.helpScreen);
				setScreen(form);
				if( midlet.getSessionObject("helps") != null ) // help texts available
				{
					// check if a text was requested to be shown
					if( midlet.getSessionString("help.id") != null )
					{
						// A help.id left in the session jumps straight to that text; the form
						// built above is replaced, so the constructor returns at once.
						setScreen(getHelpScreen(Integer.parseInt( midlet.getSessionString("help.id") )));
						return;
					}
					else
					{
						addHelpSections((String[])midlet.getSessionObject("helps"));
						break;	
					}
				}
				// Without cached texts, the form shows a loading state with only a cancel command
				// while the texts are fetched; onSelect stores them in the session and opens a new
				// help screen.
				form.addCommand(EltavioMidlet.cancelCommand);
				form.setCommandListener(this);
				setLoading(true);
				DataMap map = new DataMap();
				map.setService("help");
				map.setAction("gethelps");
				midlet.sendRequest(map,this);
				break;
			case MODE_SAVED:
				form = new Form("Tallennetut tiedot",UiStyles.savedScreen);
				setScreen(form);
				if( midlet.cachedData != null )
				{
					// reuse the cached saved result list
					onSelect(midlet.cachedData);
				}
				else
				{
					// With nothing cached, the server list is fetched, and the reply reaches
					// showSavedResults through onSelect.
					setLoading(true);
					DataMap request = new DataMap();
					request.setService("account");
					request.setAction("getsavedresults");
					midlet.sendRequest(request,this);
				}
				break;
			case MODE_CALL02:
				form = new Form("02-Numeropalvelut",UiStyles.call02Screen);
				setScreen(form);
				Command[] commands = new Command[]{EltavioMidlet.callCommand,EltavioMidlet.backCommand};
				// The item id doubles as the number to dial in onCommand, while id 0 marks the
				// prices item, which takes select instead of call.
				show(new TextItem(null,"020202\n Numeropalvelu",2,UiStyles.call02ScreenItem),commands,20202);	
				show(new TextItem(null,"020203\n Inrikesnummertj\u00e4nsten",2,UiStyles.call02ScreenItem),commands,20203);
				show(new TextItem(null,"020208\n Ulkomaan numeropalvelu",2,UiStyles.call02ScreenItem),commands,20208);
				show(new TextItem(null,"+358 20205\n Numeropalvelu ulkomailla",2,UiStyles.call02ScreenItem),commands,35820205);
				show(new TextItem(null,"Hinnat ja aukioloajat",2,UiStyles.call02ScreenItem),new Command[]{EltavioMidlet.selectCommand,EltavioMidlet.backCommand},0);
				break;
			case MODE_SEND_MIDLET:
				form = new Form("L\u00e4het\u00e4 kaverille",UiStyles.sendMidletScreen);
				setScreen(form);
				show(new TextItem(null,"Huomaa: Voit my\u00f6s etsi\u00e4 kaverin tiedot Valinnat-valikossa olevan Etsi numero-toiminnon avulla.",0,UiStyles.sendMidletText));
				// A number left in the session under send.num prefills the field.
				String num = midlet.getSessionString("send.num");
				numberField = new InputField("Numero:",num,20,TextField.NUMERIC,UiStyles.sendMidletInputField);
				show(numberField);
				form.addCommand(cmdSendApp);
				form.addCommand(cmdSearchNumber);
				form.addCommand(EltavioMidlet.backCommand);
				form.setCommandListener(this);
				break;
		}
	}
	
	/**
	 * helps holds header/text pairs, so each header gets its even array index as its id, and the
	 * extra about item gets help.length; with three sections the ids are 0, 2, 4 and 6, which is
	 * what getHelpScreen expects.
	 */
	private void addHelpSections( String[] help )
	{
		setCommands(new Command[]{EltavioMidlet.selectCommand,EltavioMidlet.backCommand});
		for( int i = 0; i < help.length; i+=2 )
		{
			show(new TextItem(null,help[i],2,UiStyles.helpItem),i);
		}	
		show(new TextItem(null,"Sovelluksen tiedot",2,UiStyles.helpItem),help.length);
	}
	
	/**
	 * Keeps the server reply in midlet.cachedData so later visits and item commands can use it,
	 * then merges it with the local records. The empty notice appears only when the server reports
	 * nohits and there are no local records either.
	 */
	private void showSavedResults( DataMap map )
	{
		midlet.cachedData = map;
		itemKeys = new Vector();
				
		try
		{
			// On a storage failure the error is reported and the form is left without items.
			results = midlet.readRecordVector(12);
		}
		catch( Exception e ) { midlet.showStorageError(e); return; }
		if( map.get("nohits") != null && (results == null || results.isEmpty()) )
		{
			show(new TextItem(null,"Sinulla ei ole tallennettuja tietoja",
				0,UiStyles.savedNoInfo));
			form.addCommand(EltavioMidlet.backCommand);
			form.setCommandListener(this);
		}
		else
		{		
			// Server groups come first in a fixed order, then local records under the last header;
			// a null map makes addResultGroup read results instead of a reply.
			Command[] commands = new Command[]{ cmdShow,cmdRename,cmdDelete, EltavioMidlet.backCommand };
			
			addResultGroup(map,"smap","KARTTA",commands);
			addResultGroup(map,"sroute","REITTI",commands);
			addResultGroup(map,"scontact","HENKIL\u00d6T",commands);
			addResultGroup(map,"sservice","PALVELUT",commands);
			addResultGroup(null,"smap","MUUT",commands);
		}
	}
	
	// Saved result items get ids from 200 upwards; itemKeys holds the server key or the local index of each
	private void addResultGroup( DataMap map, String key, String header, Command[] commands )
	{
		int index = 0;
		boolean headerAdded = false;
		
		if( map != null )
		{
			// Server items are read as key.name.0, key.name.1 and so on, up to the first missing
			// name; the header appears only if at least one name exists.
			for(;;)
			{
				String name = (String)map.get(key + ".name." + index);
				if( name == null ) break;
				
				if( index == 0 )
				{
					show(new TextItem(null,header,0,UiStyles.savedHeader));
				}
				
				// The id is taken before the key is appended, so id 200 + p always pairs with
				// itemKeys position p.
				show(new TextItem(null,name,2,UiStyles.savedName),commands,200 + itemKeys.size());
				itemKeys.addElement(key + ".id." + index);
				index++;
			}
		}
		else
		{
			for( int i = 0; results != null && i < results.size(); i++ )
			{
				DataMap resultMap = (DataMap)results.elementAt(i);
				
				// Only local records of type 6 or 999 are listed; parseInt throws if a record
				// lacks a numeric type.
				int type = Integer.parseInt( (String)resultMap.get("type") );
				if( type == 6 || type == 999 )
				{
					if( !headerAdded && header != null )
					{
						show(new TextItem(null,header,0,UiStyles.savedHeader));
						headerAdded = true;
					}
					
					show(new TextItem(null,(String)resultMap.get("name"),2,UiStyles.savedName),commands,200 + itemKeys.size());
					// The Integer records the position in results, not the position in the form.
					itemKeys.addElement(new Integer(i));
				}
			}
		}
	}
	
	/**
	 * Maps a server key prefix to the result type used by deleteresult and showResultByType: smap
	 * gives 4, sroute 5, scontact 1, sservice 2, and anything else -1.
	 */
	public int getTypeForPrefix( String prefix )
	{
		int type = -1;
		if( prefix.startsWith("smap") ) type = 4;
		else if( prefix.startsWith("sroute") ) type = 5; 
		else if( prefix.startsWith("scontact") ) type = 1; 
		else if( prefix.startsWith("sservice") ) type = 2;
		return type;
	}
	
	/**
	 * index is the item id minus 200. A local item opens at once as a TextScreen that returns
	 * here, while a server item is fetched by its id from cachedData and the reply goes through
	 * onSelect to showResultByType.
	 */
	private void openResult( int index )
	{
		Object itemKey = itemKeys.elementAt(index);
		if( itemKey instanceof Integer )
		{
			int realIndex = ((Integer)itemKey).intValue();
			Display.getDisplay(midlet).setCurrent(new TextScreen(midlet,
				(DataMap)results.elementAt(realIndex),getScreen()).getScreen());
		}
		else
		{
			String key = (String)itemKey;
			
			String eid = (String)midlet.cachedData.get(key);
			
			setLoading(true);
			DataMap map = new DataMap();
			map.setService("account");
			map.setAction("getsavedresult");
			map.put("eid",eid);
			map.put("screen_width","" + EltavioMidlet.screenWidth);
			midlet.sendRequest(map,this);
		}
	}
	
	/**
	 * A local item is deleted at once through finishDelete. A server item sends deleteresult with
	 * the type taken from its key prefix and waits; onSelect routes that reply to finishDelete,
	 * and selectedIndex -1 keeps the local records untouched.
	 */
	private void deleteResult( int index )
	{
		Object itemKey = itemKeys.elementAt(index);
		String eid = null;
		int type = -1;
		if( itemKey instanceof Integer )
		{
			selectedIndex = ((Integer)itemKey).intValue();
		}
		else
		{
			String key = (String)itemKey;
			eid = (String)midlet.cachedData.get(key);
			type = getTypeForPrefix(key);
			selectedIndex = -1;
		}
		
		if( eid != null )
		{
			DataMap map = new DataMap();
			map.setService("account");
			map.setAction("deleteresult");
			map.put("type","" + type);
			map.put("identifier",eid);
			midlet.sendRequest(map,this);
			
			setLoading(true);
		}
		else
		{
			finishDelete(true);
		}
	}
	
	/**
	 * Builds the map that SaveSearchForm edits: the stored record for a local item, or identifier,
	 * name and type for a server item, for which realIndex stays -1.
	 */
	private void editResult( int index )
	{
		Object itemKey = itemKeys.elementAt(index);
		String name = null;
		String eid = null;
		DataMap map;
		int realIndex = -1;
		if( itemKey instanceof Integer )
		{
			realIndex = ((Integer)itemKey).intValue();
			map = (DataMap)results.elementAt(realIndex);
			name = (String)map.get("name");
		}
		else
		{
			String key = (String)itemKey;
			eid = (String)midlet.cachedData.get(key);
			
			// Turns the id key into the matching name key: sroute.id.3 gives sroute. + name + .3,
			// which is sroute.name.3.
			key = key.substring(0,key.indexOf('.')+1) + "name" + key.substring(key.lastIndexOf('.'));
			name = (String)midlet.cachedData.get(key);
			
			int type = getTypeForPrefix((String)itemKey);
			map = new DataMap();
			map.put("identifier",eid);
			map.put("name",name);
			map.put("type","" + type);
		}
		
		Display.getDisplay(midlet).setCurrent(
			new SaveSearchForm(midlet,getScreen(),map,realIndex,name,null).getScreen());
	}
	
	/**
	 * Opens a fetched saved result by its type. Type 5 sets the loading state and passes this
	 * screen to a MapSearchForm instead of opening a screen, and an unknown type leaves screen
	 * null so nothing changes.
	 */
	private void showResultByType( DataMap map )
	{
		int type = Integer.parseInt((String)map.get("type"));
		BaseScreen screen = null;
		switch(type)
		{
			case 1:
				screen = new DetailScreen(midlet,"ownInfo",map,true).getScreen();
				break;
			case 2:
				screen = new DetailScreen(midlet,"ownInfo",map,false).getScreen();
				break;
			case 3:
				screen = new LocalityForm(midlet,"ownInfo",map).getScreen();
				break;
			case 4:
				screen = new MapView(midlet,"ownInfo",map);
				break;
			case 5:
				setLoading(true);
				new MapSearchForm(this,midlet,map);
				break;
			case 6:
				screen = new TextScreen(midlet,map,getScreen()).getScreen();
				break;
			case 999:
				screen = new TextScreen(midlet,map,getScreen()).getScreen();
				break;	
		}
		
		if( screen != null )
		{
			Display.getDisplay(midlet).setCurrent(screen);
		}
	}
	
	/**
	 * Removes the local record and writes the vector back when selectedIndex names one, then
	 * reports success or a storage error. Clearing cachedData makes the new saved screen fetch the
	 * server list again rather than show the deleted item.
	 */
	private void finishDelete( boolean doFeedback )
	{
		try
		{
			if( selectedIndex != -1 )
			{
				results.removeElementAt(selectedIndex);
				midlet.writeRecordVector(12,results);
			}
			if( doFeedback )
			{
				Alert msg = midlet.createInfoAlert("Omat tiedot","Hakutulos poistettu");
				midlet.showAlert(msg,getScreen());
			}
		}
		catch( Exception e )
		{
			Alert msg = midlet.createErrorAlert("Muistivirhe","Hakutuloksen poistaminen ei onnistnut");
			midlet.showAlert(msg,getScreen());
		}
		midlet.cachedData = null;
		Display.getDisplay(midlet).setCurrent(
			new ServiceScreen(midlet,MODE_SAVED).getScreen());
	}
	
	/**
	 * Receives every successful reply for this screen. A nosession reply starts a login and stops
	 * there; otherwise the loading state ends and the reply is routed by mode and by its action or
	 * service.
	 */
	public void onSelect( DataMap map )
	{
		if( map.get("nosession") != null )
		{
			midlet.ensureLoggedIn(null,this,false,true);
			return;
		}
		
		// the help texts came after the user cancelled their loading: stay where the user went
		if( screenType == MODE_HELP && !isLoading() ) return;
		setLoading(false);
		switch( screenType )
		{
		case MODE_HELP:
			String[] help = (String[])map.get("helps");
			midlet.putSessionObject("helps", help);
			
			// check if a text was requested to be shown
			if( midlet.getSessionString("help.id") != null )
			{
				// A pending help.id opens that text; otherwise a new help screen is built, which
				// now finds the texts in the session and lists them.
				Display.getDisplay(midlet).setCurrent(
					getHelpScreen(Integer.parseInt( midlet.getSessionString("help.id") )));
			}
			else
			{
				Display.getDisplay(midlet).setCurrent(
					new ServiceScreen(midlet, MODE_HELP).getScreen());
			}
			break;
		case MODE_SAVED:
		case MODE_SEND_MIDLET:
			// The saved and send modes share this branch because replies are told apart by action
			// or service; any other reply here is taken as a finished delete.
			if("getsavedresults".equals(map.getAction()))
			{
				showSavedResults(map);
				return;
			}
			else if("getsavedresult".equals(map.getAction()))
			{
				showResultByType(map);
				return;
			}
			else if("sendmidlet".equals(map.getService()))
			{
				// After a send from the send-to-friend form the alert leads back to the menu; in
				// saved mode it returns to this screen.
				midlet.showAlert(midlet.createInfoAlert("L\u00e4hetys","Sovellus l\u00e4hetetty numeroon " + map.get("number") + "."),
					screenType == MODE_SEND_MIDLET
						? new ServiceScreen(midlet,MODE_MENU).getScreen()
						: getScreen());
			}
			else
			{
				finishDelete(true);
			}
			break;
		case MODE_CALL02:
			// Reply to the prices request: header/text pairs shown in a TextScreen that returns
			// here.
			String[] texts = (String[])map.get("texts");
			Display.getDisplay(midlet).setCurrent(
				new TextScreen(midlet,"02-Numeropalvelut",
					texts,getScreen()).getScreen());
			break;
		}
	}
	
	/**
	 * Failure path for the requests this screen sends: it ends the loading state and shows the
	 * shared search error.
	 */
	public void onStringSelect( String reason )
	{
		setLoading(false);
		
		midlet.showSearchError();
	}
	
	/**
	 * Handles item commands. getIndex gives the id passed to show with the item, and the checks
	 * below treat -1 as a command not tied to an item.
	 */
	public void onCommand( Command cmd, Widget source )
	{
		if( cmd == EltavioMidlet.homeCommand )
		{
			Display.getDisplay(midlet).setCurrent(
				new ServiceScreen(midlet,MODE_MENU).getScreen());
		}
		
		int index = getIndex(source);
		
		switch( screenType )
		{
		case MODE_MENU:
			if( EltavioMidlet.exitCommand == cmd )
			{
				midlet.quit();
				return;
			}
	 		
	 		if( index == -1 ) break;
	 		
	 		int type = -1;
	 		Display display = Display.getDisplay(midlet);
	 		// The entries that open other modes only set type here, and the new ServiceScreen is
	 		// built once after the switch.
	 		switch( index )
	 		{
	 		case MENU_CONTACT:
	 			display.setCurrent(new PersonSearchScreen(midlet).getScreen());
	 			break; 
	 		case MENU_SERVICE:
	 			display.setCurrent(new SearchScreen(midlet).getScreen());
	 			break; 
	 		case MENU_ROUTE:
				display.setCurrent(new MapSearchForm(midlet).getDisplayable());
	 			break; 
	 		case MENU_MAP:
	 			type = MODE_CALL02;
	 			break;
	 		case MENU_HELP:
	 			type = MODE_HELP;
	 			break;
	 		case MENU_SAVED:
	 			type = MODE_SAVED;
	 			break;
	 		case MENU_SEND:
	 			type = MODE_SEND_MIDLET;
	 			break;
	 		}
	 		
	 		if( type != -1 )
	 		{
	 			display.setCurrent(new ServiceScreen(midlet,type).getScreen());
	 		}
			break;
		case MODE_HELP:
			// check if we received an actual help command and not, eg, the exit command
			if( index != -1 )
			{
				Display.getDisplay(midlet).setCurrent(getHelpScreen(index));
	 		}
			if( EltavioMidlet.backCommand == cmd )
			{
				Display.getDisplay(midlet).setCurrent(new ServiceScreen(midlet,MODE_MENU).getScreen());
			}
			break;
		case MODE_SAVED:
			// Saved item ids start at 200, so subtracting 200 gives the itemKeys position.
			int realIndex = index - 200;
			if( cmd == cmdShow )
			{
				openResult(realIndex);
			}
			else if( cmd == cmdDelete )
			{
				deleteResult(realIndex);
			}
			else if( cmd == cmdRename )
			{
				editResult(realIndex);
			}
			else if( cmd == EltavioMidlet.backCommand )
			{
				Display.getDisplay(midlet).setCurrent(new ServiceScreen(midlet,MODE_MENU).getScreen());
			}
			break;
		case MODE_CALL02:
			if( cmd == EltavioMidlet.callCommand )
			{
				String num = null;
				switch( index )
				{
				// Only the foreign number gets a plus sign; every other id is dialled with a
				// leading zero, so 20208 dials 020208 and 35820205 dials +35820205.
				case 35820205: num = "+" + index; break;
				default: num = "0" + index;
				}
				
				try
				{
					// If platformRequest throws, an error alert is shown over this screen.
					midlet.platformRequest("tel:" + num);
				}
				catch( Exception e )
				{
					Alert msg = midlet.createErrorAlert(
						"Virhe","Numeroon soittaminen ep\u00e4onnistui.");
					midlet.showAlert(msg,getScreen());
				}
			}
			else if (cmd == EltavioMidlet.selectCommand )
			{
				// The prices item asks for its texts, and onSelect shows them.
				setLoading(true);
				DataMap map = new DataMap();
				map.setService("call02");
				map.setAction("gettexts");
				map.put("texts","call02info");
				midlet.sendRequest(map,this);
			}
			else if( cmd == EltavioMidlet.backCommand )
			{
				Display.getDisplay(midlet).setCurrent(new ServiceScreen(midlet,MODE_MENU).getScreen());
			}
			break;
		}
	}
	
	/**
	 * Handles commands added to the form itself rather than to items: exit in the menu, cancel
	 * while help loads, and back, send and search in the saved and send modes.
	 */
	public void commandAction( Command cmd, Displayable source )
	{
		switch(screenType)
		{
		case MODE_MENU:
			if( EltavioMidlet.exitCommand == cmd )
			{
				midlet.quit();
			}
			
			break;
		case MODE_HELP:
			if( cmd == EltavioMidlet.cancelCommand )
			{
				// Ending the loading state here makes onSelect drop help texts that arrive late;
				// the midlet gets this screen as its callback before home is shown.
				setLoading(false);
				midlet.setCallback(this);
				midlet.showHome();
			}
			break;
		case MODE_SAVED:
		case MODE_SEND_MIDLET:
	 		if( cmd == EltavioMidlet.backCommand )
	 		{
				Display.getDisplay(midlet).setCurrent(new ServiceScreen(midlet,MODE_MENU).getScreen());
	 		}
	 		else if( cmd == cmdSendApp )
	 		{
	 			// cmdSendApp is added only in send mode, the one mode where numberField is set.
	 			String num = numberField.getText();
	 			if( num == null || num.trim().length() == 0 )
	 			{
	 				Alert msg = midlet.createInfoAlert("Numero","Et ole sy\u00f6tt\u00e4nyt numeroa.");
	 				midlet.showAlert(msg,getScreen());
	 				return;
	 			}
	 			// The reply returns to onSelect under the sendmidlet service.
	 			midlet.sendMidletRequest(this,num,true);
	 			
	 			setLoading(true);
	 		}
	 		else if( cmd == cmdSearchNumber )
	 		{
				midlet.putSession("lah.kav","lah.kav");
				Display.getDisplay(midlet).setCurrent(new PersonSearchScreen(midlet).getScreen());
	 		}
	 		break;
		}
	}
	
	/**
	 * Needs the help texts in the session. An even index shows header help[index] with text
	 * help[index+1], while index == help.length is the about item built from the MIDlet-Name,
	 * MIDlet-Version and MIDlet-Vendor application properties; both screens return to whatever
	 * help.back holds.
	 */
	public Form getHelpScreen( int index )
	{
		String[] help = (String[])midlet.getSessionObject("helps");
		// was the about screen requested?
		if( index == help.length )
		{
			String text = "Nimi: " + midlet.getAppProperty("MIDlet-Name") + "\n" +
				"Versio: " + midlet.getAppProperty("MIDlet-Version") + "\n" +
				"Toimittaja: " + midlet.getAppProperty("MIDlet-Vendor") + "\n" +
				"Operaattori: ExampleTel";
			return (Form)new TextScreen(midlet,"Sovelluksen tiedot",text,
				midlet.getSessionObject("help.back")).getScreen();
		}
		else
		{
			return (Form)new TextScreen(midlet,help[index],help[index+1],
				midlet.getSessionObject("help.back")).getScreen();
		}
	}
}
