/*
 * Sends SMS text messages and runs one background thread that receives messages on the port opened
 * in openReceiver, handing each text message's sender address and body to a callback. The static
 * instance holds the running receiver. openReceiver starts a new one when none exists or the
 * previous thread has ended, and stopReceiver closes its connection, which ends the blocking
 * receive so run exits. When built without a handler, the receiver is its own callback: results
 * are dropped and errors are shown as an alert over the current display.
 */
package unnamed;

import com.eltavio.service.midlet.EltavioMidlet;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsReceiver extends Thread implements ResultCallback {

    private boolean stopped = false;
    private MessageConnection connection = null;
    private ResultCallback listener = null;
    private static SmsReceiver instance;
    private EltavioMidlet midlet;

    /**
     * Opens a connection for each send and closes it even when sending fails; any failure is
     * rethrown to the caller.
     */
    public static void sendSms(String destinationAddress, String message) throws Exception {
        MessageConnection sender = null;
        try {
            sender = (MessageConnection) Connector.open("sms://" + destinationAddress);
            TextMessage txtmsg = (TextMessage) sender.newMessage(MessageConnection.TEXT_MESSAGE);
            txtmsg.setPayloadText(message);
            sender.send(txtmsg);
        } catch (Exception e) {
            throw e;
        } finally {
            if (sender != null) {
                try {
                    sender.close();
                } catch (Exception e) {}
            }
        }
    }

    public SmsReceiver(MessageConnection connection, ResultCallback handler, EltavioMidlet midlet) {
        this.connection = connection;
        this.listener = handler;
        this.midlet = midlet;
    }

    public SmsReceiver(MessageConnection connection, EltavioMidlet midlet) {
        this.connection = connection;
        this.listener = this;
        this.midlet = midlet;
    }

    /**
     * For callers that need neither the receiver nor its errors: failures while opening are
     * swallowed.
     */
    public static void startReceiver(EltavioMidlet midlet) {
        try {
            openReceiver(midlet);
        } catch (Exception e) {
            // ignore
        }
    }

    public static ResultCallback openReceiver(EltavioMidlet midlet) throws IOException {
        // a receiver whose loop ended (after an error) is replaced by a new one
        if (instance == null || !instance.isAlive()) {
            // Server-mode address: no destination, only the local port to listen on.
            MessageConnection connection = (MessageConnection) Connector.open("sms://:7500");
            instance = new SmsReceiver(connection, midlet);
            instance.start();
        }
        return instance;
    }

    public static void stopReceiver() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    public void run() {
        try {
            while (!this.stopped) {
                
                // Blocks until a message arrives or the connection is closed.
                Message msg = connection.receive();
                
                if (msg instanceof TextMessage) {
                    TextMessage txtmsg = (TextMessage) msg;
                    this.listener.onResult(txtmsg.getAddress(), txtmsg.getPayloadText());
                } else {
                    this.listener.onError("Virhe viestin viestien käsittelyssä: Viestin tyyppi on väärä.");
                }

            }

        } catch (Exception e) {
            // close sets stopped before closing the connection, so the exception from the
            // interrupted receive is not reported.
            if (!stopped) {
                this.listener.onError("Virhe viestin viestien käsittelyssä: " + e.getMessage());
            }

        } finally {
            // Runs on every exit path, even when close() already closed the connection; a failure
            // on this second close is ignored.
            if (this.connection != null) {
                try {
                    this.connection.close();
                } catch (Exception e) {}
            }
        }
    }

    public void close() {
        this.stopped = true;
        try {
            this.connection.close();
            
        } catch (Exception e) {}
    }


    /**
     * Received messages are dropped when the receiver is its own listener.
     */
    public void onResult(String type, String value) {}

    public void onError(String message) {
        this.midlet.showAlert(this.midlet.createErrorAlert("Virhe", "Maksutapahtuma epäonnistui: " + message),
                Display.getDisplay(this.midlet).getCurrent());
    }
}
