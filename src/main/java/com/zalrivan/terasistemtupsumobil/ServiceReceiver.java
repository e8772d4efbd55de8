/*
 * Reacts to each broadcast by copying the SIM id from the extras and three stored settings into
 * shared global fields. The first broadcast a receiver instance handles also registers a
 * call-state listener with the telephony service. On ringing from a number other than the last
 * caller, that listener shows a toast, logs the call and starts an interSadeKaydet task with the
 * number and global.sirketID; on idle it clears the last caller. Three helper methods fill, clear
 * and read a five-slot table of number/state pairs held in global. Log records are prepended to a
 * text kept in preferences.
 */
package com.zalrivan.terasistemtupsumobil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.zalrivan.terasistemveresiyetakip.global;
import com.zalrivan.terasistemveresiyetakip.interSadeKaydet;

/**
 * Each broadcast reloads settings from preferences; the first one registers the call-state listener
 * that reports new incoming numbers.
 */
public class ServiceReceiver extends BroadcastReceiver {


    /**
     * Preference file name shared by loadPreferences and savePreferences, both opened with
     * MODE_PRIVATE.
     */
    public static final String MYPREFS = "zalrivanTupSuMobil";
    /**
     * Static, so the last started number outlives any one receiver instance; only
     * onIncomingCallStarted writes it.
     */
    public static String sonGelenNo="";
    public String callingSim="";
    /**
     * Stays null until the first onReceive of this instance and is then the guard checked before
     * registering.
     */
    private PhoneStateListener phoneStateListener;

    /**
     * Holds the most recently started task; each new incoming call replaces the reference.
     */
    public static interSadeKaydet in;

    @Override
    public void onReceive(final Context context, Intent intent) {

        global.sonGelenAramaBitti =1;
        Bundle bundle = intent.getExtras();
        // getInt falls back to -1, so a broadcast without a simId extra stores the string "-1".
        global.sim = String.valueOf(bundle.getInt("simId", -1 ));
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A key that was never saved comes back as "" from loadPreferences.
        global.Aktif = loadPreferences(context, "aktif");
        global.ekod = loadPreferences(context, "teraekod");
        global.tanim = loadPreferences(context, "teratanim");
        Log.println(Log.INFO, "terasisLOOGUSR:", "onRCV:" + bundle.getInt("simId") +"--");

        // Settings above are refreshed on every broadcast, but returning here keeps this instance
        // from registering a second listener.
        if (phoneStateListener != null) return;
        // The listener about to be registered starts from idle.
        global.lastState=TelephonyManager.CALL_STATE_IDLE;
        phoneStateListener = new PhoneStateListener() {


            @Override
            public void onCallStateChanged(int state, String incomingNumber) {

                super.onCallStateChanged(state, incomingNumber);

                // Overwritten on every state change, not only when ringing.
                global.savedNumber = incomingNumber;


                switch (state) {

                    case TelephonyManager.CALL_STATE_IDLE:
                        // Clearing the last caller and its slot on IDLE lets the next ring from the
                        // same number count as a new call.
                        stateYoket(global.sonArayanNUM);
                        global.sonArayanNUM = "";
                        // Reaches a static member t of interSadeKaydet rather than the instance
                        // held in in.
                        interSadeKaydet.t.interrupt();
                        break;

                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        if (global.lastState == TelephonyManager.CALL_STATE_RINGING) {
                            //Transition of ringing->offhook are pickups of incoming calls. Nothing done on them

                        } else {//Started an outgoing call
                        }
                        break;

                    case TelephonyManager.CALL_STATE_RINGING:
                        // Example: X rings while sonArayanNUM is "", so the else branch starts a
                        // task and stores X; a repeated RINGING for X before IDLE takes the pass
                        // branch, so one call starts one task.
                        if (incomingNumber.equals(global.sonArayanNUM)) {
                            Log.println(Log.INFO, "terasisLOOGUSR:STTE", "pass:" + global.savedNumber);
                            Toast.makeText(context, "passCALL" + incomingNumber, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "incomingCALL" + incomingNumber, Toast.LENGTH_SHORT).show();
                            onIncomingCallStarted(context, incomingNumber);
                            Log.println(Log.INFO, "terasisLOOGUSR:STTE", "YeniNO:" + global.savedNumber);
                            // Set after the task has been started, so a later ring from this
                            // number takes the pass branch until IDLE clears it.
                            global.sonArayanNUM = incomingNumber;
                        }
                        break;
                }
                // Updated after the switch so the OFFHOOK case compares against the previous
                // state.
                global.lastState = state;
            }

        };
        telephony.listen(phoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);


    }


