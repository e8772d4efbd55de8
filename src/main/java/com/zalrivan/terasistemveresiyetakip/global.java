/*
 * Holds process-wide static state shared by the receivers: settings copied from preferences, the
 * contact page cache, five number/state slots and the flags that track the current call. These
 * values last only as long as the app process.
 */
package com.zalrivan.terasistemveresiyetakip;

import android.telephony.TelephonyManager;

public class global {

    /**
     * Page count; it fixes the size of rehberim.
     */
    public static final int rhbSS = 36;

    public static int rehberSonSayfa=0;
    /**
     * rhbSS pages. rehberSonSayfa is the index of the last page, from 0 to 35.
     */
    public static String[] rehberim = new String[rhbSS];

    public static Integer basariligiris=0;
    public static  String iss="0";

    public static  String tanim="";
    public static  String Eskiekod="";
    public static  String ekod="";
    public static String sirketID = "";
    public static int ekodDegisti=0;
    public static  int giris_icin=0;
    /**
     * A value of 1 turns on the tracking toasts in ServiceReceiver.
     */
    public static  int KONTROL=0;

    public static  String rhb1s="";

    public static String  log = "";
    public static  String sim= "";


    public static  String Aktif="";
    public static  int version=0;
    public static String arayan = "";

    public static  String tupsumobilkul="";
    public static  String tupsumobilsif="";


    public static  String sonURL="";
    public static  String AktifModul="";
    public static  Integer sonEkran=0;

    public static  String sonArayanNUM="";
    public static  String tost="";


    /**
     * Five number/state slots used by ServiceReceiver; a number of "" marks a free slot.
     */
    public static String ArListe1NO="";
    public static String ArListe1DRM="";
    public static String ArListe2NO="";
    public static String ArListe2DRM="";
    public static String ArListe3NO="";
    public static String ArListe3DRM="";
    public static String ArListe4NO="";
    public static String ArListe4DRM="";
    public static String ArListe5NO="";
    public static String ArListe5DRM="";


    public static int lastState = TelephonyManager.CALL_STATE_IDLE;
    public static boolean isIncoming = false;
    public static String savedNumber="";
    public static String sonGelenNo="";
    public static String sonGelenMesaj="";
    /**
     * 1 means no incoming call is being handled. RINGING sets it to 0, and IDLE or any new
     * broadcast sets it back to 1.
     */
    public static int sonGelenAramaBitti=1;
}
