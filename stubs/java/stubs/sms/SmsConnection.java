/*
 * Part of the stand-in for the phone's SMS network (see SmsInit): a MessageConnection for text
 * messages. "sms://NUMBER[:PORT]" (client) sends; "sms://:PORT" (server) sends and receives the texts
 * for this phone's port. Texts travel through the stand-in server: POST /sms/send {from, to, text}
 * and POST /sms/receive {to, port}, bodies in the MIDlet's DataMap format; receive() polls.
 */
package stubs.sms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.MIDletBridge;

import unnamed.DataMap;

public class SmsConnection implements MessageConnection {
    private static final long POLL_MILLIS = 300;
    private static final List<SmsConnection> open = new ArrayList<>();

    private final String url;
    /** The receiving port of a server connection, or null for a client connection. */
    private final String port;
    private volatile boolean closed;
    private Thread listenerThread;
    private Message waiting;

    SmsConnection(String url) throws IOException {
        if (!url.startsWith("sms://")) {
            throw new IllegalArgumentException("not an sms address: " + url);
        }
        this.url = url;
        String address = url.substring(6);
        if (address.startsWith(":")) {
            port = address.substring(1);
            Integer.parseInt(port);
        } else if (address.isEmpty()) {
            throw new IllegalArgumentException("no number or port: " + url);
        } else {
            port = null;
        }
        synchronized (open) {
            open.add(this);
        }
    }

    /** The phone's own number: system property stubs.msisdn. */
    public static String msisdn() {
        return System.getProperty("stubs.msisdn", "0401234567");
    }

    /** The stand-in server's address without a trailing slash. */
    static String server() {
        String server = System.getProperty("stubs.server");
        if (server == null) {
            try {
                URL serverUrl = new URL(MIDletBridge.getAppProperty("Server-URL"));
                server = serverUrl.getProtocol() + "://" + serverUrl.getAuthority();
            } catch (Exception e) {
                server = "http://127.0.0.1:18080";
            }
        }
        return server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
    }

    static void closeAll() {
        List<SmsConnection> all;
        synchronized (open) {
            all = new ArrayList<>(open);
        }
        for (SmsConnection c : all) {
            c.close();
        }
    }

    @Override
    public Message newMessage(String type) {
        return newMessage(type, port == null ? url : null);
    }

    @Override
    public Message newMessage(String type, String address) {
        // Only text messages are made here. The WMA MessageConnection also creates binary messages
        // for BINARY_MESSAGE, which this stub rejects with IllegalArgumentException.
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        return new TextSms(address, null, null);
    }

    @Override
    public int numberOfSegments(Message message) {
        String text = message instanceof TextMessage ? ((TextMessage) message).getPayloadText() : null;
        // Segments are counted as 7-bit text only: up to 160 characters fit in one message, and
        // longer texts take 153 characters per part, so 200 characters give (200 + 152) / 153 = 2.
        // The WMA also counts texts that need UCS-2 (70 and 67 characters) and binary payloads,
        // and this stub ignores the encoding.
        return text == null || text.length() <= 160 ? 1 : (text.length() + 152) / 153;
    }

    @Override
    public void send(Message message) throws IOException {
        checkOpen();
        if (!(message instanceof TextMessage)) {
            throw new IllegalArgumentException("only text messages");
        }
        String address = message.getAddress();
        if (address == null || !address.startsWith("sms://") || address.length() <= 6) {
            throw new IllegalArgumentException("no address: " + address);
        }
        DataMap request = new DataMap();
        request.put("from", msisdn());
        request.put("to", address.substring(6));
        String text = ((TextMessage) message).getPayloadText();
        request.put("text", text == null ? "" : text);
        post("/sms/send", request);
    }

    @Override
    public synchronized Message receive() throws IOException {
        if (port == null) {
            throw new IOException("a client connection does not receive: " + url);
        }
        while (true) {
            checkOpen();
            if (waiting != null) {
                Message message = waiting;
                waiting = null;
                return message;
            }
            Message message = fetch();
            if (message != null) {
                return message;
            }
            pause();
        }
    }

    /** One poll of the server: the oldest text for this phone's port, or null. */
    private Message fetch() {
        try {
            DataMap request = new DataMap();
            request.put("to", msisdn());
            request.put("port", port);
            DataMap reply = post("/sms/receive", request);
            if (reply.get("text") != null) {
                return new TextSms("sms://" + reply.get("from"), (String) reply.get("text"), new Date());
            }
        } catch (IOException e) {
            // the network is not reachable now: try again later, as a phone would
        }
        return null;
    }

    @Override
    public void setMessageListener(MessageListener listener) throws IOException {
        checkOpen();
        if (port == null) {
            throw new IOException("a client connection does not receive: " + url);
        }
        listenerThread = null;
        if (listener != null) {
            final Thread thread = new Thread("sms listener " + url) {
                @Override
                public void run() {
                    while (!closed && listenerThread == this) {
                        synchronized (SmsConnection.this) {
                            if (waiting == null) {
                                waiting = fetch();
                            }
                        }
                        if (waiting != null) {
                            listener.notifyIncomingMessage(SmsConnection.this);
                        }
                        try {
                            pause();
                        } catch (InterruptedIOException e) {
                            return;
                        }
                    }
                }
            };
            thread.setDaemon(true);
            listenerThread = thread;
            thread.start();
        }
    }

    @Override
    public void close() {
        closed = true;
        listenerThread = null;
        synchronized (open) {
            open.remove(this);
        }
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new InterruptedIOException("connection closed: " + url);
        }
    }

    private void pause() throws InterruptedIOException {
        try {
            Thread.sleep(POLL_MILLIS);
        } catch (InterruptedException e) {
            throw new InterruptedIOException("interrupted");
        }
    }

    private static DataMap post(String path, DataMap request) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(server() + path).openConnection();
        try {
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream out = http.getOutputStream()) {
                out.write(request.toBytes());
            }
            if (http.getResponseCode() != 200) {
                throw new IOException("SMS network: HTTP " + http.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = http.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            DataMap reply = new DataMap();
            reply.readFrom(body.toByteArray());
            return reply;
        } finally {
            http.disconnect();
        }
    }
}
