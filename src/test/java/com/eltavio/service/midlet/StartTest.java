package com.eltavio.service.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Test;

import unnamed.Phone;

public class StartTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void freshStoreAsksForConsentAndCancelEndsTheMidlet() throws Exception {
        phone = Phone.start();
        phone.waitForTitle("Info");
        assertTrue(phone.current() instanceof Alert);
        phone.midlet();
        phone.command("Peruuta");
        assertTrue("the MIDlet is destroyed", phone.waitForDestroyed());
    }

    @Test
    public void firstRunRegistersByTextLogsInAndShowsTheHomeMenu() throws Exception {
        phone = Phone.atHome();
        String menu = phone.waitForText("L\u00e4het\u00e4 kaverille");
        assertEquals(7, menu.split("\n").length);
        assertTrue(phone.server.sms().log().toString(), phone.server.sms().log().toString().indexOf("FINDJAVA") >= 0);
    }
}
