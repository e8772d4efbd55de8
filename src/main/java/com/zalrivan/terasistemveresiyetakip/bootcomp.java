/*
 * On each broadcast it receives, it posts a notification that opens the app's launch screen,
 * clears the stored "LOGG" log and registers a new ServiceReceiver for the PHONE_STATE and
 * READ_CALL_LOG actions on the received context. The context and intent are first kept in static
 * fields, because savePreferences and loadPreferences read the context from there.
 */
package com.zalrivan.terasistemveresiyetakip;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

public class bootcomp extends BroadcastReceiver {
    private ContentResolver resolver;
    private static final String queryString = "";
    public static final String MYPREFS = "zalrivanTupSuMobil" ;
    public static Intent _intent;
    public static Context _context;

    public ServiceReceiver mServiceReceiver;

    public IntentFilter mIntentFilter;

    @Override
    public void onReceive(Context context, Intent intent) {
        // These must be set before savePreferences runs, since it reads _context.
        _intent = intent;
        _context = context;
        bildir2(_context, "AramaYonledirme", "Gelen Aramaların, Service.example a aktarımı başladı", _context.getPackageManager().getLaunchIntentForPackage(_context.getPackageName()));
        // Clears the log that ServiceReceiver's LOGEK writes to, so it starts empty for this run.
        savePreferences("LOGG", "");

        // Every onReceive registers another ServiceReceiver object, and each object registers its
        // own call-state listener on its first broadcast.
        mServiceReceiver = new ServiceReceiver();
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("android.intent.action.READ_CALL_LOG");
        mIntentFilter.addAction("android.intent.action.PHONE_STATE");
        _context.registerReceiver(mServiceReceiver, mIntentFilter);

        Toast.makeText(_context, "registeredRCV_BC", Toast.LENGTH_SHORT).show();
        Log.println(Log.INFO, "terasisMAC:BC", "registeredRCVcrea");


    }

    /**
     * Overwrites the stored value, unlike ServiceReceiver.savePreferences, which puts the value in
     * front of the log.
     */
    protected void savePreferences(String key, String value) {

        SharedPreferences.Editor editor = _context.getSharedPreferences(MYPREFS, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String loadPreferences(String isim) {
        SharedPreferences prefs = _context.getSharedPreferences(MYPREFS, Context.MODE_PRIVATE);
        String loadedText = prefs.getString(isim, "");
        return loadedText;
    }

    public void bildir2(Context _context, String ust, String alt, Intent _intent) {

        NotificationManager mNotifyMgr = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0; creating "channel-01" again when it
        // already exists does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "channel-01";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Channel Name",
                    NotificationManager.IMPORTANCE_DEFAULT);

            mNotifyMgr.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(_context, "channel-01").setSmallIcon(R.mipmap.ic_launcher4).setContentTitle(ust).setContentText(alt);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(_context);
        stackBuilder.addNextIntent(_intent);
        PendingIntent pi2 = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pi2);
        // The fixed id 1 makes each later notification replace the previous one.
        mNotifyMgr.notify(1, builder.build());
    }


}
