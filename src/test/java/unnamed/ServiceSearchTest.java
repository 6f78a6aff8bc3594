package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Test;

/** Issue 5: "Palvelut ja yritykset", its result list (LocalityForm) and company details. */
public class ServiceSearchTest {
    private Phone phone;

    /**
     * Runs after every test, even a failing one, so the phone each test started never outlives it.
     */
    @After
    public void stop() {
        phone.stop();
    }

    /** From the home menu: the search screen, the keyword (and place) typed, "Hae". */
    private void search(String keyword, String place) throws Exception {
        // Every test that calls search gets its phone here, which is what the @After method later
        // stops.
        phone = Phone.atHome();
        phone.choose("Palvelut ja yritykset");
        phone.waitForScreen("Palvelut ja yritykset");
        phone.type(keyword);
        // A null place leaves the second field untouched. With a place given, DOWN moves focus
        // from the keyword field to the place field before typing.
        if (place != null) {
            phone.key(Phone.DOWN);
            phone.type(place);
        }
        phone.command("Hae");
    }

    /** The saved results the server keeps for the phone: "type name" each. */
    private List<String> saved() {
        List<String> list = new ArrayList<String>();
        // The savedResults of the server-side phone registered under Phone.NUMBER, in that map's
        // own iteration order. The saving test compares the joined list as a whole, so that order
        // matters.
        for (DataMap m : phone.server.phoneByMsisdn(Phone.NUMBER).savedResults.values()) {
            // Type code, a space, then the name. A saved list of the pizzeria search gives "3
            // pizzeria", and a saved company gives "2" followed by its name.
            list.add(m.get("type") + " " + m.get("name"));
        }
        return list;
    }

    @Test
    public void keywordAndPlaceGiveTheListWithKeysTwoAndEight() throws Exception {
        search("pizza", "helsinki");
        // The header reads "Vastaus n (a-b/t)": n is the focused hit, a-b the hits on this page
        // and t the total. Here all 7 hits fit on one page.
        phone.waitForText("Vastaus 1 (1-7/7)");
        assertTrue(phone.screenText().startsWith("Vastaus 1 (1-7/7)\nPizzeria T\u00e4hti\n"));
        // 8 moves the focus one hit down, so the header goes from 1 to 2. The 2 key moves it back.
        phone.key('8');
        phone.waitForText("Vastaus 2 (1-7/7)\nPizzeria Kuu");
        phone.key('2');
        phone.waitForText("Vastaus 1 (1-7/7)\nPizzeria T\u00e4hti");
    }

    @Test
    public void advertShowsBeforeTheSearchAndViikonEtuShowsAndReportsIt() throws Exception {
        search("pizza", "helsinki");
        // The advert screen comes up while the search runs; the list replaces it afterwards.
        phone.waitForScreen("Viikon tarjous");
        phone.waitForText("Vastaus 1");
        phone.command("Viikon etu");
        phone.waitForScreen("Viikon tarjous");
        phone.command("Takaisin");
        phone.waitForText("Vastaus 1");
        // After the advert was shown before the list and again through Viikon etu, the server must
        // hold exactly one report for ad101.
        assertEquals(Integer.valueOf(1), phone.server.reportedAds().get("ad101"));
    }

    @Test
    public void keysSixAndFourPageTheList() throws Exception {
        search("pizzeria", null);
        phone.waitForText("Vastaus 1 (1-10/12)");
        // With 12 hits and 10 per page, 6 opens page two showing hits 11-12, focused on 11. Then 4
        // returns to page one, focused on hit 1.
        phone.key('6');
        phone.waitForText("Vastaus 11 (11-12/12)\nPizzeria Rinne");
        phone.key('4');
        phone.waitForText("Vastaus 1 (1-10/12)\nKalliom\u00e4en Pizza");
    }

