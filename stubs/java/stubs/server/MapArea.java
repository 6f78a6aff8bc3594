/*
 * Part of the stand-in for the MIDlet's server: the "map" area (places, routes, map pictures, the
 * services near a point), answered from the data files places.txt and companies.txt. The map
 * pictures are plain generated ones (a grid, streets, towns, the point and the route) on the invented
 * planar grid of places.txt (metres, x to the east, y to the north); a route is a staircase of legs
 * computed from its two end points.
 */
package stubs.server;

import static stubs.server.MapAreaPlaces.intOf;
import static stubs.server.MapAreaPlaces.length;
import static stubs.server.MapAreaPlaces.num;
import static stubs.server.MapAreaPlaces.round;
import static stubs.server.MapAreaPlaces.str;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import stubs.server.MapAreaPlaces.Locality;
import stubs.server.MapAreaPlaces.Spot;
import unnamed.DataMap;

public class MapArea implements Area {
    /** The map scales, in thousands (25 = 1:25 000); one pixel is 0.28 mm on paper. */
    static final int[] SCALES = {2, 5, 10, 25, 50, 100, 250, 500, 1000, 2000, 5000, 10000};
    /** Route steps on one page of map/getroutepage. */
    static final int STEPS_PER_PAGE = 5;
    /** A route's legs are at most this long (metres). */
    static final double LEG = 2500;

    /**
     * Per session: the map point at the canvas centre {x, y} when the client's scroll total was
     * {dx, dy} (pixels), and the scale index. A zoom moves it to the point under the cursor.
     */
    private static final Map<String, double[]> views = new ConcurrentHashMap<>();

    public MapArea() {
    }

    public void handle(String op, DataMap request, DataMap reply, Session session) throws Exception {
        MapAreaPlaces places = MapAreaPlaces.load();
        if ("search".equals(op)) {
            search(request, reply, places);
        } else if ("searchroute".equals(op)) {
            searchRoute(request, reply, places, session);
        } else if ("getimage".equals(op) || "getrouteimage".equals(op)) {
            image(request, reply, places, session);
        } else if ("getclosest".equals(op)) {
            closest(request, reply, places);
        } else if ("getroutepage".equals(op)) {
            routePage(request, reply, session);
        } else {
            throw new IllegalArgumentException("map: unknown op " + op);
        }
    }

    static double metresPerPixel(int scaleIndex) {
        return SCALES[scaleIndex] * 0.28;
    }

    /** The index of the listed scale nearest to a scale the client sends. */
    static int scaleIndex(String scale) {
        double s = num(scale == null ? "" : scale);
        int best = 3;
        for (int i = 0; i < SCALES.length; i++) {
            if (Math.abs(SCALES[i] - s) < Math.abs(SCALES[best] - s)) {
                best = i;
            }
        }
        return best;
    }

    /** map/search: a town chooser, or the one place (with the services near it when no street was given). */
    private static void search(DataMap request, DataMap reply, MapAreaPlaces places) throws IOException {
        List<Locality> towns = MapAreaPlaces.pick(places.findTowns(str(request, "startCity")),
                str(request, "selectedCity"), str(request, "x"), str(request, "y"));
        reply.put("count", String.valueOf(towns.size()));
        if (towns.size() > 1) {
            for (int n = 1; n <= towns.size(); n++) {
                Locality t = towns.get(n - 1);
                reply.put(n + ".city", t.label);
                reply.put(n + ".cityName", t.label);
                reply.put(n + ".x", round(t.x));
                reply.put(n + ".y", round(t.y));
            }
            return;
        }
        if (towns.isEmpty()) {
            return;
        }
        Spot spot = places.locate(towns.get(0), str(request, "startAddress"));
        if (spot.status != null) {
            reply.put("street", spot.status);
        }
        reply.put("1.x", round(spot.x));
        reply.put("1.y", round(spot.y));
        reply.put("1.mx", round(spot.x));
        reply.put("1.my", round(spot.y));
        reply.put("1.scale", String.valueOf(spot.street == null ? 50 : spot.number > 0 ? 5 : 10));
        reply.put("1.city", spot.town.label);
        reply.put("1.cityName", spot.town.label);
        reply.put("1.street", spot.street == null ? "" : spot.street.name + (spot.number > 0 ? " " + spot.number : ""));
        if (request.get("startAddress") == null) {
            // a place without a street: the services nearest to it, the map through "Kartta"
            reply.put("showclosest", "true");
            List<ServiceArea.Company> near = ServiceArea.inTown(places, spot.town, spot.x, spot.y);
            int total = Math.min(5, near.size());
            reply.put("total_count", String.valueOf(total));
            for (int i = 0; i < total; i++) {
                reply.put(i + ".title", near.get(i).get("title"));
                reply.put(i + ".id", near.get(i).get("id"));
            }
            if (total == 0) {
                reply.put("nohits", "true");
            }
        }
    }

