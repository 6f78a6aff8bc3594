/*
 * Part of the stand-in for the SMS network (operator's message centre), which cannot be had here:
 * one text message as it went through the stand-in network.
 */
package stubs.server;

public class Sms {
    /** Sender's number. */
    public final String from;
    /** Receiver's number, without a port. */
    public final String to;
    /** Receiver's application port, 0 for the phone's own inbox. */
    public final int port;
    public final String text;
    public final long time = System.currentTimeMillis();

    public Sms(String from, String to, int port, String text) {
        this.from = from;
        this.to = to;
        this.port = port;
        this.text = text;
    }

    @Override
    public String toString() {
        return from + " -> " + to + (port != 0 ? ":" + port : "") + ": " + text;
    }
}
