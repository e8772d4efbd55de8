/*
 * Drives MainActivity in Robolectric and checks each screen through three things: the static
 * fields of global, the app's SharedPreferences, and the URLs its WebView loads. Each test calls
 * start() for a resumed activity, then clicks views by id or calls the screen methods directly. It
 * reads results back through url(), text() and prefs. global.sonEkran records the screen last
 * shown: 1 forwarding settings, 2 main menu, 3 login, 5 and 6 web pages, 7 notification options. A
 * pause and resume rebuilds that screen. callLog() gives the call-log screens a 24-row cursor to
 * read.
 */
package com.zalrivan.terasistemtupsumobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrivan.terasistemveresiyetakip.global;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Base of every page URL the app is expected to load; the path under it is a module such as
     * tupsumobil or sumobil2, then the page.
     */
    private static final String SITE = "http://www.demoyazilim.example/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file MainActivity reads and writes, so a test can seed values before
     * start() and check what the activity saved.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(MainActivity.MYPREFS, Context.MODE_PRIVATE);
    /**
     * Kept so a test can drive later lifecycle steps (pause, resume, stop, destroy) on the same
     * activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    /**
     * Static fields of global keep their values from one test to the next in this JVM, so the ones
     * that steer screen choice and URL building are put back to zero and empty.
     */
    @Before
    public void freshProcess() {
        global.sonEkran = 0;
        global.sonURL = "";
        global.AktifModul = "";
        global.ekodDegisti = 0;
    }

    /**
     * setup() runs create, start and resume, and resuming builds the screen named by
     * global.sonEkran, which freshProcess left at 0.
     */
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
    }

    /**
     * performClick runs the view's listener even when the view is invisible, which the main-menu
     * test relies on for button9.
     */
    private void click(int id) {
        a.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The last URL passed to a.webView's loadUrl, as the shadow records it; it stays the same when
     * a click loads nothing.
     */
    private String url() {
        return shadowOf(a.webView).getLastLoadedUrl();
    }

    @Test
    public void startSavesDefaultsRegistersTheCallReceiverAndShowsLogin() {
        // Seeded before start() because the activity reads them while it is being created.
        prefs.edit().putString("tupsumobilkul", "ali").putString("tupsumobilsif", "123").commit();
        start();
        assertEquals("AKTIF", prefs.getString("aktif", null));
        assertEquals("0", prefs.getString("guncelivar", null));
        assertEquals("AKTIF", global.Aktif);
        assertEquals("ali", text(R.id.editText1));
        assertEquals("123", text(R.id.editText3));
        // Registration is checked on the application, not the activity; destroy removes it again,
        // as the last test checks.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof ServiceReceiver));
    }

    @Test
    public void idlePhoneStateRightAfterStartIsHarmless() {
        start();
        // PhoneHost.callState sets the phone state, calls the registered listeners and sends the
        // broadcast; an idle report with an empty number must leave no caller recorded.
        PhoneHost.callState(TelephonyManager.CALL_STATE_IDLE, "");
        assertEquals("", global.sonArayanNUM);
    }

    @Test
    public void loginSavesAndOpensTheWebLoginAndHelpPages() {
        start();
        ((EditText) a.findViewById(R.id.editText1)).setText("ali");
        ((EditText) a.findViewById(R.id.editText3)).setText("123");
        click(R.id.button);
        assertEquals("ali", prefs.getString("tupsumobilkul", null));
        assertEquals("123", prefs.getString("tupsumobilsif", null));
        assertEquals(SITE + "verdef/ygiris.php?k=ali&s=123&iss=sdytk&uyg=tupsumobil", url());

        // yetkiekrani rebuilds the login screen; with ekodDegisti at 1 the next login also sends
        // the old and new codes from global.Eskiekod and global.ekod, and then resets the flag to
        // 0.
        a.yetkiekrani();
        global.ekodDegisti = 1;
        global.Eskiekod = "E1";
        global.ekod = "E2";
        click(R.id.button);
        assertEquals(SITE + "verdef/ygiris.php?k=ali&s=123&iss=sdytk&mbluy=tupsumobil&eskiEkod=E1&Yeniekod=E2&uygvers=6", url());
        assertEquals(0, global.ekodDegisti);

        a.yetkiekrani();
        // On the login screen button4 opens help in another app through ACTION_VIEW; on the web
        // screen the same id loads a page instead.
        click(R.id.button4);
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(SITE + "TupSuPratik?mbluy=1", help.getDataString());
        click(R.id.button19);
        assertEquals(SITE + "TupSuPratik?mbluy=1&sayasi=bilgi", shadowOf(a).getNextStartedActivity().getDataString());

        ((EditText) a.findViewById(R.id.editText1)).setText("a&b");
        ((EditText) a.findViewById(R.id.editText3)).setText("p ss#");
        // The fields must be URL-encoded. Unencoded, k=a&b would read back as k=a, and the # in
        // the password would start a fragment and cut off the rest of the query.
        click(R.id.button);
        assertEquals("a&b", Uri.parse(url()).getQueryParameter("k"));
        assertEquals("p ss#", Uri.parse(url()).getQueryParameter("s"));
    }

    @Test
    public void webScreenTakesItsModuleFromTheFirstPageAndItsButtonsLoadPages() {
        start();
        click(R.id.button);
        // The WebViewClient is taken from the shadow so its callbacks can be called directly, as
        // the WebView would call them on load.
        WebViewClient client = shadowOf(a.webView).getWebViewClient();
        // A finished page sets global.AktifModul, and the title then ends with it after a colon;
        // here the login page under verdef gives tupsumobil.
        client.onPageFinished(a.webView, SITE + "verdef/ygiris.php?k=ali");
        assertEquals("tupsumobil", global.AktifModul);
        assertTrue(a.getTitle().toString().endsWith(":tupsumobil"));
        // AktifModul is only taken while it is empty: a sumobil2 page changes nothing until the
        // field is cleared, and then sumobil2 is taken.
        client.onPageFinished(a.webView, SITE + "sumobil2/x.php");
        assertEquals("tupsumobil", global.AktifModul);
        global.AktifModul = "";
        client.onPageFinished(a.webView, SITE + "sumobil2/x.php");
        assertEquals("sumobil2", global.AktifModul);

        // Each button loads its page under the current module, sumobil2, with mbluy=1, and marks
        // screen 5 so a resume would rebuild the web screen.
        int[] buttons = {R.id.button2, R.id.button3, R.id.button4, R.id.button22};
        String[] pages = {"tupyeni_musteri.php", "tuparlist4_mob.php", "siplist.php", "siplist5.php"};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertEquals(SITE + "sumobil2/" + pages[i] + "?mbluy=1", url());
            assertEquals(5, (int) global.sonEkran);
        }
        // canGoBack is made true so button7 meets a WebView with history; the shadow counts each
        // goBack call.
        shadowOf(a.webView).setCanGoBack(true);
        click(R.id.button7);
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        // button1 leaves the web screen for the main menu, screen 2.
        click(R.id.button1);
        assertEquals(2, (int) global.sonEkran);
    }

    @Test
    public void webScreenToastsLoadErrorsAndOpensOtherLinksOutside() {
        start();
        click(R.id.button);
        WebViewClient client = shadowOf(a.webView).getWebViewClient();
        client.onReceivedError(a.webView, -2, "yok", SITE);
        assertTrue(ShadowToast.showedToast("Sayfa Yüklenemedi!"));
        // Links under the site stay in the WebView (false). A tel: link returns true and goes to
        // another app as ACTION_VIEW with the same URI.
        assertFalse(client.shouldOverrideUrlLoading(a.webView, SITE + "a.php"));
        assertTrue(client.shouldOverrideUrlLoading(a.webView, "tel:05551112233"));
        Intent outside = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("tel:05551112233", outside.getDataString());
    }

    /**
     * On the first screen, back finishes the activity; on the web screen with history, back only
     * goes back one page and the activity stays.
     */
    @Test
    public void backGoesBackInTheWebHistoryElseLeaves() {
        start();
        a.onBackPressed();
        assertTrue(a.isFinishing());

        start();
        click(R.id.button);
        shadowOf(a.webView).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        assertFalse(a.isFinishing());
    }

    /** 24 calls, types 1, 2, 3, 5 in turn: 18 incoming (1, 3, 5). */
    private void callLog() {
        // READ_CALL_LOG is granted first; without it the list button only toasts, as the first
        // half of the incoming-calls test shows.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        // Row i has number 05550000 followed by 10+i and date 1700 followed by i, so row 0 is
        // 0555000010 dated 17000 and row 2 is 0555000012 dated 17002.
        MatrixCursor rows = new MatrixCursor(new String[] {"name", "number", "type", "date"});
        String[] types = {"1", "2", "3", "5"};
        for (int i = 0; i < 24; i++) {
            rows.addRow(new Object[] {"Ad #" + i, "05550000" + (10 + i), types[i % 4], "1700" + i});
        }
        // setCursor takes a Robolectric BaseCursor, so the MatrixCursor is wrapped; only moving,
        // getString and close are passed on to the rows.
        shadowOf(app.getContentResolver()).setCursor(CallLog.Calls.CONTENT_URI, new BaseCursor() {
            @Override public boolean moveToFirst() { return rows.moveToFirst(); }
            @Override public boolean moveToNext() { return rows.moveToNext(); }
            @Override public boolean moveToPrevious() { return rows.moveToPrevious(); }
            @Override public String getString(int column) { return rows.getString(column); }
            @Override public void close() { rows.close(); }
        });
    }

    private String[] sentCalls(String page) {
        // The calls travel in the AK parameter after mbluy=1, under tupsumobil, the module each
        // test sets in global.AktifModul.
        String prefix = SITE + "tupsumobil/" + page + "?mbluy=1&AK=";
        assertTrue(url(), url().startsWith(prefix));
        // Entries are split on the literal [|], escaped for the regex. Each entry reads
        // number|name|date, and getQueryParameter decodes the # in names such as Ad #0.
        return Uri.parse(url()).getQueryParameter("AK").split("\\[\\|\\]");
    }

    @Test
    public void incomingCallsListSendsAtMost16IncomingCalls() {
        start();
        click(R.id.button);
        String login = url();
        // Without the permission the list button only toasts, so the last loaded URL is still the
        // login page.
        click(R.id.button23);
        assertTrue(ShadowToast.showedToast("ANDROID sistem izni verilmedi, izin verip, tekrar deneyiniz."));
        assertEquals(login, url());

        callLog();
        global.AktifModul = "tupsumobil";
        click(R.id.button23);
        // 18 rows are incoming but only 16 are sent, in cursor order: rows 0, 2, 3, 4, 6 and on.
        // Row 1 is type 2, so the second entry is row 2.
        String[] calls = sentCalls("tuparlist4_mob2.php");
        assertEquals(16, calls.length);
        assertEquals("0555000010|Ad #0|17000", calls[0]);
        assertEquals("0555000012|Ad #2|17002", calls[1]);
        // The incoming list marks screen 6, and button4 on it loads siplist under tupsumobil.
        assertEquals(6, (int) global.sonEkran);
        click(R.id.button4);
        assertEquals(SITE + "tupsumobil/siplist.php?mbluy=1", url());
    }

    @Test
    public void localCallLogSendsEveryTypeMarkingTheNonIncoming() {
        start();
        callLog();
        global.AktifModul = "tupsumobil";
        // anaMenu is called directly; its button20 lists the call log without filtering by type.
        a.anaMenu();
        click(R.id.button20);
        String[] calls = sentCalls("tuparlist4_mob2.php");
        // Every type is kept here, so the 16 entries are rows 0 to 15; row 1, a type 2 call,
        // carries :2 after its name.
        assertEquals(16, calls.length);
        assertEquals("0555000010|Ad #0|17000", calls[0]);
        assertEquals("0555000011|Ad #1:2|17001", calls[1]);
    }

    @Test
    public void mainMenuReachesEveryScreenAndPage() {
        start();
        global.AktifModul = "tupsumobil";
        a.anaMenu();
        assertTrue(text(R.id.textView6).startsWith("DemoYazilim TupSuMobil uygulaması"));
        // button9 and button10 are hidden but still clickable through performClick; button9
        // empties LOGG.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.button9).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.button10).getVisibility());
        prefs.edit().putString("LOGG", "eski").commit();
        click(R.id.button9);
        assertEquals("", prefs.getString("LOGG", null));

        // anaMenu is called before each click because each button leaves the menu.
        int[] buttons = {R.id.button6, R.id.button11, R.id.button21, R.id.button16};
        String[] pages = {"tuparlist4_mob.php?mbluy=1", "siplist.php?mbluy=1", "siplist5.php?mbluy=1", "tupkur.php?and=1"};
        for (int i = 0; i < buttons.length; i++) {
            a.anaMenu();
            click(buttons[i]);
            assertEquals(SITE + "tupsumobil/" + pages[i], url());
        }
        // These buttons open app screens rather than pages, each recognised by one of its views:
        // checkBox1 for forwarding settings, checkBox10 for notification options, editText3 for
        // login.
        int[] screens = {R.id.button12, R.id.button14, R.id.button18};
        int[] shown = {R.id.checkBox1, R.id.checkBox10, R.id.editText3};
        for (int i = 0; i < screens.length; i++) {
            a.anaMenu();
            click(screens[i]);
            assertNotNull(a.findViewById(shown[i]));
        }
    }

    @Test
    public void forwardingSettingsSaveAndReport() {
        // guncelivar set to EVET puts the update notice into textView2. The permission toast comes
        // because READ_PHONE_STATE and INTERNET are not granted yet.
        prefs.edit().putString("teraekod", "E1").putString("teratanim", "Depo").putString("guncelivar", "EVET").commit();
        start();
        a.yayinEkran();
        assertEquals("E1", text(R.id.editText1));
        assertEquals("Depo", text(R.id.editText2));
        assertEquals("LUTFEN UYGULAMAYI GUNCELLEYINIZ\n Yönlendirme yapmaz.", text(R.id.textView2));
        assertTrue(ShadowToast.showedToast("Gerekli izinlerin TAMAMI verilmedi, TEKRAR IZINLEREe tıklayın aksi halde çalışmaz"));

        ((EditText) a.findViewById(R.id.editText2)).setText("Ana Depo");
        // Saving an unchanged code keeps ekodDegisti at 0 and marks screen 1. A changed code,
        // further down, sets it to 1 and moves to screen 3, the login that then sends both codes.
        click(R.id.button5);
        assertEquals("Ana Depo", prefs.getString("teratanim", null));
        assertEquals(1, (int) global.sonEkran);
        assertEquals(0, global.ekodDegisti);

        // checkBox1 follows aktif: AKTIF shows it checked, and each click writes 0000 or AKTIF to
        // both the preferences and global.Aktif.
        CheckBox forward = a.findViewById(R.id.checkBox1);
        assertTrue(forward.isChecked());
        forward.performClick();
        assertEquals("0000", prefs.getString("aktif", null));
        assertEquals("0000", global.Aktif);
        a.yayinEkran();
        forward = a.findViewById(R.id.checkBox1);
        assertFalse(forward.isChecked());
        forward.performClick();
        assertEquals("AKTIF", prefs.getString("aktif", null));

        // button2 checks the permissions again and reports success in textView2 once both are
        // granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET);
        click(R.id.button2);
        assertEquals("Gerekli İZİNler TAMAM :) HAZIR", text(R.id.textView2));

        ((EditText) a.findViewById(R.id.editText1)).setText("E2");
        click(R.id.button5);
        assertEquals("E2", prefs.getString("teraekod", null));
        assertEquals(1, global.ekodDegisti);
        assertEquals(3, (int) global.sonEkran);

        // button8 returns to the main menu, screen 2, and button1 on the same screen finishes the
        // activity.
        a.yayinEkran();
        click(R.id.button8);
        assertEquals(2, (int) global.sonEkran);
        a.yayinEkran();
        click(R.id.button1);
        assertTrue(a.isFinishing());
    }

    @Test
    public void notificationOptionsShowAndSaveTheirTenChoices() {
        // Only ad and alt are seeded, so the other eight keys, being unset, show unchecked.
        prefs.edit().putString("ad", "1").putString("alt", "1").commit();
        start();
        a.bildirekrani();
        int[] boxes = {R.id.checkBox, R.id.checkBox2, R.id.checkBox3, R.id.checkBox4, R.id.checkBox5,
                R.id.checkBox6, R.id.checkBox7, R.id.checkBox8, R.id.checkBox9, R.id.checkBox10};
        String[] keys = {"ad", "adr", "bak", "hrt", "ema", "onc", "son", "ust", "ort", "alt"};
        for (int i = 0; i < boxes.length; i++) {
            assertEquals(keys[i], i == 0 || i == 9, ((CheckBox) a.findViewById(boxes[i])).isChecked());
        }
        // The clicks turn ad off and adr and ust on; button15 then writes every box as 1 or 0,
        // including the untouched ones.
        click(R.id.checkBox);
        click(R.id.checkBox2);
        click(R.id.checkBox8);
        click(R.id.button15);
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], i == 1 || i == 7 || i == 9 ? "1" : "0", prefs.getString(keys[i], null));
        }
        click(R.id.button17);
        assertEquals(2, (int) global.sonEkran);
    }

    @Test
    public void helpScreenShowsItsTextReadOnly() {
        start();
        a.yardimekrani("Yardım metni");
        EditText help = a.findViewById(R.id.editText1);
        assertEquals("Yardım metni", help.getText().toString());
        // A null key listener means typing cannot change the shown help text.
        assertNull(help.getKeyListener());
        click(R.id.button1);
        assertEquals(1, (int) global.sonEkran);
    }

    @Test
    public void resumeShowsTheLastScreenAndDestroySaves() {
        start();
        // Screen 6 reads the call log when it is rebuilt, so the cursor and permission are set
        // before the loop.
        callLog();
        global.AktifModul = "tupsumobil";
        // Each sonEkran value is rebuilt by a pause and resume and recognised by one of its views;
        // 9 opens the login screen and is rewritten to 3.
        int[] screens = {1, 2, 3, 4, 5, 6, 7, 9};
        int[] shown = {R.id.checkBox1, R.id.textView6, R.id.editText3, R.id.editText1, R.id.webView4, R.id.webView4, R.id.checkBox10, R.id.editText3};
        int[] after = {1, 2, 3, 4, 5, 6, 7, 3};
        for (int i = 0; i < screens.length; i++) {
            global.sonEkran = screens[i];
            global.sonURL = SITE + "tupsumobil/siplist.php?mbluy=1";
            controller.pause().resume();
            assertNotNull(a.findViewById(shown[i]));
            assertEquals(after[i], (int) global.sonEkran);
        }
        // Screens 7 and 9 load no page, so the last URL is still the one screen 6 sent.
        sentCalls("tuparlist4_mob2.php");
        // Screen 5 reloads global.sonURL rather than a fixed page.
        global.sonEkran = 5;
        controller.pause().resume();
        assertEquals(SITE + "tupsumobil/siplist.php?mbluy=1", url());

        global.ekod = "E9";
        global.tupsumobilkul = "veli";
        // Destroy writes global.ekod and global.tupsumobilkul back to the preferences and
        // unregisters the receiver that start registered.
        controller.pause().stop().destroy();
        assertEquals("E9", prefs.getString("teraekod", null));
        assertEquals("veli", prefs.getString("tupsumobilkul", null));
        assertFalse(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof ServiceReceiver));
    }
}
