/*
 * Part of the stand-in for the MIDlet's server: area "adverts", op "reportad" (an advert was shown;
 * the server counts the reports per advert id, see StandInServer.reportedAds()).
 */
package stubs.server;

import unnamed.DataMap;

public class AdvertsArea implements Area {
    private final StandInServer server;

    public AdvertsArea(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(String op, DataMap request, DataMap reply, Session session) {
        String id = (String) request.get("ad.id");
        if (!"reportad".equals(op)) {
            reply.put("error", "Tuntematon toiminto: " + op);
        } else if (id == null) {
            reply.put("error", "ad.id puuttuu");
        } else {
            server.reportAd(id);
        }
    }
}
