package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Test;

import stubs.server.Session;

/** Home menu entry "Tallennetut tiedot" (ServiceScreen MODE_SAVED) and saving with SaveSearchForm. */
public class SavedResultsTest {
    /**
     * Set by each test; stop, run after every test, shuts its server down.
     */
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    /**
     * The arguments are read as key, value pairs in order, for example map("ei", "1001") gives one
     * entry.
     */
    private static DataMap map(Object... keys) {
        DataMap map = new DataMap();
        for (int i = 0; i < keys.length; i += 2) {
            map.put(keys[i], keys[i + 1]);
        }
        return map;
    }

    /** Asks the stand-in server as this phone's session would. */
    private DataMap ask(String area, String op, DataMap request) {
        // area and op become the request's service and action. The session carries the jcid the
        // server holds for NUMBER, so the answer applies to this phone.
        request.setService(area);
        request.setAction(op);
        Session session = new Session("test");
        session.jcid = phone.server.phoneByMsisdn(Phone.NUMBER).jcid;
        return phone.server.answer(request, session);
    }

    /** Saves content (e.g. the server's own answer) on the server with account/createresult. */
    private void saveOnServer(String type, String name, DataMap content) {
        // type and name are put into content itself, so the answer passed in is changed and then
        // sent as the saved item.
        content.put("type", type);
        content.put("name", name);
        ask("account", "createresult", content);
    }

    private DataMap company() {
        // The server's answer for id 101 at a 176 x 220 screen serves as saved content of type 2.
        return ask("service", "getResult", map("id", "101", "screen_width", "176", "screen_height", "220"));
    }

    private Map<String, DataMap> savedOnServer() {
        return phone.server.phoneByMsisdn(Phone.NUMBER).savedResults;
    }

    private void openSaved() throws Exception {
        phone.choose("Tallennetut tiedot");
        phone.waitForScreen("Tallennetut tiedot");
    }

    /** The save form's confirmation alert: checks its text and dismisses it. */
    private void confirm(String text) throws Exception {
        // The confirmation is an lcdui Alert titled Tallennetut tiedot; its body must match
        // exactly before OK dismisses it.
        assertEquals(text, ((Alert) phone.waitForTitle("Tallennetut tiedot")).getString());
        phone.command("OK");
    }

