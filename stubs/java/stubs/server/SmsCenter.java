/*
 * Part of the stand-in for the SMS network (operator's message centre) and for the server's SMS
 * registration number: keeps an outbox per phone number and answers registration texts.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class SmsCenter {
    private final StandInServer server;
    /** Every text that went through the network, in order. */
    private final List<Sms> log = new ArrayList<>();
    /** Texts not yet fetched by their receiver. */
    private final List<Sms> undelivered = new ArrayList<>();
    /** Signature sent in a "REGISTER" reply -> the phone number it was sent to. */
    private final Map<String, String> signatures = new HashMap<>();
    private final Random random = new Random();

    SmsCenter(StandInServer server) {
        this.server = server;
    }

    /**
     * A text sent by a phone. The address is "NUMBER" or "NUMBER:PORT". A registration keyword to
     * the registration number is answered with "REGISTER signature" to the sender's application port.
     */
    public synchronized void send(String from, String address, String text) {
        String to = address;
        int port = 0;
        int colon = address.indexOf(':');
        if (colon != -1) {
            to = address.substring(0, colon);
            port = Integer.parseInt(address.substring(colon + 1));
        }
        Sms sms = new Sms(from, to, port, text);
        log.add(sms);
        server.log("sms " + sms);
        if (to.equals(server.setting("register.number")) && text.trim().equalsIgnoreCase(server.setting("register.keyword"))) {
            String signature = Long.toString(Math.abs(random.nextLong()), 36);
            signatures.put(signature, from);
            deliver(new Sms(to, from, Integer.parseInt(server.setting("register.port")), "REGISTER " + signature));
        } else if (!to.equals(server.setting("register.number"))) {
            undelivered.add(sms);
        }
    }

    /** A text the server itself sends (download links, registration replies). */
    public synchronized void deliver(Sms sms) {
        log.add(sms);
        undelivered.add(sms);
        server.log("sms " + sms);
    }

    /** Takes the oldest text for that number and port, or null when there is none. */
    public synchronized Sms receive(String number, int port) {
        for (Iterator<Sms> it = undelivered.iterator(); it.hasNext(); ) {
            Sms sms = it.next();
            if (sms.to.equals(number) && sms.port == port) {
                it.remove();
                return sms;
            }
        }
        return null;
    }

    /** The phone number a registration signature was sent to; a signature serves one first login. */
    public synchronized String takeSignature(String signature) {
        return signature == null ? null : signatures.remove(signature.trim());
    }

    /** Every text that went through the network (sent by phones and by the server). */
    public synchronized List<Sms> log() {
        return new ArrayList<>(log);
    }

    /** The texts for that number (any port) that no one has fetched yet. */
    public synchronized List<Sms> outbox(String number) {
        List<Sms> list = new ArrayList<>();
        for (Sms sms : undelivered) {
            if (sms.to.equals(number)) {
                list.add(sms);
            }
        }
        return list;
    }
}
