/*
 * Runs the MIDlet's normal start on one shared record store and checks the splash and login,
 * server login messages, the update offer, a refused number, connection errors and advert storage.
 * registerOnce points user.home and the stub server's phone store into one temporary directory,
 * then does a single first run, so each later test starts on a store and a server that already
 * know the phone. Each test starts its own Phone with its own Phone.start arguments, and stop()
 * ends it after the test; removeStores deletes the directory once all tests have run.
 */
package com.eltavio.service.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.server.Sms;
import unnamed.DataMap;
import unnamed.Phone;
import unnamed.SplashCanvas;

/**
 * Normal starts: the MIDlet again on a record store where the first run registered it (MicroEmulator
 * "--rms file", kept under a temporary user.home), each time against a new server that knows the
 * phone from its phone store.
 */
public class LoginTest {
    private static File home;
    private Phone phone;

    @BeforeClass
    public static void registerOnce() throws Exception {
        // The one directory holds both the record store under user.home and the server's phone
        // file, so removeStores can delete them together.
        home = Files.createTempDirectory("eltavio-login").toFile();
        // Both properties must be set before the first Phone.start, or the store and phone file
        // would not land in the temporary directory.
        System.setProperty("user.home", home.getPath());
        System.setProperty("stubs.server.store", new File(home, "phones.txt").getPath());
        // Goes through consent, the first-login info and the home menu, then quits and waits for
        // the MIDlet to be destroyed, so later starts find a registered store.
        Phone first = Phone.start("file");
        first.waitForTitle("Info");
        first.command("Hyv\u00e4ksy");
        first.waitForScreen("Info");
        first.command("Jatka");
        first.waitForScreen("ACME - palvelu");
        first.midlet();
        first.command("Lopeta");
        first.waitForDestroyed();
        first.stop();
    }

    @AfterClass
    public static void removeStores() throws Exception {
        // Reverse order puts each file before its parent directory, so every directory is already
        // empty when it is deleted.
        Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
    }

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void normalStartShowsTheSplashLogsInWithTheStoredJcidAndShowsTheHomeMenu() throws Exception {
        phone = Phone.start("file", "delay.login", "500"); // a slow network: the splash waits for the login
        // Polls up to 300 times at 10 ms, about 3 seconds; the 500 ms login delay keeps the splash
        // up long enough to be seen.
        for (int tries = 0; tries < 300 && !(phone.current() instanceof SplashCanvas); tries++) {
            Thread.sleep(10);
        }
        assertTrue("the splash is shown", phone.current() instanceof SplashCanvas);
        phone.waitForScreen("ACME - palvelu");
        // The first recorded request must be the login, and its jcid must equal the only key in
        // the server's phone store, which registerOnce created.
        DataMap login = phone.server.requests().get(0);
        assertEquals("soneraclientstarted", login.getAction());
        assertEquals(phone.server.phones().keySet().iterator().next(), login.get("jcid"));
        assertEquals("the login reply was handled", Phone.NUMBER, phone.midlet().msisdn);
        // An empty SMS log shows that this start did not go through registration again.
        assertEquals("no registration again", 0, phone.server.sms().log().size());
    }

    @Test
    public void loginMessageShowsAnInfoAlertThatOutlastsTheSplash() throws Exception {
        phone = Phone.start("file", "message", "Huoltokatko sunnuntaina");
        Alert alert = (Alert) phone.waitForTitle("Info");
        assertEquals("Huoltokatko sunnuntaina", alert.getString());
        Thread.sleep(2500); // past the splash's LoginScreenDisplayTime
        // Still the same alert after the splash time, so the splash did not replace it.
        assertSame(alert, phone.current());
        phone.command("OK");
        phone.waitForScreen("ACME - palvelu");
    }

