/*
 * Part of the stand-in for the MIDlet's server: area "account", the saved results of the logged-in
 * phone (kept in memory per registered phone, Phone.savedResults) and its business card reports.
 * A saved result keeps every key of the createresult request and gives them back on getsavedresult.
 */
package stubs.server;

import java.util.Map;

import unnamed.DataMap;

public class AccountArea implements Area {
    private final StandInServer server;
    private int nextId = 1;

    public AccountArea(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(String op, DataMap request, DataMap reply, Session session) {
        Phone phone = server.phones.get(session.jcid);
        synchronized (phone) {
            Map<String, DataMap> saved = phone.savedResults;
            if ("getsavedresults".equals(op)) {
                list(saved, reply);
            } else if ("getsavedresult".equals(op)) {
                DataMap result = saved.get(request.get("eid"));
                if (result == null) {
                    reply.put("error", "Tallennettua tietoa ei löydy");
                    reply.put("nohits", "true");
                } else {
                    reply.putAll(result);
                    reply.put("identifier", request.get("eid"));
                }
            } else if ("createresult".equals(op)) {
                if (request.get("name") == null || request.get("type") == null) {
                    reply.put("error", "name tai type puuttuu");
                    return;
                }
                DataMap result = new DataMap();
                result.putAll(request);
                result.remove("-m!_");
                result.remove("-a!_");
                result.remove("identifier");
                // a known identifier is replaced, anything else saved anew
                String id = (String) request.get("identifier");
                if (id == null || !saved.containsKey(id)) {
                    id = phone.jcid + "-" + nextId++;
                }
                saved.put(id, result);
                reply.put("identifier", id);
            } else if ("renameresult".equals(op) || "deleteresult".equals(op)) {
                String id = (String) request.get("identifier");
                if (id == null || !saved.containsKey(id)) {
                    reply.put("error", "Tallennettua tietoa ei löydy");
                } else if ("deleteresult".equals(op)) {
                    saved.remove(id);
                    reply.put("identifier", id);
                } else if (request.get("name") == null) {
                    reply.put("error", "name puuttuu");
                } else {
                    saved.get(id).put("name", request.get("name"));
                    reply.put("identifier", id);
                }
            } else if ("reportvcard".equals(op)) {
                phone.vcardReports++;
            } else {
                reply.put("error", "Tuntematon toiminto: " + op);
            }
        }
    }

    /**
     * "nohits", or per group p (smap: type 4, sroute: 5, scontact: 1, sservice: 2 and 3)
     * "p.name.i" and "p.id.i" with i from 0, in saving order.
     */
    private static void list(Map<String, DataMap> saved, DataMap reply) {
        if (saved.isEmpty()) {
            reply.put("nohits", "true");
            return;
        }
        String[] groups = {"smap", "sroute", "scontact", "sservice"};
        int[] counts = new int[groups.length];
        for (Map.Entry<String, DataMap> entry : saved.entrySet()) {
            int g = group((String) entry.getValue().get("type"));
            reply.put(groups[g] + ".name." + counts[g], entry.getValue().get("name"));
            reply.put(groups[g] + ".id." + counts[g], entry.getKey());
            counts[g]++;
        }
    }

    private static int group(String type) {
        switch (type) {
            case "4": return 0;
            case "5": return 1;
            case "1": return 2;
            default: return 3;
        }
    }
}
