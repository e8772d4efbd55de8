/*
 * Watches the phone's call state and, for each incoming call, shows the caller's name from the
 * in-memory contact pages in global as a toast. When the "aktif" setting is AKTIF, it also starts
 * an interSadeKaydet request with the company id and the number. onReceive stores the context
 * first, then onReceive2 refreshes the settings held in global and, once per receiver object,
 * registers a PhoneStateListener. The listener tracks one call at a time through
 * ServiceReceiver.sonGelenNo and the flags in global, comparing each new state with
 * global.lastState to tell answered, missed and outgoing calls apart. Settings and a text log are
 * kept in two SharedPreferences files.
 */
package com.zalrivan.terasistemveresiyetakip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * Receives phone-state broadcasts. The first one registers the call-state listener that shows the
 * caller's cached contact name in a toast and, when the "aktif" preference is AKTIF, sends the
 * incoming number to the remote service.
 */
public class ServiceReceiver extends BroadcastReceiver {

    /**
     * Last request object started by CallStateListener; it is null until that listener sends a
     * number and is replaced on every send.
     */
    public interSadeKaydet in=null;

    /**
     * Second preferences file, holding sirketID and, under "inno", the last number
     * CallStateListener sent; read and written through dosyaDegerVer and dosyaDegerYaz.
     */
    public static final String MYPREFS2 = "terasistemTupSuMobil2" ;
    /**
     * Main preferences file, holding the settings read in onReceive2, the toast position flags and
     * the "LOGG" text log.
     */
    public static final String MYPREFS = "zalrivanTupSuMobil" ;
    /**
     * Thread that repeats the most recent toast; every tostMesaj call replaces it with a new one.
     */
    public static Thread t;
    public static String prevState = TelephonyManager.EXTRA_STATE_IDLE;
    /**
     * Context from the latest broadcast; the one-argument loadPreferences depends on it, so it
     * must be set before any listener callback runs.
     */
    public static Context conti;

    /**
     * Context used by tostMesaj; it is set anew on each broadcast before onReceive2 runs.
     */
    public static WeakReference<Context> contextRef;
    public String callingSim = "";
    /**
     * Set at the moment the call-state listener is registered; once it is non-null, onReceive2
     * stops before registering another one.
     */
    private PhoneStateListener phoneStateListener;
    /** Toast Message */
    public void tostMesaj(final String mesaj, final int kacDefa) {
        // Toast work is posted to the main looper because tostMesaj is also called from listener
        // callbacks.
        new Handler(contextRef.get().getMainLooper()).post(new Runnable() { @Override
                                                                     public void run() {
            final Toast toast = Toast.makeText(contextRef.get(), mesaj, Toast.LENGTH_LONG);

            // The first of "ust", "ort" and "alt" stored as "1" picks the position; if none is
            // "1", the toast keeps its default position.
            if (loadPreferences("ust").equalsIgnoreCase("1")) {
                toast.setGravity(Gravity.TOP |Gravity.CENTER_HORIZONTAL, 0, 0);
            }else if (loadPreferences("ort").equalsIgnoreCase("1")) {
                toast.setGravity(Gravity.CENTER, 0, 0);
            }else if (loadPreferences("alt").equalsIgnoreCase("1")) {
                toast.setGravity(Gravity.BOTTOM |Gravity.CENTER_HORIZONTAL, 0, 0);
            }

            //Gets the TextView from the Toast so it can be edited and set the text color
            TextView text = toast.getView().findViewById(android.R.id.message);

            // Contact names from rehberdeAra2 carry the "KV:" prefix and get one text colour;
            // every other message gets the other colour.
            if (!mesaj.contains("KV:")){
                text.setTextColor(0xffffabab);
            }else{
                text.setTextColor(0xffabffab);
            }

            // With kacDefa 2, the toast is shown here and then twice more by the thread, 5.1 s
            // apart.
            toast.show();

            // Re-show the toast a few times so it stays visible longer
            t = new Thread(){
                public void run(){
                    try {
                        // Each pass shows the toast and then sleeps 5100 ms; an interrupt ends the
                        // loop early and is logged.
                        for(int i=0; i<kacDefa;i++){
                            toast.show();
                            sleep(5100);
                        }
                    } catch (Exception e) {
                        Log.e("Error", "", e);
                    }
                }
            };t.start();
        }
        });


    }