    /** Waits until the screen shows exactly these texts (e.g. the saved list rebuilt after a change). */
    private void waitForList(String expected) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Polls every 50 ms for up to 15 seconds, then asserts once more so that a mismatch
        // reports both texts.
        while (!expected.equals(phone.screenText()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(expected, phone.screenText());
    }

    /** Person search for "aino": the advert, then the one-hit list. */
    private void searchAino() throws Exception {
        // Unlike PersonSearchTest.search, this leaves the advert in place, so waitForText may wait
        // past it.
        phone.choose("Nimet ja numerot");
        phone.waitForScreen("Nimet ja numerot");
        phone.type("aino");
        phone.command("Hae");
        phone.waitForText("Kuusiluoto Aino Maria");
    }

    /** "Viikon etu" on the list shows the advert; "Tallenna" there opens the save form. */
    private void saveAdvert() throws Exception {
        phone.command("Viikon etu");
        phone.waitForScreen("Viikon tarjous");
        phone.command("Tallenna");
        phone.waitForScreen("Tallennus");
        // The form's text must end with the prefilled name Viikon tarjous; the second Tallenna
        // saves under that name.
        assertTrue(phone.screenText().endsWith("\nViikon tarjous\n"));
        phone.command("Tallenna");
    }

    @Test
    public void deletingTheOnlySavedItemLeavesNothingSaved() throws Exception {
        phone = Phone.atHome();
        openSaved();
        // A fresh login leaves one local item, 02.fi salasana, under MUUT.
        waitForList("MUUT\n02.fi salasana\n");
        phone.focus("02.fi salasana");
        phone.command("Poista");
        // Poista asks through an Omat tiedot alert, and OK confirms the deletion.
        phone.waitForTitle("Omat tiedot");
        phone.command("OK");
        phone.waitForText("Sinulla ei ole tallennettuja tietoja");
        // The phone keeps its own items in record vector 12; after the deletion it must be empty.
        assertEquals(0, phone.midlet().readRecordVector(12).size());
        phone.command("Takaisin");
        phone.waitForScreen("ACME - palvelu");
    }

    @Test
    public void savedResultsAreGroupedAndEachKindOpensOnItsOwnScreen() throws Exception {
        phone = Phone.atHome();
        // Types 1 to 5 are planted here, and the expected list orders their groups KARTTA, REITTI,
        // HENKILÖT, PALVELUT (types 2 and 3), then MUUT.
        saveOnServer("1", "Aino", ask("finder", "getdetails", map("ei", "1001")));
        saveOnServer("2", "Bella", company());
        saveOnServer("3", "Pizzat", ask("service", "search", map("cat", "pizzeria", "locality", "Helsinki")));
        DataMap place = ask("map", "search", map("startCity", "Helsinki", "startAddress", "Kauppakatu 12"));
        // The map item keeps the first hit's coordinates and scale, together with the searched
        // city and street.
        saveOnServer("4", "Kartta", map("x", place.get("1.x"), "y", place.get("1.y"), "mx", place.get("1.mx"),
            "my", place.get("1.my"), "scale", place.get("1.scale"), "city", "Helsinki", "street", "Kauppakatu 12"));
        saveOnServer("5", "Reitti", ask("map", "searchroute",
            map("routeinfo", "t", "startCity", "Helsinki", "startAddress", "Kauppakatu 12", "endCity", "Espoo")));
        openSaved();
        String list = "KARTTA\nKartta\nREITTI\nReitti\nHENKIL\u00d6T\nAino\nPALVELUT\nBella\nPizzat\nMUUT\n02.fi salasana\n";
        waitForList(list);
        BaseScreen screen = (BaseScreen) phone.current();
        assertEquals("the list reaches the soft keys once the loading ticker is gone",
            screen.contentBottom, screen.viewY + screen.viewHeight);
        // Each row gives the item to open, a text that shows it opened, and the command that
        // returns; the map row has neither, and the loop below handles it.
        String[][] shown = {{"Aino", "Kuusiluoto Aino Maria", "Takaisin"}, {"Bella", "Aukioloajat", "Takaisin"},
            {"Pizzat", "Vastaus 1 (1-7/7)", "Takaisin"}, {"Kartta", null, null}, {"Reitti", "Reitin pituus", "Lopeta"}};
        for (String[] s : shown) {
            phone.focus(s[0]);
            phone.command("N\u00e4yt\u00e4");
            if (s[1] == null) { // the map takes no keys until its image has come: press back until it goes
                boolean seen = false;
                // Loops until a MapView has been seen and a screen with a title is current again.
                // It presses Takaisin on each pass while the MapView is current and fails after 15
                // seconds.
                for (long end = System.currentTimeMillis() + 15000; !seen || phone.title() == null; Thread.sleep(100)) {
                    assertTrue("the map", System.currentTimeMillis() < end);
                    if (phone.current() instanceof MapView) {
                        seen = true;
                        phone.command("Takaisin");
                    }
                }
            } else {
                phone.waitForText(s[1]);
                phone.command(s[2]);
            }
            // After each item, the list must be rebuilt to the same full text.
            phone.waitForScreen("Tallennetut tiedot");
            waitForList(list);
        }
    }

    @Test
    public void savedOnTheServerAreListedWhenThePhoneKeepsNoneOfItsOwn() throws Exception {
        phone = Phone.atHome();
        phone.midlet().writeRecordString(12, ""); // no local items (a login that sent no 02 password)
        saveOnServer("2", "Bella", company());
        openSaved();
        // Only the server's item is listed, so no MUUT group appears.
        waitForList("PALVELUT\nBella\n");
        phone.choose("Bella");
        phone.waitForText("Aukioloajat");
    }

    @Test
    public void aSavedRouteWhoseStartMatchesSeveralTownsAsksForTheStartAndShowsTheRoute() throws Exception {
        phone = Phone.atHome();
        // a route kept without its points' coordinates: the server offers the towns named Koivula
        saveOnServer("5", "Reitti", map("1.sc", "koivula", "1.ec", "helsinki"));
        openSaved();
        phone.focus("Reitti");
        phone.command("N\u00e4yt\u00e4");
        // First the Useita osumia alert, then a choice of start towns; the chosen town must appear
        // in the overview just before Loppupiste.
        phone.waitForTitle("Useita osumia");
        phone.command("OK");
        phone.waitForText("Valitse alkupiste:");
        phone.choose("Koivula (Uusimaa)");
        String overview = phone.waitForText("Reitin pituus");
        assertTrue(overview, overview.indexOf("Koivula (Uusimaa)\nLoppupiste:\nHelsinki") >= 0);
        phone.command("Lopeta");
        phone.waitForScreen("Tallennetut tiedot");
    }

    @Test
    public void renameChangesTheNameOnTheServerAndInTheList() throws Exception {
        phone = Phone.atHome();
        saveOnServer("2", "Bella", company());
        openSaved();
        phone.focus("Bella");
        phone.command("Nime\u00e4 uudelleen");
        phone.waitForScreen("Nime\u00e4 uudelleen");
        // type appends " 2" to the name already in the rename field.
        phone.type(" 2");
        phone.command("Tallenna");
        phone.waitForTitle("Tallennetut tiedot");
        phone.command("OK");
        waitForList("PALVELUT\nBella 2\nMUUT\n02.fi salasana\n");
        // The server's only saved item must carry the new name.
        assertEquals("Bella 2", savedOnServer().values().iterator().next().get("name"));
    }

    @Test
    public void deleteRemovesOneFromTheServerAndTheList() throws Exception {
        phone = Phone.atHome();
        saveOnServer("2", "Bella", company());
        saveOnServer("1", "Aino", ask("finder", "getdetails", map("ei", "1001")));
        openSaved();
        phone.focus("Bella");
        phone.command("Poista");
        phone.waitForTitle("Omat tiedot");
        phone.command("OK");
        waitForList("HENKIL\u00d6T\nAino\nMUUT\n02.fi salasana\n");
        // Only Aino must remain on the server.
        assertEquals(1, savedOnServer().size());
        assertEquals("Aino", savedOnServer().values().iterator().next().get("name"));
    }

    @Test
    public void personSavedFromItsDetailsIsListedAndShown() throws Exception {
        phone = Phone.atHome();
        searchAino();
        phone.command("Katso tiedot");
        phone.waitForText("Gsm:0407311201");
        phone.command("Tallenna directory.example");
        phone.waitForScreen("Tallennus");
        phone.command("Tallenna");
        // A person is saved on the server as type 1 under the name prefilled from the details, and
        // the details screen returns after the alert.
        confirm("Hakutulos tallennettu");
        phone.waitForText("Gsm:0407311201");
        DataMap saved = savedOnServer().values().iterator().next();
        assertEquals("1", saved.get("type"));
        assertEquals("Aino Maria Kuusiluoto", saved.get("name"));
        phone.command("Etusivulle");
        phone.waitForScreen("ACME - palvelu");
        openSaved();
        waitForList("HENKIL\u00d6T\nAino Maria Kuusiluoto\nMUUT\n02.fi salasana\n");
        phone.choose("Aino Maria Kuusiluoto");
        phone.waitForText("Gsm:0407311201");
    }

    @Test
    public void advertTextIsSavedOnThePhoneAndTheSameNameAsksToReplaceIt() throws Exception {
        phone = Phone.atHome();
        searchAino();
        saveAdvert();
        confirm("Hakutulos tallennettu");
        phone.waitForScreen("Nimet ja numerot");
        // The advert is kept locally as the second element of vector 12, with type 6 after the
        // login item, and nothing is sent to the server.
        Vector saved = phone.midlet().readRecordVector(12);
        assertEquals(2, saved.size());
        assertEquals("6", ((DataMap) saved.elementAt(1)).get("type"));
        assertTrue("a local item is not sent", savedOnServer().isEmpty());

        saveAdvert();
        // Saving again under the same name asks Korvaa tallennettu?; replacing keeps the vector at
        // two items.
        assertEquals("Korvaa tallennettu?\nViikon tarjous\n", phone.waitForText("Korvaa"));
        phone.command("Korvaa");
        confirm("Hakutulos korvattu");
        phone.waitForScreen("Nimet ja numerot");
        assertEquals(2, phone.midlet().readRecordVector(12).size());
        phone.command("Etusivulle");
        phone.waitForScreen("ACME - palvelu");
        openSaved();
        // The local advert item is listed under MUUT, after the login item.
        waitForList("MUUT\n02.fi salasana\nViikon tarjous\n");
        phone.choose("Viikon tarjous");
        assertEquals("Pizzeria Esimerkki: kaksi pizzaa yhden hinnalla koko viikon.\n", phone.waitForText("Pizzeria"));
    }

    @Test
    public void atTheMaxSavedSearchresultsLimitSavingAsksWhichToReplace() throws Exception {
        phone = Phone.atHome();
        Vector items = phone.midlet().readRecordVector(12);
        // Appends type 6 items Tieto 1, Tieto 2 and so on until the vector's size reaches the app
        // property Max-Saved-Searchresults, so the next save finds no room.
        for (int i = 1; items.size() < Integer.parseInt(phone.midlet().getAppProperty("Max-Saved-Searchresults")); i++) {
            items.addElement(map("o", "Tieto " + i, "t", "teksti", "name", "Tieto " + i, "type", "6"));
        }
        phone.midlet().writeRecordVector(12, items);
        searchAino();
        saveAdvert();
        String offered = phone.waitForText("Korvaa hakutuloksista?");
        // The offer runs from the newest item, Tieto 9, down to the login item. With one item
        // there before the fill, this means the limit is 10 here.
        assertTrue(offered, offered.startsWith("Hakutuloksia on tallennettuna maksimim\u00e4\u00e4r\u00e4\nKorvaa hakutuloksista?\nTieto 9\n"));
        assertTrue(offered, offered.endsWith("Tieto 1\n02.fi salasana\n"));
        // The vector's order is the login item, Tieto 1, Tieto 2, Tieto 3, so replacing Tieto 3
        // puts the advert at index 3 and leaves the size unchanged.
        phone.choose("Tieto 3");
        confirm("Hakutulos korvattu");
        phone.waitForScreen("Nimet ja numerot");
        Vector saved = phone.midlet().readRecordVector(12);
        assertEquals(items.size(), saved.size());
        assertEquals("Viikon tarjous", ((DataMap) saved.elementAt(3)).get("name"));
    }
}
