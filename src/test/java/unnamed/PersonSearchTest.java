package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import stubs.server.Sms;

/** "Nimet ja numerot": the person search, its result list and a person's details. */
public class PersonSearchTest {
    /**
     * Set by each test from Phone.atHome. It stays null in withoutPimTheBusinessCardGoesByText,
     * whose phone lives in orderBusinessCard, so stop must check for null.
     */
    private Phone phone;

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    /** From the home menu: "Nimet ja numerot", the keyword typed, "Hae". */
    private static void search(Phone phone, String keyword, boolean advert) throws Exception {
        if (!advert) {
            // the advert before a search (its own test below) would hold the answer for 6 seconds
            phone.midlet().advertCount = 0;
        }
        // choose moves the focus up or down the home menu until an item shows this text, then
        // presses FIRE.
        phone.choose("Nimet ja numerot");
        // Waits up to 15 seconds for the form's prompt, so typing starts only once the form is
        // current.
        phone.waitForText("Sy\u00f6t\u00e4 puhelinnumero");
        // type lower-cases the keyword and enters it with multi-tap keys, committing the last
        // letter with RIGHT; an empty keyword presses no key.
        phone.type(keyword);
        phone.command("Hae");
    }

    /** Searches "Kuusiluoto" (13 people on 2 pages) and opens the first one's details. */
    private static void ainosDetails(Phone phone) throws Exception {
        search(phone, "kuusiluoto", false);
        // 13 hits at 10 a page: entry 1 is focused, the page holds 1-10, and 13 is the total.
        phone.waitForText("Vastaus 1 (1-10/13)");
        // The details screen is recognised by the first person's mobile number, which the later
        // tests also expect in calls and cards.
        phone.command("Katso tiedot");
        phone.waitForText("Gsm:0407311201");
    }

    @Test
    public void severalHitsGiveTheListEntryByEntryAndPageByPage() throws Exception {
        phone = Phone.atHome();
        search(phone, "kuusiluoto", false);
        // waitForText returns all the text on the screen, so contains checks that the shown page
        // lists this name.
        assertTrue(phone.waitForText("Vastaus 1 (1-10/13)").contains("Kuusiluoto Aino Maria"));
        // Key 8 moves to the next entry on the same page: the entry number becomes 2 while the
        // range stays 1-10.
        phone.key('8');
        assertTrue(phone.waitForText("Vastaus 2 (1-10/13)").contains("Kuusiluoto Eero"));
        // Key 6 turns the page: 13 hits leave 3 for page two, so the range is 11-13 and entry 11
        // is focused.
        phone.key('6');
        assertTrue(phone.waitForText("Vastaus 11 (11-13/13)").contains("Kuusiluoto Riikka"));
    }

    @Test
    public void emptyKeywordNoMatchAndTooManyHitsGiveTheirAlerts() throws Exception {
        phone = Phone.atHome();
        // An empty keyword gives the Hakuehdot alert instead of a search; its OK returns to the
        // form, where the next keyword is typed.
        search(phone, "", false);
        phone.waitForTitle("Hakuehdot");
        phone.command("OK");
        phone.type("zyx");
        phone.command("Hae");
        // zyx matches nobody, so the test expects Ei osumia; its OK must bring back the toolkit
        // form titled Nimet ja numerot.
        phone.waitForTitle("Ei osumia");
        phone.command("OK");
        phone.waitForScreen("Nimet ja numerot");
        phone.key(-8);
        phone.key(-8);
        phone.key(-8);
        // The broad keyword helsinki must end in the Liikaa osumia alert rather than a list.
        phone.type("helsinki");
        phone.command("Hae");
        phone.waitForTitle("Liikaa osumia");
    }

    @Test
    public void detailsShowNameAddressAndNumbers() throws Exception {
        phone = Phone.atHome();
        ainosDetails(phone);
        String shown = phone.screenText();
        // Each line is checked on its own, and a failure reports the whole screen text.
        for (String line : new String[] {"Kuusiluoto Aino Maria", "Kauppakatu 12 A 4", "00100 Helsinki", "Puh. 09 753 1201"}) {
            assertTrue(shown, shown.contains(line));
        }
    }

    @Test
    public void callDialsTheNumberAndOffersSeveralNumbers() throws Exception {
        phone = Phone.atHome();
        search(phone, "kuusiluoto", false);
        phone.waitForText("Vastaus 1 (1-10/13)");
        // Soita on the list dials the focused person's mobile at once; waitForPlatformRequest
        // returns the next URL that MicroEmulator reports as handed to platformRequest.
        phone.command("Soita");
        assertEquals("tel:0407311201", phone.waitForPlatformRequest());
        phone.command("Katso tiedot");
        phone.waitForText("Gsm:0407311201");
        // On the details, which show two numbers, Soita first opens the Valitse numero choice
        // instead of dialling.
        phone.command("Soita");
        phone.waitForScreen("Valitse numero");
        phone.choose("097531201");
        assertEquals("tel:097531201", phone.waitForPlatformRequest());
    }