    /**
     * Uses five fixed number/state slots. The slot whose number matches is updated; a number in no
     * slot is written to the first slot whose number is "". If all five slots are taken, only the
     * matching update can apply.
     */
    public void stateDegistir(String extractNumberTOP,String drm){
        if(global.ArListe1NO.equals(extractNumberTOP)){
            global.ArListe1DRM = drm;
        }else if(global.ArListe2NO.equals(extractNumberTOP)){
            global.ArListe2DRM = drm;
        }else if(global.ArListe3NO.equals(extractNumberTOP)){
            global.ArListe3DRM = drm;
        }else if(global.ArListe4NO.equals(extractNumberTOP)){
            global.ArListe4DRM = drm;
        }else if(global.ArListe5NO.equals(extractNumberTOP)){
            global.ArListe5DRM = drm;
        }else if (global.ArListe1NO==""){
            global.ArListe1NO=extractNumberTOP;
            global.ArListe1DRM=drm;
        }else if (global.ArListe2NO==""){
            global.ArListe2NO=extractNumberTOP;
            global.ArListe2DRM=drm;
        }else if (global.ArListe3NO==""){
            global.ArListe3NO=extractNumberTOP;
            global.ArListe3DRM=drm;
        }else if (global.ArListe4NO==""){
            global.ArListe4NO=extractNumberTOP;
            global.ArListe4DRM=drm;
        }else if (global.ArListe5NO==""){
            global.ArListe5NO=extractNumberTOP;
            global.ArListe5DRM=drm;
        }
    }
    /**
     * Frees the first slot whose number equals extractNumberDrm by blanking its number and state,
     * so stateDegistir can reuse it; a number held in no slot changes nothing.
     */
    public void stateYoket(String extractNumberDrm){
        if (global.ArListe1NO.equals(extractNumberDrm)){
            global.ArListe1DRM="";
            global.ArListe1NO="";
        }else if (global.ArListe2NO.equals(extractNumberDrm)){
            global.ArListe2DRM="";
            global.ArListe2NO="";
        }else if (global.ArListe3NO.equals(extractNumberDrm)){
            global.ArListe3DRM="";
            global.ArListe3NO="";
        }else if (global.ArListe4NO.equals(extractNumberDrm)){
            global.ArListe4DRM="";
            global.ArListe4NO="";
        }else if (global.ArListe5NO.equals(extractNumberDrm)){
            global.ArListe5DRM="";
            global.ArListe5NO="";
        }
    }

    /**
     * Returns the state stored with the first matching slot, or "--" when no slot holds the
     * number. For example, if slot 3 holds "5321234567" with state "5", stateVer("5321234567")
     * gives "5".
     */
    public String stateVer(String extractNumberDrm){
        if (global.ArListe1NO.equals(extractNumberDrm)){
            return (global.ArListe1DRM);
        }else if (global.ArListe2NO.equals(extractNumberDrm)){
            return (global.ArListe2DRM);
        }else if (global.ArListe3NO.equals(extractNumberDrm)){
            return  (global.ArListe3DRM);
        }else if (global.ArListe4NO.equals(extractNumberDrm)){
            return  (global.ArListe4DRM);
        }else if (global.ArListe5NO.equals(extractNumberDrm)){
            return  (global.ArListe5DRM);
        }
        return  "--";
    }


    /**
     * Full incoming number of the call being tracked; it is set on RINGING and cleared on IDLE,
     * and "" means no call is tracked. It is separate from global.sonGelenNo, which holds only the
     * last ten digits for the toast.
     */
    public static String sonGelenNo="";

