/*
 * Sends one caller number to a server in the background and shows the server's reply as a toast.
 * doInBackground builds a form from the number, the company id and values read from global, then
 * hands it to performPostCallPOST. That method first checks a five-slot state table (stateVer). It
 * skips numbers already marked "5", and after a reply it marks the number "5". It also stores the
 * number and reply in the second preferences file and shows the reply repeatedly through
 * tostMesaj. Each step is logged through LOGEK into the "LOGG" preference of the first file.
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

public class interSadeKaydet extends AsyncTask<Void, Void, Void> {
	/**
	 * Preferences file holding the toast position flags ("ust", "ort", "alt") and the LOGG log
	 * text.
	 */
	public static final String MYPREFS = "zalrivanTupSuMobil";
	/**
	 * Preferences file written by dosyaDegerYaz, where the last sent number and its reply are
	 * kept.
	 */
	public static final String MYPREFS2 = "terasistemTupSuMobil2";
	public static final String USER_AGENT_FIREFOX = "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.0.10) Gecko/2009042316 Firefox/3.0.10 (.NET CLR 3.5.30729)";
	public static final String USER_AGENT_INTERNET_EXPLORER = "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 6.0)";
	public static final String USER_AGENT_KONQUEROR = "Konqueror/3.0-rc4; (Konqueror/3.0-rc4; i686 Linux;;datecode)";
	public static final String USER_AGENT_OPERA = "Opera/9.25 (Windows NT 6.0; U; en)";
	public static final String USER_AGENT_SAFARI = "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US) AppleWebKit/525.28 (KHTML, like Gecko) Version/3.2.2 Safari/525.28.1";
	public String url ="";
    public Context cont;
    /**
     * Static, so one flag is shared by every instance: true only between a successful connect in
     * performPostCallHazir and the start of its send.
     */
    public static boolean connectedCONN=false;
    public String sonucu="";
    public static String hedef ="";
    public static int say =0;
    public String isTelNO,msjj = "";
    public String sirketID="0";
    public Context  conti;
    /**
     * Static: each tostMesaj call replaces this with a new repeat thread, so it refers only to the
     * most recent one.
     */
    public static Thread t = new Thread();

    public WeakReference<Context> contextRef;
    /**
     * Static connection shared by all instances for performPostCallHazir; the POST and GET methods
     * use their own local connection instead.
     */
    public static HttpURLConnection conn = null;

    /**
     * Each task keeps its own company id, number, URL and context.
     */
    public interSadeKaydet(Context cont, String sirketID, String isTelNO, String url) {
        // tostMesaj reaches the context through this weak reference, while the preference helpers
        // use the strong conti reference.
        this.contextRef = new WeakReference<Context>(cont);
        this.conti = cont;

        this.sirketID = sirketID;
        this.isTelNO = isTelNO;
        this.url = url;

        Toast.makeText(cont, "inter:["+this.sirketID+ ":" + this.isTelNO +"]",Toast.LENGTH_LONG).show();

    }

    /**
     * Joins the map as key=value pairs separated by "&", URL-encoding both sides in UTF-8; the
     * pair order follows the HashMap's iteration order. Example: {a="x y", b="1"} gives
     * "a=x+y&b=1" or "b=1&a=x+y". An empty map gives "".
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException{
		StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            // The flag keeps a separator off the front, so "&" only goes between pairs.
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
    public void tostMesaj(final String mesaj,  final int kacDefa) {
        	// The toast is built and shown on the main looper, so this may be called from
        	// doInBackground's worker thread.
        	Handler handler = new Handler(contextRef.get().getMainLooper());
        	handler.post(new Runnable() { public void run() {
            final Toast toast = Toast.makeText(contextRef.get(), mesaj, Toast.LENGTH_LONG);
            // Position preferences are checked in a fixed order, top, then center, then bottom;
            // the first one set to "1" wins. With none set, the toast keeps its default position.
            if (loadPreferences("ust").equalsIgnoreCase("1")) {
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            } else {
                if (loadPreferences("ort").equalsIgnoreCase("1")) {
                    toast.setGravity(Gravity.CENTER, 0, 0);
                } else {
                    if (loadPreferences("alt").equalsIgnoreCase("1")) {
                        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    }
                }
            }

            // Replies containing "KAYITSIZ#" get one text color and all others another, so the two
            // outcomes can be told apart.
            if (mesaj.contains("KAYITSIZ#")) {
                ((TextView) toast.getView().findViewById(android.R.id.message)).setTextColor(0xFFFFABAB);
            } else {
                ((TextView) toast.getView().findViewById(android.R.id.message)).setTextColor(0xFFABFFAB);
            }
            toast.show();

			// Show the toast again every 5.1 s, kacDefa times
			interSadeKaydet.t = new Thread() {
				public void run() {
					try {
						// The toast is shown once on the main thread, then kacDefa more times from
						// this thread, 5.1 s apart. For kacDefa = 10, the loop runs about 51 s.
						for(int z=0; z<kacDefa;z++){
							toast.show();
							sleep(5100);
						}
					}catch (Exception e) {
						Log.e("Error", "", e);
					}
				}
			};
			interSadeKaydet.t.start();
        	}});

    }
    public String performPostCallHazir(String requestURL,
									   HashMap<String, String> postDataParams) {

        URL url;
        byte[] postData = null;
		// Opens and connects the shared connection only when no earlier call left one connected;
		// the body bytes are prepared in the same block.
		if(!interSadeKaydet.connectedCONN) {
			try {
				url = new URL(requestURL);
			LOGEK("inc_perHZR", "pstBASLA 1/5:" + global.arayan + "#" + global.ekod + "#");
				interSadeKaydet.conn = (HttpURLConnection) url.openConnection();
				interSadeKaydet.conn.setDoOutput(true);
				interSadeKaydet.conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
				interSadeKaydet.conn.setRequestMethod("POST");
				interSadeKaydet.conn.setDoInput(true);
				interSadeKaydet.conn.setUseCaches(false);
				interSadeKaydet.conn.setAllowUserInteraction(false);
	LOGEK("inc_perHZR","pstBASLA 2/5:"+global.arayan+"#"+global.ekod+"#");
				interSadeKaydet.conn.setReadTimeout(10000);

				postData = getPostDataString(postDataParams).getBytes("UTF-8");

				LOGEK("inc_perHZR", "pstBASLA 3/5:" + global.arayan + "#" + global.ekod + "#");
				interSadeKaydet.conn.connect();
				interSadeKaydet.connectedCONN =true;
			} catch (MalformedURLException e) {
				LOGEK("inc_HATA:",e.getMessage());e.printStackTrace();
			} catch (ProtocolException e) {
				LOGEK("inc_HATA:",e.getMessage());e.printStackTrace();
			} catch (IOException e) {
				LOGEK("inc_HATA:",e.getMessage());e.printStackTrace();
			}
		}
		// A connection carries one request: this call uses it up, and the next call opens its own.
		if(!interSadeKaydet.connectedCONN) return sonucu;
		interSadeKaydet.connectedCONN = false;
		try {
 // Only reached when this call connected just now, because the flag is true only right after the
 // connect above.
 LOGEK("inc_perfPC","pstHZR 4/5:connected"+global.arayan+"#"+global.ekod+"#");
 LOGEK("inc_perfPC","pstBASLA 5/5:"+global.arayan+"#"+global.ekod+"#");
		  Log.println(Log.VERBOSE, "terasisLOOGUPOS:", "connected" );
		  
		  DataOutputStream wr = new DataOutputStream(interSadeKaydet.conn.getOutputStream());
		  wr.write(postData);
		  wr.flush();   
		  Log.println(Log.VERBOSE, "terasisLOOGUPOS:", "flushed" );
 LOGEK("inc_perfPC","pstBASLA 6/6:"+global.arayan+"#"+global.ekod+"#");
			BufferedReader br=new BufferedReader(new InputStreamReader(interSadeKaydet.conn.getInputStream()));

			String line="";
			StringBuilder responseOut = new StringBuilder();
			while ((line = br.readLine()) != null) {
				responseOut.append(line+"\n");
			} 
 LOGEK("inc_perfPC","pstBASLA 7/7:"+global.arayan+"#"+global.ekod+"#");
			System.out.println(responseOut.toString());   
			sonucu =  responseOut.toString();
			// The reader and writer are closed and the shared connection is dropped, so a later
			// call must open a fresh one.
			br.close();wr.close();interSadeKaydet.conn.disconnect();
            Log.println(Log.VERBOSE, "terasisLOOGUPOS:"+global.sim+"]", "sonucu:"+sonucu  );
			// The reply is shown once, prefixed with global.sim and "SNC]".
			tostMesaj(global.sim+"SNC]"+sonucu,1);

			LOGEK("inc_perfPC", "pstBITTI 8/8:" + global.arayan + "#" + global.ekod + "#");
			LOGEK("inc_perfPC", "------  ----------  ------------- --------");
			LOGEK("          ", "------  ----------  ------------- --------");
		} catch (MalformedURLException e) {
			LOGEK("inc_HATA:",e.getMessage());e.printStackTrace();
		} catch (ProtocolException e) {
			LOGEK("inc_HATA:",e.getMessage());e.printStackTrace();
		} catch (IOException e) {
			LOGEK("inc_HATA:",e.getMessage());e.printStackTrace();
		}

        return sonucu;
    }
	
	/**
	 * Writes the fixed body "q=www" and returns the reply text. The postDataParams argument is not
	 * read. If any step throws, the request URL string itself is returned, because response starts
	 * as a copy of it.
	 */
	public String performPostCallGET(String requestURL,
								  HashMap<String, String> postDataParams) {
		
        URL url;
        String response = "" + requestURL;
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
			Log.println(Log.VERBOSE, "terasisLOOGU:", "connected" );
			
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes("q=www");
            wr.flush();  
            Log.println(Log.VERBOSE, "terasisLOOGU:", "flushed" );			
			
			BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line="";
			StringBuilder responseOut = new StringBuilder();
			while ((line = br.readLine()) != null) {
				responseOut.append(line+"\n");
			} 
			System.out.println(responseOut.toString());   
			response =  responseOut.toString();
            sonucu = response;
			br.close();wr.close();conn.disconnect();
            Log.println(Log.VERBOSE, "terasisLOOGU:", "sonucu:"+sonucu  );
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
     * Main send path used by doInBackground. It posts the encoded form with a 2 s read timeout and
     * returns the reply text. It returns "" when the number is already marked sent. If an
     * exception occurs before the reply is read, it returns the request URL.
     */
    public String performPostCallPOST(String requestURL,
                                     HashMap<String, String> postDataParams) {
LOGEK("inc_perfPC","pstBASLA1/5:"+global.arayan+"#"+global.ekod+"#");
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
LOGEK("inc_perfPC","pstBASLA 2/5:"+global.arayan+"#"+global.ekod+"#");
			conn.setReadTimeout(2000);

			byte[] postData = getPostDataString(postDataParams).getBytes("UTF-8");

LOGEK("inc_perfPC","pstBASLA 3/5:"+global.arayan+"#"+global.ekod+"#");
// State "5" means this number was already sent
String yanit= stateVer(isTelNO);
// A number is skipped only when stateVer reports "5". Numbers not in the table come back as "--"
// and are sent.
if (yanit.equalsIgnoreCase("5")){
 LOGEK("inc_perfPC", "PASS_GECLDI:kaydedilmiş:" + global.arayan + "#" + global.ekod + "#");
 return "";
}
 LOGEK("inc_perfPC","pstBASLA 4/5:connected"+global.arayan+"#"+global.ekod+"#");
 LOGEK("inc_perfPC","pstBASLA 5/5:"+global.arayan+"#"+global.ekod+"#");
		  Log.println(Log.VERBOSE, "terasisLOOGUPOS:", "connected" );
		  
		  // The connection is opened implicitly here, by getOutputStream, since this method never
		  // calls connect.
		  DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
		  wr.write(postData);
		  wr.flush();   
		  Log.println(Log.VERBOSE, "terasisLOOGUPOS:", "flushed" );
 LOGEK("inc_perfPC","pstBASLA 6/6:"+global.arayan+"#"+global.ekod+"#");
			BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));

			String line="";
			StringBuilder responseOut = new StringBuilder();
			while ((line = br.readLine()) != null) {
				responseOut.append(line+"\n");
			} 
 LOGEK("inc_perfPC","pstBASLA 7/7:"+global.arayan+"#"+global.ekod+"#");
			System.out.println(responseOut.toString());   
			response =  responseOut.toString();
			sonucu = response;

            // The number is marked "5" only after the full reply has been read. A failed request
            // therefore leaves it unmarked, so it is sent again on a later run.
            stateDegistir(isTelNO,"5");
 br.close();wr.close();conn.disconnect();			
            global.tost =sonucu;
			// Number and reply are saved to the second preferences file under "inno" and
			// "inno_mesaj", so they are kept when the app restarts.
			dosyaDegerYaz(conti,"inno",isTelNO);
			dosyaDegerYaz(conti,"inno_mesaj",sonucu); 

					// The reply stays on screen for about ten repeat cycles of tostMesaj.
					tostMesaj(sonucu,10); 
            Log.println(Log.VERBOSE, "terasisLOOGUPOS:"+global.sim+"]", "sonucu:"+sonucu  );