    @Test
    public void addressBookGetsTheContact() throws Exception {
        // The stub address book writes into this temporary file through stubs.pim.file. The
        // property is set before the MIDlet starts and is cleared only after the Info alert
        // confirms the save.
        File book = File.createTempFile("addressbook", ".txt");
        book.deleteOnExit();
        System.setProperty("stubs.pim.file", book.getPath());
        phone = Phone.atHome();
        ainosDetails(phone);
        phone.command("Tallenna osoitekirjaan");
        phone.waitForTitle("Info");
        System.clearProperty("stubs.pim.file");
        // The contact is read as UTF-8, and each expected property must end with a line feed.
        String contact = new String(Files.readAllBytes(book.toPath()), StandardCharsets.UTF_8);
        assertTrue(contact, contact.contains("FN:Aino Maria Kuusiluoto\n"));
        assertTrue(contact, contact.contains("TEL;HOME:097531201\n"));
        assertTrue(contact, contact.contains("TEL;CELL:0407311201\n"));
    }

    /**
     * A phone without the address book API (EltavioMidlet.isPimSupported looks for the class
     * javax.microedition.pim.PIM): the program runs in a class loader that hides that package.
     */
    @Test
    public void withoutPimTheBusinessCardGoesByText() throws Throwable {
        List<URL> urls = new ArrayList<URL>();
        // Uses Surefire's test class path when it is set, else the JVM's class path; each entry
        // becomes a URL of the new loader.
        String path = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        for (String entry : path.split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        // The parent is the system loader's parent, so application, test and emulator classes load
        // again from these URLs instead of being delegated. Only names under
        // javax.microedition.pim. are refused, so the lookup of the PIM class fails as it would on
        // a phone without the API.
        ClassLoader noPim = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("javax.microedition.pim.")) {
                    throw new ClassNotFoundException(name);
                }
                return super.loadClass(name, resolve);
            }
        };
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        // The context loader is switched only for this run and restored in finally, so later tests
        // see the usual one.
        Thread.currentThread().setContextClassLoader(noPim);
        try {
            // orderBusinessCard is looked up on the copy of this class that noPim loaded, so
            // Phone, the MIDlet and MicroEmulator all run without the PIM classes.
            noPim.loadClass(PersonSearchTest.class.getName()).getMethod("orderBusinessCard").invoke(null);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective call, so an assertion failure inside it fails this test
            // directly.
            throw e.getCause();
        } finally {
            Thread.currentThread().setContextClassLoader(before);
        }
    }

    /** Run by withoutPimTheBusinessCardGoesByText in its class loader. */
    public static void orderBusinessCard() throws Exception {
        // A local variable, because the static method has no test instance whose stop could run;
        // finally stops this phone instead.
        Phone phone = Phone.atHome();
        try {
            ainosDetails(phone);
            phone.command("Tilaa k\u00e4yntikortti");
            phone.waitForTitle("Info");
            Sms card = null;
            // Keeps the last SMS in the server's log whose text carries a vCard.
            for (Sms sms : phone.server.sms().log()) {
                if (sms.text.contains("BEGIN:VCARD")) {
                    card = sms;
                }
            }
            assertNotNull(phone.server.sms().log().toString(), card);
            assertEquals(Phone.NUMBER, card.to);
            // The SMS card uses CRLF line ends and TEL;VOICE, unlike the LF and TEL;HOME of the
            // address book file above.
            assertTrue(card.text, card.text.contains("FN:Aino Maria Kuusiluoto\r\nTEL;CELL:0407311201\r\nTEL;VOICE:097531201\r\n"));
            // the report follows once the user has closed the alert
            phone.command("OK");
            // Polls every 50 ms, for up to 5 seconds, for the server to count a vCard report for
            // this number, then requires exactly one.
            long end = System.currentTimeMillis() + 5000;
            while (phone.server.phoneByMsisdn(Phone.NUMBER).vcardReports == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertEquals(1, phone.server.phoneByMsisdn(Phone.NUMBER).vcardReports);
        } finally {
            phone.stop();
        }
    }

    @Test
    public void savingThePersonAsksForANameAndStoresItOnTheServer() throws Exception {
        phone = Phone.atHome();
        ainosDetails(phone);
        // The save command opens the Tallennus form with the full name prefilled; typing appends "
        // 2" to it.
        phone.command("Tallenna directory.example");
        assertTrue(phone.waitForScreen("Tallennus") != null);
        phone.waitForText("Aino Maria Kuusiluoto");
        phone.type(" 2");
        phone.command("Tallenna");
        phone.waitForTitle("Tallennetut tiedot");
        // The server's record for NUMBER must hold exactly one saved result, with the edited name,
        // type 1 and the street as item 2.
        stubs.server.Phone registered = phone.server.phoneByMsisdn(Phone.NUMBER);
        assertEquals(1, registered.savedResults.size());
        DataMap saved = registered.savedResults.values().iterator().next();
        assertEquals("Aino Maria Kuusiluoto 2", saved.get("name"));
        assertEquals("1", saved.get("type"));
        assertEquals("Kauppakatu 12 A 4", saved.get("2.item"));
    }

    @Test
    public void backHomeAndNewSearchGoWhereTheirCodeSays() throws Exception {
        phone = Phone.atHome();
        ainosDetails(phone);
        // From the details, Takaisin returns to the list, and from the list to the form.
        phone.command("Takaisin");
        phone.waitForText("Vastaus 1 (1-10/13)");
        // back on the list: the search form keeps the keyword
        phone.command("Takaisin");
        assertTrue(phone.waitForText("Sy\u00f6t\u00e4 puhelinnumero").contains("kuusiluoto"));
        phone.command("Hae");
        phone.waitForText("Vastaus 1 (1-10/13)");
        // a new search starts from an empty form
        phone.command("Uusi haku");
        String form = phone.waitForText("Sy\u00f6t\u00e4 puhelinnumero");
        assertTrue(form, !form.contains("kuusiluoto"));
        phone.type("kuusiluoto");
        phone.command("Hae");
        phone.waitForText("Vastaus 1 (1-10/13)");
        // Etusivulle leaves the results for the home menu titled ACME - palvelu.
        phone.command("Etusivulle");
        phone.waitForScreen("ACME - palvelu");
        // the home menu ends the live result: the form is empty again, and its "Takaisin" goes home
        phone.choose("Nimet ja numerot");
        assertTrue(!phone.waitForText("Sy\u00f6t\u00e4 puhelinnumero").contains("kuusiluoto"));
        phone.command("Takaisin");
        phone.waitForScreen("ACME - palvelu");
    }

    @Test
    public void advertShowsBeforeTheSearchAndViikonEtuReportsIt() throws Exception {
        phone = Phone.atHome();
        // advert true leaves the MIDlet's advertCount as it is, so Viikon tarjous shows before the
        // results.
        search(phone, "kuusiluoto", true);
        phone.waitForScreen("Viikon tarjous");
        phone.waitForText("Vastaus 1 (1-10/13)");
        DataMap request = null;
        // The last searchbykeyword request the server received names the shown advert in ad.id,
        // which must be ad101 or ad102.
        for (DataMap r : phone.server.requests()) {
            if ("searchbykeyword".equals(r.getAction())) {
                request = r;
            }
        }
        assertTrue(String.valueOf(request), Arrays.asList("ad101", "ad102").contains(request.get("ad.id")));
        // Viikon etu opens the advert text, and the server's reportedAds is then polled for up to
        // 5 seconds.
        phone.command("Viikon etu");
        phone.waitForText("Pizzeria Esimerkki");
        long end = System.currentTimeMillis() + 5000;
        while (phone.server.reportedAds().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("{ad101=1}", phone.server.reportedAds().toString());
    }

    /** A page shown again from the cache is the page its entries and details come from. */
    @Test
    public void cachedPagesShowAndOpenTheirOwnEntries() throws Exception {
        phone = Phone.atHome();
        search(phone, "kuusiluoto", false);
        phone.waitForText("Vastaus 1 (1-10/13)");
        // Paging forward and back shows page 1 again; four presses of key 8 then focus entry 5 on
        // it.
        phone.key('6');
        phone.waitForText("Vastaus 11 (11-13/13)");
        phone.key('4');
        phone.waitForText("Vastaus 1 (1-10/13)");
        for (int i = 0; i < 4; i++) {
            phone.key('8');
        }
        phone.waitForText("Vastaus 5 (1-10/13)");
        // Page two shown again must still list Riikka, and the page 1 shown again must open the
        // first person's own details.
        phone.key('6');
        assertTrue(phone.waitForText("Vastaus 11 (11-13/13)").contains("Kuusiluoto Riikka"));
        phone.key('4');
        phone.waitForText("Vastaus 1 (1-10/13)");
        phone.command("Katso tiedot");
        phone.waitForText("Gsm:0407311201");
    }
}