    /** map/searchroute: pickers for start and end towns, or the route (kept as the session's last route). */
    private static void searchRoute(DataMap request, DataMap reply, MapAreaPlaces places, Session session) {
        List<Locality> starts = MapAreaPlaces.pick(places.findTowns(str(request, "startCity")),
                str(request, "selectedStartCity"), str(request, "sx"), str(request, "sy"));
        List<Locality> ends = MapAreaPlaces.pick(places.findTowns(str(request, "endCity")),
                str(request, "selectedEndCity"), str(request, "ex"), str(request, "ey"));
        reply.put("scount", String.valueOf(starts.size()));
        reply.put("ecount", String.valueOf(ends.size()));
        if (starts.size() != 1 || ends.size() != 1) {
            for (int n = 1; starts.size() > 1 && n <= starts.size(); n++) {
                Locality t = starts.get(n - 1);
                reply.put(n + ".sc", t.label);
                reply.put(n + ".scityName", t.label);
                reply.put(n + ".sx", round(t.x));
                reply.put(n + ".sy", round(t.y));
            }
            for (int n = 1; ends.size() > 1 && n <= ends.size(); n++) {
                Locality t = ends.get(n - 1);
                reply.put(n + ".ec", t.label);
                reply.put(n + ".ecityName", t.label);
                reply.put(n + ".ex", round(t.x));
                reply.put(n + ".ey", round(t.y));
            }
            return;
        }
        Spot s = places.locate(starts.get(0), str(request, "startAddress"));
        Spot e = places.locate(ends.get(0), str(request, "endAddress"));
        end(reply, "s", s);
        end(reply, "e", e);
        List<double[]> route = route(s.x, s.y, e.x, e.y);
        double metres = Math.abs(e.x - s.x) + Math.abs(e.y - s.y);
        reply.put("pituus", length(metres));
        reply.put("pcount", String.valueOf((steps(reply).size() + STEPS_PER_PAGE - 1) / STEPS_PER_PAGE));
        // a scale that shows the whole route around its start point (the map opens centred there)
        int scale = 0;
        double reach = Math.max(Math.abs(e.x - s.x), Math.abs(e.y - s.y));
        while (scale < SCALES.length - 1 && reach / metresPerPixel(scale) > 75) {
            scale++;
        }
        reply.put("scale", String.valueOf(SCALES[scale]));
        reply.put("wspace", "stub");
        reply.put("outfile", "route-" + (session == null ? "0" : session.id) + "-" + route.size() + ".png");
        reply.put("name", s.describe() + " - " + e.describe());
        if (session != null) {
            DataMap last = new DataMap();
            last.putAll(reply);
            session.lastRoute = last;
        }
    }

    /** The single-hit keys of one end: "1.sc" "1.ss" "1.ssno" "1.sx" "1.sy" and "sstreet" (or with e). */
    private static void end(DataMap reply, String k, Spot spot) {
        if (spot.status != null) {
            reply.put(k + "street", spot.status);
        }
        reply.put("1." + k + "c", spot.town.label);
        if (spot.street != null) {
            reply.put("1." + k + "s", spot.street.name);
        }
        if (spot.number > 0) {
            reply.put("1." + k + "sno", String.valueOf(spot.number));
        }
        reply.put("1." + k + "x", round(spot.x));
        reply.put("1." + k + "y", round(spot.y));
    }

