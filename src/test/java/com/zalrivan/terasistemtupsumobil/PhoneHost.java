package com.zalrivan.terasistemtupsumobil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Test helper: what the phone and the business's server (the stand-in under stubs/) do around the app. */
public final class PhoneHost {
    private static Process server;

    private PhoneHost() {
    }

    /** Starts stubs/BusinessServer.java in its own JVM, unless one already answers on 127.0.0.1:443. */
    public static synchronized void startServer() throws Exception {
        if (answers()) {
            return;
        }
        if (server == null) {
            server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/BusinessServer.java")
                    .redirectErrorStream(true).redirectOutput(new File("target/business-server.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        }
        for (int i = 0; i < 300 && !answers(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean answers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * As a phone does: the call state and number first, then the PHONE_STATE broadcast with its extras.
     * Outside RINGING a phone reports the number as "" where Robolectric's setCallState gives null,
     * so the state and number are set as a phone sets them.
     */
    public static void callState(int state, String number) {
        Context context = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        ReflectionHelpers.setField(phone, "callState", state);
        ReflectionHelpers.setField(phone, "incomingPhoneNumber", number);
        Iterable<PhoneStateListener> listeners = ReflectionHelpers.callInstanceMethod(phone, "getListenersForFlags",
                ClassParameter.from(int.class, PhoneStateListener.LISTEN_CALL_STATE));
        for (PhoneStateListener listener : listeners) {
            listener.onCallStateChanged(state, number);
        }
        String[] names = {TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK};
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, names[state])
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the AsyncTasks started so far, then runs what they posted to the main looper. */
    public static void finishTasks() throws Exception {
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown toasts with this text, each once however often the app repeats it, in the order shown. */
    private static Stream<Toast> shown(String text) {
        return Arrays.stream(shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().toArray(new Toast[0]))
                .filter(toast -> text.contentEquals(message(toast).getText())).distinct();
    }

    /** The shown toast with this text; toasts that the app repeats from its own threads may come after it. */
    public static Toast toast(String text) {
        return shown(text).findFirst().orElseThrow(() -> new AssertionError("no toast " + text));
    }

    public static long toasts(String text) {
        return shown(text).count();
    }

    private static TextView message(Toast toast) {
        return (TextView) toast.getView().findViewById(android.R.id.message);
    }

    public static int color(Toast toast) {
        return message(toast).getCurrentTextColor();
    }
}