    @Test
    public void katsoTiedotShowsTheCompanyAndSiirryKartalleItsMap() throws Exception {
        search("bella", null);
        phone.waitForText("Vastaus 1 (1-1/1)");
        phone.command("Katso tiedot");
        String shown = phone.waitForText("Toimialat ja tuotemerkit");
        for (String s : new String[] {"Pizzeria Bella Rosa", "Kotiinkuljetus", "Aukioloajat\nma-pe 10.30-22\nla-su 12-23",
                "Kampanjat ja tarjoukset\nTiistaisin", "Maksu- ja etukortit\nVisa\nMastercard", "Lis\u00e4tiedot\nY-tunnus\n1234567-8",
                "Raitiovaunut 3 ja 6", "S\u00e4hk\u00f6iset linkit\nKotisivu\nwww.bellarosa.example", "Avaintiedot\nPerustettu 1998",
                "Pizzeriat, ravintolat\nBella Rosa\nPizza Piccola"}) {
            assertTrue(s + " in:\n" + shown, shown.indexOf(s) >= 0);
        }
        // Expects the details screen to be a BaseScreen whose first mainView element is an
        // IconItem. A non-null image there means the logo was loaded; a different layout fails
        // here with a ClassCastException.
        assertNotNull("logo", ((IconItem) ((BaseScreen) phone.current()).mainView.elements.get(0)).image);
        phone.command("Siirry kartalle");
        // Polls at most 100 times, 50 ms apart, so about five seconds. The assert that follows
        // prints whatever screen is current if the map never appeared.
        for (int i = 0; i < 100 && !(phone.current() instanceof MapView); i++) {
            Thread.sleep(50);
        }
        assertTrue(String.valueOf(phone.current()), phone.current() instanceof MapView);
    }

    @Test
    public void soitaDialsTheFirstPuhNumber() throws Exception {
        search("bella", null);
        phone.waitForText("puh. 09 123 4567");
        phone.command("Soita");
        // The number shown with spaces is dialled without them.
        assertEquals("tel:091234567", phone.waitForPlatformRequest());
    }

    @Test
    public void quickCategoryChoiceFillsTheKeyword() throws Exception {
        search("bella", null);
        phone.waitForText("Vastaus 1");
        phone.command("Takaisin");
        // the categories came with the first search (record 10)
        phone.waitForText("Ruoka ja juoma");
        phone.choose("Ruoka ja juoma");
        phone.key(Phone.DOWN);
        // DOWN then FIRE acts on the entry below the chosen category. The expected text shows one
        // line marked with "  * ", and Hae then gives the same 12 hits as the pizzeria keyword.
        phone.key(Phone.FIRE);
        phone.waitForText("  * Taksit\nPizzeriat\n");
        phone.command("Hae");
        phone.waitForText("Vastaus 1 (1-10/12)");
    }

    @Test
    public void placeMatchingTwoLocalitiesOffersTheChooserThenTheList() throws Exception {
        search("pizzeria", "keskusta");
        // A place that matches two localities raises the "Useita osumia" alert first. After OK, a
        // chooser lists both localities, and picking the Espoo one narrows the list to its 2 hits.
        phone.waitForTitle("Useita osumia");
        phone.command("OK");
        phone.waitForText("Valitse:\nKeskusta, Helsinki\nKeskusta, Espoo");
        phone.choose("Keskusta, Espoo");
        phone.waitForText("Vastaus 1 (1-2/2)\nPizzeria Keskus\nKauppakatu 20, Keskusta, Espoo");
    }

    @Test
    public void keywordMatchingSeveralCategoriesOffersTheCategoryChooser() throws Exception {
        // The same flow for a keyword: after the alert, the chooser lists the matching categories,
        // and the chosen one gives its own 2 hits.
        search("auto", null);
        phone.waitForTitle("Useita osumia");
        phone.command("OK");
        phone.waitForText("Valitse:\nAutokorjaamot\nAutovuokraamot");
        phone.choose("Autokorjaamot");
        phone.waitForText("Vastaus 1 (1-2/2)\nAutokorjaamo Vauhti");
    }

