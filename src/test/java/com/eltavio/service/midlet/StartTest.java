/*
 * Drives first runs of the MIDlet on a fresh record store: cancelling consent, accepting it and
 * registering by SMS, failing with no server, and quitting from the home menu. Each test makes a
 * new Phone, and stop() ends it afterwards. splashText reads what the splash shows by painting it
 * into a Graphics that records only drawString calls.
 */
package com.eltavio.service.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import unnamed.Phone;
import unnamed.SplashCanvas;

/** First run on a fresh record store: consent, SMS registration, first login, home menu. */
public class StartTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void freshStoreAsksForConsentAndCancelEndsTheMidlet() throws Exception {
        // No arguments gives a fresh record store, so the consent alert comes first.
        phone = Phone.start();
        phone.waitForTitle("Info");
        assertTrue(phone.current() instanceof Alert);
        phone.midlet();
        phone.command("Peruuta");
        assertTrue("the MIDlet is destroyed", phone.waitForDestroyed());
    }

    @Test
    public void firstRunRegistersByTextLogsInAndShowsTheHomeMenu() throws Exception {
        phone = Phone.start();
        phone.waitForTitle("Info");
        phone.command("Hyv\u00e4ksy");
        // Read right after accepting, while the splash is up during registration.
        assertTrue("the splash shows \"Odota...\"", splashText().indexOf("Odota...") >= 0);
        phone.waitForScreen("Info");
        // The info screen shows the server's login.msg; screenText ends each line with a newline.
        assertEquals(phone.server.settings().getProperty("login.msg") + "\n", phone.screenText());
        phone.command("Jatka");
        phone.waitForScreen("ACME - palvelu");
        String menu = phone.waitForText("L\u00e4het\u00e4 kaverille");
        // The home menu's text has seven lines.
        assertEquals(7, menu.split("\n").length);
        String texts = phone.server.sms().log().toString();
        // The SMS log must hold both the phone's FINDJAVA text and the REGISTER reply sent back to
        // the phone's number, in the formats given here.
        assertTrue(texts, texts.indexOf(Phone.NUMBER + " -> 16222: FINDJAVA") >= 0);
        assertTrue(texts, texts.indexOf("16222 -> " + Phone.NUMBER + ":7500: REGISTER ") >= 0);
        // Exactly one phone is registered on the server.
        assertEquals(1, phone.server.phones().size());
    }

    @Test
    public void firstRunWithoutServerShowsYhteysvirheAndQuits() throws Exception {
        // A first run on the "memory" store kind with no server reachable.
        phone = Phone.startServerDown("memory");
        phone.waitForTitle("Info");
        phone.midlet();
        phone.command("Hyv\u00e4ksy");
        phone.waitForTitle("Yhteysvirhe");
        phone.command("OK");
        // On a first run the connection error ends the MIDlet, unlike a normal start.
        assertTrue("the MIDlet is destroyed", phone.waitForDestroyed());
    }

    @Test
    public void lopetaOnTheHomeMenuEndsTheMidlet() throws Exception {
        phone = Phone.atHome();
        phone.midlet();
        phone.command("Lopeta");
        assertTrue("the MIDlet is destroyed", phone.waitForDestroyed());
    }

    /** Waits for the splash and returns what it draws. */
    private String splashText() throws InterruptedException {
        Displayable splash = phone.current();
        // Polls up to 300 times at 10 ms; if the splash never appears, the cast below throws
        // ClassCastException.
        for (int tries = 0; tries < 300 && !(splash instanceof SplashCanvas); tries++) {
            Thread.sleep(10);
            splash = phone.current();
        }
        // Final so the anonymous Graphics below can append to it.
        final StringBuffer drawn = new StringBuffer();
        ((SplashCanvas) splash).paint(new Graphics() {
            @Override
            public void drawString(String text, int x, int y, int anchor) {
                // One string per line, so callers can search the result with indexOf.
                drawn.append(text).append('\n');
            }

            // The other drawing calls the splash makes are overridden to do nothing, so painting
            // needs no real surface.
            @Override
            public void setClip(int x, int y, int w, int h) {
            }

            @Override
            public void setColor(int rgb) {
            }

            @Override
            public void fillRect(int x, int y, int w, int h) {
            }

            @Override
            public void setFont(Font font) {
            }

            @Override
            public void drawImage(Image image, int x, int y, int anchor) {
            }
        });
        return drawn.toString();
    }
}
