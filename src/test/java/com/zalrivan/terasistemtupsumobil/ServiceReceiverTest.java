/*
 * Checks the tupsumobil ServiceReceiver against the server that PhoneHost.startServer runs. A
 * ringing call is posted once and its reply toasted, and an idle state clears the caller and ends
 * the thread that repeats toasts.
 */
package com.zalrivan.terasistemtupsumobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import com.zalrivan.terasistemveresiyetakip.global;
import com.zalrivan.terasistemveresiyetakip.interSadeKaydet;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceReceiverTest {

    @BeforeClass
    public static void server() throws Exception {
        PhoneHost.startServer();
    }

    /**
     * The caller number and the five caller slots are global statics, so each test starts with all
     * of them empty.
     */
    @Before
    public void resetCallState() {
        global.sonArayanNUM = "";
        global.ArListe1NO = global.ArListe2NO = global.ArListe3NO = global.ArListe4NO = global.ArListe5NO = "";
        global.ArListe1DRM = global.ArListe2DRM = global.ArListe3DRM = global.ArListe4DRM = global.ArListe5DRM = "";
    }

    /**
     * interSadeKaydet.t repeats toasts on its own thread; interrupting it keeps it from running
     * into the next test.
     */
    @After
    public void stopToastRepeats() {
        interSadeKaydet.t.interrupt();
    }

    @Test
    public void ringingNumberIsPostedOnceAndTheReplyToasted() throws Exception {
        // ust is set to 1 here, and the reply toast below is expected at the top.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.MYPREFS, Context.MODE_PRIVATE)
                .edit().putString("ust", "1").putString("teraekod", "E1").commit();
        Robolectric.buildActivity(MainActivity.class).setup();

        PhoneHost.callState(TelephonyManager.CALL_STATE_RINGING, "05332223344");
        PhoneHost.finishTasks();
        Toast reply = PhoneHost.toast("Ayse Demir\n");
        assertEquals(0xFFABFFAB, PhoneHost.color(reply));
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, reply.getGravity());
        assertEquals("05332223344", global.sonArayanNUM);

        // A second RINGING for the same number keeps the same posted task in ServiceReceiver.in
        // and shows the passCALL toast only once.
        interSadeKaydet posted = ServiceReceiver.in;
        PhoneHost.callState(TelephonyManager.CALL_STATE_RINGING, "05332223344");
        assertSame(posted, ServiceReceiver.in);
        assertEquals(1, PhoneHost.toasts("passCALL05332223344"));

        Thread repeats = interSadeKaydet.t;
        PhoneHost.callState(TelephonyManager.CALL_STATE_IDLE, "");
        assertEquals("", global.sonArayanNUM);
        // The repeat thread must end by itself within two seconds of the idle state.
        repeats.join(2000);
        assertTrue(!repeats.isAlive());

        // After idle, the same number counts as a new call: a second, separate reply toast is
        // made, so two distinct toasts carry the text.
        PhoneHost.callState(TelephonyManager.CALL_STATE_RINGING, "05332223344");
        PhoneHost.finishTasks();
        assertEquals(2, PhoneHost.toasts("Ayse Demir\n"));
    }
}
