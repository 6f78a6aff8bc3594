/*
 * Starts what the phone would have around the MIDlet: the stand-in server (stubs.server, for the
 * JAD's Server-URL and the SMS network) and MicroEmulator with the sms:// stand-in (stubs.sms), then
 * the MIDlet with the JAD's properties.
 *
 *   java -cp target/classes:CLASSPATH stubs.Launch [--headless] [--port N] [--rms memory|file]
 *        [--msisdn NUMBER] [--jad FILE]
 *
 * --port: the server's port (0 = a free one; default: the port of the JAD's Server-URL); when it
 * differs from the JAD's, a copy of the JAD with that Server-URL is used. --msisdn: the phone's own
 * number (system property stubs.msisdn). --rms: MicroEmulator's record store (default memory). With
 * "file" the phone's records are kept under MicroEmulator's folder (~/.microemulator), and the server
 * keeps its registered phones beside them (stand-in-server-phones.txt there, unless the system
 * property stubs.server.store names another file), so a second start logs in with the stored jcid.
 * The process ends when the MIDlet quits.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StandInServer;

public final class Launch {
    /** The JAD shipped with the MIDlet, relative to the project directory. */
    public static final String JAD = "src/main/jad/EltavioMidlet.jad";
    public static final String MIDLET = "com.eltavio.service.midlet.EltavioMidlet";

    private Launch() {
    }

    public static void main(String[] args) throws Exception {
        boolean headless = false;
        Integer port = null;
        String rms = "memory";
        File jad = new File(JAD);
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--headless": headless = true; break;
                case "--port": port = Integer.valueOf(args[++i]); break;
                case "--rms": rms = args[++i]; break;
                case "--msisdn": System.setProperty("stubs.msisdn", args[++i]); break;
                case "--jad": jad = new File(args[++i]); break;
                default:
                    System.err.println("usage: stubs.Launch [--headless] [--port N] [--rms memory|file] [--msisdn NUMBER] [--jad FILE]");
                    System.exit(2);
            }
        }
        if (headless) {
            System.setProperty("java.awt.headless", "true");
        }
        if ("file".equals(rms) && System.getProperty("stubs.server.store") == null) {
            System.setProperty("stubs.server.store", new File(org.microemu.app.Config.getConfigPath(), "stand-in-server-phones.txt").getPath());
        }
        StandInServer server = new StandInServer();
        server.verbose = true;
        server.start(port != null ? port : new URL(jadProperty(jad, "Server-URL")).getPort());
        System.setProperty("stubs.server", server.getUrl());
        System.out.println("[launch] server " + server.getUrl() + ", phone number " + System.getProperty("stubs.msisdn", "0401234567")
            + (System.getProperty("stubs.server.store") != null ? ", registered phones in " + System.getProperty("stubs.server.store") : ""));
        List<String> more = new ArrayList<>();
        more.add("--quit");
        runEmulator(headless, jadFor(jad, server.getPort()), rms, more);
    }

    /**
     * Runs the MIDlet in MicroEmulator (Headless or the Swing window) with the sms:// stand-in and the
     * JAD's properties; returns once the MIDlet has started. Extra emulator arguments go before the
     * MIDlet class (e.g. "--quit": end the JVM when the MIDlet quits).
     */
    public static void runEmulator(boolean headless, File jad, String rms, List<String> extra) {
        List<String> args = new ArrayList<>();
        args.add("--rms");
        args.add(rms);
        args.add("--appclassloader");
        args.add("system");
        args.add("--impl");
        args.add("stubs.sms.SmsInit");
        args.addAll(extra);
        args.add(MIDLET);
        args.add("--propertiesjad");
        args.add(jad.getAbsolutePath());
        if (headless) {
            org.microemu.app.Headless.main(args.toArray(new String[0]));
        } else {
            org.microemu.app.Main.main(args.toArray(new String[0]));
        }
    }

    /** The JAD itself when its Server-URL is on that loopback port, else a temporary copy that is. */
    public static File jadFor(File jad, int port) throws IOException {
        String url = jadProperty(jad, "Server-URL");
        String wanted = "http://127.0.0.1:" + port + "/";
        if (wanted.equals(url)) {
            return jad;
        }
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(jad.toPath(), StandardCharsets.UTF_8)) {
            lines.add(line.startsWith("Server-URL:") ? "Server-URL: " + wanted : line);
        }
        File copy = File.createTempFile("EltavioMidlet", ".jad");
        copy.deleteOnExit();
        Files.write(copy.toPath(), lines, StandardCharsets.UTF_8);
        return copy;
    }

    /** One property of a JAD file ("Name: value" lines), or null. */
    public static String jadProperty(File jad, String name) throws IOException {
        for (String line : Files.readAllLines(jad.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith(name + ":")) {
                return line.substring(name.length() + 1).trim();
            }
        }
        return null;
    }
}
