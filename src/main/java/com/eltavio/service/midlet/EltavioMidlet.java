/*
 * Runs the MIDlet's lifecycle: it makes sure the fixed-slot RMS record store exists, asks for
 * consent and registers by SMS on first run, and otherwise shows a splash screen while it logs in.
 * All server traffic goes through one RequestQueue, and sendRequest holds a request back until a
 * login round-trip has succeeded. The login reply arrives in onSelect, which stores advert
 * settings, images and the password, then sends any held request again with its original callback.
 * A static Hashtable is a session store shared by all code and guarded by synchronizing on itself.
 * Record slot 9 holds the advert parameters that the advert methods rotate through under the keys
 * "adN.o", "adN.t" and "adN.id".
 */
package com.eltavio.service.midlet;

import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.wireless.messaging.MessageConnection;

import unnamed.ResultCallback;
import unnamed.SearchScreen;
import unnamed.BaseScreen;
import unnamed.UiStyles;
import unnamed.Callback;
import unnamed.RouteScreen;
import unnamed.TickerItem;
import unnamed.DataMap;
import unnamed.MapSearchForm;
import unnamed.MapView;
import unnamed.SplashCanvas;
import unnamed.SmsReceiver;
import unnamed.RequestQueue;
import unnamed.PersonSearchScreen;
import unnamed.LocalityForm;
import unnamed.ServiceScreen;
import unnamed.TextScreen;

public class EltavioMidlet extends MIDlet implements Callback, ResultCallback {
   /**
    * Built from the Server-URL application property; every POST, SMS send and cancel goes through
    * it, and destroyApp stops it.
    */
   private final RequestQueue client;
   /**
    * Static, so it is shared across the whole application; every accessor below synchronizes on
    * this table.
    */
   private static Hashtable data = new Hashtable();
   /**
    * Set only on a normal, non-first start; onSelect calls finishSplash on it after login unless a
    * held request triggered the login, then drops the reference.
    */
   private SplashCanvas mainScreen = null;
   /**
    * Shared Command objects for other screens; lower priority numbers rank first in MIDP menus, so
    * the new-search and home commands (8 and 9) sort after the priority-1 ones.
    */
   public static final Command backCommand = new Command("Takaisin", Command.BACK, 1);
   public static final Command selectCommand = new Command("Valitse", Command.OK, 1);
   public static final Command okCommand = new Command("Ok", Command.OK, 1);
   public static final Command goCommand = new Command("Siirry", Command.OK, 1);
   public static final Command exitCommand = new Command("Lopeta", Command.BACK, 1);
   public static final Command inputCommand = new Command("Syötä", Command.OK, 1);
   public static final Command searchCommand = new Command("Hae", Command.OK, 1);
   public static final Command newSearchCommand = new Command("Uusi haku", Command.OK, 8);
   public static final Command homeCommand = new Command("Etusivulle", Command.OK, 9);
   public static final Command newSearchAltCommand = new Command("Uusi haku", Command.ITEM, 8);
   public static final Command homeAltCommand = new Command("Etusivulle", Command.ITEM, 9);
   public static final Command callCommand = new Command("Soita", Command.ITEM, 1);
   public static final Command cancelCommand = new Command("Peruuta", Command.BACK, 1);
   /**
    * Guards startApp, which MIDP may call again after a pause, so screens are built only on the
    * first call.
    */
   public boolean started = false;
   /**
    * Set by onSelect once a login reply has been handled; ensureLoggedIn checks it before every
    * request.
    */
   public boolean loggedIn = false;
   /**
    * Set while a request is held for login; onSelect then skips finishing the splash, and showHome
    * clears it.
    */
   public boolean requestPending = false;
   /**
    * Taken from the login reply; used when the user accepts the version update offer.
    */
   public String msisdn = null;
   /**
    * True when no jcid is stored in record 7 at start; connection errors then quit instead of
    * showing the start screen.
    */
   public boolean firstRun = false;
   /**
    * One-shot flag: the next onSelect clears it and returns before handling the reply, and
    * onStringSelect stays silent while it is set.
    */
   public boolean skipNextUpdate = false;
   /**
    * The last request passed to sendRequest; a forced login sends this one again instead of its
    * own argument.
    */
   private DataMap pendingData = null;
   /**
    * Together with pendingRequest this holds one request during login; a second held request
    * replaces the first.
    */
   private Callback callbackTarget = null;
   private DataMap pendingRequest = null;
   /**
    * Recomputed by countAdverts; currentAdvert is 1-based, and 0 means no advert has been chosen
    * yet.
    */
   public int advertCount = 0;
   public int currentAdvert = 0;
   /**
    * Start time of the advert on screen, used by waitForAdvert to keep it visible for at least
    * 6000 ms.
    */
   private long advertShownTime = 0L;
   private boolean advertShowing = false;
   /**
    * Cleared when the stored adverts are older than this week's Monday; set again when onSelect
    * stores a new advert set.
    */
   private boolean adsEnabled = true;
   public static int screenWidth = 0;
   public static int screenHeight = 0;
   public static int softKeyHeight = 0;
   /**
    * The receiver opened for the registration reply; it is closed on the first reply or on error.
    */
   private SmsReceiver smsSession = null;
   public DataMap cachedData = null;
   /**
    * Used by the other version's list screens (MenuScreen2 and its subclasses, HeaderItem): the
    * text font, the font of links such as "Hae", and the bold font of the soft-key footer, which is
    * the one SplashCanvas.drawSoftKeys draws with.
    */
   public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static final Font underlinedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
   public static final Font footerFont = SplashCanvas.boldFont;
   /**
    * The row cursor of MenuScreen2 and the logo of HeaderItem; loaded on the first startApp.
    */
   public static Image selectionImage = null;
   public static Image logoImage = null;
   /**
    * The other version's screens offer their actions as soft-key Commands when this is set and as
    * an implicit List otherwise. Nothing sets it, so they use the List.
    */
   public boolean startingUp = false;

