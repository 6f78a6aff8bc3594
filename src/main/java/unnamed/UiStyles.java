/*
 * Builds a fixed catalogue of ItemStyle objects for a javax.microedition.lcdui interface,
 * registers some of them in a shared Hashtable, and resolves which style a widget or a screen
 * gets. Every style is a static final field, so the styles are created in declaration order when
 * the class initializes. The static block at the end then fills styleMap, which resolveStyle and
 * getStyle read and which resolveStyle also writes to as a cache. loadImage keeps a separate image
 * cache, created on first use and keyed by resource path. The remaining statics hold shared UI
 * objects and two Commands.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class UiStyles {
    /**
     * Starts null and is created only when loadImage first stores an image with cache set; until
     * then every lookup skips it. Keys are the exact path strings passed to loadImage, so one
     * resource named by two different strings is loaded and stored twice.
     */
    public static Hashtable imageCache;
    /**
     * A medium system font. Most styles below build their own small font through Font.getFont,
     * while defaultStyle, tabBar, iconStyle, noTitle, keyReaderFocused and the screen-level styles
     * reuse this one.
     */
    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Both are null references, so passing them is the same as passing null; the styles below
     * write null directly where they want neither.
     */
    public static final Background defaultBackground = null;
    public static final Border defaultBorder = null;
    /**
     * The final fallback of resolveStyle and getStyle. Every style here passes nineteen arguments
     * in the same order: ten ints, an eleventh int often written in hex such as 0x0800, a
     * six-digit hex int, a Font, a background, a border, a resource path or null, a name string,
     * then a short array and an Object array. Those two arrays are either both null or of equal
     * length, with each Object at the index of its key. Keep that shape when adding a style.
     */
    public static final ItemStyle defaultStyle = new ItemStyle(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0x000000, defaultFont, defaultBackground, defaultBorder, null, "default", null, null);
    /**
     * The first of the styles whose twelfth argument is 0xFFFFFF rather than 0x000000. It differs
     * from mediaScreenCompany, mediaScreenFacts, mediaScreenShort and mediaScreenCompanyHeader
     * only in its name string.
     */
    public static final ItemStyle mediaScreenKampanja = new ItemStyle(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0xFFFFFF, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "mediascreen_kampanja", null, null);
    /**
     * Also stored in styleMap under its own name string, so a widget whose typeName equals that
     * string resolves to it through the bare-type lookup in resolveStyle.
     */
    public static final ItemStyle routeListStartPoint = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "kartatjareititroutelistscreen_alkupiste", null, null);
    /**
     * The only style that carries key 35, paired index for index with a single Integer in the
     * Object array.
     */
    public static final ItemStyle tickerStyle = new ItemStyle(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), null, null, null, "fonectaticker", new short[]{35}, new Object[]{new Integer(3)});
    public static final ItemStyle mediaScreenTitle = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0xFFFFFF, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), null, null, null, "mediascreen_title", null, null);
    public static final ItemStyle mediaScreenCompany = new ItemStyle(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0xFFFFFF, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "mediascreen_yhti", null, null);
    /**
     * textScreenTopic and textScreenText differ only in font style, bold against plain, and in
     * their names.
     */
    public static final ItemStyle textScreenTopic = new ItemStyle(0, 0, 0, 0, 3, 3, 3, 3, 3, 3, 0, 0xFFFFFF, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), null, null, null, "textscreentopic", null, null);
    public static final ItemStyle textScreenText = new ItemStyle(0, 0, 0, 0, 3, 3, 3, 3, 3, 3, 0, 0xFFFFFF, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "textscreentext", null, null);
    /**
     * nameNumberListHeader and servicesListTitle are identical apart from their names, and both
     * use 0xEEEEEE as the twelfth argument.
     */
    public static final ItemStyle nameNumberListHeader = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0xEEEEEE, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "nimetjanumerotlistscreen_header", null, null);
    public static final ItemStyle nameNumberInputNumber = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "nimetjanumerotscreen_syotanumero", null, null);
    public static final ItemStyle routeSelectTitle = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "kartatjareititrouteselectscreen_title", null, null);
    public static final ItemStyle routeInput = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "kartatjareititscreen_rsyota", null, null);
    /**
     * Text-field pattern. This argument list, with key 29 paired with ItemStyle.TRUE, recurs in
     * each style whose name ends in textfield. sendMidletInputField and the two services text
     * fields also add key 1 with squareFocused in front of it.
     */
    public static final ItemStyle nameNumberTextField = new ItemStyle(0, 0, 0, 1, 6, 5, 2, 1, 1, 1, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "nimetjanumerotscreen_inputtextfield", new short[]{29}, new Object[]{ItemStyle.TRUE});
    /**
     * A bold form of the common argument list of twos. servicesListAnswer, routeListPage,
     * routeEndPoint, routeStartPoint, servicesMultipleSelect and multipleHitsSelect match it apart
     * from the name.
     */
    public static final ItemStyle nameNumberListAnswer = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), null, null, null, "nimetjanumerotlistscreen_vastaus", null, null);
    public static final ItemStyle mediaScreenFacts = new ItemStyle(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0xFFFFFF, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "mediascreen_facts", null, null);
    public static final ItemStyle replaceScreenReplace = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "replacescreen_korvaa", null, null);
    public static final ItemStyle routeListPage = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), null, null, null, "kartatjareititroutelistscreen_sivu", null, null);
    public static final ItemStyle sendMidletText = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "sendmidletscreen_text", null, null);
    public static final ItemStyle saveScreenNameTextField = new ItemStyle(0, 0, 0, 1, 6, 5, 2, 1, 1, 1, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "savescreen_nimitextfield", new short[]{29}, new Object[]{ItemStyle.TRUE});
    /**
     * Boxed heading pattern. The hex value 0x0800 together with a ColorBackground and a
     * ColorBorder built from the same arguments recurs in the other mediaScreen title styles and
     * in mediaScreenKeyInfo; mediaScreenLogo uses it with 0x0803. Each new expression creates its
     * own background and border objects, so none of them are shared between styles.
     */
    public static final ItemStyle mediaScreenMoreInfoTitle = new ItemStyle(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0x0800, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), new ColorBackground(0xFFFFFF), new ColorBorder(0xE78EA3, 1), null, "mediascreen_lisatiedot_title", null, null);
    public static final ItemStyle savedHeader = new ItemStyle(0, 0, 2, 1, 5, 5, 1, 1, 1, 1, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), null, null, null, "tallennetutscreen_header", null, null);
    public static final ItemStyle mediaScreenShort = new ItemStyle(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0xFFFFFF, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "mediascreen_lyht", null, null);
    public static final ItemStyle routeEndPlaceNameTextField = new ItemStyle(0, 0, 0, 1, 6, 5, 2, 1, 1, 1, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "kartatjareititscreen_lppaikannimitextfield", new short[]{29}, new Object[]{ItemStyle.TRUE});
    public static final ItemStyle mediaScreenCompanyHeader = new ItemStyle(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0xFFFFFF, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "mediascreen_yhtiheader", null, null);
    public static final ItemStyle savedNoInfo = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "tallennetutscreen_eitietoja", null, null);
    public static final ItemStyle mediaScreenFinderTitle = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0xFFFFFF, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), null, null, null, "mediascreenfinder_title", null, null);
    public static final ItemStyle mediaScreenGoToMap = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0xFFFFFF, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "mediascreen_siirrykartalle", null, null);
    public static final ItemStyle renameScreenNameTextField = new ItemStyle(0, 0, 0, 1, 6, 5, 2, 1, 1, 1, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "renamescreen_nimitextfield", new short[]{29}, new Object[]{ItemStyle.TRUE});
    /**
     * menuItem and menuFocused differ only in the twelfth argument (0x000000 here, 0xFFFFFF there)
     * and in their names.
     */
    public static final ItemStyle menuItem = new ItemStyle(0, 0, 2, 0, 5, 2, 2, 2, 2, 2, 0x0801, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "menuitem", null, null);
    public static final ItemStyle routeScreenInput = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "kartatjareititscreen_syota", null, null);
    public static final ItemStyle routeListEndPoint = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "kartatjareititroutelistscreen_loppupiste", null, null);
    public static final ItemStyle mediaScreenLink = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0xFFFFFF, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "mediascreen_link", null, null);
    public static final ItemStyle nameNumberListItem = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "nimetjanumerotlistscreen_item", null, null);
    public static final ItemStyle routeEndAddressTextField = new ItemStyle(0, 0, 0, 1, 6, 5, 2, 1, 1, 1, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "kartatjareititscreen_lpkatuosoitetextfield", new short[]{29}, new Object[]{ItemStyle.TRUE});
    public static final ItemStyle routeEndPoint = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), null, null, null, "kartatjareititscreen_loppupiste", null, null);
    /**
     * 16777215 is the decimal form of 0xFFFFFF, the same value the other ColorBackground calls
     * write in hex, and the twelfth argument 0 likewise equals 0x000000. Key 47 appears only in
     * this style.
     */
    public static final ItemStyle tabBar = new ItemStyle(0, 0, 0, 0, 1, 1, 1, 2, 1, 1, 0x0800, 0, defaultFont, new ColorBackground(16777215), null, null, "tabbar", new short[]{47}, new Object[]{new Integer(0)});
    public static final ItemStyle mediaScreenOpeningHoursTitle = new ItemStyle(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0x0800, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), new ColorBackground(0xFFFFFF), new ColorBorder(0xE78EA3, 1), null, "mediascreen_aukioloajat_title", null, null);
    public static final ItemStyle mediaScreenBrands = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0xFFFFFF, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "mediascreen_tuotemerkit", null, null);
    public static final ItemStyle mediaScreenLinkHeader = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0xFFFFFF, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "mediascreen_linkheader", null, null);
    public static final ItemStyle mediaScreenKeyInfo = new ItemStyle(0, 0, 0, 0, 21, 1, 1, 1, 1, 1, 0x0800, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), new ColorBackground(0xFFFFFF), new ColorBorder(0xE78EA3, 1), null, "mediascreen_avaintiedotots", null, null);
    public static final ItemStyle servicesListItem = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "palvelutjayrityksetlistscreen_item", null, null);
    public static final ItemStyle mediaScreenMapTitle = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0x0800, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), new ColorBackground(0xFFFFFF), new ColorBorder(0xE78EA3, 1), null, "mediascreen_kartta_title", null, null);
    public static final ItemStyle servicesMultipleSelect = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), null, null, null, "palvelutjayrityksetscreenmultiple_valitse", null, null);
    public static final ItemStyle mediaScreenIndustries = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0xFFFFFF, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "mediascreen_toimialat", null, null);
    public static final ItemStyle routeStreetAddressTextField = new ItemStyle(0, 0, 0, 1, 6, 5, 2, 1, 1, 1, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "kartatjareititscreen_katuosoitetextfield", new short[]{29}, new Object[]{ItemStyle.TRUE});
    public static final ItemStyle mediaScreenFinderItem = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0xFFFFFF, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "mediascreenfinder_item", null, null);
    public static final ItemStyle renameScreenInput = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "renamescreen_syota", null, null);
    public static final ItemStyle saveScreenInput = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "savescreen_syotasave", null, null);
    public static final ItemStyle replaceScreenName = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "replacescreen_name", null, null);
    public static final ItemStyle mediaScreenOpen = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0xFFFFFF, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "mediascreen_auki", null, null);
    public static final ItemStyle routeStartAddressTextField = new ItemStyle(0, 0, 0, 1, 6, 5, 2, 1, 1, 1, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "kartatjareititscreen_apkatuosoitetextfield", new short[]{29}, new Object[]{ItemStyle.TRUE});
    /**
     * Key 7 also appears in iconStyle. There it is paired with Integer 0 and here with Integer 2,
     * and the two styles differ in most other arguments as well.
     */
    public static final ItemStyle mediaScreenLogo = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0x0803, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), new ColorBackground(0xFFFFFF), new ColorBorder(0xE78EA3, 1), null, "mediascreen_logo", new short[]{7}, new Object[]{new Integer(2)});
    public static final ItemStyle multipleHitsSelect = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), null, null, null, "kartatjareititmultiplehitsscreen_valitse", null, null);
    /**
     * titleStyle and centerTitle have identical arguments apart from the name, and the titles with
     * a resource path reuse them too. They are still separate objects, so changing titleStyle's
     * arguments leaves centerTitle unchanged.
     */
    public static final ItemStyle titleStyle = new ItemStyle(0, 0, 0, 0, 4, 4, 1, 1, 4, 4, 0x0833, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), new ColorBackground(0xFFFFFF), new ColorBorder(0xE78EA3, 1), null, "title", null, null);
    public static final ItemStyle mapInfoNearestServices = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "kartatjareititmapinfoscreen_lahimmatpalvelut", null, null);
    public static final ItemStyle mediaScreenInfo = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0xFFFFFF, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "mediascreen_info", null, null);
    public static final ItemStyle routeStartPlaceNameTextField = new ItemStyle(0, 0, 0, 1, 6, 5, 2, 1, 1, 1, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "kartatjareititscreen_appaikannimitextfield", new short[]{29}, new Object[]{ItemStyle.TRUE});
    public static final ItemStyle servicesListAnswer = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), null, null, null, "palvelutjayrityksetlistscreen_vastaus", null, null);
    public static final ItemStyle mediaScreenLinksTitle = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0x0800, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), new ColorBackground(0xFFFFFF), new ColorBorder(0xE78EA3, 1), null, "mediascreen_linkit_title", null, null);
    public static final ItemStyle mediaScreenPayment = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0xFFFFFF, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "mediascreen_mako", null, null);
    public static final ItemStyle routePlaceNameTextField = new ItemStyle(0, 0, 0, 1, 6, 5, 2, 1, 1, 1, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "kartatjareititscreen_paikannimitextfield", new short[]{29}, new Object[]{ItemStyle.TRUE});
    /**
     * inactiveTab and activeTab differ only in the twelfth argument and the name. Each builds its
     * own RoundRectBackground from the same three arguments.
     */
    public static final ItemStyle inactiveTab = new ItemStyle(1, 1, 0, 0, 6, 4, 3, 3, 1, 1, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), new RoundRectBackground(0xDC1043, 5, 5), null, null, "inactivetab", null, null);
    public static final ItemStyle mediaScreenCampaignsTitle = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0x0800, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), new ColorBackground(0xFFFFFF), new ColorBorder(0xE78EA3, 1), null, "mediascreen_kampanjat_title", null, null);
    public static final ItemStyle mediaScreenPaymentCardsTitle = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0x0800, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), new ColorBackground(0xFFFFFF), new ColorBorder(0xE78EA3, 1), null, "mediascreen_maksukortit_title", null, null);
    public static final ItemStyle replaceScreenMaxed = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "replacescreen_maxed", null, null);
    public static final ItemStyle routeStartPoint = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), null, null, null, "kartatjareititscreen_alkupiste", null, null);
    public static final ItemStyle activeTab = new ItemStyle(1, 1, 0, 0, 6, 4, 3, 3, 1, 1, 0, 0xFFFFFF, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), new RoundRectBackground(0xDC1043, 5, 5), null, null, "activetab", null, null);
    public static final ItemStyle mediaScreenIndustriesTitle = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0x0800, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), new ColorBackground(0xFFFFFF), new ColorBorder(0xE78EA3, 1), null, "mediascreen_toimialat_title", null, null);
    public static final ItemStyle routeListLength = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "kartatjareititroutelistscreen_reitinpituus", null, null);
    public static final ItemStyle servicesListTitle = new ItemStyle(0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0xEEEEEE, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "palvelutjayrityksetlistscreen_title", null, null);
    public static final ItemStyle labelStyle = new ItemStyle(0, 0, 0, 0, 2, 2, 3, 2, 2, 2, 1, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "label", null, null);
    /**
     * An alias, not a copy. defaultItemStyle and labelStyle are one object, and because both are
     * final they always stay the same reference.
     */
    public static final ItemStyle defaultItemStyle = labelStyle;
    public static final ItemStyle focusedStyle = new ItemStyle(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), null, null, null, "focused", new short[]{29}, new Object[]{ItemStyle.TRUE});
    public static final ItemStyle iconStyle = new ItemStyle(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x000000, defaultFont, null, null, null, "icon", new short[]{7}, new Object[]{new Integer(0)});
    public static final ItemStyle centerTitle = new ItemStyle(0, 0, 0, 0, 4, 4, 1, 1, 4, 4, 0x0833, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), new ColorBackground(0xFFFFFF), new ColorBorder(0xE78EA3, 1), null, "centertitle", null, null);
    /**
     * Most item and screen styles below reference this style as the value for key 1, so it must
     * stay declared above them. Static finals initialize top to bottom, and a qualified reference
     * such as UiStyles.defaultScreenFocused from an earlier field would read null. It is also
     * stored in styleMap under the string "1".
     */
    public static final ItemStyle defaultScreenFocused = new ItemStyle(0, 0, 0, 1, 2, 0, 1, 1, 1, 1, 0x0831, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), new GradientBox(0xFFFFFF, 0xE78EA3, 0), null, null, "defaultscreenfocused", new short[]{29}, new Object[]{ItemStyle.TRUE});
    /**
     * Focused menu pattern: a bold font, a ColorBackground, key 29 with TRUE, and the same
     * resource path as its plain counterpart menuNjan, which points back here through key 1. The
     * other focused menu styles repeat this form with their own paths; menu02npFocused differs
     * only in its seventh int.
     */
    public static final ItemStyle menuNjanFocused = new ItemStyle(0, 0, 0, 1, 5, 0, 1, 1, 1, 1, 0x0801, 0xFFFFFF, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), new ColorBackground(0xDC1043), null, "/menu_njan.png", "menuscreen_njan_f", new short[]{29}, new Object[]{ItemStyle.TRUE});
    /**
     * A heading with a resource path, identical to titleStyle apart from the path and the name.
     * helpTitle, savedTitle, sendMidletTitle and the route, services and map-info titles follow
     * the same form with their own paths.
     */
    public static final ItemStyle call02Title = new ItemStyle(0, 0, 0, 0, 4, 4, 1, 1, 4, 4, 0x0833, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), new ColorBackground(0xFFFFFF), new ColorBorder(0xE78EA3, 1), "/02_np.png", "call02_title", null, null);
    public static final ItemStyle menuKjarFocused = new ItemStyle(0, 0, 0, 1, 5, 0, 1, 1, 1, 1, 0x0801, 0xFFFFFF, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), new ColorBackground(0xDC1043), null, "/menu_kjar.png", "menuscreen_kjar_f", new short[]{29}, new Object[]{ItemStyle.TRUE});
    public static final ItemStyle logoTitle = new ItemStyle(0, 0, 0, 0, 4, 4, 1, 1, 4, 4, 0x0833, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), new ColorBackground(0xFFFFFF), new ColorBorder(0xE78EA3, 1), "/logo.png", "logotitle", null, null);
    public static final ItemStyle menuTtFocused = new ItemStyle(0, 0, 0, 1, 5, 0, 1, 1, 1, 1, 0x0801, 0xFFFFFF, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), new ColorBackground(0xDC1043), null, "/menu_tt.png", "menuscreen_tt_f", new short[]{29}, new Object[]{ItemStyle.TRUE});
    public static final ItemStyle nameNumberTitle = new ItemStyle(0, 0, 0, 0, 4, 4, 1, 1, 4, 4, 0x0833, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), new ColorBackground(0xFFFFFF), new ColorBorder(0xE78EA3, 1), "/njan.png", "nimetjanumerotscreen_title", null, null);
    public static final ItemStyle routeListTitle = new ItemStyle(0, 0, 0, 0, 4, 4, 1, 1, 4, 4, 0x0833, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), new ColorBackground(0xFFFFFF), new ColorBorder(0xE78EA3, 1), "/kjar.png", "kartatjareititroutelistscreen_title", null, null);
    public static final ItemStyle servicesListScreenTitle = new ItemStyle(0, 0, 0, 0, 4, 4, 1, 1, 4, 4, 0x0833, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), new ColorBackground(0xFFFFFF), new ColorBorder(0xE78EA3, 1), "/pjay.png", "palvelutjayrityksetlistscreen_screentitle", null, null);
    public static final ItemStyle menuPjayFocused = new ItemStyle(0, 0, 0, 1, 5, 0, 1, 1, 1, 1, 0x0801, 0xFFFFFF, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), new ColorBackground(0xDC1043), null, "/menu_pjay.png", "menuscreen_pjay_f", new short[]{29}, new Object[]{ItemStyle.TRUE});
    public static final ItemStyle menuScreenFocused = new ItemStyle(0, 0, 0, 1, 5, 0, 1, 1, 1, 1, 0x0801, 0xFFFFFF, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), new ColorBackground(0xDC1043), null, null, "menuscreenfocused", new short[]{29}, new Object[]{ItemStyle.TRUE});
    public static final ItemStyle servicesMultipleTitle = new ItemStyle(0, 0, 0, 0, 4, 4, 1, 1, 4, 4, 0x0833, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), new ColorBackground(0xFFFFFF), new ColorBorder(0xE78EA3, 1), "/pjay.png", "palvelutjayrityksetscreenmultiple_title", null, null);
    /**
     * Must stay above servicesFastChoiceFocused and squareFocused, which hold it as the value for
     * key 3. It is also the styleMap entry for the string "0".
     */
    public static final ItemStyle whiteLabel = new ItemStyle(0, 0, 0, 0, 1, 1, 3, 0, 1, 1, 1, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), new ColorBackground(0xFFFFFF), new ColorBorder(0x000000, 1), null, "whitelabel", null, null);
    public static final ItemStyle routeSelectScreenTitle = new ItemStyle(0, 0, 0, 0, 4, 4, 1, 1, 4, 4, 0x0833, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), new ColorBackground(0xFFFFFF), new ColorBorder(0xE78EA3, 1), "/kjar.png", "kartatjareititrouteselectscreen_screentitle", null, null);
    public static final ItemStyle menu02npFocused = new ItemStyle(0, 0, 0, 1, 5, 0, 3, 1, 1, 1, 0x0801, 0xFFFFFF, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), new ColorBackground(0xDC1043), null, "/menu_02_np.png", "menuscreen_02np_f", new short[]{29}, new Object[]{ItemStyle.TRUE});
    /**
     * The first eleven ints are all 0, and it has no background, border, path or keys.
     * mediaScreen, mediaScreenFinder and gameCanvas put it under key 2, where the other screens
     * put a heading style.
     */
    public static final ItemStyle noTitle = new ItemStyle(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x000000, defaultFont, null, null, null, "notitle", null, null);
    public static final ItemStyle helpTitle = new ItemStyle(0, 0, 0, 0, 4, 4, 1, 1, 4, 4, 0x0833, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), new ColorBackground(0xFFFFFF), new ColorBorder(0xE78EA3, 1), "/o.png", "ohjeetscreen_title", null, null);
    public static final ItemStyle routeTitle = new ItemStyle(0, 0, 0, 0, 4, 4, 1, 1, 4, 4, 0x0833, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), new ColorBackground(0xFFFFFF), new ColorBorder(0xE78EA3, 1), "/kjar.png", "kartatjareititscreen_title", null, null);
    public static final ItemStyle servicesTitle = new ItemStyle(0, 0, 0, 0, 4, 4, 1, 1, 4, 4, 0x0833, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), new ColorBackground(0xFFFFFF), new ColorBorder(0xE78EA3, 1), "/pjay.png", "palvelutjayrityksetscreen_title", null, null);
    public static final ItemStyle mapInfoTitle = new ItemStyle(0, 0, 0, 0, 4, 4, 1, 1, 4, 4, 0x0833, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), new ColorBackground(0xFFFFFF), new ColorBorder(0xE78EA3, 1), "/kjar.png", "kartatjareititmapinfoscreen_title", null, null);
    public static final ItemStyle savedTitle = new ItemStyle(0, 0, 0, 0, 4, 4, 1, 1, 4, 4, 0x0833, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), new ColorBackground(0xFFFFFF), new ColorBorder(0xE78EA3, 1), "/tt.png", "tallennetutscreen_title", null, null);
    /**
     * Matches noTitle argument for argument apart from the name. nameNumberListScreen and
     * servicesListScreen hold it under key 1, and so does keyReaderStyle.
     */
    public static final ItemStyle keyReaderFocused = new ItemStyle(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x000000, defaultFont, null, null, null, "keyreaderfocused", null, null);
    public static final ItemStyle multipleHitsTitle = new ItemStyle(0, 0, 0, 0, 4, 4, 1, 1, 4, 4, 0x0833, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), new ColorBackground(0xFFFFFF), new ColorBorder(0xE78EA3, 1), "/kjar.png", "kartatjareititmultiplehitsscreen_title", null, null);
    /**
     * Declared before menu, which needs it as its key 1 value.
     */
    public static final ItemStyle menuFocused = new ItemStyle(0, 0, 2, 0, 5, 2, 2, 2, 2, 2, 0x0801, 0xFFFFFF, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "menufocused", null, null);
    public static final ItemStyle menuLkFocused = new ItemStyle(0, 0, 0, 1, 5, 0, 1, 1, 1, 1, 0x0801, 0xFFFFFF, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), new ColorBackground(0xDC1043), null, "/menu_lk.png", "menuscreen_lk_f", new short[]{29}, new Object[]{ItemStyle.TRUE});
    public static final ItemStyle menuHelpFocused = new ItemStyle(0, 0, 0, 1, 5, 0, 1, 1, 1, 1, 0x0801, 0xFFFFFF, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), new ColorBackground(0xDC1043), null, "/menu_o.png", "menuscreen_ohjeet_f", new short[]{29}, new Object[]{ItemStyle.TRUE});
    public static final ItemStyle sendMidletTitle = new ItemStyle(0, 0, 0, 0, 4, 4, 1, 1, 4, 4, 0x0833, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), new ColorBackground(0xFFFFFF), new ColorBorder(0xE78EA3, 1), "/lk.png", "sendmidletscreen_title", null, null);
    /**
     * One of two styles with three keys. Its Object array mixes value types by key: a path string
     * for 13, an Integer for 15 and a style for 3. Those keys carry the same types in
     * squareFocused and servicesFastChoiceGroup. servicesScreen uses this style as its key 1
     * value.
     */
    public static final ItemStyle servicesFastChoiceFocused = new ItemStyle(0, 0, 0, 0, 3, 5, 1, 1, 1, 1, 0x0801, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), new ColorBackground(0xFFFFFF), new ColorBorder(0xFFFFFF, 2), null, "palvelutjayrityksetscreen_fastchoicegroup_focused", new short[]{13, 15, 3}, new Object[]{"/n_v.png", new Integer(0xFFFFFF), whiteLabel});
    /**
     * Has the same GradientBox arguments as defaultScreenFocused, but carries keys 15 and 3 where
     * that style has 29. It is the key 1 value for nameNumberScreen, routeScreen, saveScreen,
     * renameScreen, sendMidletScreen and callNumbersList, and for the three text fields that add
     * key 1.
     */
    public static final ItemStyle squareFocused = new ItemStyle(0, 0, 0, 1, 3, 5, 2, 1, 1, 1, 0x0831, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), new GradientBox(0xFFFFFF, 0xE78EA3, 0), null, null, "squarefocused", new short[]{15, 3}, new Object[]{new Integer(0xEEEEEE), whiteLabel});
    /**
     * Item pattern. This argument list, with key 1 pointing at defaultScreenFocused, repeats for
     * the route, saved, help, services and map-info items, kukasoittiUpdate and
     * defaultScreenButton. multipleHitsCity, mapInfoCity, routeListApTitle and
     * routeListEndPlaceTitle differ only in using 0xEEEEEE as the twelfth argument.
     */
    public static final ItemStyle call02ScreenItem = new ItemStyle(0, 0, 0, 1, 2, 0, 1, 1, 1, 1, 0x0831, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "call02screen_item", new short[]{1}, new Object[]{defaultScreenFocused});
    /**
     * Screen pattern: a ColorBackground, key 2 holding a heading style and key 1 holding another
     * style, with both referenced styles declared above. routeScreen departs from this list in
     * several of its ints.
     */
    public static final ItemStyle routeSelectScreen = new ItemStyle(0, 0, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0x000000, defaultFont, new ColorBackground(0xDC1043), null, null, "kartatjareititrouteselectscreen", new short[]{2, 1}, new Object[]{routeSelectScreenTitle, defaultScreenFocused});
    public static final ItemStyle sendMidletInputField = new ItemStyle(0, 0, 0, 1, 6, 5, 2, 1, 1, 1, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "sendmidletscreen_inputfield", new short[]{1, 29}, new Object[]{squareFocused, ItemStyle.TRUE});
    public static final ItemStyle routeListScreen = new ItemStyle(0, 0, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0x000000, defaultFont, new ColorBackground(0xDC1043), null, null, "kartatjareititroutelistscreen", new short[]{2, 1}, new Object[]{routeListTitle, defaultScreenFocused});
    public static final ItemStyle replaceScreen = new ItemStyle(0, 0, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0x000000, defaultFont, new ColorBackground(0xDC1043), null, null, "replacescreen", new short[]{2, 1}, new Object[]{centerTitle, defaultScreenFocused});
    public static final ItemStyle mapInfoNearestServicesTitle = new ItemStyle(0, 0, 0, 1, 2, 0, 1, 1, 1, 1, 0x0831, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "kartatjareititmapinfoscreen_lahimmatpalvelut_title", new short[]{1}, new Object[]{defaultScreenFocused});
    /**
     * The only style with a ShadowBorder, with a first int of 2, or with key 16, which carries an
     * Integer here.
     */
    public static final ItemStyle menu = new ItemStyle(2, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), new GradientBox(0xE78EA3, 0xE01447, 0), new ShadowBorder(0xEEEEEE, 3), null, "menu", new short[]{1, 16}, new Object[]{menuFocused, new Integer(0xDC1043)});
    public static final ItemStyle servicesListScreen = new ItemStyle(0, 0, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0x000000, defaultFont, new ColorBackground(0xDC1043), null, null, "palvelutjayrityksetlistscreen", new short[]{2, 1}, new Object[]{servicesListScreenTitle, keyReaderFocused});
    public static final ItemStyle routeListItem = new ItemStyle(0, 0, 0, 1, 2, 0, 1, 1, 1, 1, 0x0831, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "kartatjareititroutelistscreen_routeitem", new short[]{1}, new Object[]{defaultScreenFocused});
    /**
     * Lists key 1 before key 2, the reverse of the other screens. The Object array follows the
     * same order, so menuScreenFocused stays beside 1 and logoTitle beside 2.
     */
    public static final ItemStyle menuScreen = new ItemStyle(0, 0, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0x000000, defaultFont, new ColorBackground(0xDC1043), null, null, "menuscreen", new short[]{1, 2}, new Object[]{menuScreenFocused, logoTitle});
    public static final ItemStyle multipleHitsCity = new ItemStyle(0, 0, 0, 1, 2, 0, 1, 1, 1, 1, 0x0831, 0xEEEEEE, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "kartatjareititmultiplehitsscreen_city", new short[]{1}, new Object[]{defaultScreenFocused});
    /**
     * Plain menu entry. It shares its path with menuLkFocused, which it references through key 1,
     * and uses a plain font with no background where the focused form has a bold font and a
     * ColorBackground. The other plain menu entries below follow the same pairing.
     */
    public static final ItemStyle menuLk = new ItemStyle(0, 0, 0, 1, 5, 0, 1, 1, 1, 1, 0x0831, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, "/menu_lk.png", "menuscreen_lk", new short[]{1}, new Object[]{menuLkFocused});
    public static final ItemStyle helpScreen = new ItemStyle(0, 0, 1, 0, 0, 0, 3, 3, 3, 3, 1, 0x000000, defaultFont, new ColorBackground(0xDC1043), null, null, "ohjeetscreen", new short[]{2, 1}, new Object[]{helpTitle, defaultScreenFocused});
    public static final ItemStyle routeListApTitle = new ItemStyle(0, 0, 0, 1, 2, 0, 1, 1, 1, 1, 0x0831, 0xEEEEEE, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "kartatjareititroutelistscreen_aptitle", new short[]{1}, new Object[]{defaultScreenFocused});
    /**
     * Shares key 13's path with servicesFastChoiceFocused, which it holds under key 1, and uses
     * the same ColorBorder arguments. Its key 15 Integer and its ColorBackground argument differ:
     * 0xDC1043 against 0xFFFFFF.
     */
    public static final ItemStyle servicesFastChoiceGroup = new ItemStyle(0, 0, 0, 0, 3, 5, 1, 1, 1, 1, 0x0801, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), new ColorBackground(0xDC1043), new ColorBorder(0xFFFFFF, 2), null, "palvelutjayrityksetscreen_fastchoicegroup", new short[]{1, 13, 15}, new Object[]{servicesFastChoiceFocused, "/n_v.png", new Integer(0xDC1043)});
    public static final ItemStyle savedScreen = new ItemStyle(0, 0, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0x000000, defaultFont, new ColorBackground(0xDC1043), null, null, "tallennetutscreen", new short[]{2, 1}, new Object[]{savedTitle, defaultScreenFocused});
    public static final ItemStyle menuNjan = new ItemStyle(0, 0, 0, 1, 5, 0, 1, 1, 1, 1, 0x0831, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, "/menu_njan.png", "menuscreen_njan", new short[]{1}, new Object[]{menuNjanFocused});
    public static final ItemStyle mapInfoScreen = new ItemStyle(0, 0, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0x000000, defaultFont, new ColorBackground(0xDC1043), null, null, "kartatjareititmapinfoscreen", new short[]{2, 1}, new Object[]{mapInfoTitle, defaultScreenFocused});
    public static final ItemStyle menuTt = new ItemStyle(0, 0, 0, 1, 5, 0, 1, 1, 1, 1, 0x0831, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, "/menu_tt.png", "menuscreen_tt", new short[]{1}, new Object[]{menuTtFocused});
    public static final ItemStyle savedName = new ItemStyle(0, 0, 0, 1, 2, 0, 1, 1, 1, 1, 0x0831, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "tallennetutscreen_name", new short[]{1}, new Object[]{defaultScreenFocused});
    public static final ItemStyle helpItem = new ItemStyle(0, 0, 0, 1, 2, 0, 1, 1, 1, 1, 0x0831, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "ohjeetscreen_item", new short[]{1}, new Object[]{defaultScreenFocused});
    public static final ItemStyle servicesMultipleScreen = new ItemStyle(0, 0, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0x000000, defaultFont, new ColorBackground(0xDC1043), null, null, "palvelutjayrityksetscreenmultiple", new short[]{2, 1}, new Object[]{servicesMultipleTitle, defaultScreenFocused});
    public static final ItemStyle servicesScreen = new ItemStyle(0, 0, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0x000000, defaultFont, new ColorBackground(0xDC1043), null, null, "palvelutjayrityksetscreen", new short[]{2, 1}, new Object[]{servicesTitle, servicesFastChoiceFocused});
    public static final ItemStyle nameNumberScreen = new ItemStyle(0, 0, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0x000000, defaultFont, new ColorBackground(0xDC1043), null, null, "nimetjanumerotscreen", new short[]{2, 1}, new Object[]{nameNumberTitle, squareFocused});
    public static final ItemStyle multipleHitsScreen = new ItemStyle(0, 0, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0x000000, defaultFont, new ColorBackground(0xDC1043), null, null, "kartatjareititmultiplehitsscreen", new short[]{2, 1}, new Object[]{multipleHitsTitle, defaultScreenFocused});
    public static final ItemStyle mediaScreenFinder = new ItemStyle(0, 0, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0x000000, defaultFont, new ColorBackground(0xDC1043), null, null, "mediascreenfinder", new short[]{2, 1}, new Object[]{noTitle, defaultScreenFocused});
    /**
     * Holds keyReaderFocused under key 1; the two share the same all-zero ints.
     */
    public static final ItemStyle keyReaderStyle = new ItemStyle(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x000000, defaultFont, null, null, null, "keyreaderstyle", new short[]{1}, new Object[]{keyReaderFocused});
    public static final ItemStyle servicesPlaceNameTextField = new ItemStyle(0, 0, 0, 1, 6, 5, 2, 1, 1, 1, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "palvelutjayrityksetscreen_paikannimitextfield", new short[]{1, 29}, new Object[]{squareFocused, ItemStyle.TRUE});
    public static final ItemStyle callNumbersList = new ItemStyle(0, 0, 1, 0, 0, 0, 3, 3, 3, 3, 1, 0x000000, defaultFont, new ColorBackground(0xDC1043), null, null, "callnumberslist", new short[]{2, 1}, new Object[]{centerTitle, squareFocused});
    public static final ItemStyle routeSelectItem = new ItemStyle(0, 0, 0, 1, 2, 0, 1, 1, 1, 1, 0x0831, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "kartatjareititrouteselectscreen_item", new short[]{1}, new Object[]{defaultScreenFocused});
    public static final ItemStyle renameScreen = new ItemStyle(0, 0, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0x000000, defaultFont, new ColorBackground(0xDC1043), null, null, "renamescreen", new short[]{2, 1}, new Object[]{centerTitle, squareFocused});
    public static final ItemStyle mediaScreen = new ItemStyle(0, 0, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0x000000, defaultFont, new ColorBackground(0xDC1043), null, null, "mediascreen", new short[]{2, 1}, new Object[]{noTitle, defaultScreenFocused});
    public static final ItemStyle routeScreen = new ItemStyle(0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0x000000, defaultFont, new ColorBackground(0xDC1043), null, null, "kartatjareititscreen", new short[]{2, 1}, new Object[]{routeTitle, squareFocused});
    public static final ItemStyle menu02np = new ItemStyle(0, 0, 0, 1, 5, 0, 3, 1, 1, 1, 0x0831, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, "/menu_02_np.png", "menuscreen_02np", new short[]{1}, new Object[]{menu02npFocused});
    public static final ItemStyle menuKjar = new ItemStyle(0, 0, 0, 1, 5, 0, 1, 1, 1, 1, 0x0831, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, "/menu_kjar.png", "menuscreen_kjar", new short[]{1}, new Object[]{menuKjarFocused});
    public static final ItemStyle menuHelp = new ItemStyle(0, 0, 0, 1, 5, 0, 1, 1, 1, 1, 0x0831, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, "/menu_o.png", "menuscreen_ohjeet", new short[]{1}, new Object[]{menuHelpFocused});
    public static final ItemStyle servicesSearchTextField = new ItemStyle(0, 0, 0, 1, 6, 5, 2, 1, 1, 1, 0, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "palvelutjayrityksetscreen_hakusanatextfield", new short[]{1, 29}, new Object[]{squareFocused, ItemStyle.TRUE});
    public static final ItemStyle servicesMultipleItem = new ItemStyle(0, 0, 0, 1, 2, 0, 1, 1, 1, 1, 0x0831, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "palvelutjayrityksetscreenmultiple_item", new short[]{1}, new Object[]{defaultScreenFocused});
    public static final ItemStyle mapInfoCity = new ItemStyle(0, 0, 0, 1, 2, 0, 1, 1, 1, 1, 0x0831, 0xEEEEEE, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "kartatjareititmapinfoscreen_city", new short[]{1}, new Object[]{defaultScreenFocused});
    public static final ItemStyle saveScreen = new ItemStyle(0, 0, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0x000000, defaultFont, new ColorBackground(0xDC1043), null, null, "savescreen", new short[]{2, 1}, new Object[]{centerTitle, squareFocused});
    public static final ItemStyle routeListEndPlaceTitle = new ItemStyle(0, 0, 0, 1, 2, 0, 1, 1, 1, 1, 0x0831, 0xEEEEEE, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "kartatjareititroutelistscreen_lptitle", new short[]{1}, new Object[]{defaultScreenFocused});
    public static final ItemStyle nameNumberListScreen = new ItemStyle(0, 0, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0x000000, defaultFont, new ColorBackground(0xDC1043), null, null, "nimetjanumerotlistscreen", new short[]{2, 1}, new Object[]{nameNumberTitle, keyReaderFocused});
    public static final ItemStyle textScreen = new ItemStyle(0, 0, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0x000000, defaultFont, new ColorBackground(0xDC1043), null, null, "textscreen", new short[]{2, 1}, new Object[]{centerTitle, defaultScreenFocused});
    public static final ItemStyle sendMidletScreen = new ItemStyle(0, 0, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0x000000, defaultFont, new ColorBackground(0xDC1043), null, null, "sendmidletscreen", new short[]{2, 1}, new Object[]{sendMidletTitle, squareFocused});
    public static final ItemStyle call02Screen = new ItemStyle(0, 0, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0x000000, defaultFont, new ColorBackground(0xDC1043), null, null, "call02screen", new short[]{2, 1}, new Object[]{call02Title, defaultScreenFocused});
    public static final ItemStyle menuPjay = new ItemStyle(0, 0, 0, 1, 5, 0, 1, 1, 1, 1, 0x0831, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, "/menu_pjay.png", "menuscreen_pjay", new short[]{1}, new Object[]{menuPjayFocused});
    public static final ItemStyle kukasoittiUpdate = new ItemStyle(0, 0, 0, 1, 2, 0, 1, 1, 1, 1, 0x0831, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "kukasoittiscreen_paivita", new short[]{1}, new Object[]{defaultScreenFocused});
    /**
     * Its name contains a space, and the static block registers it under that same string. That is
     * the key form resolveStyle builds as formName + " " + typeName, so a widget of type button on
     * a form named defaultscreen finds it at that step.
     */
    public static final ItemStyle defaultScreenButton = new ItemStyle(0, 0, 0, 1, 2, 0, 1, 1, 1, 1, 0x0831, 0x000000, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), null, null, null, "defaultscreen button", new short[]{1}, new Object[]{defaultScreenFocused});
    /**
     * Has key 2 as its only key, with noTitle as the value, and is registered in styleMap under
     * its own name.
     */
    public static final ItemStyle gameCanvas = new ItemStyle(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0x000000, defaultFont, null, null, null, "gamecanvas", new short[]{2}, new Object[]{noTitle});

    /**
     * Starts with the 35 entries from the static block and grows as resolveStyle stores each full
     * key it resolves; the capacity of 152 is only a sizing hint. It must be declared before the
     * static block, which runs after every field initializer above it and would otherwise find a
     * null map. Hashtable refuses null keys and values, so a lookup with a null name throws
     * NullPointerException.
     */
    public static final Hashtable styleMap = new Hashtable<>(152);
    /**
     * These three have no initializer, so they are null until some code assigns them.
     */
    public static BaseScreen currentScreen;
    public static Display display;
    public static RepaintThread repaintThread;
    /**
     * Built once and shared. OK gets priority 2 and cancel gets 3; in MIDP a lower priority value
     * marks a more important command.
     */
    public static final Command okCommand = new Command("OK", Command.OK, 2);
    public static final Command cancelCommand = new Command("Peruuta", Command.CANCEL, 3);
    
    /**
     * Returns the image for a resource path and reads the cache first whatever cache is set to, so
     * an image stored earlier is returned even when cache is false. On a miss it loads through
     * Image.createImage, which throws IOException when the resource cannot be read, and then
     * nothing is stored. Only a load with cache true keeps the new image: two calls with
     * "/logo.png", the first one caching, return the same Image object.
     */
    public static Image loadImage(String path, Object parent, boolean cache) throws IOException {
        Image image;
        
        // imageCache stays null until the first cached load, so the lookup is skipped instead of
        // dereferencing null.
        if (imageCache != null) {
            image = (Image) imageCache.get(path);
            if (image != null) {
                return image;
            }
        }
        
        image = Image.createImage(path);
        
        // An uncached load leaves imageCache untouched, so a later call with the same path loads
        // the resource again.
        if (!cache) return image;
        
        // The table is created only when there is first something to cache.
        if (imageCache == null) {
            imageCache = new Hashtable<>();
        }
        // Any earlier entry for this path would already have been returned at the top, so this
        // stores a new key.
        imageCache.put(path, image);
        return image;
    }
    
    // Tries form>parent>type keys first, then looser variants, then the type alone;
    // the result is cached under the full key.
    public static ItemStyle resolveStyle(Widget comp) {
        String wParName;
        Widget wPar;
        ItemStyle out;
        String wName;
        String formName;
        String idString;

        // Preconditions: comp.owner must be non-null, and comp.typeName must be non-null. Unlike
        // the parent's name it has no getTypeName fallback, and a null would reach
        // styleMap.get(wName), which Hashtable rejects. A null formName is tolerated in the keys,
        // because StringBuffer and string concatenation both write it as the text null.
        wName = comp.typeName;
        formName = comp.owner.formName;
        out = null;
        
        // buf builds the most specific key, formName first. The separators mark the kind of key:
        // '>' for the full path, ' ' for form plus type, and '*' for the form-wide variant tried
        // later.
        StringBuffer buf = new StringBuffer();
        buf.append(formName);
        // Top-level widget: the key is formName>type, so form menuscreen with type menuitem gives
        // "menuscreen>menuitem". After the first resolution caches that key, later calls return
        // right here.
        if (comp.parent == null) {
            buf.append('>').append(wName);
            idString = buf.toString();
            out = (ItemStyle)styleMap.get(idString);
            if (out != null) return out;
            
            // The second try for a top-level widget, "menuscreen menuitem" in the same example.
            // The '*' key and the parent-based keys are not tried at this depth.
            String specificString = formName + " " + wName;
            out = (ItemStyle)styleMap.get(specificString);
        } else if (comp.parent.parent == null) {
            wPar = comp.parent;
            wParName = wPar.typeName;
            // The parent's typeName may be null, and then its name comes from getTypeName()
            // instead. wParName is used in the full key and in both parent-based fallbacks.
            if (wParName == null) {
                wParName = wPar.getTypeName();
            }
            // The full key for a child: form savescreen, parent group and type label give
            // "savescreen>group>label".
            buf.append('>').append(wParName).append('>').append(wName);
            idString = buf.toString();
            out = (ItemStyle)styleMap.get(idString);
            if (out != null) return out;
            
            // The fallback order from here, most specific first, is "savescreen label",
            // "savescreen*label", "group>label", then "group label". The first non-null hit wins,
            // and later keys are not looked up.
            String specificString = formName + " " + wName;
            out = (ItemStyle)styleMap.get(specificString);
            if (out == null) {
                String generalizedString = formName + "*" + wName;
                out = (ItemStyle)styleMap.get(generalizedString);
                if (out == null) {
                    String generalizedParent = wParName + ">" + wName;
                    out = (ItemStyle)styleMap.get(generalizedParent);
                    if (out == null) {
                        String generalizedParentSpecific = wParName + " " + wName;
                        out = (ItemStyle)styleMap.get(generalizedParentSpecific);
                    }
                }
            }
        } else {
            // Widgets two or more levels deep skip every composite key and get no cache entry, so
            // each call repeats the bare-type lookup below.
            idString = null;
        }
        
        // The last resorts for every depth are the bare typeName, such as "icon" or "gamecanvas",
        // both registered in the static block, and then defaultStyle, so the method never returns
        // null.
        if (out == null) {
            out = (ItemStyle)styleMap.get(wName);
            if (out == null) {
                out = defaultStyle;
            }
        }
        // Caches the resolved style under the full key, even when it is the defaultStyle fallback,
        // so the next resolution for the same form, parent and type returns at the first lookup.
        // The entry stays, so a better-matching style put into styleMap later does not change keys
        // already cached.
        if (idString != null && 
                out != null) 
        {
            styleMap.put(idString, out);
        }
        return out;
    }
    
    /**
     * Looks up a screen by formName alone, with none of resolveStyle's composite keys, fallbacks
     * or caching. A miss gives defaultStyle, and a null formName throws from Hashtable.get.
     */
    public static ItemStyle getStyle(BaseScreen screen) {
        ItemStyle out = (ItemStyle)styleMap.get(screen.formName);
        if (out == null) return UiStyles.defaultStyle;
        return out;
    }
    
    static {
        // Runs after every static field above is initialized, so no value here is null, which
        // Hashtable.put would reject. Keys "0" to "9" and "A" to "T" are single characters that
        // match no style's name. A widget or screen reaches them only if its typeName or formName
        // is exactly that character.
        styleMap.put("0", UiStyles.whiteLabel);
        styleMap.put("1", UiStyles.defaultScreenFocused);
        styleMap.put("2", UiStyles.routeSelectScreenTitle);
        styleMap.put("3", UiStyles.squareFocused);
        styleMap.put("4", UiStyles.routeListTitle);
        styleMap.put("5", UiStyles.centerTitle);
        styleMap.put("6", UiStyles.menuFocused);
        styleMap.put("7", UiStyles.servicesListScreenTitle);
        styleMap.put("8", UiStyles.keyReaderFocused);
        styleMap.put("9", UiStyles.menuScreenFocused);
        styleMap.put("A", UiStyles.logoTitle);
        styleMap.put("B", UiStyles.menuLkFocused);
        styleMap.put("C", UiStyles.helpTitle);
        styleMap.put("D", UiStyles.servicesFastChoiceFocused);
        styleMap.put("E", UiStyles.savedTitle);
        styleMap.put("F", UiStyles.menuNjanFocused);
        styleMap.put("G", UiStyles.mapInfoTitle);
        styleMap.put("H", UiStyles.menuTtFocused);
        styleMap.put("I", UiStyles.servicesMultipleTitle);
        styleMap.put("J", UiStyles.servicesTitle);
        styleMap.put("K", UiStyles.nameNumberTitle);
        styleMap.put("L", UiStyles.multipleHitsTitle);
        styleMap.put("M", UiStyles.noTitle);
        styleMap.put("N", UiStyles.routeTitle);
        styleMap.put("O", UiStyles.menu02npFocused);
        styleMap.put("P", UiStyles.menuKjarFocused);
        styleMap.put("Q", UiStyles.menuHelpFocused);
        styleMap.put("R", UiStyles.sendMidletTitle);
        styleMap.put("S", UiStyles.call02Title);
        styleMap.put("T", UiStyles.menuPjayFocused);
        // These five keys equal the names the styles carry. "defaultscreen button" fits the
        // form-plus-type key, "icon" and "gamecanvas" fit the bare-type lookup, and the two
        // underscore names match only a typeName or formName that is exactly that string.
        styleMap.put("kukasoittiscreen_paivita", UiStyles.kukasoittiUpdate);
        styleMap.put("kartatjareititroutelistscreen_alkupiste", UiStyles.routeListStartPoint);
        styleMap.put("icon", UiStyles.iconStyle);
        styleMap.put("defaultscreen button", UiStyles.defaultScreenButton);
        styleMap.put("gamecanvas", UiStyles.gameCanvas);
    }
}
