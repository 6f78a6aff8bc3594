/*
 * Stand-in for the MIDlet's server (the JAD's Server-URL), which cannot be had here, and for the SMS
 * network behind it. An HTTP server on a loopback port: POST bodies and replies are DataMap.toBytes().
 * "/" and "/s/SESSION" take the MIDlet's requests; "/sms/send" and "/sms/receive" are used by the
 * sms:// stand-in (stubs.sms) to send texts and to fetch the texts for a phone's port.
 * Registered phones (jcid, pwd, msisdn, signature) are kept in the file named by the system property
 * stubs.server.store, when it is set, so a restarted server knows them; else in memory only.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.DataMap;

public class StandInServer {
    /** The areas another part of the stand-in answers: area name, class name. */
    private static final String[][] MORE_AREAS = {
        {"finder", "stubs.server.FinderArea"},
        {"service", "stubs.server.ServiceArea"},
        {"map", "stubs.server.MapArea"},
    };

    private final Map<String, Area> areas = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Registered phones by jcid. */
    final Map<String, Phone> phones = new ConcurrentHashMap<>();
    /** adverts/reportad: how often each advert id was reported. */
    private final Map<String, Integer> reportedAds = new LinkedHashMap<>();
    /** sendmidlet/send: the texts sent to the given numbers. */
    private final List<Sms> sentTexts = new ArrayList<>();
    /** Every request of the MIDlet, oldest first. */
    private final List<DataMap> requests = new ArrayList<>();
    private final SmsCenter sms = new SmsCenter(this);
    private final Properties settings = new Properties();
    private final Random random = new Random();
    private HttpServer http;
    private ExecutorService executor;
    private int nextJcid = 1000001;
    /** The phone store (system property stubs.server.store), or null: registrations in memory only. */
    private final File store = System.getProperty("stubs.server.store") == null ? null : new File(System.getProperty("stubs.server.store"));
    /** Prints each request and text when the system property stubs.verbose is "true". */
    public boolean verbose = Boolean.getBoolean("stubs.verbose");

    public StandInServer() throws IOException {
        StringBuilder text = new StringBuilder();
        for (String line : DataFiles.lines("server.properties")) {
            text.append(line).append('\n');
        }
        settings.load(new StringReader(text.toString()));
        loadPhones();
        areas.put("login", new LoginArea(this));
        areas.put("adverts", new AdvertsArea(this));
        areas.put("sendmidlet", new SendMidletArea(this));
        areas.put("help", new TextsArea());
        areas.put("call02", new TextsArea());
        areas.put("account", new AccountArea(this));
        for (String[] area : MORE_AREAS) {
            try {
                areas.put(area[0], (Area) Class.forName(area[1]).newInstance());
            } catch (ClassNotFoundException e) {
                // not written yet: its requests get an "error" reply
            } catch (ReflectiveOperationException e) {
                throw new IOException("cannot create " + area[1], e);
            }
        }
    }

    /** Starts listening on the loopback address; port 0 takes a free port (see getPort). */
    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handleRequest);
        http.createContext("/sms/", this::handleSms);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.start();
        log("listening on " + getUrl());
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The address for the JAD's Server-URL, e.g. http://127.0.0.1:18080/ */
    public String getUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + getPort() + "/";
    }

    // ---- what tests can read and change ----

    /** The settings from stubs/data/server.properties; a test may change them before a login. */
    public Properties settings() {
        return settings;
    }

    /** The SMS network stand-in: every text, the outbox per number, registration signatures. */
    public SmsCenter sms() {
        return sms;
    }

    /** Registered phones by jcid (each with its saved results and vCard reports). */
    public Map<String, Phone> phones() {
        return Collections.unmodifiableMap(phones);
    }

    /** The registered phone with that number, or null. */
    public Phone phoneByMsisdn(String msisdn) {
        for (Phone phone : phones.values()) {
            if (phone.msisdn.equals(msisdn)) {
                return phone;
            }
        }
        return null;
    }

    /** adverts/reportad: advert id -> how often it was reported. */
    public synchronized Map<String, Integer> reportedAds() {
        return new LinkedHashMap<>(reportedAds);
    }

    /** sendmidlet/send: the texts the server sent (to = the request's number). */
    public synchronized List<Sms> sentTexts() {
        return new ArrayList<>(sentTexts);
    }

    /** Every request the MIDlet sent (area, op and parameters), oldest first. */
    public synchronized List<DataMap> requests() {
        return new ArrayList<>(requests);
    }

    // ---- used by the areas ----

    String setting(String key) {
        return settings.getProperty(key, "");
    }

    synchronized void reportAd(String id) {
        Integer count = reportedAds.get(id);
        reportedAds.put(id, count == null ? 1 : count + 1);
    }

    synchronized void sendText(Sms text) {
        sentTexts.add(text);
        sms.deliver(text);
    }

    /** Registers a new phone with a new jcid and password (and keeps it in the phone store). */
    synchronized Phone newPhone(String msisdn, String signature) throws IOException {
        Phone phone = new Phone(String.valueOf(nextJcid++), String.format("%06d", random.nextInt(1000000)), msisdn, signature);
        phones.put(phone.jcid, phone);
        savePhones();
        return phone;
    }

    /** Reads the phone store: a line "jcid TAB pwd TAB msisdn TAB signature" per registered phone. */
    private void loadPhones() throws IOException {
        if (store == null || !store.exists()) {
            return;
        }
        for (String line : Files.readAllLines(store.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", -1);
            if (f.length >= 4 && !line.startsWith("#")) {
                phones.put(f[0], new Phone(f[0], f[1], f[2], f[3]));
                nextJcid = Math.max(nextJcid, Integer.parseInt(f[0]) + 1);
            }
        }
    }

    /** Writes every registered phone to the phone store (a new file that replaces the old one). */
    private void savePhones() throws IOException {
        if (store == null) {
            return;
        }
        StringBuilder text = new StringBuilder("# stand-in server's registered phones: jcid, pwd, msisdn, signature\n");
        for (Phone phone : phones.values()) {
            text.append(phone.jcid).append('\t').append(phone.pwd).append('\t').append(phone.msisdn).append('\t')
                .append(phone.signature == null ? "" : phone.signature).append('\n');
        }
        File parent = store.getAbsoluteFile().getParentFile();
        parent.mkdirs();
        File temp = File.createTempFile("phones", ".tmp", parent);
        Files.write(temp.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(temp.toPath(), store.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    void log(String line) {
        if (verbose) {
            System.out.println("[stand-in server] " + line);
        }
    }

    /**
     * Answers one request of the MIDlet as the HTTP handler does, within the given session: echoes the
     * area and op; a session that has not logged in gets "nosession" for anything but the login.
     */
    public DataMap answer(DataMap request, Session session) {
        synchronized (this) {
            requests.add(request);
        }
        String area = request.getService();
        String op = request.getAction();
        DataMap reply = new DataMap();
        if (area != null) {
            reply.setService(area);
        }
        if (op != null) {
            reply.setAction(op);
        }
        Area handler = area == null ? null : areas.get(area);
        if (handler == null) {
            reply.put("error", "Tuntematon palvelu: " + area);
        } else if (session.jcid == null && !("login".equals(area) && "soneraclientstarted".equals(op))) {
            reply.put("nosession", "true");
        } else {
            try {
                // a slow network for one area: setting "delay.AREA" in milliseconds (none by default)
                Thread.sleep(Long.parseLong(settings.getProperty("delay." + area, "0")));
                handler.handle(op, request, reply, session);
            } catch (Exception e) {
                e.printStackTrace();
                reply.put("error", String.valueOf(e));
            }
        }
        return reply;
    }

    private void handleRequest(HttpExchange exchange) throws IOException {
        try {
            DataMap request = new DataMap();
            request.readFrom(readAll(exchange.getRequestBody()));
            String path = exchange.getRequestURI().getPath();
            Session session = path.startsWith("/s/") ? sessions.get(path.substring(3)) : null;
            if (session == null) {
                session = new Session(Integer.toString(sessions.size() + 1) + Long.toString(Math.abs(random.nextLong()) % 1000000000L, 36));
                sessions.put(session.id, session);
                String host = exchange.getRequestHeaders().getFirst("Host");
                if (host == null) {
                    host = "127.0.0.1:" + getPort();
                }
                exchange.getResponseHeaders().set("X-RewrittenURL", "http://" + host + "/s/" + session.id);
            }
            DataMap reply = answer(request, session);
            log(request.getService() + "/" + request.getAction() + " " + keys(request) + " -> " + keys(reply));
            send(exchange, reply);
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** /sms/send {from, to, text}: a phone sends a text. /sms/receive {to, port}: {from, text} or nothing. */
    private void handleSms(HttpExchange exchange) throws IOException {
        try {
            DataMap request = new DataMap();
            request.readFrom(readAll(exchange.getRequestBody()));
            DataMap reply = new DataMap();
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/sms/send")) {
                sms.send((String) request.get("from"), (String) request.get("to"), (String) request.get("text"));
            } else if (path.equals("/sms/receive")) {
                Sms text = sms.receive((String) request.get("to"), Integer.parseInt((String) request.get("port")));
                if (text != null) {
                    reply.put("from", text.from);
                    reply.put("text", text.text);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            send(exchange, reply);
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, DataMap reply) throws IOException {
        byte[] body = reply.toBytes();
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The keys of a map with short values, for the log. */
    private static String keys(DataMap map) {
        StringBuilder text = new StringBuilder("{");
        for (Object key : map.keySet()) {
            if (!key.toString().startsWith("-")) {
                Object value = map.get(key);
                text.append(text.length() > 1 ? ", " : "").append(key).append('=')
                    .append(value instanceof String && ((String) value).length() <= 40 ? value : value.getClass().getSimpleName());
            }
        }
        return text.append('}').toString();
    }

    /** Runs the server alone: java stubs.server.StandInServer [PORT] (default 18080). */
    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer();
        server.verbose = true;
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
    }
}
