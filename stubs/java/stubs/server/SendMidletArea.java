/*
 * Part of the stand-in for the MIDlet's server: area "sendmidlet", op "send". The server sends the
 * download link by text message to "number" (through the SMS network stand-in, and recorded in
 * StandInServer.sentTexts()); "sender"="true" means a friend sends it, so the text names the sender.
 */
package stubs.server;

import unnamed.DataMap;

public class SendMidletArea implements Area {
    private final StandInServer server;

    public SendMidletArea(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(String op, DataMap request, DataMap reply, Session session) {
        String number = (String) request.get("number");
        if (!"send".equals(op)) {
            reply.put("error", "Tuntematon toiminto: " + op);
            return;
        }
        if (number == null || number.trim().isEmpty()) {
            reply.put("error", "Numero puuttuu");
            return;
        }
        number = number.trim();
        String domain = request.get("domain") != null ? (String) request.get("domain") : "midlet";
        String url = server.getUrl() + "download/" + domain;
        Phone sender = server.phones.get(session.jcid);
        String text = "true".equals(request.get("sender"))
            ? server.setting("sendmidlet.friendtext").replace("{sender}", sender.msisdn)
            : server.setting("sendmidlet.text");
        server.sendText(new Sms(server.setting("sendmidlet.from"), number, 0, text.replace("{url}", url)));
        reply.put("number", number);
    }
}