    @Test
    public void updateOfferYesSendsTheDownloadLinkAndShowsVersiopaivitys() throws Exception {
        phone = Phone.start("file", "version.newest", "1.1");
        phone.waitForTitle("Info");
        phone.command("Kyll\u00e4");
        phone.waitForTitle("Versiop\u00e4ivitys");
        List<Sms> sent = phone.server.sentTexts();
        assertEquals(1, sent.size());
        assertEquals(Phone.NUMBER, sent.get(0).to);
        // The text is the assertion message; indexOf > 0 needs "/download/" somewhere after the
        // text's first character.
        assertTrue(sent.get(0).text, sent.get(0).text.indexOf("/download/") > 0);
        phone.command("Jatka");
        phone.waitForScreen("ACME - palvelu");
    }

    @Test
    public void notInUseShowsKirjautumisvirheAndQuits() throws Exception {
        phone = Phone.start("file", "notinuse", Phone.NUMBER);
        Alert alert = (Alert) phone.waitForTitle("Kirjautumisvirhe");
        // The alert's text must be exactly the server setting notinuse.msg.
        assertEquals(phone.server.settings().getProperty("notinuse.msg"), alert.getString());
        phone.midlet();
        phone.command("OK");
        assertTrue("the MIDlet is destroyed", phone.waitForDestroyed());
    }

    @Test
    public void unreachableServerShowsYhteysvirheOverTheHomeMenu() throws Exception {
        phone = Phone.startServerDown("file");
        phone.waitForTitle("Yhteysvirhe");
        phone.command("OK");
        // On a registered store the error alert returns to the home menu, unlike the first-run
        // case, which quits.
        phone.waitForScreen("ACME - palvelu");
    }

    /** A reply that ends before its Content-Length is a connection error, not an endless read. */
    @Test
    public void replyShorterThanItsContentLengthIsAConnectionError() throws Exception {
        // Port 0 picks a free port; backlog 1 and the loopback address keep the socket local to
        // this test.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread() {
            @Override
            public void run() {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    String head = "";
                    // Reads the request head one byte at a time until the blank line that ends it.
                    while (!head.endsWith("\r\n\r\n")) {
                        head += (char) in.read();
                    }
                    // Takes the Content-Length value from the head, case-insensitively, and reads
                    // that many body bytes so the whole request is consumed first.
                    int length = Integer.parseInt(head.replaceAll("(?is).*content-length: *(\\d+).*", "$1"));
                    for (int i = 0; i < length; i++) {
                        in.read();
                    }
                    // Claims 100 bytes but sends only 10; the socket closes when the try block
                    // ends, so the MIDlet's read meets end of stream early.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n0123456789".getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        try {
            phone = Phone.start("file", server.getLocalPort());
            phone.waitForTitle("Yhteysvirhe");
        } finally {
            // Closes the listening socket even when the wait for the alert fails.
            server.close();
        }
    }

    @Test
    public void advertSetOlderThanThisWeeksMondayIsStoredButNotShownOnTheNextStart() throws Exception {
        // The expected adt value: local midnight of the given Monday, in epoch milliseconds.
        String monday = String.valueOf(LocalDate.parse("2020-01-06").atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        phone = Phone.start("file", "adverts.monday", "2020-01-06");
        phone.waitForScreen("ACME - palvelu");
        // Record 9 holds the advert set with its date and entries such as ad1.id.
        DataMap record9 = phone.midlet().readRecordMap(9);
        assertEquals(monday, record9.get("adt"));
        assertEquals("ad101", record9.get("ad1.id"));
        assertEquals(2, phone.midlet().advertCount);
        phone.midlet().showAdvert(phone.current()); // as a search does: a set that came now is shown
        phone.waitForScreen("Viikon tarjous");
        // Quit and stop, then start again on the same store to see how the stored set is treated.
        phone.midlet().quit();
        phone.stop();

        phone = Phone.start("file", "adverts.monday", "2020-01-06");
        Displayable home = phone.waitForScreen("ACME - palvelu");
        assertEquals(2, phone.midlet().advertCount);
        phone.midlet().showAdvert(home);
        // After 300 ms the home menu must still be current: the stored set is older than this
        // week's Monday, so showAdvert shows nothing.
        Thread.sleep(300);
        assertSame("no advert", home, phone.current());
    }
}
