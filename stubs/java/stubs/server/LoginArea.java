/*
 * Part of the stand-in for the MIDlet's server: area "login", op "soneraclientstarted" (the MIDlet's
 * register()). A new device brings the signature of its registration text and gets a jcid and a
 * password; a registered one brings jcid and password. Settings: stubs/data/server.properties.
 */
package stubs.server;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;

import unnamed.DataMap;

public class LoginArea implements Area {
    private final StandInServer server;

    public LoginArea(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(String op, DataMap request, DataMap reply, Session session) throws Exception {
        if (!"soneraclientstarted".equals(op)) {
            reply.put("error", "Tuntematon toiminto: " + op);
            return;
        }
        session.jcid = null;
        String jcid = (String) request.get("jcid");
        Phone phone;
        if (jcid != null) {
            phone = server.phones.get(jcid);
            if (phone == null || !phone.pwd.equals(request.get("pwd"))) {
                refuse(reply, server.setting("login.error"));
                return;
            }
        } else {
            String msisdn = server.sms().takeSignature((String) request.get("signature"));
            if (msisdn == null) {
                refuse(reply, server.setting("register.error"));
                return;
            }
            if (notInUse(msisdn)) {
                refuse(reply, server.setting("notinuse.msg"));
                return;
            }
            phone = server.newPhone(msisdn, ((String) request.get("signature")).trim());
            for (String key : new String[] {"m.co", "m.en", "m.lo", "m.pl", "m.pr", "devicepath", "appid"}) {
                if (request.get(key) != null) {
                    phone.device.put(key, request.get(key));
                }
            }
        }
        if (notInUse(phone.msisdn)) {
            refuse(reply, server.setting("notinuse.msg"));
            return;
        }
        session.jcid = phone.jcid;
        putAdverts(request, reply, server.setting("adverts.monday"));
        reply.put("pwd", phone.pwd);
        reply.put("msisdn", phone.msisdn);
        if (jcid == null) {
            reply.put("login", "first");
            reply.put("jcid", phone.jcid);
            reply.put("02password", phone.pwd);
            reply.put("login.msg", server.setting("login.msg"));
            return;
        }
        reply.put("login", "ok");
        if (!server.setting("message").isEmpty()) {
            reply.put("message", server.setting("message"));
        }
        String newest = server.setting("version.newest");
        String version = (String) request.get("version");
        if (!newest.isEmpty() && version != null && compareVersions(version, newest) < 0) {
            reply.put("veravail", newest);
        }
    }

    /**
     * The MIDlet shows a login error only for "notinuse" (an alert, then it quits), so a refused
     * login answers that way; "error" carries the same text.
     */
    private static void refuse(DataMap reply, String message) {
        reply.put("login", "notinuse");
        reply.put("notinuse.msg", message);
        reply.put("error", message);
    }

    private boolean notInUse(String msisdn) {
        List<String> numbers = Arrays.asList(server.setting("notinuse").split("\\s*,\\s*"));
        return numbers.contains(msisdn);
    }

    /**
     * The adverts of stubs/data/adverts.txt (id, heading, text) are the set of the week that starts
     * on the Monday of the setting adverts.monday (yyyy-MM-dd; empty: this week): their time "adt" is
     * that Monday 00:00 (the MIDlet stops showing adverts older than this week's Monday). A client
     * that already has this set gets none; a client with adverts gets "adclean" when there are none.
     */
    private static void putAdverts(DataMap request, DataMap reply, String monday) throws Exception {
        List<String[]> adverts = DataFiles.rows("adverts.txt");
        LocalDate week = monday.isEmpty() ? LocalDate.now() : LocalDate.parse(monday);
        String adt = String.valueOf(week.with(DayOfWeek.MONDAY).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        if (adverts.isEmpty()) {
            if (request.get("adt") != null) {
                reply.put("adclean", "true");
            }
            return;
        }
        if (adt.equals(request.get("adt"))) {
            return;
        }
        reply.put("adt", adt);
        for (int i = 0; i < adverts.size(); i++) {
            String[] advert = adverts.get(i);
            reply.put("ad" + (i + 1) + ".id", advert[0]);
            reply.put("ad" + (i + 1) + ".o", advert[1]);
            reply.put("ad" + (i + 1) + ".t", advert[2].replace("\\n", "\n"));
        }
    }

    /** Compares dotted version numbers ("1.0.2" < "1.1"). */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0;
            int q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
