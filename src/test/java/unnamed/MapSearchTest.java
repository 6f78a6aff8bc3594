/*
 * Drives the map and route screens from the home menu against the stub server, checking what the
 * screens show and the map requests the server recorded. openForm opens the form on either tab,
 * fill types into stacked fields, and waitForMap polls for a MapView whose pendingRequest is -1.
 * last picks the newest request with a given action so its parameters can be checked. field reads
 * private view fields by reflection, and pixel paints the view off-screen to read one colour.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** "Kartat ja reitit": map search, the map view, nearest services, route search and route pages. */
public class MapSearchTest {
    private Phone phone;

    @After
    public void stop() {
        // phone stays null when Phone.atHome fails, so only a started phone is stopped.
        if (phone != null) {
            phone.stop();
        }
    }

    /** The home menu's "Kartat ja reitit"; route = true moves to the "Hae Reitti" tab. */
    private void openForm(boolean route) throws Exception {
        phone = Phone.atHome();
        // the advert before a search (the search issues test it) would hold the answer for 6 seconds
        phone.midlet().advertCount = 0;
        // The form opens on the map tab; the route tab needs one move to the right.
        phone.choose("Kartat ja reitit");
        phone.waitForScreen("Kartat ja reitit");
        if (route) {
            switchTab(Phone.RIGHT);
        }
    }

    /** Moves to the other tab with LEFT or RIGHT (a field with text takes them for its caret first). */
    private void switchTab(int key) throws InterruptedException {
        // The route tab is told apart by its "Alkupiste:" label; keys are pressed until that
        // label's presence changes, at most 60 times, and a tab that never changes is not reported
        // here.
        boolean route = phone.screenText().indexOf("Alkupiste:") >= 0;
        for (int i = 0; i < 60 && route == phone.screenText().indexOf("Alkupiste:") >= 0; i++) {
            phone.key(key);
        }
    }

