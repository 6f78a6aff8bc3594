/*
 * Part of the stand-in for the MIDlet's server: the places of its data file places.txt (towns,
 * districts and streets on an invented planar grid in metres, x to the east and y to the north) and
 * a few small helpers shared by the finder, service and map areas.
 */
package stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.DataMap;

final class MapAreaPlaces {

    /** A town or a district: what a service search's "locality" can name. */
    static final class Locality {
        String code;
        String townCode;
        String name;
        /** Shown in choosers and replies: "Helsinki", "Koivula (Uusimaa)", "Keskusta, Helsinki". */
        String label;
        double x;
        double y;

        boolean isTown() {
            return code.equals(townCode);
        }
    }

    static final class Street {
        String townCode;
        String name;
        double x1, y1, x2, y2;
        int first, last;
    }

    /** A located address. status: null = found as given, "partial" = street without the number, "failed" = no such street. */
    static final class Spot {
        Locality town;
        Street street;
        /** The house number when it was found on the street, else 0. */
        int number;
        double x;
        double y;
        String status;

        /** "Helsinki, Kauppakatu 5" as the client writes a route's end points. */
        String describe() {
            return town.label + (street == null ? "" : ", " + street.name + (number > 0 ? " " + number : ""));
        }
    }

    final List<Locality> towns = new ArrayList<>();
    final List<Locality> localities = new ArrayList<>();
    final List<Street> streets = new ArrayList<>();

    static MapAreaPlaces load() throws IOException {
        MapAreaPlaces p = new MapAreaPlaces();
        for (String[] r : DataFiles.rows("places.txt")) {
            if (r[0].equals("town")) {
                Locality t = locality(r[1], r[1], r[2], r[3], r[4], r[5]);
                p.towns.add(t);
                p.localities.add(t);
            } else if (r[0].equals("district")) {
                p.localities.add(locality(r[1], r[2], r[3], null, r[4], r[5]));
            } else if (r[0].equals("street")) {
                Street s = new Street();
                s.townCode = r[1];
                s.name = r[2];
                s.x1 = Double.parseDouble(r[3]);
                s.y1 = Double.parseDouble(r[4]);
                s.x2 = Double.parseDouble(r[5]);
                s.y2 = Double.parseDouble(r[6]);
                s.first = Integer.parseInt(r[7]);
                s.last = Integer.parseInt(r[8]);
                p.streets.add(s);
            }
        }
        for (Locality l : p.localities) {
            if (l.label == null) {
                l.label = l.name + ", " + p.town(l.townCode).name;
            }
        }
        return p;
    }

    private static Locality locality(String code, String townCode, String name, String label, String x, String y) {
        Locality l = new Locality();
        l.code = code;
        l.townCode = townCode;
        l.name = name;
        l.label = label;
        l.x = Double.parseDouble(x);
        l.y = Double.parseDouble(y);
        return l;
    }

    Locality town(String code) {
        for (Locality t : towns) {
            if (t.code.equals(code)) {
                return t;
            }
        }
        return null;
    }

    Locality locality(String code) {
        for (Locality l : localities) {
            if (l.code.equals(code)) {
                return l;
            }
        }
        return null;
    }

    /** Towns named (or labelled) as the text, else those whose name or label starts with it. */
    List<Locality> findTowns(String text) {
        return find(towns, text);
    }

    /**
     * Towns and districts for a service search: "Keskusta" gives both districts of that name,
     * "Keskusta, Espoo" the one in Espoo; a second part that names no town (a street) is ignored.
     */
    List<Locality> findLocalities(String text) {
        List<Locality> found = find(localities, text);
        int comma = text.indexOf(',');
        if (found.isEmpty() && comma > 0) {
            found = find(localities, text.substring(0, comma));
            List<Locality> inTown = new ArrayList<>();
            for (Locality l : found) {
                if (norm(town(l.townCode).name).equals(norm(text.substring(comma + 1)))) {
                    inTown.add(l);
                }
            }
            if (!inTown.isEmpty()) {
                found = inTown;
            }
        }
        return found;
    }

    private static List<Locality> find(List<Locality> list, String text) {
        String t = norm(text);
        List<Locality> exact = new ArrayList<>();
        List<Locality> prefix = new ArrayList<>();
        for (Locality l : list) {
            if (norm(l.name).equals(t) || norm(l.label).equals(t)) {
                exact.add(l);
            } else if (t.length() > 0 && (norm(l.name).startsWith(t) || norm(l.label).startsWith(t))) {
                prefix.add(l);
            }
        }
        return exact.isEmpty() ? prefix : exact;
    }

