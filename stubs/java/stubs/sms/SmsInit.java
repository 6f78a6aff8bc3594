/*
 * Stand-in for the phone's SMS network (WMA, JSR-120 "sms://" connections) in MicroEmulator, whose own
 * sms Connection does nothing. Named by "--impl stubs.sms.SmsInit"; registers "sms" with the emulator's
 * Generic Connection Framework. Settings (system properties): stubs.msisdn = the phone's own number
 * (default 0401234567); stubs.server = the stand-in server that carries the texts (default: the
 * scheme, host and port of the MIDlet's Server-URL, else http://127.0.0.1:18080).
 */
package stubs.sms;

import java.util.Map;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;

public class SmsInit implements ImplementationInitialization {
    @Override
    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", new SmsConnector());
    }

    @Override
    public void notifyMIDletStart() {
    }

    /** Closes what the MIDlet left open, so no receiving thread keeps polling. */
    @Override
    public void notifyMIDletDestroyed() {
        SmsConnection.closeAll();
    }
}