    /** Types into the focused field and the ones below it. */
    private void fill(String... values) throws InterruptedException {
        // DOWN moves focus before every value but the first, so fill("koivula", "", "helsinki")
        // fills the first and third fields and leaves the second as it is.
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                phone.key(Phone.DOWN);
            }
            phone.type(values[i]);
        }
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only in the object's own class, not its superclasses;
        // setAccessible opens private fields.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Waits until the map view is current and has no request pending. */
    private MapView waitForMap() throws Exception {
        // Gives the map 15 seconds to arrive before failing with the current screen and title.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // The boxed pendingRequest is unboxed for the comparison, so the field must hold an
            // Integer.
            if (phone.current() instanceof MapView && (Integer) field(phone.current(), "pendingRequest") == -1) {
                Thread.sleep(100);
                return (MapView) phone.current();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no map; current: " + phone.current() + " \"" + phone.title() + "\"");
    }

    /** The last request of the map area with that op. */
    private DataMap last(String op) {
        List<DataMap> requests = phone.server.requests();
        // Walks backwards so the newest matching request wins.
        for (int i = requests.size() - 1; i >= 0; i--) {
            if ("map".equals(requests.get(i).getService()) && op.equals(requests.get(i).getAction())) {
                return requests.get(i);
            }
        }
        throw new AssertionError("no map/" + op + " request");
    }

    /** Holds RIGHT on the map until the server is asked for the picture to the right (imageid 5). */
    private void scrollToTheNextPicture() throws Exception {
        // Up to 20 holds of 500 ms each; last("getimage") already finds the first picture's
        // request, so it does not throw here.
        for (int i = 0; i < 20 && !"5".equals(last("getimage").get("imageid")); i++) {
            phone.hold(Phone.RIGHT, 500);
        }
        waitForMap();
        assertEquals("5", last("getimage").get("imageid"));
    }

    /** The colour the map view shows at a point. */
    private static int pixel(MapView view, int x, int y) {
        // Paints the whole view into an off-screen 176 by 220 image and reads one pixel from it.
        Image img = Image.createImage(176, 220);
        view.paint(img.getGraphics());
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so results compare with plain RGB values such as
        // 0xDC1043.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void mapSearchShowsTheServersPictureScrollsZoomsAndReturnsToTheStart() throws Exception {
        openForm(false);
        fill("helsinki", "kauppakatu 12");
        phone.command("Hae");
        MapView view = waitForMap();
        DataMap image = last("getimage");
        // The server places kauppakatu 12 in helsinki at mx 49224, my 19500; later tests rely on
        // the same point.
        assertEquals("49224", image.get("mx"));
        assertEquals("19500", image.get("my"));
        // the server marks the point with a red ring at the picture's centre
        assertEquals(0xDC1043, pixel(view, 88, 96));

        scrollToTheNextPicture();

        phone.command("L\u00e4henn\u00e4");
        waitForMap();
        // Zooming in sends zoom 1 and zooming out sends -1.
        assertEquals("1", last("getimage").get("zoom"));
        phone.command("Loitonna");
        waitForMap();
        image = last("getimage");
        assertEquals("-1", image.get("zoom"));
        assertEquals("the zoomed scale of the server", "2", image.get("scale"));

        phone.command("N\u00e4yt\u00e4 alkupiste");
        waitForMap();
        image = last("getimage");
        // Returning to the start sends c=true with dx reset to 0, and the red ring is back at the
        // centre.
        assertEquals("true", image.get("c"));
        assertEquals("0", image.get("dx"));
        assertEquals(0xDC1043, pixel(view, 88, 96));
    }

    @Test
    public void aTownSharedBySeveralTownsOffersAChooserOnBothTabs() throws Exception {
        openForm(false);
        fill("koivula", "kirkkotie 5");
        phone.command("Hae");
        // A town found in several regions first shows a note, then a list to choose from.
        phone.waitForTitle("Useita osumia");
        phone.command("OK");
        phone.waitForText("Koivula (Uusimaa)");
        phone.choose("Koivula (Pirkanmaa)");
        waitForMap();
        // The chosen name is sent as selectedCity, and that town's picture is at mx 20000.
        assertEquals("Koivula (Pirkanmaa)", last("search").get("selectedCity"));
        assertEquals("20000", last("getimage").get("mx"));

        phone.command("Takaisin");
        phone.waitForScreen("Kartat ja reitit");
        switchTab(Phone.RIGHT);
        // The empty value leaves the start street empty, and the end town is helsinki.
        fill("koivula", "", "helsinki");
        phone.command("Hae");
        phone.waitForTitle("Useita osumia");
        phone.command("OK");
        phone.waitForText("Valitse alkupiste:");
        phone.choose("Koivula (Uusimaa)");
        String overview = phone.waitForText("Reitin pituus");
        assertTrue(overview, overview.indexOf("Koivula (Uusimaa)") >= 0);
        // The start chosen from the list gives the route request sx 90000.
        assertEquals("90000", last("searchroute").get("sx"));
    }

    @Test
    public void anEmptyTownIsNotSearchedAndAnUnknownStreetShowsTheTown() throws Exception {
        openForm(true);
        // The route tab with empty towns is refused with an alert before any request.
        phone.command("Hae");
        phone.waitForTitle("Hakuehdot");
        phone.command("OK");
        phone.waitForScreen("Kartat ja reitit");
        switchTab(Phone.LEFT);
        phone.command("Hae");
        phone.waitForTitle("Hakuehdot");
        phone.command("OK");
        phone.waitForScreen("Kartat ja reitit");
        // Neither refused search may have reached the server's map service.
        for (DataMap request : phone.server.requests()) {
            assertTrue("nothing searched", !"map".equals(request.getService()));
        }

        fill("helsinki", "olematon 3");
        phone.command("Hae");
        phone.waitForTitle("Osuma");
        phone.command("OK");
        waitForMap();
        // An unknown street still opens a map, at the town's centre (mx 50000).
        assertEquals("the town's centre", "50000", last("getimage").get("mx"));
    }

    @Test
    public void aWordLongerThanTheFieldWrapsAtItsEdgeAndTheFortiethLetterEndsTheTyping() throws Exception {
        openForm(false);
        String name = "kaivopuistonrantakahvilanterassinportti";
        // The name has 39 letters, so the "a" from key 2 is the fortieth.
        phone.type(name);
        phone.key('2'); // "a", the fortieth letter, waits for more presses of its key
        phone.key('3'); // another key takes it in: the field is full
        Thread.sleep(1000); // past the pause that takes a waiting letter in
        // All forty letters stand on one screen line, so the press of key 3 added nothing.
        assertTrue(phone.screenText(), phone.screenText().indexOf("\n" + name + "a\n") >= 0);

        BaseScreen screen = (BaseScreen) phone.current();
        screen.paint(Image.createImage(176, 220).getGraphics());
        InputField field = (InputField) screen.mainView.getCurrentItem();
        // The room for text: the item's right paint edge less its right margin, border, right
        // inset and the content's left x.
        int width = field.paintRight - field.marginRight - field.borderWidth - field.rightInset - field.contentX;
        String first = field.lines[0];
        // The first wrapped line fits, and adding the next line's first letter would not, so the
        // break falls at the last letter that fits.
        assertTrue(first + " fits in " + width, field.font.stringWidth(first) <= width);
        assertTrue("the next letter does not fit", field.font.stringWidth(first + field.lines[1].charAt(0)) > width);
    }

    @Test
    public void nearestServicesAreThoseAtTheCursorAndShowTheirDetails() throws Exception {
        openForm(false);
        fill("helsinki", "kauppakatu 12");
        phone.command("Hae");
        MapView view = waitForMap();
        // scroll until the next picture to the right has come, then ask at the cursor
        scrollToTheNextPicture();
        // The cursor's horizontal offset in pixels from the start, with 88 as the centre column of
        // the 176-pixel view.
        int cursor = (Integer) field(view, "totalDx") + (Integer) field(view, "centerX") - 88;
        phone.command("Hae l\u00e4himm\u00e4t palvelut");
        phone.waitForScreen("Palvelut ja yritykset");
        DataMap closest = last("getclosest");
        // The request's map x plus (pdx + dx) pixels at 1.4 map units each must land at the
        // cursor; for example, a cursor of 100 pixels gives 49224 + 140 = 49364, within 3.
        double x = Double.parseDouble((String) closest.get("x"))
                + (Integer.parseInt((String) closest.get("pdx")) + Integer.parseInt((String) closest.get("dx"))) * 1.4;
        assertEquals(49224 + cursor * 1.4, x, 3);

        String list = phone.waitForText("Vastaus 1");
        assertTrue(list, list.indexOf("Etäisyys") >= 0);
        // The second line of the list's text, which the details screen must repeat.
        String first = list.split("\n")[1];
        phone.command("Katso tiedot");
        String details = phone.waitForText("Toimialat");
        assertTrue(details, details.indexOf(first) >= 0);
    }

    /** The route tab: Helsinki, Kauppakatu 12 -> Espoo, Asemantie (no house number: the "Osuma" note). */
    private String searchRoute() throws Exception {
        openForm(true);
        // The end street has no house number, so the search first shows the "Osuma" note.
        fill("helsinki", "kauppakatu 12", "espoo", "asemantie");
        phone.command("Hae");
        phone.waitForTitle("Osuma");
        phone.command("OK");
        return phone.waitForText("Reitin pituus");
    }

    @Test
    public void routeSearchShowsTheOverviewTheStepPagesAndTheRouteMap() throws Exception {
        String overview = searchRoute();
        // The overview names both ends and a length of 13,7 km.
        assertTrue(overview, overview.indexOf("Helsinki, Kauppakatu 12\nLoppupiste:\nEspoo, Asemantie\nReitin pituus: 13,7 km") >= 0);

        phone.command("N\u00e4yt\u00e4 reittiohje");
        String steps = phone.waitForText("Sivu 1/3");
        assertTrue(steps, steps.indexOf("L\u00e4ht\u00f6: Helsinki, Kauppakatu 12") >= 0);
        IconItem step = (IconItem) ((BaseScreen) phone.current()).mainView.getCurrentItem();
        // The step's icon is loaded, and its width is 12 pixels.
        assertNotNull("the step's icon from /routeim.png", step.image);
        assertEquals(12, step.image.getWidth());
        phone.command("N\u00e4yt\u00e4 seuraavat");
        phone.waitForText("Sivu 2/3");
        // Moving to the next page asks the server for page 2.
        assertEquals("2", last("getroutepage").get("page"));
        phone.command("N\u00e4yt\u00e4 edelliset");
        phone.waitForText("Sivu 1/3");

        phone.command("Siirry kartalle");
        waitForMap();
        DataMap image = last("getrouteimage");
        // The route map starts at the first step, the same x as the start address.
        assertEquals("the first step", "49224", image.get("x"));
        assertEquals("38000", image.get("ex"));
        phone.command("Takaisin");
        phone.waitForText("Sivu 1/3");

        // a map opened from the overview returns to the overview
        phone.command("Lopeta");
        // Lopeta on the step pages goes back to the overview.
        phone.waitForText("Reitin pituus");
        phone.command("Siirry kartalle");
        waitForMap();
        phone.command("Takaisin");
        phone.waitForText("Reitin pituus");
    }

    @Test
    public void savingAMapAndARouteStoresSavedResults() throws Exception {
        searchRoute();
        phone.command("Tallenna reitti");
        phone.waitForScreen("Tallennus");
        phone.command("Tallenna");
        phone.waitForTitle("Tallennetut tiedot");
        phone.command("OK");
        phone.waitForText("Reitin pituus");

        phone.command("Uusi haku");
        phone.waitForText("Sy\u00f6t\u00e4 tiedot");
        switchTab(Phone.LEFT);
        fill("helsinki", "kauppakatu 12");
        phone.command("Hae");
        waitForMap();
        phone.command("Tallenna kartta");
        phone.waitForScreen("Tallennus");
        phone.command("Tallenna");
        phone.waitForTitle("Tallennetut tiedot");
        phone.command("OK");
        waitForMap();

        // The values are read in the map's iteration order, in which the route saved first comes
        // before the map.
        Object[] saved = phone.server.phoneByMsisdn(Phone.NUMBER).savedResults.values().toArray();
        assertEquals(2, saved.length);
        DataMap route = (DataMap) saved[0];
        // A route is saved with type 5 and a "town-town" name, and a map with type 4 and a
        // "street, town" name.
        assertEquals("5", route.get("type"));
        assertEquals("helsinki-espoo", route.get("name"));
        assertEquals("Asemantie", route.get("1.es"));
        DataMap map = (DataMap) saved[1];
        assertEquals("4", map.get("type"));
        assertEquals("kauppakatu 12, helsinki", map.get("name"));
        assertEquals("49224", map.get("mx"));
    }

    @Test
    public void backAndHomeGoWhereTheirCodeSaysAndTheRouteTabKeepsTheLastRoute() throws Exception {
        searchRoute();
        phone.command("N\u00e4yt\u00e4 reittiohje");
        phone.waitForText("Sivu 1/3");
        phone.command("Lopeta");
        phone.waitForText("Reitin pituus");
        phone.command("Uusi haku");
        phone.waitForText("Sy\u00f6t\u00e4 tiedot");
        // The route tab comes back holding the last route's four fields.
        assertEquals("the route tab with the last route's fields",
                "Sy\u00f6t\u00e4 tiedot ja valitse Hae.\nAlkupiste:\nhelsinki\nkauppakatu 12\nLoppupiste:\nespoo\nasemantie\n",
                phone.screenText());

        switchTab(Phone.LEFT);
        fill("espoo", "asemantie 4");
        phone.command("Hae");
        waitForMap();
        // Takaisin from a map goes back to the form, which keeps the typed street.
        phone.command("Takaisin");
        phone.waitForText("asemantie 4");
        phone.command("Hae");
        waitForMap();
        // Etusivulle goes to the home menu, and Takaisin on the reopened form goes there too.
        phone.command("Etusivulle");
        phone.waitForScreen("ACME - palvelu");
        phone.choose("Kartat ja reitit");
        phone.waitForScreen("Kartat ja reitit");
        phone.command("Takaisin");
        phone.waitForScreen("ACME - palvelu");
    }
}
