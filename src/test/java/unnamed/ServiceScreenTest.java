/*
 * Drives the MIDlet from its home menu through the Phone test harness and checks the help list and
 * its texts, the number-service calls and the send-to-friend form. Every test starts its own phone
 * with Phone.atHome and keeps it in the field so the @After method can stop it. Each step waits
 * for the screen, title or text it expects before the next key or command, so the asserts compare
 * the state that step produced.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Test;

import stubs.server.Sms;

/** Home menu entries "Ohjeet ja hinnat", "02-Numeropalvelut" and "Lähetä kaverille" (ServiceScreen, TextScreen). */
public class ServiceScreenTest {
    private Phone phone;

    /**
     * Runs after every test, whether it passed or failed, so the phone that test started is
     * stopped before the next test starts its own.
     */
    @After
    public void stop() {
        phone.stop();
    }

    /** Keys in the digits one press each, as into a numeric field. */
    private void dial(String digits) throws InterruptedException {
        // Sends one key call per character, in string order, so a ten-digit number becomes ten
        // presses.
        for (char c : digits.toCharArray()) {
            phone.key(c);
        }
    }

    @Test
    public void helpListsTheServerTitlesShowsTheChosenTextAndTheAppInfo() throws Exception {
        phone = Phone.atHome();
        phone.choose("Ohjeet ja hinnat");
        // The wait targets the last expected title, so the whole list is on screen before it is
        // compared.
        String titles = phone.waitForText("Sovelluksen tiedot");
        // Both the order of the titles and the trailing newline are part of the comparison.
        assertEquals("Nimet ja numerot\nPalvelut ja yritykset\nKartat ja reitit\nTallennetut tiedot\nHinnat\nSovelluksen tiedot\n", titles);
        phone.choose("Kartat ja reitit");
        phone.waitForScreen("Kartat ja reitit");
        // The screen text is passed as the assertion message, so a failure shows what was actually
        // on screen.
        assertTrue(phone.screenText(), phone.screenText().startsWith("Hae osoitteella kartta tai kahden osoitteen"));
        phone.command("Takaisin");
        phone.waitForScreen("Ohjeet");
        phone.choose("Sovelluksen tiedot");
        phone.waitForScreen("Sovelluksen tiedot");
        // The expected header is built from the MIDlet's own Name, Version and Vendor properties,
        // so changing any of them needs no edit here.
        assertTrue(phone.screenText().startsWith("Nimi: " + phone.midlet().getAppProperty("MIDlet-Name")
            + "\nVersio: " + phone.midlet().getAppProperty("MIDlet-Version")
            + "\nToimittaja: " + phone.midlet().getAppProperty("MIDlet-Vendor") + "\n"));
    }

    /** The help texts that come after "Peruuta" must not take the user away from the home menu. */
    @Test
    public void cancelWhileTheHelpLoadsGoesHomeAndStaysThere() throws Exception {
        phone = Phone.atHome();
        // Holds back the help reply by 1000 so that it arrives only after Peruuta. The 1500 ms
        // sleep then gives the late reply time to land before the title is checked again.
        phone.server.settings().setProperty("delay.help", "1000");
        phone.choose("Ohjeet ja hinnat");
        phone.waitForScreen("Ohjeet");
        phone.command("Peruuta");
        phone.waitForScreen("ACME - palvelu");
        Thread.sleep(1500);
        assertEquals("ACME - palvelu", phone.title());
    }

    @Test
    public void soitaCallsEachNumberService() throws Exception {
        phone = Phone.atHome();
        phone.choose("02-Numeropalvelut");
        phone.waitForScreen("02-Numeropalvelut");
        // Each pair is the label to focus and the URL expected from Soita. The last pair shows
        // that the space is dropped and the "+" is kept, as in tel:+35820205.
        String[][] numbers = {{"020202", "tel:020202"}, {"020203", "tel:020203"}, {"020208", "tel:020208"},
            {"+358 20205", "tel:+35820205"}};
        for (String[] n : numbers) {
            phone.focus(n[0]);
            phone.command("Soita");
            assertEquals(n[1], phone.waitForPlatformRequest());
        }
    }

    @Test
    public void pricesAndOpeningHoursShowTheServerTexts() throws Exception {
        phone = Phone.atHome();
        phone.choose("02-Numeropalvelut");
        phone.waitForScreen("02-Numeropalvelut");
        phone.choose("Hinnat ja aukioloajat");
        // The wait targets the last entry's text, and the assert then checks that the first entry
        // leads the same string.
        String texts = phone.waitForText("020208 Ulkomaan numeropalvelu\nNumerot ulkomailta. Avoinna ma-pe klo 8-20.\n");
        assertTrue(texts, texts.startsWith("020202 Numeropalvelu\nHenkil\u00f6- ja yritysnumerot"));
        phone.command("Takaisin");
        // After Takaisin, the list screen must show again, with the first number alone on its
        // first line.
        assertTrue(phone.waitForText("Hinnat ja aukioloajat").startsWith("020202\n"));
    }

    @Test
    public void sendToFriendTextsTheAppToTheNumberAndSaysSo() throws Exception {
        phone = Phone.atHome();
        phone.choose("L\u00e4het\u00e4 kaverille");
        phone.waitForScreen("L\u00e4het\u00e4 kaverille");
        dial("0507654321");
        phone.command("L\u00e4het\u00e4 sovellus");
        Alert alert = (Alert) phone.waitForTitle("L\u00e4hetys");
        assertEquals("Sovellus l\u00e4hetetty numeroon 0507654321.", alert.getString());
        Sms sent = phone.server.sentTexts().get(0);
        assertEquals("0507654321", sent.to);
        // The sent text must carry the sender's own number, Phone.NUMBER, right after "Kaverisi".
        assertTrue(sent.text, sent.text.contains("Kaverisi " + Phone.NUMBER));
        phone.command("OK");
        phone.waitForScreen("ACME - palvelu");
    }

    @Test
    public void sendToFriendWithoutANumberAsksForOne() throws Exception {
        phone = Phone.atHome();
        phone.choose("L\u00e4het\u00e4 kaverille");
        phone.waitForScreen("L\u00e4het\u00e4 kaverille");
        phone.command("L\u00e4het\u00e4 sovellus");
        // With the number field empty, the command raises the "Numero" alert instead of sending.
        // After OK the form is back, and the server has recorded no text.
        phone.waitForTitle("Numero");
        phone.command("OK");
        phone.waitForScreen("L\u00e4het\u00e4 kaverille");
        assertEquals(0, phone.server.sentTexts().size());
    }

    @Test
    public void etsiNumeroFillsInTheMobileNumberOfTheFoundPerson() throws Exception {
        phone = Phone.atHome();
        phone.choose("L\u00e4het\u00e4 kaverille");
        phone.waitForScreen("L\u00e4het\u00e4 kaverille");
        phone.command("Etsi numero");
        phone.waitForScreen("Nimet ja numerot");
        phone.type("aino");
        phone.command("Hae");
        phone.waitForText("Kuusiluoto Aino Maria");
        phone.command("L\u00e4het\u00e4 sovellus");
        phone.waitForScreen("L\u00e4het\u00e4 kaverille");
        // Choosing Lähetä sovellus on the search result returns to the form with the found mobile
        // number as the last line of its text.
        assertTrue(phone.screenText(), phone.screenText().endsWith("\n0407311201\n"));
    }
}