   /**
    * Any failure here becomes a RuntimeException, so the MIDlet cannot be constructed without a
    * working store.
    */
   public EltavioMidlet() {
      try {
         this.client = new RequestQueue(this.getAppProperty("Server-URL"));
         RecordStore rs = null;

         try {
            // The store uses 14 fixed record slots; create them when missing.
            try {
               rs = RecordStore.openRecordStore("EltavioNumero", true);
               // Reading the last slot is the probe. On a fresh store addRecord hands out ids 1 to
               // 14 in order, and the later setRecord and getRecord calls by id depend on those
               // ids existing.
               rs.getRecord(14);
            } catch (InvalidRecordIDException e) {
               for(int i = 1; i <= 14; ++i) {
                  rs.addRecord(null, 0, 0);
               }
            }
         } catch (RecordStoreFullException e) {
            throw new RuntimeException("No more space in the record store: " + e.getMessage());
         } catch (Exception e) {
            throw new RuntimeException("Opening of the record store failed: " + e.getMessage());
         } finally {
            // Closing in finally keeps the open count balanced; every read and write below opens
            // and closes the store again.
            if(rs != null) {
               try {
                  rs.closeRecordStore();
               } catch (Exception e) {
                  ;
               }
            }

         }

         // "adt" is a millisecond timestamp kept as decimal text, parsed with Long.parseLong and
         // compared with Date.getTime.
         DataMap settings = this.readRecordMap(9);
         String adt = settings == null?null:(String)settings.get("adt");
         if(adt != null && this.countAdverts() > 0) {
            // Adverts received before this week's Monday are no longer shown.
            Calendar cal = Calendar.getInstance();
            // cal becomes today at midnight.
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            Date lastWeekDate = cal.getTime();

            // On a Thursday three one-day steps reach Monday 00:00, and on a Monday the loop does
            // not run.
            while(cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
               lastWeekDate = new Date(lastWeekDate.getTime() - 86400000L);
               cal.setTime(lastWeekDate);
            }

            lastWeekDate = cal.getTime();
            // Only the flag changes; the old settings stay in record 9, and register still reports
            // their adt.
            if(lastWeekDate.getTime() > Long.parseLong(adt)) {
               this.adsEnabled = false;
            }
         }

      } catch (Exception e) {
         throw new RuntimeException(e.getMessage());
      }
   }

   /**
    * The display is handed to UiStyles on every call, but the consent alert or splash is built
    * only on the first call; an error reading record 7 leaves firstRun false.
    */
   public void startApp() {
      UiStyles.display = Display.getDisplay(this);
      if(!this.started) {
         this.started = true;
         selectionImage = this.loadImage("/n_v.png");
         logoImage = this.loadImage("/logo.png");

         try {
            String jcid = this.readRecordString(7);
            if(jcid == null) {
               this.firstRun = true;
            }
         } catch (Exception e) {
            ;
         }

         // Accepting opens the SMS listener, shows the splash and sends the registration SMS;
         // declining, or failing to open the listener, quits.
         if(this.firstRun) {
            Command acceptCommand = new Command("Hyväksy", Command.OK, 1);
            final Command declineCommand = new Command("Peruuta", Command.CANCEL, 1);
            Alert alert = this.createInfoAlert("Info", "Tervetuloa Finder-palveluun! Palvelua avattaessa lähetetään yksi tekstiviesti, jolla sinut rekisteröidään palveluun. Onnistuneesta rekisteröitymisestä saat tekstiviestillä kuittauksen takaisin puhelimeesi.");
            alert.addCommand(acceptCommand);
            alert.addCommand(declineCommand);
            alert.setCommandListener(new CommandListener() {
               // midlet and owner both refer to the same enclosing instance; accepting goes to
               // startSmsRegistration.
               private final Command decline = declineCommand;
               private final EltavioMidlet owner;
               private final EltavioMidlet midlet;

               {
                  this.midlet = EltavioMidlet.this;
                  this.owner = EltavioMidlet.this;
               }

               public void commandAction(Command c, Displayable d) {
                  if(c == this.decline) {
                     this.midlet.quit();
                  } else {
                     this.owner.startSmsRegistration(0);
                  }
               }
            });
            Display.getDisplay(this).setCurrent(alert);
         } else {
            this.mainScreen = new SplashCanvas(this);
            Display.getDisplay(this).setCurrent(this.mainScreen);
            // The login reply reaches onSelect, which finishes the splash. The login is sent once the
            // splash is shown, so a quick error alert is not covered by it.
            Display.getDisplay(this).callSerially(new Runnable() {
               public void run() {
                  EltavioMidlet.this.register();
               }
            });
         }
      }

   }