    /** The corners of a route: legs alternating east-west and north-south, each at most about LEG long. */
    static List<double[]> route(double sx, double sy, double ex, double ey) {
        int n = (int) Math.max(1, Math.ceil(Math.max(Math.abs(ex - sx), Math.abs(ey - sy)) / LEG));
        List<double[]> points = new ArrayList<>();
        points.add(new double[] {sx, sy});
        for (int i = 1; i <= n; i++) {
            double x = Math.round(sx + (ex - sx) * i / n), y = Math.round(sy + (ey - sy) * i / n);
            double[] last = points.get(points.size() - 1);
            if (x != last[0]) {
                points.add(new double[] {x, last[1]});
            }
            if (y != last[1]) {
                points.add(new double[] {x, y});
            }
        }
        return points;
    }

    /**
     * The steps of a route map (its single-hit keys): {text, kind, x, y}. Kinds: "u" the start,
     * "o" a right turn, "v" a left turn, "m" the end.
     */
    static List<String[]> steps(DataMap route) {
        double sx = num(str(route, "1.sx")), sy = num(str(route, "1.sy"));
        double ex = num(str(route, "1.ex")), ey = num(str(route, "1.ey"));
        List<double[]> p = route(sx, sy, ex, ey);
        List<String[]> steps = new ArrayList<>();
        if (p.size() == 1) {
            steps.add(new String[] {"Lähtö: " + describe(route, "s"), "u", round(sx), round(sy)});
        }
        for (int i = 0; i + 1 < p.size(); i++) {
            double dx = p.get(i + 1)[0] - p.get(i)[0], dy = p.get(i + 1)[1] - p.get(i)[1];
            String go = "aja " + (dx > 0 ? "itään" : dx < 0 ? "länteen" : dy > 0 ? "pohjoiseen" : "etelään") + " "
                    + length(Math.abs(dx) + Math.abs(dy));
            if (i == 0) {
                steps.add(new String[] {"Lähtö: " + describe(route, "s") + ", " + go, "u", round(sx), round(sy)});
            } else {
                // the sign of the cross product of the two legs: positive turns left (y grows to the north)
                double pdx = p.get(i)[0] - p.get(i - 1)[0], pdy = p.get(i)[1] - p.get(i - 1)[1];
                boolean left = pdx * dy - pdy * dx > 0;
                steps.add(new String[] {(left ? "Käänny vasemmalle, " : "Käänny oikealle, ") + go, left ? "v" : "o",
                        round(p.get(i)[0]), round(p.get(i)[1])});
            }
        }
        steps.add(new String[] {"Perillä: " + describe(route, "e"), "m", round(ex), round(ey)});
        return steps;
    }

    /** An end point as the client writes it: "Helsinki, Kauppakatu 5". */
    private static String describe(DataMap route, String k) {
        String street = str(route, "1." + k + "s"), no = str(route, "1." + k + "sno");
        return str(route, "1." + k + "c") + (street == null ? "" : ", " + street + (no == null ? "" : " " + no));
    }

    /** map/getroutepage: one page of the steps of the session's last route, numbered from 1. */
    private static void routePage(DataMap request, DataMap reply, Session session) {
        DataMap route = session == null ? null : session.lastRoute;
        int page = intOf(request, "page", 1);
        if (route == null || route.get("1.sx") == null) {
            reply.put("page", String.valueOf(page));
            reply.put("nohits", "true");
            return;
        }
        List<String[]> steps = steps(route);
        int pages = (steps.size() + STEPS_PER_PAGE - 1) / STEPS_PER_PAGE;
        page = Math.max(1, Math.min(pages, page));
        reply.put("page", String.valueOf(page));
        reply.put("pcount", String.valueOf(pages));
        for (int n = 1; n <= STEPS_PER_PAGE && (page - 1) * STEPS_PER_PAGE + n <= steps.size(); n++) {
            String[] step = steps.get((page - 1) * STEPS_PER_PAGE + n - 1);
            reply.put(n + ".n", step[0]);
            reply.put(n + ".s", step[1]);
            reply.put(n + ".x", step[2]);
            reply.put(n + ".y", step[3]);
        }
    }