    /**
     * Sets global.arayan, writes two log records, starts the task, then remembers the number; the
     * log line before the update prints the previous sonGelenNo.
     */
    public void onIncomingCallStarted( Context ctx, String incomingNumber ){
        global.arayan = incomingNumber;
        Log.println(Log.INFO,"terasisLOOGUSR:oICS","YeniNO:"+incomingNumber);
        LOGEK(ctx, "inc_sta", "ringYeniNO:" + incomingNumber);
        LOGEK(ctx,"terasisLOOGUSR:oICS:inc_sta","songelen5degil_interbasladi:"+incomingNumber);
        in = new interSadeKaydet(ctx, global.sirketID, incomingNumber, "https://www.app-backend.example/verdef/araekl5.php");
        in.execute();
        Log.println(Log.INFO,"terasisLOOGUSR:oICS:","kayıt>>:"+sonGelenNo+"-"+incomingNumber);
        sonGelenNo=incomingNumber;

    }


    /**
     * Slots are checked in order 1 to 5 and only the first one holding no is updated.
     */
    public void stateDegistir(String no,String drm){

        if (global.ArListe1NO.equals(no)) { global.ArListe1DRM = drm; }
        else if (global.ArListe2NO.equals(no)) { global.ArListe2DRM = drm; }
        else if (global.ArListe3NO.equals(no)) { global.ArListe3DRM = drm; }
        else if (global.ArListe4NO.equals(no)) { global.ArListe4DRM = drm; }
        else if (global.ArListe5NO.equals(no)) { global.ArListe5DRM = drm; }

        // A number in no slot goes into the first empty one of the five; with all five taken it is
        // not stored.
        else if (global.ArListe1NO == "") {
            global.ArListe1NO = no;
            global.ArListe1DRM = drm;
        } else if (global.ArListe2NO == "") {
            global.ArListe2NO = no;
            global.ArListe2DRM = drm;
        } else if (global.ArListe3NO == "") {
            global.ArListe3NO = no;
            global.ArListe3DRM = drm;
        } else if (global.ArListe4NO == "") {
            global.ArListe4NO = no;
            global.ArListe4DRM = drm;
        } else if (global.ArListe5NO == "") {
            global.ArListe5NO = no;
            global.ArListe5DRM = drm;
        }
    }

    /**
     * Clears only the first matching slot; with sonArayanNUM "" on IDLE it matches the first slot
     * whose number is "" and just resets its state.
     */
    public void stateYoket(String no){
        if (global.ArListe1NO.equals(no)) {global.ArListe1DRM="";global.ArListe1NO="";}
        else if (global.ArListe2NO.equals(no)) {global.ArListe2DRM="";global.ArListe2NO="";}
        else if (global.ArListe3NO.equals(no)) {global.ArListe3DRM="";global.ArListe3NO="";}
        else if (global.ArListe4NO.equals(no)) {global.ArListe4DRM="";global.ArListe4NO="";}
        else if (global.ArListe5NO.equals(no)) {global.ArListe5DRM="";global.ArListe5NO="";}
    }

    /**
     * "--" marks a number in no slot, distinct from a slot whose stored state is "".
     */
    public String stateVer(String no){
        String deger="--";
        if (global.ArListe1NO.equals(no)) {deger=global.ArListe1DRM;}
        else if (global.ArListe2NO.equals(no)) {deger= global.ArListe2DRM;}
        else if (global.ArListe3NO.equals(no)) {deger= global.ArListe3DRM;}
        else if (global.ArListe4NO.equals(no)) {deger= global.ArListe4DRM;}
        else if (global.ArListe5NO.equals(no)) {deger= global.ArListe5DRM;}
        return deger;
    }


    /**
     * Returns "" when the key is absent.
     */
    public String loadPreferences(Context ctx,String degiskenAdi){
        SharedPreferences settings = ctx.getSharedPreferences(MYPREFS, Context.MODE_PRIVATE);
        String haflist = (settings.getString(degiskenAdi, ""));
        return haflist;
    }




    // Prepends the new value to the stored LOGG text
    protected void savePreferences(Context ctx,String degiskenAdi,String str) {
        // The prefix is always read from LOGG, whatever key is written.
        String kay= loadPreferences(ctx, "LOGG");
        SharedPreferences settings = ctx.getSharedPreferences(MYPREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(degiskenAdi, str +kay);
        // commit writes synchronously on the calling thread, and its boolean result is not
        // checked.
        editor.commit();
    }

    private void LOGEK( Context ctx, String ip, String deger){
        // Example: LOGEK(ctx, "inc_sta", "x") stores "srec:inc_sta:x\n" ahead of older records, so
        // LOGG reads newest first.
        String kayit="srec:"+ip+":"+deger+"\n";
        Log.println(Log.INFO,"logEK:",kayit+"-"+deger);
        savePreferences(ctx, "LOGG",kayit);
    }


}
