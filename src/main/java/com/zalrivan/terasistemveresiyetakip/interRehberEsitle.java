/*
 * Fetches a contact list from a server page by page over HTTP POST and stores each page in shared
 * `global` arrays. The constructor stores the context and request values. `doInBackground` builds
 * a form-field map from `global` fields and saved preferences, then calls `performPostCallPOST`
 * once per page. That method encodes the map with `getPostDataString` and leaves the reply in
 * `sonucu` and `sunucuCevabi`. `tostMesaj` and the preference helpers share the static context
 * fields, and `LOGEK` adds trace lines to the `LOGG` preference through `savePreferences`.
 * `stateDegistir` and `stateVer` keep a five-slot table that maps a number to a state in `global`.
 */
package com.zalrivan.terasistemveresiyetakip;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs its work in `doInBackground` on a background thread; `onPreExecute` and `onPostExecute` do
 * nothing, so all results come out through fields, `global` and toasts.
 */
class interRehberEsitle extends AsyncTask<Void, Void, Void> {
    /**
     * Preference file read and written by `loadPreferences` and `savePreferences`, and so by
     * `LOGEK` and the toast position keys.
     */
    public static final String MYPREFS = "zalrivanTupSuMobil";
    /**
     * Separate preference file used only by `dosyaDegerVer` and `dosyaDegerYaz`, which take their
     * context as an argument.
     */
    public static final String MYPREFS2 = "terasistemTupSuMobil2";
    public static Context conti;
    public static Thread t;
    /**
     * Static, so it is shared by every instance; `performPostCallHazir` sets it after connecting
     * and clears it before sending.
     */
    public static boolean connectedCONN = false;
    public static String msjj = "";
    public String sirketID = "0";
    public String isTelNO;
    public String url = "";
    public static String hedef = "";
    public static WeakReference<Context> contextRef;
    public static HttpURLConnection conn;
    public Context cont;
    /**
     * Body of the last successful reply; when a request fails, the older value stays and is what
     * `performPostCallHazir` returns.
     */
    public String sonucu="";
    /**
     * Set only by `performPostCallPOST`; `doInBackground` uses its length to skip work once a
     * reply has been stored.
     */
    public String sunucuCevabi ="";
    // Tarayıcıları simule etmek için kullanılan USER AGENT'lar
    public static final String USER_AGENT_FIREFOX = "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.0.10) Gecko/2009042316 Firefox/3.0.10 (.NET CLR 3.5.30729)";
    public static final String USER_AGENT_INTERNET_EXPLORER = "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 6.0)";
    public static final String USER_AGENT_KONQUEROR = "Konqueror/3.0-rc4; (Konqueror/3.0-rc4; i686 Linux;;datecode)";
    public static final String USER_AGENT_OPERA = "Opera/9.25 (Windows NT 6.0; U; en)";
    public static final String USER_AGENT_SAFARI = "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US) AppleWebKit/525.28 (KHTML, like Gecko) Version/3.2.2 Safari/525.28.1";

    /**
     * sirketID, isTelNO and url belong to this instance. conti holds a strong reference to the
     * context, while contextRef holds a weak one.
     */
    public interRehberEsitle(Context context, String sirketID, String isTelNO, String url) {
        // Both context fields are static, so the most recently constructed task's context is the
        // one every instance uses for toasts and preferences.
        contextRef =new WeakReference<Context>(context);
        this.conti = context;
        this.sirketID = sirketID;
        this.isTelNO = isTelNO;
        this.url = url;
    }

    @Override
    protected void onPreExecute() {
    }