    /**
     * Both context holders are filled before delegating, because the toast and the one-argument
     * preference helper read them later from listener callbacks.
     */
    public  void onReceive(final Context context, final Intent intent) {

        contextRef = new WeakReference<Context>(context);
        this.conti = context;
        onReceive2(context,intent);
    }

    public void onReceive2(final Context context, final Intent intent) {

        // Reset on every broadcast, so the next RINGING is treated as a new call.
        global.sonGelenAramaBitti = 1;

        // simId defaults to -1 when the extra is missing, so global.sim then holds "-1".
        Bundle b = intent.getExtras();
        global.sim = String.valueOf(b.getInt("simId", -1));

        // Settings are read again on every broadcast, so a changed "aktif" flag or company id
        // takes effect from the next broadcast on.
        global.Aktif = loadPreferences(context, "aktif");
        global.ekod = loadPreferences(context, "teraekod");
        global.tanim = loadPreferences(context, "teratanim");
        global.sirketID = dosyaDegerVer(context, "sirketID");
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Only this receiver object's first broadcast gets past here; later broadcasts just
        // refresh the settings above.
        if (phoneStateListener != null) return;
        // The listener about to be registered starts from idle.
        global.lastState = TelephonyManager.CALL_STATE_IDLE;
        // The listener is stored in the field in the same expression that registers it, so the
        // check above sees it on the next broadcast.
        telephony.listen(phoneStateListener = new PhoneStateListener()
        {
            // Runs on every call-state change. The contact toast part runs for any state, while
            // the remote request and call tracking run only when Aktif is AKTIF.
            public void onCallStateChanged(int state, final String incomingNumber) {
                global.savedNumber =incomingNumber;
                if  ((incomingNumber!=null) || (incomingNumber!="")){

                    // Shorter numbers skip the contact toast. For "+905321234567" (13 characters),
                    // num is the last ten characters, "5321234567".
                    if (incomingNumber.length() >= 10) {
                        String num = incomingNumber.substring(incomingNumber.length() - 10);

                        // A new number is looked up and remembered together with its message; the
                        // same number again only repeats the stored message with an "f:" prefix,
                        // without another lookup.
                        if (!num.equalsIgnoreCase(global.sonGelenNo)) {
                            takiptostMesaj("RHBAranıyor" + num, 1);
                            String RhbAdi = rehberdeAra2(context, num);
                            // A found name is shown with kacDefa 2, and the not-registered message
                            // with kacDefa 1.
                            if (!RhbAdi.equalsIgnoreCase("YOK")) {
                                tostMesaj(RhbAdi, 2);
                            } else {
                                RhbAdi = "Arayan Kayıtlı değil, Lütfen kaydedin, TupSuMobil";
                                tostMesaj("Arayan Kayıtlı değil, Lütfen kaydedin, TupSuMobil", 1);
                            }
                            global.sonGelenNo = num;
                            global.sonGelenMesaj = RhbAdi;
                        } else {
                            tostMesaj("f:" + global.sonGelenMesaj, 1);
                        }
                    }

                    if (global.Aktif.equalsIgnoreCase("AKTIF")) {
                        switch (state) {
                            case TelephonyManager.CALL_STATE_RINGING:

                                // Only the first RINGING after a reset starts a request. The flag
                                // is cleared before onIncomingCallStarted, which then relies on
                                // sonArayanNUM to skip a repeat of the same number.
                                if (global.sonGelenAramaBitti==1){
                                    global.sonGelenAramaBitti=0;
                                    global.isIncoming = true;
                                    global.savedNumber = incomingNumber;
                                    global.arayan =  incomingNumber;
                                    sonGelenNo=incomingNumber;

                                    if (global.Aktif.equalsIgnoreCase("AKTIF")) {
                                        takiptostMesaj("GelenAramaYayınIncoma:" + incomingNumber, 1);
                                        onIncomingCallStarted(context, incomingNumber);
                                    }else{
                                        LOGEK(context, "inc_CALLch", "aktifDEGIL:"+incomingNumber);
                                    }
                                }
                                break;
                            case TelephonyManager.CALL_STATE_IDLE:

                                // An IDLE with a tracked call ends that call: the flag is reset
                                // and sonArayanNUM is cleared, so the same number can trigger a
                                // request on its next call.
                                if  (sonGelenNo!=""){
                                    global.sonGelenAramaBitti=1;
                                    Toast.makeText(context, "BitenArama", Toast.LENGTH_SHORT).show();
                                    global.sonArayanNUM ="";
                                    // The slot is freed only for an incoming call that went
                                    // off-hook before idle; a call that goes straight from ringing
                                    // to idle keeps its slot.
                                    if (global.lastState != TelephonyManager.CALL_STATE_RINGING) {
                                        if (global.isIncoming) {

                                            stateYoket(sonGelenNo);

                                            global.sonGelenAramaBitti=1;
                                            global.tost ="";
                                        }
                                    }
                                    sonGelenNo="";
                                }
                                break;
                            case TelephonyManager.CALL_STATE_OFFHOOK:
                                //Device call state: Off-hook. At least one call exists that is dialing, active, or on hold, and no calls are ringing or waiting.
                                if (global.lastState != TelephonyManager.CALL_STATE_RINGING) {
                                    // An OFFHOOK not preceded by RINGING marks an outgoing call,
                                    // so its later IDLE frees no slot.
                                    global.isIncoming = false;
                                }
                                break;
                        }
                    }

                }
                // lastState is updated only after the switch, so each case compares against the
                // previous state.
                super.onCallStateChanged(state, incomingNumber);
                global.lastState = state;
            }
        },PhoneStateListener.LISTEN_CALL_STATE);


    }