    /**
     * map/getimage and map/getrouteimage: the picture for the client's view. Its centre is the
     * session's view point moved by the client's scroll total (dx, dy pixels), or a neighbour tile of
     * it (imageid 1 above, 6 below, 2 left, 5 right); "c"=true starts the view at mx, my; a zoom
     * recentres on the point under the cursor (px, py).
     */
    private static void image(DataMap request, DataMap reply, MapAreaPlaces places, Session session) throws IOException {
        int w = Math.max(16, Math.min(1024, intOf(request, "imw", 176)));
        int h = Math.max(16, Math.min(1024, intOf(request, "imh", 208)));
        int dx = intOf(request, "dx", 0), dy = intOf(request, "dy", 0);
        int scale = scaleIndex(str(request, "scale"));
        String key = session == null ? "" : session.id;
        double[] view = views.get(key);
        if ("true".equals(str(request, "c")) || view == null || (int) view[4] != scale) {
            view = new double[] {num(str(request, "mx")), num(str(request, "my")), dx, dy, scale};
        }
        double mpp = metresPerPixel(scale);
        double cx = view[0] + (dx - view[2]) * mpp, cy = view[1] - (dy - view[3]) * mpp;
        int zoom = intOf(request, "zoom", 0);
        if (zoom != 0) {
            cx += (intOf(request, "px", w / 2) - w / 2) * mpp;
            cy -= (intOf(request, "py", h / 2) - h / 2) * mpp;
            scale = Math.max(0, Math.min(SCALES.length - 1, scale - zoom));
            view = new double[] {cx, cy, dx, dy, scale};
            mpp = metresPerPixel(scale);
        }
        if (session != null) {
            views.put(key, view);
        }
        // cx, cy answer the point at the client's scroll total, also for a neighbour tile: the client
        // adds its offset from the image it shows to them (getclosest)
        reply.put("cx", round(cx));
        reply.put("cy", round(cy));
        int id = intOf(request, "imageid", 0);
        if (id == 1 || id == 6) {
            cy += (id == 1 ? h : -h) * mpp;
        } else if (id == 2 || id == 5) {
            cx += (id == 2 ? -w : w) * mpp;
        }
        List<double[]> route = null;
        if (request.getAction().equals("getrouteimage") && request.get("sx") != null && request.get("ex") != null) {
            route = route(num(str(request, "sx")), num(str(request, "sy")), num(str(request, "ex")), num(str(request, "ey")));
        }
        reply.put("image", render(places, cx, cy, mpp, w, h, num(str(request, "x")), num(str(request, "y")), route,
                SCALES[scale]));
        reply.put("scale", String.valueOf(SCALES[scale]));
        reply.put("imageid", String.valueOf(id));
        if (scale == 0) {
            reply.put("minscale", "true");
        }
        if (scale == SCALES.length - 1) {
            reply.put("maxscale", "true");
        }
    }

    /**
     * map/getclosest: the services nearest to the point under the client's cursor, as a service list
     * of the nearest town (paged by the client through service/search with the same keys).
     */
    private static void closest(DataMap request, DataMap reply, MapAreaPlaces places) throws IOException {
        double mpp = metresPerPixel(scaleIndex(str(request, "scale")));
        double x = num(str(request, "x")) + (intOf(request, "pdx", 0) + intOf(request, "dx", 0)) * mpp;
        double y = num(str(request, "y")) - (intOf(request, "pdy", 0) + intOf(request, "dy", 0)) * mpp;
        Locality town = places.nearestTown(x, y);
        DataMap query = new DataMap();
        query.put("cat", "*");
        query.put("nocat", "true");
        query.put("localityCode", town.code);
        query.put("x", round(x));
        query.put("y", round(y));
        query.put("page", "1");
        ServiceArea.search(query, reply, places);
        reply.put("name", "Lähimmät palvelut, " + town.label);
        reply.put("city", town.label);
        MapAreaPlaces.Street street = places.nearestStreet(x, y, 300);
        if (street != null && street.townCode.equals(town.code)) {
            reply.put("street", street.name);
        }
    }

