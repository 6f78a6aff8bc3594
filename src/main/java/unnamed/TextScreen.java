/*
 * Shows either one titled block of text or a list of header and text pairs on a form, and decides
 * where each command leads. The four constructors differ in the commands they add and in the
 * popOnBack and saveable flags that commandAction reads. Save opens a SaveSearchForm with the
 * text, continue and cancel go to returnScreen or home, and back either returns, or in help use
 * reopens the help menu and clears the help session values. returnScreen is held as an Object and
 * cast to Displayable, or to Callback on cancel, when it is used.
 */
package unnamed;

import com.eltavio.service.midlet.EltavioMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class TextScreen extends ScreenNavigator implements CommandListener
{
	private boolean saveable = false;
	/**
	 * When true, the back command only returns to the given screen;
	 * otherwise it also clears the help session values and falls back
	 * to the help menu.
	 */
	private boolean popOnBack = false;
	
	/**
	 * May be null, in which case home or the help menu is shown instead.
	 */
	private Object returnScreen = null;
	
	/** Save-command props */
	private String title, body;
	
	private Form form;
	
	private Command cmdSave = new Command("Tallenna",Command.OK,1);
	private Command cmdContinue = new Command("Jatka",Command.BACK,1);
	
	public TextScreen( EltavioMidlet midlet, String title, String body, Object returnScreen )
	{
		super(midlet);
		
		buildForm(title,null,body);

		this.returnScreen = returnScreen;
		
		form.addCommand(EltavioMidlet.backCommand);
		form.setCommandListener(this);
	}
	
	/**
	 * @param texts Header text, main text pairs where text[0] etc. are headers and text[1] etc.
	 * are the main texts
	 */
	public TextScreen( EltavioMidlet midlet, String title, String[] texts, Object returnScreen )
	{
		super(midlet);
		
		form = new Form(title,UiStyles.textScreen);
		setScreen(form);
		
		this.returnScreen = returnScreen;
		
		// texts must have an even length; each pair gets a topic, a text and a spacer.
		for( int i = 0; i < texts.length; i += 2 )
		{
			show(new TextItem(null,texts[i],0,UiStyles.textScreenTopic));
			show(new TextItem(null,texts[i+1],0,UiStyles.textScreenText));
			showSpacer();
		}
		
		form.addCommand(EltavioMidlet.backCommand);
		form.setCommandListener(this);
	}
	
	public TextScreen( EltavioMidlet midlet, String title, String body,
		boolean easyMode, boolean loggedIn, Object returnScreen )
	{
		super(midlet);
		popOnBack = true;
		// Only easy mode can save. Outside it, a ticker shows while not logged in, paired with
		// cancel, and continue is offered once logged in.
		saveable = easyMode;
		this.returnScreen = returnScreen;
		
		buildForm(title,null,body);
		
		if( !easyMode && !loggedIn )
		{
			TickerItem ti = new TickerItem("Haetaan ...",UiStyles.tickerStyle);
			form.addItem(ti);
		}
		
		if( easyMode )
		{
			form.addCommand(cmdSave);
			form.addCommand(EltavioMidlet.backCommand);
		}
		else
		{
			if( loggedIn )
			{
				form.addCommand(cmdContinue);
			}
			else form.addCommand(EltavioMidlet.cancelCommand);
		}
		
		form.setCommandListener(this);
	}
	
	public TextScreen( EltavioMidlet midlet, DataMap map, Displayable returnScreen )
	{
		super(midlet);
		popOnBack = true;
		saveable = false;
		this.returnScreen = returnScreen;
		
		// Reads the o and t keys, the same ones the save command writes, so a saved text reopens
		// with its title and body.
		buildForm((String)map.get("o"),null,(String)map.get("t"));
		
		form.addCommand(EltavioMidlet.backCommand);
		form.setCommandListener(this);
	}
	
	/**
	 * Stores the title and body for the save command and builds the form, leaving out a null
	 * heading or body; every constructor except the pairs one goes through here.
	 */
	private void buildForm( String title, String heading, String body )
	{
		this.title = title;
		this.body = body;
		
		form = new Form(title,UiStyles.textScreen);
		setScreen(form);
		
		if( heading != null )
		{
			show(new TextItem(null,heading,0,UiStyles.textScreenTopic));
		}
		if( body != null )
		{
			show(new TextItem(null,body,0,UiStyles.textScreenText));
		}
	}

	public void commandAction( Command cmd, Displayable source )
	{
		if( cmd == cmdSave )
		{
			if( saveable )
			{
				DataMap map = new DataMap();
				map.put("o",title);
				map.put("t",body);
				// The 6 passed here matches the result type that ServiceScreen opens as a
				// TextScreen.
				Display.getDisplay(midlet).setCurrent(
					new SaveSearchForm(midlet,(Displayable)returnScreen,
						map,6,title).getScreen());
			}
		}
		else if( cmd == cmdContinue )
		{
			if( returnScreen == null )
			{
				midlet.showHome();
			}
			else Display.getDisplay(midlet).setCurrent((Displayable)returnScreen);
		}
		else if( cmd == EltavioMidlet.cancelCommand )
		{
			if( returnScreen == null )
			{
				midlet.showHome();
			}
			else
			{
				Display.getDisplay(midlet).setCurrent((Displayable)returnScreen);
				
				// hand the pending request's callback back to the previous screen
				if( isLoading() )
				{
					// returnScreen must implement Callback here, because the pending reply is
					// redirected to it.
					midlet.setCallback((Callback)returnScreen);
					setLoading(false);
				}
			}
		}
		else if( cmd == EltavioMidlet.backCommand )
		{
			if( popOnBack )
			{
				if( returnScreen == null ) midlet.showHome();
				else Display.getDisplay(midlet).setCurrent((Displayable)returnScreen);
			}
			else
			{
				if( returnScreen != null )
				{
					Display.getDisplay(midlet).setCurrent((Displayable)returnScreen);
				}
				else Display.getDisplay(midlet).setCurrent(
					new ServiceScreen(midlet, ServiceScreen.MODE_HELP).getScreen());
				// Clearing help.id and help.back keeps the next help screen from jumping straight
				// back to this text.
				midlet.putSession("help.id",null);
				midlet.putSessionObject("help.back",null);
			}
		}
	}
	
	/**
	 * Left empty: this screen acts on its commands only in commandAction.
	 */
	public void onCommand( Command cmd, Widget source )
	{
	}
}