    /**
     * Joins the map as URL-encoded `key=value` pairs with `&` between them, so {a:"x y", b:"1"}
     * gives "a=x+y&b=1" or "b=1&a=x+y". Pair order follows `HashMap` iteration order, and an empty
     * map yields "".
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            // The flag puts `&` only between pairs, never before the first.
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Builds and shows the toast on the main looper and then starts a thread that calls `show`
     * again `kacDefa` times, sleeping 5.1 s after each call. With `kacDefa` 1, that thread calls
     * `show` right after the first display, then sleeps and ends.
     */
    public void tostMesaj(final String mesaj, final int kacDefa) {
        final Handler handler = new Handler(contextRef.get().getMainLooper());
        handler.post(new Runnable(){
            @Override
            public void run(){
                final Toast toast = Toast.makeText(contextRef.get(), mesaj, Toast.LENGTH_LONG);
                // Position comes from the first of the `ust`, `ort` and `alt` preferences that
                // holds "1". If none does, the toast keeps its default gravity.
                if (loadPreferences("ust").equalsIgnoreCase("1")) toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
                else if (loadPreferences("ort").equalsIgnoreCase("1")) toast.setGravity(Gravity.CENTER, 0, 0);
                else if (loadPreferences("alt").equalsIgnoreCase("1")) toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 0);
                // A message containing "KAYITSIZ#" gets light red text (ARGB); any other message
                // gets light green.
                if (mesaj.contains("KAYITSIZ#")) ((TextView) toast.getView().findViewById(android.R.id.message)).setTextColor(0xFFFFABAB);
                else ((TextView) toast.getView().findViewById(android.R.id.message)).setTextColor(0xFFABFFAB);
                toast.show();
                // repeat the toast kacDefa more times
                t = new Thread(){
                    @Override
                    public void run(){
                        try {
                            int zamm = 0;
                            while (zamm < kacDefa) {
                                toast.show();
                                sleep(5100);
                                zamm++;
                            }
                        } catch (Exception e) {
                            Log.e("Error", "", e);
                        }
                    }
                };
                t.start();
            }});
    }

    /**
     * Works in two phases: the first opens and connects `conn` and encodes the body, and the
     * second writes the body, reads the reply into `sonucu` and disconnects. If connecting throws,
     * `connectedCONN` stays false and the older `sonucu` is returned.
     */
    public String performPostCallHazir(String requestURL, HashMap<String, String> postDataParamsISKOD) {

        byte[] postData = null;
        // connectedCONN and conn are static. A connection carries one request: each call uses the
        // one it opened, and the next call opens its own.
        if (!connectedCONN ) {
            URL url;
            try {
                url = new URL(requestURL);
                LOGEK("inc_perHZR",  "pstBASLA 1/5:"+global.arayan+"#"+global.ekod+"#");
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setAllowUserInteraction(false);
                LOGEK("inc_perHZR",  "pstBASLA 2/5:"+global.arayan+"#"+global.ekod+"#");
                conn.setReadTimeout(10000);
                // The form body is encoded here, inside the connect phase, and the send phase
                // below writes these bytes.
                postData = getPostDataString(postDataParamsISKOD).getBytes("UTF-8");
                LOGEK("inc_perHZR",  "pstBASLA 3/5:"+global.arayan+"#"+global.ekod+"#");
                conn.connect();
                connectedCONN=true;
            } catch (MalformedURLException e) {   LOGEK("inc_HATA:",e.getMessage()); e.printStackTrace();
            } catch (ProtocolException e) {      LOGEK("inc_HATA:",e.getMessage());    e.printStackTrace();
            } catch (IOException e) {            LOGEK("inc_HATA:",e.getMessage());    e.printStackTrace();  }

        }
        // A failed connect leaves the flag false, so the method returns before touching `conn`.
        if (!connectedCONN) return sonucu;
        connectedCONN = false;
        try {
            LOGEK("inc_perfPC",  "pstHZR 4/5:connected"+global.arayan+"#"+global.ekod+"#");
            LOGEK("inc_perfPC",  "pstBASLA 5/5:"+global.arayan+"#"+global.ekod+"#");
            Log.println(Log.VERBOSE, "terasisLOOGUPOS:", "connected");
            DataOutputStream outgoing =  new DataOutputStream (conn.getOutputStream());
            outgoing.write(postData);
            outgoing.flush();
            Log.println(Log.VERBOSE, "terasisLOOGUPOS:", "flushed");
            LOGEK("inc_perfPC",  "pstBASLA 6/6:"+global.arayan+"#"+global.ekod+"#");
            // Each line read gets "\n" added, so a reply "a\r\nb" is stored as "a\nb\n".
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            StringBuilder response = new StringBuilder();

            while ((line = in.readLine()) != null) {
                response.append(line+"\n");
            }
            LOGEK("inc_perfPC",  "pstBASLA 7/7:"+global.arayan+"#"+global.ekod+"#");
            System.out.println(response.toString());
            sonucu = response.toString();
            in.close(); outgoing.close(); conn.disconnect();
            Log.println(Log.VERBOSE, "terasisLOOGUPOS:"+global.sim+"]", "sonucu:"+sonucu);
            // Shows the reply in a toast prefixed with `global.sim` and "SNC]".
            tostMesaj(global.sim+"SNC]" +sonucu,1);

            LOGEK("inc_perfPC",  "pstBITTI 8/8:"+global.arayan+"#"+global.ekod+"#");
            LOGEK("inc_perfPC",  "------  ----------  ------------- --------");
            LOGEK(          "          ",  "------  ----------  ------------- --------");

        } catch (MalformedURLException e) {  LOGEK("inc_HATA:",e.getMessage());  e.printStackTrace();
        } catch (ProtocolException e) {      LOGEK("inc_HATA:",e.getMessage());   e.printStackTrace();
        } catch (IOException e) {            LOGEK("inc_HATA:",e.getMessage());  e.printStackTrace();  }

        return sonucu;
    }

    /**
     * Starts `response` as the URL, so any exception returns the URL itself; on success it returns
     * the reply body and also stores it in `sonucu`. The body sent is the fixed text "q=www".
     */
    public String performPostCallGET(String requestURL, HashMap<String, String> postDataParamsISKOD) {
        String response = "" + requestURL;
        URL url;
        try {
            url = new URL(requestURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-type", "text/xml");
            conn.setAllowUserInteraction(false);
            conn.setReadTimeout(10000);
            conn.connect();
            Log.println(Log.VERBOSE, "terasisLOOGU:", "connected");
            DataOutputStream outgoing = new DataOutputStream(conn.getOutputStream());
            outgoing.writeBytes("q=www");
            outgoing.flush();
            Log.println(Log.VERBOSE, "terasisLOOGU:", "flushed");
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = in.readLine()) != null) {
                sb.append(line + "\n");
            }
            System.out.println(sb.toString());
            response = sb.toString();
            sonucu = response;
            in.close(); outgoing.close(); conn.disconnect();
            Log.println(Log.VERBOSE, "terasisLOOGU:", "sonucu:"+sonucu);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Sends the map as a URL-encoded form and returns the reply with "\n" after each line. If any
     * exception is thrown, it returns `requestURL` unchanged, and `doInBackground` compares the
     * result with the URL to detect failure.
     */
    public String performPostCallPOST(String requestURL, HashMap<String, String> postDataParamsISKOD) {

        URL url;
        String response = "" + requestURL;

        try {
            url = new URL(requestURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);
            // Waits up to 4 s for data while reading, shorter than the 10 s used by the other two
            // request methods.
            conn.setReadTimeout(4000);
            byte[] postData = getPostDataString(postDataParamsISKOD).getBytes("UTF-8");
            // No explicit `connect()` is needed here: `getOutputStream` opens the connection.
            DataOutputStream outgoing =  new DataOutputStream (conn.getOutputStream());
            outgoing.write(postData);
            outgoing.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = in.readLine()) != null) {
                sb.append(line + "\n");
            }
            System.out.println(sb.toString());
            response = sb.toString();
            sonucu = response;
            in.close();
            outgoing.close();
            conn.disconnect();
            // Saves the reply in `global.tost` and in `sunucuCevabi`, which `doInBackground`
            // checks before starting.
            global.tost = sonucu;
            sunucuCevabi =sonucu;

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }


    @Override
    protected Void doInBackground(Void... voids) {
        if (isCancelled()) return null;
        // Skips the whole fetch when this instance already holds a stored reply longer than 10
        // characters.
        if (sunucuCevabi.length() > 10) return null;
        LOGEK("inc_backg", "gnderiliyor:"+global.arayan+"#"+global.ekod+"#");
        HashMap<String, String> postDataParamsISKOD = new HashMap<String, String>();
        postDataParamsISKOD.put("arynNO",isTelNO);
        postDataParamsISKOD.put("ekod",global.ekod);
        postDataParamsISKOD.put("sid",sirketID);
        postDataParamsISKOD.put("ka",global.tupsumobilkul);
        postDataParamsISKOD.put("si",global.tupsumobilsif);
        postDataParamsISKOD.put("tnm",global.tanim);
        // Fixed application identifier, unlike the other fields, which come from `global` or the
        // constructor.
        postDataParamsISKOD.put("uyg","anduygTSM30");
        postDataParamsISKOD.put("sim",global.sim);
        postDataParamsISKOD.put("ad","1");
        postDataParamsISKOD.put("adr","1");

        // These values come from preferences; a key never saved is sent as an empty string.
        postDataParamsISKOD.put("bak",loadPreferences("bak"));
        postDataParamsISKOD.put("hrt",loadPreferences("hrt"));
        postDataParamsISKOD.put("ema",loadPreferences("ema"));
        postDataParamsISKOD.put("onc",loadPreferences("onc"));
        postDataParamsISKOD.put("son",loadPreferences("son"));

        Log.println(Log.VERBOSE, "terasisLOOGUSR:", "DOBACKINGRO");
        LOGEK("inc_backg21",  "pstaliyor:"+global.arayan+"#"+global.ekod+"#");

        // fetch the contact list page by page until the server reports the end
        for (int k = 0; k < global.rhbSS; k++) {
            // Page index sent to the server, counting from 0 up to `global.rhbSS` minus one,
            // reusing the same map with only `syf` changed.
            postDataParamsISKOD.put("syf",String.valueOf(k));

            // When the request fails this returns the URL itself: the loop stops there and keeps
            // the pages it has.
            String komm = performPostCallPOST(url,postDataParamsISKOD);
            // A failed request leaves slot k and later slots untouched and keeps the pages stored
            // so far.
            if (komm.equals(url)) break;

            // A reply containing the end marker after its first character clears slot k and ends
            // the loop. For example, pages 0 and 1 are stored and page 2 returns "x#BITTISON#":
            // `rehberim[2]` becomes null and `rehberSonSayfa` stays 1.
            if (komm.indexOf("#BITTISON#") > 0) { global.rehberim[k]=null;  break;}
            global.rehberim[k]= komm;
            // Index of the last stored page; unchanged from its previous value if page 0 fails or
            // holds the marker.
            global.rehberSonSayfa = k;

        }

        // Shown once the loop ends, whether it stopped on the marker, on a failed request or after
        // `global.rhbSS` pages.
        tostMesaj("R:EsitOK",1);


        return null;
    }

    /**
     * Sends the same fields as `doInBackground` but without `syf`, as a single request on the
     * calling thread. The reply, or the URL on failure, goes to `sonucu`, and it returns null.
     */
    public Void hazirlaVePost() {
        LOGEK("inc_backg", "gnderiliyor:"+global.arayan+"#"+global.ekod+"#");
        HashMap<String, String> postDataParamsISKOD = new HashMap<String, String>();
        postDataParamsISKOD.put("arynNO",isTelNO);
        postDataParamsISKOD.put("ekod",global.ekod);
        postDataParamsISKOD.put("sid",sirketID);
        postDataParamsISKOD.put("ka",global.tupsumobilkul);
        postDataParamsISKOD.put("si",global.tupsumobilsif);
        postDataParamsISKOD.put("tnm",global.tanim);
        postDataParamsISKOD.put("uyg","anduygTSM30");
        postDataParamsISKOD.put("sim",global.sim);
        postDataParamsISKOD.put("ad","1");
        postDataParamsISKOD.put("adr","1");

        postDataParamsISKOD.put("bak",loadPreferences("bak"));
        postDataParamsISKOD.put("hrt",loadPreferences("hrt"));
        postDataParamsISKOD.put("ema",loadPreferences("ema"));
        postDataParamsISKOD.put("onc",loadPreferences("onc"));
        postDataParamsISKOD.put("son",loadPreferences("son"));
        Log.println(Log.VERBOSE, "terasisLOOGUSR:", "DOBACKINGRO");
        LOGEK("inc_backg21",  "pstaliyor:"+global.arayan+"#"+global.ekod+"#");
            String komm = performPostCallPOST(url,postDataParamsISKOD);
        LOGEK("inc_backg22",  "pstaLANDI:"+global.arayan+"#"+global.ekod+"#"+komm+"#");
            sonucu = komm;

        return null;
    }


    @Override
    protected void onPostExecute(Void aVoid) {
    }

    /**
     * Reads from the second preference file with the given context and returns "" for a missing
     * key.
     */
    public String dosyaDegerVer(Context ctx,String ref) {
        SharedPreferences prefs = ctx.getSharedPreferences(MYPREFS2, Context.MODE_PRIVATE);
        String permKon = prefs.getString(ref, "");
        return permKon;
    }
    /**
     * `commit` writes synchronously, so the value is on disk when the method returns.
     */
    public void dosyaDegerYaz(Context ctx, String ref, String kutu) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(MYPREFS2, Context.MODE_PRIVATE).edit();
        editor.putString(ref, kutu);
        editor.commit();
    }

    /**
     * Appends the current `LOGG` text to `value` for any key. For `LOGEK`'s own writes, this puts
     * the newest entry first: with `LOGG` "B\n", adding "inte:x:A\n" stores "inte:x:A\nB\n".
     */
    protected void savePreferences(String key, String value) {
        String logg = loadPreferences("LOGG");
        SharedPreferences.Editor editor = conti.getSharedPreferences(MYPREFS, Context.MODE_PRIVATE).edit();
        editor.putString(key, value+logg);
        editor.commit();
    }
    /**
     * Uses the static `conti`, so it reads the file of the last constructed task's context; a
     * missing key gives "".
     */
    public String loadPreferences(String key){
        SharedPreferences prefs = conti.getSharedPreferences(MYPREFS, Context.MODE_PRIVATE);
        String restoredText = prefs.getString(key, "");
        return restoredText;
    }
    /**
     * A slot whose number matches has its state updated. Otherwise the first empty slot takes the
     * number and state. When all five slots are in use, an unmatched number is not kept.
     */
    public void stateDegistir(String aktifAr, String aktifDrm) {

        // All five match checks run before any empty slot is considered, so a number already held
        // only has its state replaced and is never stored twice.
        if (global.ArListe1NO.equals(aktifAr)) {global.ArListe1DRM = aktifDrm; }
        else
        if (global.ArListe2NO.equals(aktifAr)) {global.ArListe2DRM = aktifDrm; }
        else
        if (global.ArListe3NO.equals(aktifAr)) {global.ArListe3DRM = aktifDrm; }
        else
        if (global.ArListe4NO.equals(aktifAr)) {global.ArListe4DRM = aktifDrm; }
        else
        if (global.ArListe5NO.equals(aktifAr)) {global.ArListe5DRM = aktifDrm; }
        else

        if (global.ArListe1NO == "") { global.ArListe1NO = aktifAr;global.ArListe1DRM = aktifDrm;}
        else
        if (global.ArListe2NO == "") { global.ArListe2NO = aktifAr;global.ArListe2DRM = aktifDrm;}
        else
        if (global.ArListe3NO == "") { global.ArListe3NO = aktifAr;global.ArListe3DRM = aktifDrm;}
        else
        if (global.ArListe4NO == "") { global.ArListe4NO = aktifAr;global.ArListe4DRM = aktifDrm;}
        else
        if (global.ArListe5NO == "") { global.ArListe5NO = aktifAr;global.ArListe5DRM = aktifDrm;}

    }

    /**
     * Searches slots 1 to 5 in order and returns the first matching state. For slot 1 = "555" with
     * state "A", `stateVer("555")` gives "A" and `stateVer("777")` gives "--".
     */
    public String stateVer(String aktifAr) {
        String donacek ="--";
        if (global.ArListe1NO.equals(aktifAr)) {donacek =global.ArListe1DRM; }
        else
        if (global.ArListe2NO.equals(aktifAr)) {donacek =global.ArListe2DRM; }
        else
        if (global.ArListe3NO.equals(aktifAr)) {donacek =global.ArListe3DRM; }
        else
        if (global.ArListe4NO.equals(aktifAr)) {donacek =global.ArListe4DRM; }
        else
        if (global.ArListe5NO.equals(aktifAr)) {donacek =global.ArListe5DRM; }
        return donacek;


}

    //LOGG
    private void LOGEK(String drm, String txt) {
           // Each entry becomes "inte:" + `drm` + ":" + `txt` + a newline. Through
           // `savePreferences`, it is placed before all earlier entries in `LOGG`.
           savePreferences("LOGG" , "inte:"+drm+":"+txt+"\n" );
    }
}