LOGEK("inc_perfPC","pstBITTI:"+global.arayan+"#"+global.ekod+"#sim:"+global.sim+"#");
LOGEK("inc_perfPC","pstBASLA 8/8:"+global.arayan+"#"+global.ekod+"#");
			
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
    protected void onPreExecute() {

      
    }
     
    @Override
    protected Void doInBackground(Void... params) {
// The global values are read when the task runs, not when it is created, so changes made in
// between are sent.
LOGEK("inc_backg","gnderiliyor:"+global.arayan+"#"+global.ekod+"#");

         HashMap<String, String> postData = new HashMap<String, String>();
            postData.put("arynNO", this.isTelNO);
            postData.put("ekod", global.ekod);
            postData.put("sid",this.sirketID);
            postData.put("ka", global.tupsumobilkul);
            postData.put("si", global.tupsumobilsif);
            postData.put("tnm", global.tanim);
            postData.put("uyg", "anduygTSM30");
			postData.put("sim", global.sim);

		// The result is stored in sonucu, which performPostCallPOST has already set on success;
		// doInBackground itself returns null.
		sonucu=performPostCallPOST(this.url,postData); 

    return null;
    }
	public String  dosyaDegerVer(Context cont,String ad){
		SharedPreferences settings = cont.getSharedPreferences(MYPREFS2, Context.MODE_PRIVATE);
		// Returns "" when the key has never been written.
		return settings.getString(ad, "");
	}
	public void dosyaDegerYaz(Context cont,String ad, String deger){

		SharedPreferences settings = cont.getSharedPreferences(MYPREFS2, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();  
		editor.putString(ad, deger); 
		// commit writes synchronously, so the value is on disk before the method returns.
		editor.commit();
	} 
    /**
     * The new value is put in front of the current LOGG text. For the key "LOGG" this puts newest
     * entries first: with LOGG = "B\n", writing "A\n" stores "A\nB\n".
     */
    protected void savePreferences(String key, String value){
        String LOGG=loadPreferences("LOGG");
        SharedPreferences settings = conti.getSharedPreferences(MYPREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value+LOGG );
        editor.commit();
    }

    public String loadPreferences(String key) {
        SharedPreferences pref = conti.getSharedPreferences(MYPREFS, Context.MODE_PRIVATE);
        return pref.getString(key, "");
    }
	/**
	 * The state table has five fixed number/state slot pairs: a held number's state is updated, a
	 * new number takes the first free slot.
	 */
	public void stateDegistir(String ara,String drm){
	// Matching numbers are checked across all five slots before any empty slot is filled, so a
	// number already held is updated and never stored twice. A new number with all five slots
	// taken is dropped.
	if(global.ArListe1NO.equals(ara)){global.ArListe1DRM = drm ;} else
	if(global.ArListe2NO.equals(ara)){global.ArListe2DRM = drm ;} else 
	if(global.ArListe3NO.equals(ara)){global.ArListe3DRM = drm ;} else
	if(global.ArListe4NO.equals(ara)){global.ArListe4DRM = drm ;} else
	if(global.ArListe5NO.equals(ara)){global.ArListe5DRM = drm ;} else
	
	if(global.ArListe1NO == ""){global.ArListe1NO = ara;  global.ArListe1DRM = drm ;} else
	if(global.ArListe2NO == ""){global.ArListe2NO = ara;  global.ArListe2DRM = drm ;} else 
	if(global.ArListe3NO == ""){global.ArListe3NO = ara;  global.ArListe3DRM = drm ;} else
	if(global.ArListe4NO == ""){global.ArListe4NO = ara;  global.ArListe4DRM = drm ;} else
	if(global.ArListe5NO == ""){global.ArListe5NO = ara;  global.ArListe5DRM = drm ;} 
	}
	/**
	 * Searches the slots in order 1 to 5 and returns the state of the first slot whose number
	 * equals ara; "--" means the number is not held.
	 */
	public String stateVer(String ara){
	if(global.ArListe1NO.equals(ara)){
	return global.ArListe1DRM; }else
	if(global.ArListe2NO.equals(ara)){
	return global.ArListe2DRM; }else
	if(global.ArListe3NO.equals(ara)){
	return global.ArListe3DRM; }else
	if(global.ArListe4NO.equals(ara)){
	return global.ArListe4DRM; }else
	if(global.ArListe5NO.equals(ara)){
	return global.ArListe5DRM; }
	 
	return "--";
	}
	/**
	 * Every log line is tagged "inte:" plus the tag a and written through savePreferences into
	 * LOGG.
	 */
	private void LOGEK(String a, String b) {
		savePreferences("LOGG","inte:"+a+":"+b+"\n");
	}
    @Override
    protected void onPostExecute(Void result) {
		
    }
}
