/*
 * Part of the stand-in for the MIDlet's server: the "finder" area (people's numbers), answered from
 * the data file people.txt (id, surname, first names, street address, postcode, town, phone, mobile,
 * fax; tab-separated).
 */
package stubs.server;

import static stubs.server.MapAreaPlaces.digits;
import static stubs.server.MapAreaPlaces.intOf;
import static stubs.server.MapAreaPlaces.norm;
import static stubs.server.MapAreaPlaces.str;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import unnamed.DataMap;

public class FinderArea implements Area {
    /** Hits on one page (the client counts ten to a page). */
    static final int PAGE_SIZE = 10;
    /** More hits than this give "toomany". */
    static final int MAX_HITS = 15;

    /**
     * Column indexes into one people.txt row; every row must have at least nine fields, or reading
     * FAX throws.
     */
    private static final int ID = 0, SURNAME = 1, FIRST = 2, STREET = 3, POSTCODE = 4, TOWN = 5, PHONE = 6,
            MOBILE = 7, FAX = 8;

    public FinderArea() {
    }

    public void handle(String op, DataMap request, DataMap reply, Session session) throws Exception {
        // The data file is read again on every request, for searches and details alike.
        List<String[]> people = DataFiles.rows("people.txt");
        if ("getdetails".equals(op)) {
            // A details request needs no search text and skips the length check and hit limit
            // below.
            details(people, str(request, "ei"), reply);
            return;
        }
        List<String[]> hits = new ArrayList<>();
        String text;
        if ("searchbykeyword".equals(op)) {
            text = str(request, "keyword");
            reply.put("keyword", text == null ? "" : text);
        } else if ("searchbynumber".equals(op)) {
            // the older client's search screen: a number, or a name and a town
            text = digits(str(request, "number"));
            reply.put("number", text);
        } else if ("searchbynameandcity".equals(op)) {
            text = str(request, "name") == null ? "" : str(request, "name");
            reply.put("name", text);
            if (str(request, "city") != null && !str(request, "city").trim().isEmpty()) {
                reply.put("city", str(request, "city"));
                // The town is appended as one more search word, so a hit must also match it
                // through the town (or any other name or street word) in matches().
                text = text + " " + str(request, "city");
            }
        } else {
            throw new IllegalArgumentException("finder: unknown op " + op);
        }
        String[] words = norm(text).split("\\s+");
        // The minimum length applies to the whole normalized text, not to each word: "a" is
        // refused, while "a b" passes and searches for both one-letter words.
        if (norm(text).length() < 2) {
            reply.put("errorHeader", "Hakuehdot");
            reply.put("error", "Hakuehto on liian lyhyt. Anna vähintään kaksi merkkiä.");
            return;
        }
        for (String[] p : people) {
            boolean all = true;
            for (String w : words) {
                // Every word has to match for a person to be a hit; the loop does not stop at the
                // first word that fails.
                all &= matches(p, w);
            }
            if (all) {
                hits.add(p);
            }
        }
        // More than fifteen hits give only "toomany" and no list, so at most two pages ever reach
        // the paging below.
        if (hits.size() > MAX_HITS) {
            reply.put("toomany", "true");
            return;
        }
        // Surname, then first names, in plain String order.
        hits.sort(Comparator.comparing((String[] p) -> p[SURNAME]).thenComparing(p -> p[FIRST]));

        // Ceiling division: 15 hits give 2 pages, 10 give 1, and 0 give 0.
        int maxPage = (hits.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        // The page is clamped into 1..maxPage; with 0 hits maxPage is 0 and the result is still 1,
        // so the reply is page 1 with count 0. With 12 hits and page 5 the page becomes 2, from is
        // 10 and count is 2.
        int page = Math.max(1, Math.min(maxPage, intOf(request, "page", 1)));
        int from = (page - 1) * PAGE_SIZE;
        int count = Math.max(0, Math.min(PAGE_SIZE, hits.size() - from));
        reply.put("count", String.valueOf(count));
        reply.put("maxhits", String.valueOf(hits.size()));
        reply.put("maxpage", String.valueOf(maxPage));
        reply.put("page", String.valueOf(page));
        reply.put("pp", String.valueOf(PAGE_SIZE));
        // Hit keys restart at 1 on every page.
        for (int n = 1; n <= count; n++) {
            String[] p = hits.get(from + n - 1);
            reply.put(n + ".header", p[SURNAME] + " " + p[FIRST]);
            reply.put(n + ".ei", p[ID]);
            List<String> items = new ArrayList<>();
            items.add(p[STREET]);
            items.add(p[POSTCODE] + " " + p[TOWN]);
            // the client takes the first "puh. " line as the mobile when ".ismob" is set
            if (!p[MOBILE].isEmpty()) {
                items.add("puh. " + p[MOBILE]);
                reply.put(n + ".ismob", "true");
            }
            if (!p[PHONE].isEmpty()) {
                items.add("puh. " + p[PHONE]);
            }
            // Item 1 is the street, item 2 the postcode and town, and the numbers follow.
            for (int m = 1; m <= items.size(); m++) {
                reply.put(n + ".item" + m, items.get(m - 1));
            }
        }
    }

    /** A word matches the start of a name, town or street word; a number matches the start of a phone number. */
    private static boolean matches(String[] p, String word) {
        // An all-digit word is compared only with the phone and mobile fields, never with names.
        if (word.matches("[0-9]+")) {
            return digits(p[PHONE]).startsWith(word) || digits(p[MOBILE]).startsWith(word);
        }
        String all = norm(p[SURNAME] + " " + p[FIRST] + " " + p[TOWN] + " " + p[STREET]);
        // Hyphens split words too, so each part of a double name or street name can be matched on
        // its own.
        for (String w : all.split("[\\s-]+")) {
            if (w.startsWith(word)) {
                return true;
            }
        }
        return false;
    }

    private static void details(List<String[]> people, String ei, DataMap reply) {
        for (String[] p : people) {
            if (p[ID].equals(ei)) {
                List<String> items = new ArrayList<>();
                items.add(p[SURNAME] + " " + p[FIRST]);
                items.add(p[STREET]);
                items.add(p[POSTCODE] + " " + p[TOWN]);
                // Counts the ".cnumber" keys separately from the items, so a person with only a
                // mobile gets it as "1.cnumber".
                int c = 1;
                if (!p[PHONE].isEmpty()) {
                    items.add("Puh. " + p[PHONE]);
                    reply.put(c++ + ".cnumber", digits(p[PHONE]));
                    reply.put("tel", digits(p[PHONE]));
                }
                if (!p[MOBILE].isEmpty()) {
                    // "Gsm:" and the number without spaces (the client cuts the number at a space)
                    items.add("Gsm:" + digits(p[MOBILE]));
                    reply.put(c++ + ".cnumber", digits(p[MOBILE]));
                    reply.put("mob", digits(p[MOBILE]));
                }
                if (!p[FAX].isEmpty()) {
                    items.add("Fax " + p[FAX]);
                    reply.put("fax", digits(p[FAX]));
                }
                for (int n = 1; n <= items.size(); n++) {
                    reply.put(n + ".item", items.get(n - 1));
                }
                // Gives first names before the surname, the reverse of the search header.
                reply.put("subsname", p[FIRST] + " " + p[SURNAME]);
                reply.put("ei", ei);
                return;
            }
        }
        // An unknown or missing id gives this single placeholder item and an empty name, without
        // "ei".
        reply.put("1.item", "Tietoja ei löytynyt.");
        reply.put("subsname", "");
    }
}