   /**
    * What accepting the consent does (startApp's alert, the other version's ConfirmScreen, whose
    * prompt id is not needed here): opens the SMS listener, shows the splash and sends the
    * registration SMS; failing to open the listener quits.
    */
   public void startSmsRegistration(int promptId) {
      try {
         // The receiver listens on SMS port 7500 and is started before the SMS is sent, with this
         // MIDlet as both callbacks, so the reply reaches onResult or onError.
         EltavioMidlet.setSmsSession(this, new SmsReceiver((MessageConnection)Connector.open("sms://:7500"), this, this));
         EltavioMidlet.getSmsSession(this).start();
      } catch (Exception e) {
         this.quit();
         return;
      }

      Display.getDisplay(this).setCurrent(new SplashCanvas(this));
      this.sendSms("16222", "FINDJAVA", this);
   }

   public void pauseApp() {
   }

   /**
    * Stops background work only; quit calls notifyDestroyed afterwards.
    */
   public void destroyApp(boolean unconditional) {
      if(this.client != null) {
         this.client.stop();
      }

      SmsReceiver.stopReceiver();
   }

   /**
    * Images sent in the first login reply are kept in record 8 under resource paths with a leading
    * "/", so a stored copy takes the place of the JAR resource with the same path; any failure
    * becomes a RuntimeException.
    */
   public Image loadImage(String file) {
      try {
         DataMap images = this.readRecordMap(8);
         byte[] imageData = images != null?(byte[])images.get(file):null;
         if(imageData == null) {
            return Image.createImage(file);
         }

         return Image.createImage(imageData, 0, imageData.length);
      } catch (Exception e) {
         throw new RuntimeException("Image " + file + " could not be loaded: " + e);
      }
   }

   public Image shiftImage(Image img, int xOffset, int width) {
      // The new image is filled with ARGB 0, which is fully transparent.
      Image bigImage = DirectUtils.createImage(width, img.getHeight(), 0);
      Graphics g = bigImage.getGraphics();
      // Drawing at -xOffset crops the source, so xOffset 16 and width 16 keep source columns 16 to
      // 31.
      g.drawImage(img, -xOffset, 0, Graphics.TOP | Graphics.LEFT);
      return bigImage;
   }

   /**
    * Closes the registration SMS session and stops the static receiver, then calls destroyApp
    * before notifyDestroyed, because the platform does not call destroyApp after notifyDestroyed.
    */
   public void quit() {
      if(this.smsSession != null) {
         try {
            this.smsSession.close();
            this.smsSession = null;
         } catch (Exception e) {
            ;
         }
      }

      SmsReceiver.stopReceiver();
      this.destroyApp(false);
      this.notifyDestroyed();
   }

   /**
    * A device with a stored jcid sends the jcid and password; a new device sends platform
    * properties, where the "" + prefix turns a missing property into the text "null". This MIDlet
    * is the callback, so ensureLoggedIn lets the request through instead of holding it again.
    */
   public void register() {
      try {
         DataMap request = new DataMap();
         request.setService("login");
         request.setAction("soneraclientstarted");
         String jcid = this.readRecordString(7);
         if(jcid != null) {
            request.put("jcid", jcid);
            String pwd = this.getStoredPassword();
            if(pwd != null) {
               request.put("pwd", pwd);
            }
         } else {
            request.put("m.co", "" + System.getProperty("microedition.configuration"));
            request.put("m.en", "" + System.getProperty("microedition.encoding"));
            request.put("m.lo", "" + System.getProperty("microedition.locale"));
            request.put("m.pl", "" + System.getProperty("microedition.platform"));
            request.put("m.pr", "" + System.getProperty("microedition.profiles"));
         }

         // Record 11 holds the signature that onResult stored from the registration SMS.
         request.put("signature", this.readRecordString(11));
         request.put("version", this.getAppProperty("MIDlet-Version"));
         if(this.getAppProperty("Devicepath") != null) {
            request.put("devicepath", this.getAppProperty("Devicepath"));
            request.put("appid", this.getAppProperty("Appid"));
         }

         DataMap settings = this.readRecordMap(9);
         String adt = settings == null?null:(String)settings.get("adt");
         if(adt != null && this.countAdverts() > 0) {
            request.put("adt", adt);
         }

         this.sendRequest(request, this);
      } catch (Exception e) {
         this.showStorageError(e);
      }

   }

