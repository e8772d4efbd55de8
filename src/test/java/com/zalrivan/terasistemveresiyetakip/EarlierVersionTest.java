/*
 * Checks the ServiceReceiver, interSadeKaydet and interRehberEsitle of the terasistemveresiyetakip
 * package against the server PhoneHost starts. It also checks the five-slot caller table in
 * global, which these and the tupsumobil ServiceReceiver all use. Tests begin with boot() or run a
 * task directly and drive call states through PhoneHost.callState. They then wait with
 * PhoneHost.finishTasks and read the toasts, the LOGG log in preferences and the contact pages
 * cached in global.rehberim.
 */
package com.zalrivan.terasistemveresiyetakip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import com.zalrivan.terasistemtupsumobil.PhoneHost;

import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EarlierVersionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(ServiceReceiver.MYPREFS, Context.MODE_PRIVATE);

    @BeforeClass
    public static void server() throws Exception {
        PhoneHost.startServer();
    }

    /**
     * global.rehberim and the call fields are statics that outlive a test, so the cache, the page
     * count and every slot are emptied first.
     */
    @Before
    public void freshProcess() {
        Arrays.fill(global.rehberim, null);
        global.rehberSonSayfa = 0;
        global.KONTROL = 0;
        global.sonGelenNo = global.sonArayanNUM = ServiceReceiver.sonGelenNo = "";
        resetSlots();
    }

    /**
     * Three threads can repeat toasts; the receiver's and the sync task's stay null until started,
     * hence the checks.
     */
    @After
    public void stopToastRepeats() {
        interSadeKaydet.t.interrupt();
        if (ServiceReceiver.t != null) ServiceReceiver.t.interrupt();
        if (interRehberEsitle.t != null) interRehberEsitle.t.interrupt();
    }

    private static void resetSlots() {
        global.ArListe1NO = global.ArListe2NO = global.ArListe3NO = global.ArListe4NO = global.ArListe5NO = "";
        global.ArListe1DRM = global.ArListe2DRM = global.ArListe3DRM = global.ArListe4DRM = global.ArListe5DRM = "";
    }

    /**
     * Idling the main looper delivers the boot broadcast, so its receivers have run when boot()
     * returns.
     */
    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootStartsForwardingAndARingingCallerIsLookedUpAndPostedOnce() throws Exception {
        // LOGG is seeded so the test can see boot empty it; ort is set to 1, and the found-caller
        // toast is expected centred.
        prefs.edit().putString("LOGG", "eski").putString("aktif", "AKTIF").putString("ort", "1").commit();
        // One cached page in the form the lookup reads: number|name entries each ended by [|],
        // then a newline.
        global.rehberim[0] = "05332223344|Ayse Demir[|]05443334455|Mehmet Kaya[|]\n";
        boot();
        Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("AramaYonledirme", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("", prefs.getString("LOGG", null));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof ServiceReceiver));

        // The caller comes as +90 followed by the number without its leading 0. It still matches
        // the cached 0-prefixed entry and is toasted as KV: at once, before any post finishes.
        PhoneHost.callState(TelephonyManager.CALL_STATE_RINGING, "+905443334455");
        Toast found = PhoneHost.toast("KV:Mehmet Kaya");
        assertEquals(0xFFABFFAB, PhoneHost.color(found));
        assertEquals(Gravity.CENTER | Gravity.CENTER_VERTICAL, found.getGravity());
        // Once the post finishes, its reply is toasted, stored in MYPREFS2 with the number, and
        // the caller's slot holds 5.
        PhoneHost.finishTasks();
        assertEquals(0xFFABFFAB, PhoneHost.color(PhoneHost.toast("Mehmet Kaya\n")));
        SharedPreferences saved = app.getSharedPreferences(ServiceReceiver.MYPREFS2, Context.MODE_PRIVATE);
        assertEquals("+905443334455", saved.getString("inno", null));
        assertEquals("Mehmet Kaya\n", saved.getString("inno_mesaj", null));
        assertEquals("5", new ServiceReceiver().stateVer("+905443334455"));

        // A repeat RINGING for the same caller only shows the f:-prefixed toast once, and the log
        // holds inc_backg exactly once. Equal indexOf and lastIndexOf would also hold with none,
        // which the next check rules out by needing pstBITTI before it.
        PhoneHost.callState(TelephonyManager.CALL_STATE_RINGING, "+905443334455");
        PhoneHost.finishTasks();
        assertEquals(1, PhoneHost.toasts("f:KV:Mehmet Kaya"));
        String log = prefs.getString("LOGG", "");
        assertEquals(log.indexOf("inc_backg"), log.lastIndexOf("inc_backg"));
        assertTrue(log, log.startsWith("inte:inc_perfPC:pstBASLA 8/8") && log.indexOf("pstBITTI") < log.indexOf("inc_backg"));

        // OFFHOOK then IDLE ends the call: the end toast is shown, sonGelenNo cleared,
        // sonGelenAramaBitti set to 1 and the caller's slot freed to --.
        PhoneHost.callState(TelephonyManager.CALL_STATE_OFFHOOK, "");
        PhoneHost.callState(TelephonyManager.CALL_STATE_IDLE, "");
        PhoneHost.toast("BitenArama");
        assertEquals("", ServiceReceiver.sonGelenNo);
        assertEquals(1, global.sonGelenAramaBitti);
        assertEquals("--", new ServiceReceiver().stateVer("+905443334455"));
    }

    @Test
    public void unlistedCallerIsToastedRedAndPostedOnlyWhenForwardingIsOn() throws Exception {
        // With aktif at 0000 an unlisted caller gets a toast with the number minus its leading 0
        // and a red toast, but no post: LOGG gets no inc_backg.
        prefs.edit().putString("aktif", "0000").commit();
        global.KONTROL = 1;
        boot();
        PhoneHost.callState(TelephonyManager.CALL_STATE_RINGING, "02120000000");
        PhoneHost.toast("RHBAranıyor2120000000");
        assertEquals(0xFFFFABAB, PhoneHost.color(PhoneHost.toast("Arayan Kayıtlı değil, Lütfen kaydedin, TupSuMobil")));
        assertFalse(prefs.getString("LOGG", "").contains("inc_backg"));

        // Once aktif is AKTIF, a new number ringing after IDLE is posted, and the server's
        // KAYITSIZ reply is toasted red.
        prefs.edit().putString("aktif", "AKTIF").commit();
        PhoneHost.callState(TelephonyManager.CALL_STATE_IDLE, "");
        PhoneHost.callState(TelephonyManager.CALL_STATE_RINGING, "02121111111");
        PhoneHost.finishTasks();
        assertEquals(0xFFFFABAB, PhoneHost.color(PhoneHost.toast("KAYITSIZ#02121111111\n")));
    }

    @Test
    public void contactPagesAreCachedUpToTheEndMarkerAndLookedUp() throws Exception {
        interRehberEsitle sync = new interRehberEsitle(app, "", "05332223344", "https://api.service.example/rehber.php");
        sync.execute();
        PhoneHost.finishTasks();
        // The sync fills pages 0 to 2 and stops there, so slot 3 stays null and rehberSonSayfa is
        // 2, the last page read.
        assertEquals(2, global.rehberSonSayfa);
        assertTrue(global.rehberim[2].startsWith("05387778899|Mustafa Koc[|]"));
        assertNull(global.rehberim[3]);
        PhoneHost.toast("R:EsitOK");
        ServiceReceiver receiver = new ServiceReceiver();
        // rehberdeAra2 matches both the +90 form and the form without a leading 0 against cached
        // 0-prefixed numbers, and returns YOK when no page holds the number.
        assertEquals("KV:Mustafa Koc", receiver.rehberdeAra2(app, "+905387778899"));
        assertEquals("KV:Ahmet Yilmaz", receiver.rehberdeAra2(app, "5321112233"));
        assertEquals("YOK", receiver.rehberdeAra2(app, "05009998877"));

        // hazirlaVePost runs the post on this thread for the number given to the constructor and
        // leaves the reply in sonucu.
        sync.hazirlaVePost();
        assertEquals("Ayse Demir\n", sync.sonucu);

        // A sync against port 1 leaves the pages already cached and the page count as they were.
        new interRehberEsitle(app, "", "", "https://api.service.example:1/rehber.php").execute();
        PhoneHost.finishTasks();
        assertEquals(2, global.rehberSonSayfa);
        assertTrue(global.rehberim[0].startsWith("05321112233|Ahmet Yilmaz[|]"));
    }

    @Test
    public void eachRequestPostsItsOwnCallOnItsOwnConnection() throws Exception {
        // Building a second task must not change the first: only the first runs, and MYPREFS2
        // holds its number.
        interSadeKaydet post = new interSadeKaydet(app, "", "05321112233", "https://api.service.example/araekl6_tupsu.php");
        new interSadeKaydet(app, "", "05387778899", "https://api.service.example/araekl5_tupsu.php");
        post.execute();
        PhoneHost.finishTasks();
        assertEquals("05321112233", app.getSharedPreferences(ServiceReceiver.MYPREFS2, Context.MODE_PRIVATE).getString("inno", null));

        interRehberEsitle sync = new interRehberEsitle(app, "", "", "");
        HashMap<String, String> call = new HashMap<>();
        String[][] calls = {{"05332223344", "Ayse Demir\n"}, {"05443334455", "Mehmet Kaya\n"}};
        // Each reply follows the arynNO in the map passed in, whether interSadeKaydet or
        // interRehberEsitle makes the call, so back-to-back calls on one object don't share a
        // reply.
        for (String[] numberAndName : calls) {
            call.put("arynNO", numberAndName[0]);
            assertEquals(numberAndName[1], post.performPostCallHazir("https://api.service.example/araekl6_tupsu.php", call));
            assertEquals(numberAndName[1], sync.performPostCallHazir("https://api.service.example/araekl6_tupsu.php", call));
        }
    }

    /** A new number takes the first free slot, a held one (as any equal string) is updated in its own slot, an absent one reads "--", a cleared slot is taken again. */
    private static void checkSlots(BiConsumer<String, String> set, Function<String, String> read, Consumer<String> clear) {
        // Slots fill in order: 111 takes slot 1 and 222 slot 2. A new String 111 matches by
        // content and updates slot 1, leaving slot 3 empty. Once 222 is cleared, 333 takes the
        // freed slot 2, not slot 3.
        resetSlots();
        set.accept("111", "1");
        set.accept("222", "2");
        assertEquals("222", global.ArListe2NO);
        set.accept(new String("111"), "5");
        assertEquals("5", read.apply(new String("111")));
        assertEquals("", global.ArListe3NO);
        assertEquals("--", read.apply("333"));
        clear.accept(new String("222"));
        assertEquals("--", read.apply("222"));
        set.accept("333", "3");
        assertEquals("333", global.ArListe2NO);
    }

    /**
     * The same slot rules hold for both receivers and both tasks; the tasks have no clear method,
     * so their clear step empties slot 2 directly, where 222 sits.
     */
    @Test
    public void callerSlotTablesOfBothReceiversAndBothTasks() {
        ServiceReceiver earlier = new ServiceReceiver();
        checkSlots(earlier::stateDegistir, earlier::stateVer, earlier::stateYoket);
        com.zalrivan.terasistemtupsumobil.ServiceReceiver current = new com.zalrivan.terasistemtupsumobil.ServiceReceiver();
        checkSlots(current::stateDegistir, current::stateVer, current::stateYoket);
        interSadeKaydet post = new interSadeKaydet(app, "", "111", "");
        checkSlots(post::stateDegistir, post::stateVer, no -> global.ArListe2NO = global.ArListe2DRM = "");
        interRehberEsitle sync = new interRehberEsitle(app, "", "111", "");
        checkSlots(sync::stateDegistir, sync::stateVer, no -> global.ArListe2NO = global.ArListe2DRM = "");
    }
}