    /** The map picture: grid with coordinates, streets, towns, the route and the point. */
    static byte[] render(MapAreaPlaces places, double cx, double cy, double mpp, int w, int h, double px, double py,
            List<double[]> route, int scale) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xF2EFE6));
        g.fillRect(0, 0, w, h);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 9));

        double step = 1;
        while (step / mpp < 40) {
            step *= (String.valueOf((long) step).startsWith("2") ? 2.5 : 2);
        }
        double left = cx - w / 2.0 * mpp, top = cy + h / 2.0 * mpp;
        for (double gx = Math.ceil(left / step) * step; gx < cx + w / 2.0 * mpp; gx += step) {
            int sx = x(gx, cx, mpp, w);
            g.setColor(new Color(0xD8D2C2));
            g.drawLine(sx, 0, sx, h);
            g.setColor(Color.GRAY);
            g.drawString(round(gx), sx + 2, 10);
        }
        for (double gy = Math.floor(top / step) * step; gy > cy - h / 2.0 * mpp; gy -= step) {
            int sy = y(gy, cy, mpp, h);
            g.setColor(new Color(0xD8D2C2));
            g.drawLine(0, sy, w, sy);
            g.setColor(Color.GRAY);
            g.drawString(round(gy), 2, sy - 2);
        }

        g.setStroke(new BasicStroke((float) Math.max(2, Math.min(8, 14 / mpp)), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (MapAreaPlaces.Street s : places.streets) {
            g.setColor(new Color(0xB9AE94));
            g.drawLine(x(s.x1, cx, mpp, w), y(s.y1, cy, mpp, h), x(s.x2, cx, mpp, w), y(s.y2, cy, mpp, h));
            if (mpp < 15) {
                // the name at the street's point nearest to the picture's centre
                double dx = s.x2 - s.x1, dy = s.y2 - s.y1;
                double t = Math.max(0, Math.min(1, ((cx - s.x1) * dx + (cy - s.y1) * dy) / (dx * dx + dy * dy)));
                g.setColor(Color.DARK_GRAY);
                g.drawString(s.name, x(s.x1 + dx * t, cx, mpp, w) + 4, y(s.y1 + dy * t, cy, mpp, h) - 4);
            }
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
        for (Locality t : places.towns) {
            int tx = x(t.x, cx, mpp, w), ty = y(t.y, cy, mpp, h);
            g.setColor(Color.DARK_GRAY);
            g.fillOval(tx - 3, ty - 3, 7, 7);
            g.drawString(t.label, tx + 5, ty + 12);
        }
        if (route != null) {
            g.setColor(new Color(0x1F5FBF));
            g.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            for (int i = 0; i + 1 < route.size(); i++) {
                double[] a = route.get(i), b = route.get(i + 1);
                g.drawLine(x(a[0], cx, mpp, w), y(a[1], cy, mpp, h), x(b[0], cx, mpp, w), y(b[1], cy, mpp, h));
            }
            double[] end = route.get(route.size() - 1);
            g.fillOval(x(end[0], cx, mpp, w) - 5, y(end[1], cy, mpp, h) - 5, 11, 11);
        }
        int mx = x(px, cx, mpp, w), my = y(py, cy, mpp, h);
        g.setColor(new Color(0xDC1043));
        g.setStroke(new BasicStroke(2));
        g.drawOval(mx - 7, my - 7, 14, 14);
        g.drawLine(mx - 10, my, mx + 10, my);
        g.drawLine(mx, my - 10, mx, my + 10);

        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
        String text = "x " + round(cx) + "  y " + round(cy) + "   1:" + scale + " 000";
        int tw = g.getFontMetrics().stringWidth(text);
        g.setColor(new Color(255, 255, 255, 200));
        g.fillRect(0, h - 14, tw + 6, 14);
        g.setColor(Color.BLACK);
        g.drawString(text, 3, h - 3);
        g.dispose();
        return png(img);
    }

    private static int x(double wx, double cx, double mpp, int w) {
        return (int) Math.round(w / 2.0 + (wx - cx) / mpp);
    }

    private static int y(double wy, double cy, double mpp, int h) {
        return (int) Math.round(h / 2.0 - (wy - cy) / mpp);
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
