package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.eltavio.service.midlet.EltavioMidlet;

import stubs.Launch;
import stubs.server.StandInServer;

/**
 * Test helper: the stand-in server on a free loopback port and the MIDlet in MicroEmulator Headless,
 * driven with keys and commands as a user would.
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    public static final String NUMBER = "0401234567";

    public final StandInServer server;
    private EltavioMidlet midlet;

    private Phone() throws java.io.IOException {
        server = new StandInServer();
    }

    /** Starts the server and the MIDlet on a fresh record store. */
    public static Phone start() throws Exception {
        Phone phone = new Phone();
        phone.server.start(0);
        System.setProperty("stubs.msisdn", NUMBER);
        File jad = Launch.jadFor(new File(Launch.JAD), phone.server.getPort());
        Launch.runEmulator(true, jad, "memory", new ArrayList<String>());
        return phone;
    }

    /** Starts on a fresh record store, accepts the consent, registers and logs in: the home menu. */
    public static Phone atHome() throws Exception {
        Phone phone = start();
        phone.waitForTitle("Info");
        phone.command("Hyv\u00e4ksy");
        phone.waitForScreen("Info");
        phone.command("Jatka");
        phone.waitForScreen("ACME - palvelu");
        return phone;
    }

    /** Moves the focus of the current toolkit screen down or up to the item showing that text. */
    public void focus(String text) throws InterruptedException {
        BaseItem view = ((BaseScreen) current()).mainView;
        for (int tries = 0; tries < 60; tries++) {
            Widget item = view.getCurrentItem();
            StringBuffer shown = new StringBuffer();
            if (item != null) {
                collect(item, shown);
            }
            if (shown.toString().indexOf(text) >= 0) {
                return;
            }
            int target = -1;
            for (int i = 0; i < view.elements.size(); i++) {
                StringBuffer t = new StringBuffer();
                collect((Widget) view.elements.get(i), t);
                if (t.toString().indexOf(text) >= 0) {
                    target = i;
                    break;
                }
            }
            if (target < 0) {
                fail("no item \"" + text + "\" on " + title() + ":\n" + screenText());
            }
            key(target > view.getSelectedIndex() ? DOWN : UP);
        }
        fail("cannot focus \"" + text + "\"");
    }

    /** Focuses the item showing that text and presses FIRE on it. */
    public void choose(String text) throws InterruptedException {
        focus(text);
        key(FIRE);
    }

    public EltavioMidlet midlet() {
        if (midlet == null) {
            MIDlet m = MIDletBridge.getMIDletAccess().midlet;
            midlet = (EltavioMidlet) m;
        }
        return midlet;
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public Displayable current() {
        return display().getCurrent();
    }

    /** The current screen's title (a toolkit screen's title bar or an lcdui title). */
    public String title() {
        Displayable d = current();
        return d == null ? null : d.getTitle();
    }

    /** Waits until the current screen's title is the given one; returns that screen. */
    public Displayable waitForTitle(String title) throws InterruptedException {
        return waitFor(title, false);
    }

    /** Waits until a toolkit screen (not an lcdui Alert, List or Form) with that title is current. */
    public BaseScreen waitForScreen(String title) throws InterruptedException {
        return (BaseScreen) waitFor(title, true);
    }

    private Displayable waitFor(String title, boolean toolkit) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            if (d != null && title.equals(d.getTitle()) && (!toolkit || d instanceof BaseScreen)) {
                return d;
            }
            Thread.sleep(50);
        }
        fail("no screen titled \"" + title + "\"; current: " + current() + " \"" + title() + "\"");
        return null;
    }

    /** Presses and releases a key on the current screen. */
    public void key(int keyCode) throws InterruptedException {
        DisplayAccess display = display(); // the release goes there too, even if the press ended the MIDlet
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        Thread.sleep(30);
    }

    /** Chooses a command of the current screen as a user would: its soft key, or through the menu. */
    public void command(String label) throws Exception {
        Displayable d = current();
        if (d instanceof BaseScreen) {
            Command primary = (Command) field(BaseScreen.class, "primaryCommand").get(d);
            Command secondary = (Command) field(BaseScreen.class, "secondaryCommand").get(d);
            if (primary != null && label.equals(primary.getLabel())) {
                key(LEFT_SOFT);
            } else if (secondary != null && label.equals(secondary.getLabel())) {
                key(RIGHT_SOFT);
            } else {
                ObjectList list = (ObjectList) field(BaseScreen.class, "commandList").get(d);
                for (int i = 0; list != null && i < list.size(); i++) {
                    if (label.equals(((Command) list.get(i)).getLabel())) {
                        key(LEFT_SOFT);
                        BaseItem menu = (BaseItem) field(BaseScreen.class, "menuView").get(d);
                        // the menu keeps its focus from the last time it was open
                        while (menu.getSelectedIndex() != i) {
                            key(menu.getSelectedIndex() < i ? DOWN : UP);
                        }
                        key(FIRE);
                        return;
                    }
                }
                fail("no command \"" + label + "\" on " + d.getTitle());
            }
            return;
        }
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(d);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (label.equals(c.getLabel())) {
                display().commandAction(c, d);
                return;
            }
        }
        fail("no command \"" + label + "\" on " + d);
    }

    /**
     * Types text into the focused field with the keypad's multi-tap keys (lower case; a letter on
     * the same key as the one before is committed first with RIGHT, as a user does).
     */
    public void type(String text) throws InterruptedException {
        String[] keys = {" 0", ".,?!1@:/_-+", "abc2\u00e4\u00e5", "def3", "ghi4", "jkl5", "mno6\u00f6", "pqrs7", "tuv8", "wxyz9"};
        int last = -1;
        for (char ch : text.toLowerCase().toCharArray()) {
            for (int k = 0; k < keys.length; k++) {
                int presses = keys[k].indexOf(ch);
                if (presses >= 0) {
                    if (k == last) {
                        key(RIGHT);
                    }
                    for (int i = 0; i <= presses; i++) {
                        key('0' + k);
                    }
                    last = k;
                    break;
                }
            }
        }
        if (last >= 0) {
            key(RIGHT);
        }
    }

    /** Every text shown in the current toolkit screen's items, one a line. */
    public String screenText() {
        StringBuffer out = new StringBuffer();
        Displayable d = current();
        if (d instanceof BaseScreen && ((BaseScreen) d).mainView != null) {
            collect(((BaseScreen) d).mainView, out);
        }
        return out.toString();
    }

    private static void collect(Widget w, StringBuffer out) {
        if (w instanceof BaseItem) {
            ObjectList children = ((BaseItem) w).elements;
            for (int i = 0; i < children.size(); i++) {
                collect((Widget) children.get(i), out);
            }
            return;
        }
        String text = w instanceof TextItem ? ((TextItem) w).getString() : null;
        if (w instanceof InputField) {
            text = w.getText();
        }
        if (text != null) {
            out.append(text).append('\n');
        }
    }

    /** Waits until the current toolkit screen shows the given text; returns all it shows. */
    public String waitForText(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            String shown = screenText();
            if (shown.indexOf(text) >= 0) {
                return shown;
            }
            Thread.sleep(50);
        }
        fail("\"" + text + "\" is not shown; \"" + title() + "\" shows:\n" + screenText());
        return null;
    }

    /** Waits until the MIDlet has been destroyed and MicroEmulator's launcher has taken its place. */
    public boolean waitForDestroyed() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (MIDletBridge.getMIDletAccess().midlet != midlet()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private static Field field(Class c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        assertNotNull(f);
        return f;
    }

    /** Holds a key down for the given time (the screen gets keyPressed, then keyReleased). */
    public void hold(int keyCode, long millis) throws InterruptedException {
        display().keyPressed(keyCode);
        Thread.sleep(millis);
        display().keyReleased(keyCode);
        Thread.sleep(30);
    }

    /**
     * Starts the server, its settings changed by the key, value pairs given, and the MIDlet on
     * MicroEmulator's record store "memory" (fresh) or "file" (kept under user.home/.microemulator).
     */
    public static Phone start(String rms, String... settings) throws Exception {
        return start(rms, 0, settings);
    }

    /** Starts the MIDlet with nothing behind its Server-URL; the server stands in for the SMS network only. */
    public static Phone startServerDown(String rms) throws Exception {
        java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        closed.close();
        return start(rms, closed.getLocalPort());
    }

    /**
     * As start(rms, settings), but with the MIDlet's Server-URL on the given loopback port (0: the
     * server's); on another port the server stands in for the SMS network only.
     */
    public static Phone start(String rms, int serverUrlPort, String... settings) throws Exception {
        Phone phone = new Phone();
        for (int i = 0; i < settings.length; i += 2) {
            phone.server.settings().setProperty(settings[i], settings[i + 1]);
        }
        phone.server.start(0);
        System.clearProperty("stubs.server");
        if (serverUrlPort != 0) {
            System.setProperty("stubs.server", phone.server.getUrl());
        }
        System.setProperty("stubs.msisdn", NUMBER);
        File jad = Launch.jadFor(new File(Launch.JAD), serverUrlPort != 0 ? serverUrlPort : phone.server.getPort());
        Launch.runEmulator(true, jad, rms, new ArrayList<String>());
        return phone;
    }

    /** The URLs the MIDlet asked the phone to handle: MicroEmulator Headless reports each as a message. */
    private static final java.util.List<String> platformRequests = new java.util.Vector<String>();
    static {
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                String prefix = "MIDlet requests that the device handle the following URL: ";
                if (text != null && text.startsWith(prefix)) {
                    platformRequests.add(text.substring(prefix.length()));
                }
            }
        });
    }
    private int platformRequestsSeen = platformRequests.size();

    /** Waits for the next URL the MIDlet hands to MIDlet.platformRequest (e.g. "tel:0401234567"). */
    public String waitForPlatformRequest() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (platformRequests.size() <= platformRequestsSeen) {
            if (System.currentTimeMillis() > end) {
                fail("no platformRequest; \"" + title() + "\" is shown");
            }
            Thread.sleep(50);
        }
        return platformRequests.get(platformRequestsSeen++);
    }

    public void stop() {
        server.stop();
        System.clearProperty("stubs.server");
    }
}