    /**
     * While a call is in progress (flag 0), a number equal to sonArayanNUM returns without a
     * request. Otherwise the number is recorded, the flag is set to 0, and a request is built with
     * sirketID, the number and the URL, then started with execute(). Example: if "5551234567"
     * rings and rings again before IDLE clears sonArayanNUM, the second call returns early.
     */
    public void onIncomingCallStarted(final Context context,String NewNumberCALL) {
        if (global.sonGelenAramaBitti==0){
            //aynı numarayı değişikliğini kontrol ediyoruz
            if (!NewNumberCALL.equalsIgnoreCase(global.sonArayanNUM)){
                takiptostMesaj("101:PassEsit:"+NewNumberCALL,1);
            }else{
                return;
            }
        }else{
            takiptostMesaj("101:PassBitti:"+NewNumberCALL,1);
        }

        global.sonArayanNUM = NewNumberCALL;
        global.sonGelenAramaBitti=0;
        interSadeKaydet int_AnaSorgu  = new interSadeKaydet(context,global.sirketID,NewNumberCALL,"https://api.service.example/araekl6_tupsu.php");
        int_AnaSorgu.execute();


    }

    // Looks up the last 10 digits of the number in the cached contact pages
    public  String rehberdeAra2(Context context, String num) {
        // "0000" is only a starting value. RhbAdi stays "YOK" when no page contains the number,
        // and the caller tests for that value.
        String ozetSorgu = "0000";
        String RhbAdi = "YOK";
        int index;

        // num needs at least ten characters, or substring throws; the caller passes exactly ten,
        // so arasonKS equals num.
        String arasonKS =  num.substring(num.length() - 10);
        // Pages 0 to rehberSonSayfa are scanned in order, and the scan stops at the first hit or
        // the first null page.
        for (int i=0;i<global.rehberSonSayfa+1;i++){
            if (global.rehberim[i]!=null){
                // Pages of 18 characters or fewer are skipped without ending the scan.
                if  (global.rehberim[i].length()>18){

                    index = global.rehberim[i].indexOf(arasonKS);
                    if (index >= 0) {
                        // The entry runs from the matched number to the next "[|]" after it, which
                        // must exist. Example: a page holding "5321234567|Name[|]" gives
                        // "5321234567|Name"; removing the number gives "|Name", removing each "|"
                        // gives "Name", and the result is "KV:Name".
                        ozetSorgu = global.rehberim[i].substring(index, global.rehberim[i].indexOf("[|]", index));
                        ozetSorgu = ozetSorgu.replace(arasonKS, "");
                        ozetSorgu = ozetSorgu.replace("|", "");
                        RhbAdi = "KV:" +  ozetSorgu;
                        break;
                    }
                }

            }else{
                break;
            }

        }
        return  RhbAdi;
    }