    /**
     * Narrows several towns to the one the user picked from a chooser: the picked name or label, then
     * the town nearest to the picked point.
     */
    static List<Locality> pick(List<Locality> found, String selected, String x, String y) {
        if (found.size() > 1 && selected != null) {
            List<Locality> named = new ArrayList<>();
            for (Locality l : found) {
                if (norm(l.name).equals(norm(selected)) || norm(l.label).equals(norm(selected))) {
                    named.add(l);
                }
            }
            if (!named.isEmpty()) {
                found = named;
            }
        }
        if (found.size() > 1 && x != null && y != null) {
            Locality best = found.get(0);
            for (Locality l : found) {
                if (dist(l.x, l.y, num(x), num(y)) < dist(best.x, best.y, num(x), num(y))) {
                    best = l;
                }
            }
            found = new ArrayList<>();
            found.add(best);
        }
        return found;
    }

    /** Locates an address ("Kauppakatu 5", "kauppa", null) in a town. */
    Spot locate(Locality town, String address) {
        Spot s = new Spot();
        s.town = town;
        s.x = town.x;
        s.y = town.y;
        if (address == null || address.trim().isEmpty()) {
            return s;
        }
        String name = address.trim();
        int number = 0;
        String[] words = name.split("\\s+");
        for (int i = 1; i < words.length; i++) {
            if (Character.isDigit(words[i].charAt(0))) {
                name = String.join(" ", java.util.Arrays.copyOfRange(words, 0, i));
                number = (int) num(words[i].replaceAll("^(\\d+).*", "$1"));
                break;
            }
        }
        for (int pass = 0; pass < 2 && s.street == null; pass++) {
            for (Street st : streets) {
                boolean match = pass == 0 ? norm(st.name).equals(norm(name)) : norm(st.name).startsWith(norm(name));
                if (st.townCode.equals(town.code) && match) {
                    s.street = st;
                    break;
                }
            }
        }
        if (s.street == null) {
            s.status = "failed";
            return s;
        }
        Street st = s.street;
        double t = 0.5;
        if (number >= st.first && number <= st.last) {
            s.number = number;
            t = st.last == st.first ? 0 : (number - st.first) / (double) (st.last - st.first);
        } else {
            s.status = "partial";
        }
        s.x = Math.round(st.x1 + (st.x2 - st.x1) * t);
        s.y = Math.round(st.y1 + (st.y2 - st.y1) * t);
        return s;
    }

    Locality nearestTown(double x, double y) {
        Locality best = towns.get(0);
        for (Locality t : towns) {
            if (dist(t.x, t.y, x, y) < dist(best.x, best.y, x, y)) {
                best = t;
            }
        }
        return best;
    }

    /** The street nearest to the point within the given distance, or null. */
    Street nearestStreet(double x, double y, double within) {
        Street best = null;
        double bestDist = within;
        for (Street s : streets) {
            double dx = s.x2 - s.x1, dy = s.y2 - s.y1;
            double t = Math.max(0, Math.min(1, ((x - s.x1) * dx + (y - s.y1) * dy) / (dx * dx + dy * dy)));
            double d = dist(s.x1 + dx * t, s.y1 + dy * t, x, y);
            if (d <= bestDist) {
                best = s;
                bestDist = d;
            }
        }
        return best;
    }

    // ---- small helpers shared by the areas ----

    static double dist(double x1, double y1, double x2, double y2) {
        return Math.hypot(x2 - x1, y2 - y1);
    }

    /** Lower case, trimmed, without the "*" wildcards the client suggests. */
    static String norm(String s) {
        return s == null ? "" : s.replace("*", "").trim().toLowerCase(Locale.ROOT);
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    static double num(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static String str(DataMap m, String key) {
        Object v = m.get(key);
        return v instanceof String ? (String) v : null;
    }

    static int intOf(DataMap m, String key, int dflt) {
        String v = str(m, key);
        try {
            return v == null ? dflt : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    static String round(double v) {
        return String.valueOf(Math.round(v));
    }

    /** "850 m" or "12,5 km". */
    static String length(double metres) {
        if (metres < 1000) {
            return Math.round(metres) + " m";
        }
        return String.format(Locale.ROOT, "%.1f km", metres / 1000).replace('.', ',');
    }
}