   /**
    * Searches record 12 from the newest entry for type "999" and returns its "t" value; any
    * exception, such as a missing vector or an entry without a type, returns null.
    */
   private String getStoredPassword() {
      String password = null;

      try {
         Vector items = this.readRecordVector(12);

         for(int i = items.size() - 1; i > -1; --i) {
            DataMap item = (DataMap)items.elementAt(i);
            if(((String)item.get("type")).equals("999")) {
               password = (String)item.get("t");
               break;
            }
         }

         return password;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Updates only an existing type "999" entry and rewrites record 12; if there is none, nothing
    * is written, and errors are ignored.
    */
   private void storePassword(String password) {
      try {
         Vector items = this.readRecordVector(12);

         for(int i = items.size() - 1; i > -1; --i) {
            DataMap item = (DataMap)items.elementAt(i);
            if(((String)item.get("type")).equals("999")) {
               item.put("t", password);
               items.setElementAt(item, i);
               this.writeRecordVector(12, items);
               break;
            }
         }
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Only asks the queue to cancel requests for this callback; nothing is stored.
    */
   public void setCallback(Callback callback) {
      this.client.cancel(callback);
   }

   /**
    * pendingData is recorded before the login check so that a forced login can send it again. An
    * IOException from the queue goes to the connection-error path.
    */
   public void sendRequest(DataMap data, Callback callback) {
      try {
         this.pendingData = data;
         if(this.ensureLoggedIn(data, callback, false, false)) {
            this.client.send("POST", data, callback);
         }
      } catch (IOException e) {
         this.onStringSelect(null);
      }

   }

   /**
    * SMS sends skip the login check and go to the queue with method "sms".
    */
   public void sendSms(String sender, String message, Callback callback) {
      DataMap data = new DataMap();
      data.put("msisdn", sender);
      data.put("msg", message);

      try {
         this.client.send("sms", data, callback);
      } catch (IOException e) {
         this.onStringSelect(null);
      }

   }

   public void forwardRequest(DataMap data, Callback callback) {
      this.sendRequest(data, callback);
   }

   /**
    * Returns true when the caller may send now. Otherwise it keeps the request and callback,
    * starts register and returns false; onSelect sends the request once the login reply is in.
    * Callbacks that are this MIDlet always pass, so login requests themselves are never held.
    */
   public boolean ensureLoggedIn(DataMap data, Callback callback, boolean dismissAlert, boolean force) {
      if(force || !this.loggedIn) {
         if(callback instanceof EltavioMidlet) {
            return true;
         }

         this.requestPending = true;
         this.callbackTarget = callback;
         this.pendingRequest = data;
         if(force) {
            this.pendingRequest = this.pendingData;
         }

         this.register();
         return false;
      } else {
         return true;
      }
   }

   public void clearSession() {
      synchronized(data) {
         data.clear();
      }
   }

   /**
    * Hashtable rejects null values, so a null value removes the key instead.
    */
   public void putSession(String key, String value) {
      synchronized(data) {
         if(value == null) {
            data.remove(key);
         } else {
            data.put(key, value);
         }

      }
   }

   public String getSessionString(String key) {
      synchronized(data) {
         return (String)data.get(key);
      }
   }

   public void putSessionObject(String key, Object value) {
      synchronized(data) {
         if(value == null) {
            data.remove(key);
         } else {
            data.put(key, value);
         }

      }
   }

   public Object getSessionObject(String key) {
      synchronized(data) {
         return data.get(key);
      }
   }

   /**
    * Builds a new screen for each known name; an unknown name throws RuntimeException.
    */
   public static void showScreen(String className, EltavioMidlet owner) {
      Display d = Display.getDisplay(owner);
      if(className.equals("ServiceSearchScreen")) {
         d.setCurrent((new SearchScreen(owner)).getScreen());
      } else if(className.equals("RouteListScreen")) {
         d.setCurrent((new RouteScreen(owner, null, null)).getScreen());
      } else if(className.equals("MapSearchScreen")) {
         d.setCurrent((new MapSearchForm(owner)).getDisplayable());
      } else if(className.equals("ownInfo")) {
         d.setCurrent((new ServiceScreen(owner, ServiceScreen.MODE_SAVED)).getScreen());
      } else if(className.equals("ServiceListScreen")) {
         d.setCurrent((new LocalityForm(owner, null, null)).getScreen());
      } else {
         if(!className.equals("PeopleSearchScreen")) {
            throw new RuntimeException("screen get not implemented for class: " + className);
         }

         d.setCurrent((new PersonSearchScreen(owner)).getScreen());
      }

   }

   public Alert createErrorAlert(String title, String body) {
      Alert a = new Alert(title, body, null, AlertType.ERROR);
      // The alert stays until the user dismisses it.
      a.setTimeout(Alert.FOREVER);
      return a;
   }

   public Alert createInfoAlert(String title, String body) {
      Alert a = new Alert(title, body, null, AlertType.INFO);
      a.setTimeout(Alert.FOREVER);
      return a;
   }

   /**
    * Blocks the calling thread until the user leaves the alert; next, when given, is what the
    * display shows afterwards.
    */
   public void showAlert(Alert a, Displayable next) {
      if(next != null) {
         Display.getDisplay(this).setCurrent(a, next);
      } else {
         Display.getDisplay(this).setCurrent(a);
      }

      this.waitUntilDismissed(a);
   }

   /**
    * The first 500 ms sleep gives the display time to show the alert; without it isShown could
    * still be false and the loop would end at once.
    */
   private void waitUntilDismissed(Alert a) {
      try {
         Thread.sleep(500L);
      } catch (InterruptedException e) {
         ;
      }

      while(a.isShown()) {
         try {
            Thread.sleep(50L);
         } catch (InterruptedException e) {
            ;
         }
      }

   }

   /**
    * Moves to the next advert in the rotation before showing it; nothing happens when there are no
    * adverts or they are disabled.
    */
   public void showAdvert(Displayable next) {
      if(this.advertCount > 0 && this.adsEnabled) {
         this.currentAdvert = this.nextAdvertIndex();
         this.displayAdvert(this.currentAdvert, false, next);
      }

   }

   /**
    * Shows the current advert again without moving the rotation, with hasPrevious set.
    */
   public void showCurrentAdvert(Displayable next) {
      this.displayAdvert(this.currentAdvert, true, next);
   }

   /**
    * Returns quietly when record 9 or the advert's "adN.o" entry is missing. It removes the ticker
    * from a BaseScreen that comes next and stamps the time for waitForAdvert; storage errors quit
    * the app.
    */
   private void displayAdvert(int advert, boolean hasPrevious, Displayable next) {
      try {
         DataMap settings = this.readRecordMap(9);
         if(settings == null) {
            return;
         }

         String url = (String)settings.get("ad" + advert + ".o");
         if(url == null) {
            return;
         }

         if(next instanceof BaseScreen) {
            ((BaseScreen)next).setTicker((TickerItem)null);
         }

         this.advertShownTime = System.currentTimeMillis();
         TextScreen scr = new TextScreen(this, url, (String)settings.get("ad" + this.currentAdvert + ".t"), hasPrevious, false, next);
         Display.getDisplay(this).setCurrent(scr.getScreen());
         this.advertShowing = true;
      } catch (Exception e) {
         this.showStorageError(e);
      }

   }

   /**
    * Counts consecutive indexes from 1, so the keys ad1.o, ad2.o and ad4.o give 2.
    */
   private int countAdverts() {
      this.advertCount = 0;

      try {
         DataMap settings = this.readRecordMap(9);
         if(settings != null) {
            while(settings.get("ad" + (this.advertCount + 1) + ".o") != null) {
               ++this.advertCount;
            }
         }
      } catch (Exception e) {
         this.showStorageError(e);
      }

      return this.advertCount;
   }

   /**
    * Wraps around: with 3 adverts, current 3 gives 1 and current 0 gives 1.
    */
   private int nextAdvertIndex() {
      if(this.advertCount == 0) {
         return 0;
      } else {
         int next = this.currentAdvert + 1;
         if(next > this.advertCount) {
            next = 1;
         }

         return next;
      }
   }

   /**
    * Blocks until at least 6000 ms have passed since the advert was shown; called 2000 ms after it
    * appeared, it waits about 4000 ms.
    */
   public void waitForAdvert() {
      if(this.advertShowing) {
         while(System.currentTimeMillis() - this.advertShownTime < 6000L) {
            try {
               Thread.sleep(50L);
            } catch (InterruptedException e) {
               ;
            }
         }

         this.advertShowing = false;
      }

   }

   /**
    * Puts the id of the next advert into the request without changing currentAdvert.
    */
   public void attachAdvert(DataMap data) {
      if(this.advertCount > 0 && this.adsEnabled) {
         int advert = this.nextAdvertIndex();
         if(advert == 0) {
            return;
         }

         this.putAdvertId(data, advert);
      }

   }

   public void reportAdvertShown() {
      DataMap data = new DataMap();
      data.setService("adverts");
      data.setAction("reportad");
      if(this.putAdvertId(data, this.currentAdvert)) {
         this.sendRequest(data, this);
      }

   }

   /**
    * Returns false when record 9 or "adN.id" is missing; storage errors quit the app and also
    * return false.
    */
   private boolean putAdvertId(DataMap data, int advert) {
      try {
         DataMap settings = this.readRecordMap(9);
         if(settings == null) {
            return false;
         } else {
            String advertId = (String)settings.get("ad" + advert + ".id");
            if(advertId == null) {
               return false;
            } else {
               data.put("ad.id", advertId);
               return true;
            }
         }
      } catch (Exception e) {
         this.showStorageError(e);
         return false;
      }
   }

   /**
    * Handles server replies. A "sendmidlet" reply shows the update alert, and only replies
    * carrying the login command go further into the login handling.
    */
   public void onSelect(DataMap data) {
      if(data != null) {
         if("sendmidlet".equals(data.getService())) {
            Command continueCommand = new Command("Jatka", Command.CANCEL, 1);
            final Command closeCommand = new Command("Sulje sovellus", Command.OK, 1);
            Alert alert = this.createInfoAlert("Versiopäivitys", "Latauslinkki, josta saat uuden version on lähetetty puhelimeesi. Sovellus pitää sulkea, jotta se voidaan päivittää.");
            alert.addCommand(continueCommand);
            alert.addCommand(closeCommand);
            // Captured before the alert is shown, so "continue" goes back to the screen the user
            // was on.
            final Displayable current = Display.getDisplay(this).getCurrent();
            alert.setCommandListener(new CommandListener() {
               private final Command close = closeCommand;
               private final EltavioMidlet owner;
               private final Displayable previous = current;
               private final EltavioMidlet midlet;

               {
                  this.midlet = EltavioMidlet.this;
                  this.owner = EltavioMidlet.this;
               }

               public void commandAction(Command c, Displayable d) {
                  if(c == this.close) {
                     this.midlet.quit();
                  } else {
                     Display.getDisplay(this.owner).setCurrent(this.previous);
                  }

               }
            });
            this.showAlert(alert, current);
         }

         try {
            // The flag is used up even by a reply it stops from being handled.
            if(this.skipNextUpdate) {
               this.skipNextUpdate = false;
               return;
            }

            if(!"soneraclientstarted".equals(data.getAction())) {
               return;
            }

            // A new advert set replaces record 9 as a whole; only indexes that follow each other
            // from 1 are copied, and adverts are enabled again.
            if(data.get("adt") != null) {
               DataMap settings = new DataMap();
               settings.put("adt", data.get("adt"));

               int i;
               String offer;
               for(i = 1; (offer = (String)data.get("ad" + i + ".o")) != null; ++i) {
                  String titleKey = "ad" + i + ".t";
                  String idKey = "ad" + i + ".id";
                  settings.put("ad" + i + ".o", offer);
                  settings.put(titleKey, (String)data.get(titleKey));
                  settings.put(idKey, (String)data.get(idKey));
               }

               this.saveParams(9, settings);
               this.adsEnabled = true;
            } else if(data.get("adclean") != null && this.readRecordMap(9) != null) {
               this.writeRecord(9, null);
            }

            this.countAdverts();
            if(data.get("pwd") != null) {
               this.storePassword((String)data.get("pwd"));
            }

            // Overwritten on every login reply, with null when the key is absent.
            this.msisdn = (String)data.get("msisdn");
            String login = (String)data.get("login");
            // First login stores the jcid in record 7 and every "image."-prefixed entry under "/"
            // plus the rest of the key, so "image.logo.png" becomes "/logo.png", the path
            // loadImage looks for.
            if("first".equals(login)) {
               this.writeRecordString(7, (String)data.get("jcid"));
               DataMap images = new DataMap();
               Enumeration keys = data.keys();

               while(keys.hasMoreElements()) {
                  String key = (String)keys.nextElement();
                  if(key.startsWith("image.")) {
                     String name = key.substring(6);
                     images.put("/" + name, data.get(key));
                  }
               }

               if(images != null) {
                  this.saveParams(8, images);
               }

               String password = (String)data.get("02password");
               String loginMessage = (String)data.get("login.msg");
               // Writes a one-element vector that replaces record 12; type "999" is the marker
               // that getStoredPassword and storePassword search for.
               if(password != null) {
                  DataMap passwordItem = new DataMap();
                  passwordItem.put("o", "02.fi salasana");
                  passwordItem.put("t", password);
                  passwordItem.put("name", "02.fi salasana");
                  passwordItem.put("type", "999");
                  Vector v = new Vector();

                  try {
                     v.addElement(passwordItem);
                     this.writeRecordVector(12, v);
                  } catch (Exception e) {
                     ;
                  }
               }

               // The first-login path ends here: it shows the login message and drops the splash,
               // and a held request is not sent on this path.
               this.loggedIn = true;
               Display.getDisplay(this).setCurrent((new TextScreen(this, "Info", loginMessage, false, true, null)).getScreen());
               this.mainScreen = null;
               return;
            }

            if("notinuse".equals(login)) {
               // A "notinuse" login shows its message, blocks until dismissed, then quits.
               this.showAlert(this.createErrorAlert("Kirjautumisvirhe", (String)data.get("notinuse.msg")), Display.getDisplay(this).getCurrent());
               this.quit();
               return;
            }

            String message = (String)data.get("message");
            if(message != null) {
               this.showAlert(this.createInfoAlert("Info", message), Display.getDisplay(this).getCurrent());
            }

            if(data.get("veravail") != null) {
               final Command yesCommand = new Command("Kyllä", Command.OK, 1);
               Command noCommand = new Command("Ei", Command.BACK, 1);
               Alert alert = this.createInfoAlert("Info", "Sovelluksesta on uusi versio saatavilla, päivitetäänkö ?");
               alert.addCommand(yesCommand);
               alert.addCommand(noCommand);
               // With DISMISS removed, only yes and no can close the alert; yes asks the server to
               // send the update using msisdn.
               alert.removeCommand(Alert.DISMISS_COMMAND);
               final Displayable current = Display.getDisplay(this).getCurrent();
               alert.setCommandListener(new CommandListener() {
                  private final Command confirm = yesCommand;
                  private final EltavioMidlet owner;
                  private final Displayable previous = current;
                  private final EltavioMidlet midlet;

                  {
                     this.midlet = EltavioMidlet.this;
                     this.owner = EltavioMidlet.this;
                  }

                  public void commandAction(Command c, Displayable d) {
                     if(c == this.confirm) {
                        this.midlet.sendMidletRequest(this.owner, this.midlet.msisdn, false);
                     }

                     Display.getDisplay(this.owner).setCurrent(this.previous);
                  }
               });
               this.showAlert(alert, current);
            }

            // On a normal login the splash is finished unless a held request caused the login; the
            // held request is then sent with its original callback and cleared.
            this.loggedIn = true;
            if(!this.requestPending) {
               this.mainScreen.finishSplash();
               this.mainScreen = null;
            }

            if(this.pendingRequest != null) {
               this.sendRequest(this.pendingRequest, this.callbackTarget);
               this.pendingRequest = null;
               this.callbackTarget = null;
            }

         } catch (Exception e) {
            this.showStorageError(e);
         }
      }
   }

   /**
    * Recounts adverts and shows the start screen unless this follows a held request; either way
    * the held-request flag is cleared.
    */
   public void showHome() {
      this.countAdverts();
      if(!this.requestPending) {
         this.showStartScreen();
      }

      this.requestPending = false;
   }

   /**
    * The connection-error path. Before registration there is nothing to fall back to, so it quits;
    * otherwise it shows the start screen with an error alert on top.
    */
   public void onStringSelect(String reason) {
      if(this.firstRun) {
         this.showAlert(this.createErrorAlert("Yhteysvirhe", "Palveluun ei saatu yhteyttä, ole hyvä ja yritä myöhemmin uudestaan. Palvelu toimii operaattorisi Internet GRPS-asetuksilla."), Display.getDisplay(this).getCurrent());
         this.quit();
      } else if(!this.skipNextUpdate) {
         ServiceScreen scr = new ServiceScreen(this, ServiceScreen.MODE_MENU);
         // No setCurrent(scr) first: the alert leads to it, and MicroEmulator would show a queued scr over the alert
         this.showAlert(this.createErrorAlert("Yhteysvirhe", "Palveluun ei saatu yhteyttä. Palvelu toimii operaattorisi Internet GRPS-asetuksilla."), scr.getScreen());
      }

   }

   /**
    * Shows the exception text, waits for dismissal, then quits.
    */
   public void showStorageError(Exception x) {
      this.showAlert(this.createErrorAlert("Muistivirhe", "Puhelimen pysyvän muistin (RMS) käsittelyssä tapahtui virhe: " + x + ", " + x.getMessage()), Display.getDisplay(this).getCurrent());
      this.quit();
   }

   /**
    * setRecord needs the id to exist, which the constructor makes sure of; null stores an empty
    * record and keeps the slot.
    */
   private void writeRecord(int id, byte[] data) throws Exception {
      RecordStore rs = null;

      try {
         rs = RecordStore.openRecordStore("EltavioNumero", true);
         if(data != null) {
            rs.setRecord(id, data, 0, data.length);
         } else {
            rs.setRecord(id, null, 0, 0);
         }
      } finally {
         if(rs != null) {
            try {
               rs.closeRecordStore();
            } catch (Exception e) {
               ;
            }
         }

      }

   }

   /**
    * RMS getRecord returns null for a zero-length record, so callers treat null as "nothing
    * stored".
    */
   private byte[] readRecord(int id) throws Exception {
      RecordStore rs = null;

      byte[] record;
      try {
         rs = RecordStore.openRecordStore("EltavioNumero", true);
         record = rs.getRecord(id);
      } finally {
         if(rs != null) {
            try {
               rs.closeRecordStore();
            } catch (Exception e) {
               ;
            }
         }

      }

      return record;
   }

   /**
    * getBytes and new String in readRecordString both use the platform default encoding, so text
    * written here reads back unchanged.
    */
   public void writeRecordString(int id, String data) throws Exception {
      this.writeRecord(id, data.getBytes());
   }

   public void saveParams(int id, DataMap data) throws Exception {
      this.writeRecord(id, data.toBytes());
   }

   /**
    * The vector is wrapped in a DataMap under "v", which readRecordVector unwraps.
    */
   public void writeRecordVector(int id, Vector v) throws Exception {
      DataMap data = new DataMap();
      data.put("v", v);
      this.writeRecord(id, data.toBytes());
   }

   public String readRecordString(int id) throws Exception {
      byte[] bytes = this.readRecord(id);
      return bytes != null?new String(bytes):null;
   }

   public DataMap readRecordMap(int id) throws Exception {
      byte[] bytes = this.readRecord(id);
      if(bytes == null) {
         return null;
      } else {
         DataMap data = new DataMap();
         data.readFrom(bytes);
         return data;
      }
   }

   /**
    * Returns null when the record is empty.
    */
   public Vector readRecordVector(int id) throws Exception {
      DataMap map = this.readRecordMap(id);
      return map == null?null:(Vector)map.get("v");
   }

   public void showSearchError() {
      this.showAlert(this.createErrorAlert("Hakuvirhe", "Ole hyvä ja yritä uudelleen."), Display.getDisplay(this).getCurrent());
   }

   /**
    * Runs garbage collection first, then after the alert optionally opens a screen by its
    * showScreen name.
    */
   public void showMemoryError(String fallback) {
      System.gc();
      this.showAlert(this.createErrorAlert("Muistivirhe", "Puhelimesi muisti on vähissä ja esti toimenpiteen. Yritä hetken päästä uudelleen."), Display.getDisplay(this).getCurrent());
      if(fallback != null) {
         showScreen(fallback, this);
      }

   }

   /**
    * Class.forName throws when the optional API is missing on the device, which gives false.
    */
   public static boolean isSmsSupported() {
      try {
         Class.forName("javax.wireless.messaging.MessageConnection");
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public static boolean isPimSupported() {
      try {
         Class.forName("javax.microedition.pim.PIM");
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Goes through forwardRequest, so it waits for login like any other request; smsOnly adds
    * sender=true.
    */
   public void sendMidletRequest(Callback callback, String number, boolean smsOnly) {
      DataMap data = new DataMap();
      data.setService("sendmidlet");
      data.setAction("send");
      data.put("number", number);
      if(smsOnly) {
         data.put("sender", "true");
      }

      data.put("domain", "soneramidlet");
      this.forwardRequest(data, callback);
   }

   public void showStartScreen() {
      Display.getDisplay(this).setCurrent((new ServiceScreen(this, ServiceScreen.MODE_MENU)).getScreen());
   }

   /**
    * Scans "1.item", "2.item" and so on for the first value starting with "Gsm", skips four
    * characters and cuts at the first space (32), so "Gsm:12345 home" gives "12345"; no match
    * gives null.
    */
   public String findGsmItem(DataMap nextLevel) {
      String gsm = null;

      int i;
      String item;
      for(i = 1; (item = (String)nextLevel.get(i + ".item")) != null; ++i) {
         if(item.startsWith("Gsm")) {
            gsm = item.substring(4);
            break;
         }
      }

      if(gsm != null) {
         i = gsm.indexOf(32);
         if(i != -1) {
            gsm = gsm.substring(0, i);
         }
      }

      return gsm;
   }

   /**
    * Handles only the first reply: the session is closed and cleared first, so later messages are
    * ignored. For "REGISTER abc" the text after the first space, trimmed, goes to record 11 before
    * register runs; with no space, -1 + 1 = 0 keeps the whole text.
    */
   public void onResult(String originator, String data) {
      if(data != null && this.smsSession != null) {
         this.smsSession.close();
         this.smsSession = null;
         if(data.startsWith("REGISTER")) {
            try {
               int space = data.indexOf(" ");
               String signature = data.substring(space + 1);
               this.writeRecordString(11, signature.trim());
               this.register();
            } catch (Exception e) {
               this.showErrorAndExit("Rekisteröityminen epäonnistui." + e.getMessage(), true);
            }
         } else if(data.startsWith("FAILED")) {
            this.showErrorAndExit("Rekisteröityminen epäonnistui. Ole hyvä ja yritä myöhemmin uudestaan", true);
         }

      }
   }

   /**
    * Closes the session without clearing it, then shows the message and quits.
    */
   public void onError(String msg) {
      if(this.smsSession != null) {
         this.smsSession.close();
      }

      this.showErrorAndExit(msg, true);
   }

   /**
    * Blocks until the alert is dismissed; only a fatal error quits afterwards.
    */
   public void showErrorAndExit(String error, boolean fatal) {
      this.showAlert(this.createErrorAlert("Virhe", error), Display.getDisplay(this).getCurrent());
      if(fatal) {
         this.quit();
      }

   }

   /**
    * Keeps only characters for which Character.isDigit is true, so "+358 (40)" gives "35840".
    */
   public static String digitsOnly(String s) {
      char[] chars = s.toCharArray();
      StringBuffer sb = new StringBuffer();

      for(int i = 0; i < chars.length; ++i) {
         if(Character.isDigit(chars[i])) {
            sb.append(chars[i]);
         }
      }

      return sb.toString();
   }

   /**
    * Drops a request held for login, so that the login reply does not send it for a screen the
    * user has left; used with setCallback, which cancels the queued ones.
    */
   public static void clearPending(EltavioMidlet midlet) {
      midlet.pendingRequest = null;
      midlet.callbackTarget = null;
   }

   /**
    * The other version's soft-key footer and "Haetaan..." indicator are drawn by the main
    * version's SplashCanvas.drawSoftKeys and MapView.drawLoading.
    */
   public static void drawFooter(Graphics g, Canvas canvas, String leftKey, String rightKey, boolean line) {
      SplashCanvas.drawSoftKeys(g, canvas, leftKey, rightKey, line);
   }

   /**
    * The height drawFooter covers with line set: the font plus the 1-pixel line and 2 pixels.
    */
   public static int footerHeight() {
      return footerFont.getHeight() + 3;
   }

   public static void drawLoadingIndicator(Graphics g, Canvas canvas) {
      MapView.drawLoading(g, canvas);
   }

   /**
    * Static accessors that startSmsRegistration uses to set and read the private session field;
    * the assigned value is returned.
    */
   public static SmsReceiver setSmsSession(EltavioMidlet midlet, SmsReceiver session) {
      return midlet.smsSession = session;
   }

   public static SmsReceiver getSmsSession(EltavioMidlet midlet) {
      return midlet.smsSession;
   }
}