    @Test
    public void emptyKeywordGivesHakuehdotAndNoMatchTheNohitsAlert() throws Exception {
        // An empty keyword gives the Hakuehdot alert and OK returns to the form. A keyword the
        // server has no hits for then gives the "Ei osumia" alert.
        search("", null);
        Alert alert = (Alert) phone.waitForTitle("Hakuehdot");
        assertEquals("Et ole sy\u00f6tt\u00e4nyt hakusanaa.", alert.getString());
        phone.command("OK");
        phone.waitForScreen("Palvelut ja yritykset");
        phone.type("taksi");
        phone.command("Hae");
        alert = (Alert) phone.waitForTitle("Ei osumia");
        assertTrue(alert.getString(), alert.getString().startsWith("Hakuehdot t\u00e4ytt\u00e4v\u00e4\u00e4 vastausta ei l\u00f6ytynyt."));
    }

    @Test
    public void tallennaListaAndSavingACompanyStoreSavedResults() throws Exception {
        search("pizzeria", null);
        phone.waitForText("Vastaus 1 (1-10/12)");
        // The list is saved while page two is shown, so the stored list holds only that page.
        phone.key('6');
        phone.waitForText("Vastaus 11 (11-12/12)");
        phone.command("Tallenna lista");
        phone.waitForScreen("Tallennus");
        phone.command("Tallenna");
        phone.waitForTitle("Tallennetut tiedot");
        phone.command("OK");
        phone.waitForText("Vastaus 11");
        phone.command("Katso tiedot");
        phone.waitForText("Toimialat");
        phone.command("Tallenna directory.example");
        phone.waitForText("Pizzeria Rinne");
        phone.command("Tallenna");
        phone.waitForTitle("Tallennetut tiedot");
        phone.command("OK");
        phone.waitForText("Toimialat");
        // The list was saved first (type 3) and the company second (type 2).
        assertEquals("[3 pizzeria, 2 Pizzeria Rinne]", saved().toString());
        DataMap list = phone.server.phoneByMsisdn(Phone.NUMBER).savedResults.values().iterator().next();
        // The stored list's total_count is "2", the hits on the saved page, not the 12 of the
        // search.
        assertEquals("the saved page's own count", "2", list.get("total_count"));
        // the list on screen keeps its count and pages
        phone.command("Takaisin");
        phone.waitForText("Vastaus 11 (11-12/12)");
        // Saving leaves the on-screen list intact: it still pages across all 12 hits.
        phone.key('4');
        phone.waitForText("Vastaus 1 (1-10/12)");
        phone.key('6');
        phone.waitForText("Vastaus 11 (11-12/12)");
    }

    @Test
    public void takaisinFromDetailsReturnsToTheListPageAndEtusivulleGoesHome() throws Exception {
        search("pizzeria", null);
        phone.waitForText("Vastaus 1");
        phone.key('6');
        phone.waitForText("Vastaus 11");
        phone.command("Katso tiedot");
        phone.waitForText("Toimialat");
        phone.command("Takaisin");
        // Back from details returns to page two with hit 11 still focused.
        phone.waitForText("Vastaus 11 (11-12/12)\nPizzeria Rinne");
        phone.command("Etusivulle");
        phone.waitForScreen("ACME - palvelu");
    }

    @Test
    public void failedRequestsLeaveTheListUsable() throws Exception {
        search("pizzeria", null);
        phone.waitForText("Vastaus 1 (1-10/12)");
        // The port is kept so the server can restart on the same address the MIDlet was given.
        int port = phone.server.getPort();
        phone.server.stop();
        // While the server is down, both a details request and a paging key end in the Hakuvirhe
        // alert.
        phone.command("Katso tiedot");
        phone.waitForTitle("Hakuvirhe");
        phone.command("OK");
        phone.key('6');
        phone.waitForTitle("Hakuvirhe");
        phone.command("OK");
        phone.server.start(port);
        // the keys work again, 6 asks for page 2 again and its reply is a page, not details
        phone.key('6');
        phone.waitForText("Vastaus 11 (11-12/12)");
        // 8 moves the focus to hit 12 within the reloaded page, showing that keys act on the new
        // page.
        phone.key('8');
        phone.waitForText("Vastaus 12 (11-12/12)");
    }
}
