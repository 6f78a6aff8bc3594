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
}