    /**
     * A second call-state handler that works through an explicit receiver and context. On every
     * state change it shows a tracking toast, sends any number longer than five characters to the
     * service with a different URL and stores that number under "inno". It then runs the same
     * RINGING, IDLE and OFFHOOK tracking as the anonymous listener, adding log entries and
     * checking the slot state when a call ends.
     */
    private class CallStateListener extends PhoneStateListener {
        final ServiceReceiver receiver;
        final Context context;


        CallStateListener(ServiceReceiver receiver, Context context) {
            super();
            this.receiver = receiver;
            this.context = context;
        }


        public void onCallStateChanged(int state, String incomingNumber) {
            receiver.ekranMesajiGosterTakip(context, "Sid:"+global.sirketID+" " + incomingNumber + " numarası işleniyor...");
            global.savedNumber = incomingNumber;
            String inno = receiver.dosyaDegerVer(context,"inno");
            String inno_mesaj = receiver.dosyaDegerVer(context,"inno_mesaj");

            // The request starts for any state, IDLE included, whenever the number is longer than
            // five characters, and receiver.in then points to it.
            if (incomingNumber.length()>5){
                receiver.in = new interSadeKaydet(context, global.sirketID, incomingNumber, "https://api.service.example/araekl5_tupsu.php");
                receiver.in.execute();
                receiver.dosyaDegerYaz(context,"inno", incomingNumber );
            }

            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:

                    receiver.LOGEK(context, "inc_CALLch", "ringgg:"+incomingNumber);
                    if  (global.sonGelenAramaBitti==1){
                        global.sonGelenAramaBitti=0;
                        global.isIncoming = true;
                        global.savedNumber = incomingNumber;
                        global.arayan =  incomingNumber;
                        sonGelenNo=incomingNumber;

                        Log.println(Log.INFO, "terasisLOOGUSR:", "rin533g"+incomingNumber);

                        if (global.Aktif.equalsIgnoreCase("AKTIF")) {
                            receiver.LOGEK(context, "inc_CALLch", "NewCallAktar"+incomingNumber);
                            receiver.onIncomingCallStarted(context, incomingNumber);
                        }else{
                            Log.println(Log.INFO, "terasisLOOGUSR:",  "AKTIF degil:"+incomingNumber);
                            receiver.LOGEK(context, "inc_CALLch", "aktifDEGIL:"+incomingNumber);
                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // An IDLE with no tracked call only writes a log entry.
                    if  (sonGelenNo==""){
                        receiver.LOGEK(context, "---", "sonGelenBOşgecildiBittiler:"+incomingNumber+"#");
                    }else{
                        // Stops the thread held in t, reached through the last request object,
                        // before the call is ended.
                        receiver.in.t.interrupt();

                        global.sonGelenAramaBitti=1;
                        Toast.makeText(context, "BitenArama", Toast.LENGTH_SHORT).show();

                        if (global.lastState != TelephonyManager.CALL_STATE_RINGING) {
                            if (global.isIncoming) {
                                Log.println(Log.INFO, "terasisLOOGUSR:",  "aramaBitti"+ global.arayan);

                                receiver.LOGEK(context, "inc_CALLch", "AramaBitti:"+sonGelenNo+"#");
                                // A slot state of "5" after trimming is logged as saved; any other
                                // value, including "--" for a number held in no slot, is logged as
                                // an error.
                                String TERDRM =  receiver.stateVer(sonGelenNo);

                                if(TERDRM.trim().equalsIgnoreCase("5")){
                                    receiver.LOGEK(context, "inc_CALLch", "KAYDEDİLMİŞ:"+sonGelenNo+"#");
                                }else{
                                    receiver.LOGEK(context, "inc_CALLch", "---------HATA:KaydeDİLEMEDİİİİİİİ:"+sonGelenNo+"#");
                                }
                                // A blank entry separates calls in the log.
                                receiver.LOGEK(context, " ", " ");

                                receiver.stateYoket(sonGelenNo);
                                global.sonGelenAramaBitti=1;
                                global.tost ="";
                            }
                        }
                        sonGelenNo="";
                    }

                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    //Device call state: Off-hook. At least one call exists that is dialing, active, or on hold, and no calls are ringing or waiting.
                    if (global.lastState != TelephonyManager.CALL_STATE_RINGING) {
                        global.isIncoming = false;
                        Toast.makeText(context, "incFALSE", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }



            super.onCallStateChanged(state, incomingNumber);
            global.lastState = state;

        }
    }



    /**
     * Shows a short toast only when global.KONTROL is 1.
     */
    public void ekranMesajiGosterTakip(Context context,String tas){
        if  (global.KONTROL==1) {
            Toast.makeText(context, tas, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the tracking toast only when KONTROL is 1.
     */
    public void takiptostMesaj(String mesaj, int i) {
        if  (global.KONTROL==1) {
            tostMesaj(mesaj, i);
        }
    }

    /**
     * Reads from MYPREFS through the static conti, so it only works after onReceive has run; a
     * missing key gives "".
     */
    public String loadPreferences(String isim) {
        SharedPreferences prefs = conti.getSharedPreferences(MYPREFS, Context.MODE_PRIVATE);
        String loadedText = prefs.getString(isim, "");
        return loadedText;
    }


    /**
     * Reads from MYPREFS2 rather than MYPREFS; a missing key gives "".
     */
    public String dosyaDegerVer(Context context,String istenen) {
        SharedPreferences prefs = context.getSharedPreferences(MYPREFS2, Context.MODE_PRIVATE);
        String alinan = prefs.getString(istenen, "");

        return alinan;

    }

    /**
     * commit() writes synchronously and returns only after the value is stored.
     */
    public void dosyaDegerYaz(Context context , String DEGERADI,String DEGERICERIK) {

        SharedPreferences.Editor editor = context.getSharedPreferences(MYPREFS2, Context.MODE_PRIVATE).edit();
        editor.putString(DEGERADI, DEGERICERIK);
        editor.commit();
    }





    /**
     * Same as the one-argument form but with an explicit context, so it works before conti is set.
     */
    public String loadPreferences(Context context, String DEGERADI) {
        SharedPreferences prefs = context.getSharedPreferences(MYPREFS, Context.MODE_PRIVATE);
        String loadedText = prefs.getString(DEGERADI, "");
        return loadedText;
    }
    /** Save Preferences, prepending the value to the stored log */
    protected void savePreferences(Context context ,String key, String value) {
        // Whatever the key, the value is put in front of the current "LOGG" text, so entries read
        // newest first. Example: with LOGG holding "srec:a:b\n", LOGEK(ctx, "x", "y") stores
        // "srec:x:y\nsrec:a:b\n".
        String svlg = loadPreferences(context,"LOGG");
        SharedPreferences.Editor editor = context.getSharedPreferences(MYPREFS, Context.MODE_PRIVATE).edit();
        editor.putString(key, value+svlg);
        editor.commit();
    }
    /** Adds an entry to the stored log */
    final void LOGEK(Context context , String mesaj,String ozet) {

        // Each entry is "srec:", mesaj, ":", ozet and a newline, added in front of the older
        // entries.
        savePreferences(context,"LOGG","srec:"+mesaj+":"+ozet+"\n");
    }



}
