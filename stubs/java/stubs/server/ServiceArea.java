/*
 * Part of the stand-in for the MIDlet's server: the "service" area (services and companies by
 * category and locality), answered from the data files categories.txt, companies.txt and places.txt.
 */
package stubs.server;

import static stubs.server.MapAreaPlaces.digits;
import static stubs.server.MapAreaPlaces.dist;
import static stubs.server.MapAreaPlaces.intOf;
import static stubs.server.MapAreaPlaces.length;
import static stubs.server.MapAreaPlaces.norm;
import static stubs.server.MapAreaPlaces.num;
import static stubs.server.MapAreaPlaces.round;
import static stubs.server.MapAreaPlaces.str;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import stubs.server.MapAreaPlaces.Locality;
import unnamed.DataMap;

public class ServiceArea implements Area {
    /** Entries on one page of a service list (the client counts ten to a page). */
    static final int PAGE_SIZE = 10;

    /** One company: the rows of its block in companies.txt, and its place. */
    static final class Company {
        final List<String[]> rows = new ArrayList<>();
        Locality locality;
        MapAreaPlaces.Spot spot;

        String get(String key) {
            for (String[] r : rows) {
                if (r[0].equals(key)) {
                    return r[1];
                }
            }
            return null;
        }

        List<String[]> all(String key) {
            List<String[]> list = new ArrayList<>();
            for (String[] r : rows) {
                if (r[0].equals(key)) {
                    list.add(r);
                }
            }
            return list;
        }
    }

    public ServiceArea() {
    }

    public void handle(String op, DataMap request, DataMap reply, Session session) throws Exception {
        MapAreaPlaces places = MapAreaPlaces.load();
        if ("search".equals(op)) {
            search(request, reply, places);
        } else if ("getResult".equals(op)) {
            details(request, reply, places);
        } else {
            throw new IllegalArgumentException("service: unknown op " + op);
        }
    }

    static List<Company> companies(MapAreaPlaces places) throws IOException {
        List<Company> list = new ArrayList<>();
        Company c = null;
        for (String[] r : DataFiles.rows("companies.txt")) {
            if (r[0].equals("id")) {
                c = new Company();
                list.add(c);
            }
            c.rows.add(r);
        }
        for (Company co : list) {
            co.locality = places.locality(co.get("locality"));
            co.spot = places.locate(places.town(co.locality.townCode), co.get("address"));
        }
        return list;
    }

    /** The companies of a town, nearest to the point first. */
    static List<Company> inTown(MapAreaPlaces places, Locality town, double x, double y) throws IOException {
        List<Company> list = new ArrayList<>();
        for (Company c : companies(places)) {
            if (c.locality.townCode.equals(town.code)) {
                list.add(c);
            }
        }
        list.sort(Comparator.comparingDouble(c -> dist(c.spot.x, c.spot.y, x, y)));
        return list;
    }

    /**
     * service/search (also used by map/getclosest): a locality chooser, a category chooser, "nohits"
     * or one page of the list. With "nocat" (the client's paging) no categories map is sent and a
     * keyword matching several categories lists them all.
     */
    static void search(DataMap request, DataMap reply, MapAreaPlaces places) throws IOException {
        String cat = str(request, "cat") == null ? "" : str(request, "cat");
        boolean nocat = request.get("nocat") != null;
        List<String[]> catRows = DataFiles.rows("categories.txt");
        int version = 0;
        for (String[] r : catRows) {
            if (r[0].equals("version")) {
                version = Integer.parseInt(r[1]);
            }
        }
        if (!nocat && (request.get("category.version") == null || num(str(request, "category.version")) < version)) {
            reply.put("categories", categoriesMap(catRows, version).toBytes());
        }
        reply.put("cat", cat);
        if (request.get("givenLocality") != null) {
            reply.put("givenLocality", request.get("givenLocality"));
        }

        String localityText = str(request, "locality") == null ? "" : str(request, "locality").trim();
        Locality locality = str(request, "localityCode") == null ? null : places.locality(str(request, "localityCode"));
        if (locality == null && !localityText.isEmpty()) {
            List<Locality> found = places.findLocalities(localityText);
            if (found.isEmpty()) {
                reply.put("nohits", "true");
                return;
            }
            if (found.size() > 1) {
                reply.put("locality_count", String.valueOf(found.size()));
                reply.put("givenLocality", localityText);
                for (int i = 0; i < found.size(); i++) {
                    Locality l = found.get(i);
                    reply.put(i + ".city", l.label);
                    reply.put(i + ".cityName", l.label);
                    reply.put(i + ".cityCode", l.code);
                    reply.put(i + ".x", round(l.x));
                    reply.put(i + ".y", round(l.y));
                }
                return;
            }
            locality = found.get(0);
        }

        List<String> cats = matchCategories(catRows, norm(cat));
        if (cats.size() > 1 && !nocat) {
            reply.put("cat_count", String.valueOf(cats.size()));
            for (int i = 0; i < cats.size(); i++) {
                reply.put(i + ".cat", cats.get(i));
            }
            if (locality != null) {
                reply.put("locality", locality.label);
                reply.put("localityCode", locality.code);
            }
            return;
        }

        // a keyword naming no category is looked for in the companies' names
        List<Company> hits = new ArrayList<>();
        for (Company c : companies(places)) {
            if (cats.isEmpty() ? norm(c.get("title")).contains(norm(cat)) : cats.contains(c.get("cat"))) {
                hits.add(c);
            }
        }
        if (hits.isEmpty()) {
            reply.put("nohits", "true");
            return;
        }
        double[] from = null;
        if (request.get("x") != null && request.get("y") != null) {
            from = new double[] {num(str(request, "x")), num(str(request, "y"))};
        } else if (locality != null) {
            from = new double[] {locality.x, locality.y};
        }
        List<Company> list = new ArrayList<>();
        for (Company c : hits) {
            if (locality == null || c.locality == locality || locality.isTown() && c.locality.townCode.equals(locality.code)) {
                list.add(c);
            }
        }
        if (list.isEmpty()) {
            // none in the locality: the nearest ones elsewhere
            reply.put("closest", "true");
            list = hits;
        }
        if (from != null) {
            double[] p = from;
            list.sort(Comparator.comparingDouble(c -> dist(c.spot.x, c.spot.y, p[0], p[1])));
            reply.put("x", round(p[0]));
            reply.put("y", round(p[1]));
        } else {
            list.sort(Comparator.comparing(c -> c.get("title")));
        }
        if (locality != null) {
            reply.put("locality", locality.label);
            reply.put("localityCode", locality.code);
        }
        reply.put("name", locality == null ? cat : cat + ", " + locality.label);

        int pages = (list.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        int page = Math.max(1, Math.min(pages, intOf(request, "page", 1)));
        int first = (page - 1) * PAGE_SIZE;
        int count = Math.min(PAGE_SIZE, list.size() - first);
        reply.put("page", String.valueOf(page));
        reply.put("total_count", String.valueOf(list.size()));
        reply.put("count", String.valueOf(count));
        for (int i = 0; i < count; i++) {
            Company c = list.get(first + i);
            List<String> info = new ArrayList<>();
            info.add(address(c));
            info.add("puh. " + c.get("puh"));
            if (from != null) {
                info.add("Etäisyys " + length(dist(c.spot.x, c.spot.y, from[0], from[1])));
            }
            reply.put(i + ".title", c.get("title"));
            reply.put(i + ".id", c.get("id"));
            reply.put(i + ".info_count", String.valueOf(info.size()));
            for (int j = 0; j < info.size(); j++) {
                reply.put(i + "." + j + ".info", info.get(j));
            }
        }
    }

    /** The "categories" map of the search screen's quick choices (keys as SearchScreen reads them). */
    private static DataMap categoriesMap(List<String[]> rows, int version) {
        DataMap m = new DataMap();
        int group = 0, item = 0;
        for (String[] r : rows) {
            if (r[0].equals("group")) {
                item = 0;
                m.put("service.category.header." + ++group, r[1]);
            } else if (r[0].equals("cat")) {
                m.put("service.category.item." + group + "." + ++item, r[1]);
            }
            if (group > 0) {
                m.put("service.category.itemCount." + group, String.valueOf(item));
            }
        }
        m.put("service.category.count", String.valueOf(group));
        m.put("category.version", String.valueOf(version));
        return m;
    }

    /**
     * The categories a keyword selects: one named exactly; the categories under a group header;
     * else those whose name or a search word starts with the keyword ("" selects all).
     */
    private static List<String> matchCategories(List<String[]> rows, String keyword) {
        List<String> exact = new ArrayList<>(), group = new ArrayList<>(), start = new ArrayList<>();
        boolean inGroup = false;
        for (String[] r : rows) {
            if (r[0].equals("group")) {
                inGroup = norm(r[1]).equals(keyword);
            } else if (r[0].equals("cat")) {
                if (norm(r[1]).equals(keyword)) {
                    exact.add(r[1]);
                }
                if (inGroup) {
                    group.add(r[1]);
                }
                boolean starts = norm(r[1]).startsWith(keyword);
                for (String w : (r.length > 2 ? norm(r[2]) : "").split("\\s+")) {
                    starts |= !w.isEmpty() && w.startsWith(keyword);
                }
                if (starts) {
                    start.add(r[1]);
                }
            }
        }
        return !exact.isEmpty() ? exact : !group.isEmpty() ? group : start;
    }

    private static String address(Company c) {
        return c.get("address") + ", " + c.locality.label;
    }

    /** service/getResult: the detail fields of one company (keys as DetailScreen reads them). */
    private static void details(DataMap request, DataMap reply, MapAreaPlaces places) throws IOException {
        Company c = null;
        for (Company co : companies(places)) {
            if (co.get("id").equals(str(request, "id"))) {
                c = co;
            }
        }
        if (c == null) {
            reply.put("title", "Tietoja ei löytynyt.");
            return;
        }
        reply.put("id", c.get("id"));
        reply.put("title", c.get("title"));
        reply.put("puh", c.get("puh"));
        List<String> info = new ArrayList<>();
        info.add(address(c));
        info.add("puh. " + c.get("puh"));
        int n = 1;
        reply.put(n++ + ".cnumber", digits(c.get("puh")));
        if (c.get("gsm") != null) {
            info.add("puh. " + c.get("gsm"));
            reply.put(n++ + ".cnumber", digits(c.get("gsm")));
        }
        if (c.get("fax") != null) {
            info.add("fax " + c.get("fax"));
            reply.put("fax", c.get("fax"));
        }
        for (String[] r : c.all("info")) {
            info.add(r[1]);
        }
        list(reply, "info", info);
        list(reply, "auki", values(c.all("auki")));
        list(reply, "mako", values(c.all("mako")));
        list(reply, "lyht", values(c.all("lyht")));
        list(reply, "tuotemerkit", values(c.all("tuotemerkit")));
        headed(reply, "yhti", c.all("yhti"));
        headed(reply, "link", c.all("link"));
        if (c.get("coupon") != null) {
            reply.put("coupon_text", c.get("coupon"));
        }
        if (c.get("facts") != null) {
            reply.put("facts", c.get("facts"));
        }
        reply.put("toimialat", c.get("toimialat") != null ? c.get("toimialat") : c.get("cat"));
        reply.put("map_x", round(c.spot.x));
        reply.put("map_y", round(c.spot.y));
        if (c.get("logo") != null) {
            reply.put("logo", logo(c.get("title"), c.get("logo"), intOf(request, "screen_width", 176)));
        }
    }

    private static List<String> values(List<String[]> rows) {
        List<String> v = new ArrayList<>();
        for (String[] r : rows) {
            v.add(r[1]);
        }
        return v;
    }

    /** "<key>_count" and "<j>.<key>" from 0; nothing when empty (the client then leaves the section out). */
    private static void list(DataMap reply, String key, List<String> values) {
        if (!values.isEmpty()) {
            reply.put(key + "_count", String.valueOf(values.size()));
            for (int j = 0; j < values.size(); j++) {
                reply.put(j + "." + key, values.get(j));
            }
        }
    }

    /** Like list, for rows "key header value": "<j>.<key>_header" (when not empty) and "<j>.<key>". */
    private static void headed(DataMap reply, String key, List<String[]> rows) {
        List<String> values = new ArrayList<>();
        for (int j = 0; j < rows.size(); j++) {
            values.add(rows.get(j)[2]);
            if (!rows.get(j)[1].isEmpty()) {
                reply.put(j + "." + key + "_header", rows.get(j)[1]);
            }
        }
        list(reply, key, values);
    }

    /** A plain logo picture: the company's initials on its colour, as wide as fits the screen. */
    static byte[] logo(String title, String colour, int screenWidth) throws IOException {
        int w = Math.max(40, Math.min(160, screenWidth - 20)), h = 36;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.decode(colour));
        g.fillRoundRect(0, 0, w - 1, h - 1, 12, 12);
        StringBuilder initials = new StringBuilder();
        for (String word : title.split("[\\s-]+")) {
            if (!word.isEmpty() && initials.length() < 3) {
                initials.append(Character.toUpperCase(word.charAt(0)));
            }
        }
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
        int tw = g.getFontMetrics().stringWidth(initials.toString());
        g.drawString(initials.toString(), (w - tw) / 2, h - 10);
        g.dispose();
        return MapArea.png(img);
    }
}
