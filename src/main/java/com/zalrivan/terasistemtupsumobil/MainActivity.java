/*
 * Turns one activity into several screens by swapping layouts with setContentView: a settings and
 * forwarding screen, a main menu, a login screen, a help screen, a notification options screen,
 * and an embedded WebView showing server pages. Each screen method stores a number in
 * global.sonEkran, and webEkran also stores the loaded URL in global.sonURL, so onResume can
 * rebuild the same screen. Credentials, the access code, the forwarding flag and the checkbox
 * options are kept in private SharedPreferences through savePreferences and loadPreferences, and
 * are mirrored in static fields of global. Call-log rows are packed into one delimited string,
 * URL-encoded and sent to a server page as the AK parameter. A receiver for phone-state broadcasts
 * is registered in onCreate and unregistered in onDestroy.
 */
package com.zalrivan.terasistemtupsumobil;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Lifecycle;

import com.zalrivan.terasistemveresiyetakip.global;

public class MainActivity extends AppCompatActivity {

    public Intent i;
    public TextView t1;
    /**
     * Button fields point at the views of whichever screen method last called setContentView, so
     * one field means different views on different screens; for example button5 is the web back
     * button after webEkran but the save button after yayinEkran.
     */
    public Button button1;
    public Button button2;
    public Button button3;
    public Button butonum1;
    public Button button4;
    public Button button5;
    public Button button6;
    public Button button7;
    public Button button8;
    public Button button9;
    public Button button10;
    public Button button11;
    public Button anaekranbuton2;
    public Button listbutonum2;
    public Button button20;
    public Button button22;
    public Button button23;
    public Button button55;
    public Button butonum9;
    public Button button13;
    public Button butonum2;
    /**
     * Created and registered in onCreate and unregistered in onDestroy, so it only receives
     * broadcasts while this activity instance exists.
     */
    public ServiceReceiver mServiceReceiver;
    public IntentFilter mIntentFilter;
    public String mesaj;
    public String yardim;
    public CheckBox c1;
    private TextView text2;
    private TextView text3;
    public WebView webView;
    /**
     * Set to the live instance in onCreate and set back to null in onDestroy; it is null whenever
     * no instance exists.
     */
    public static MainActivity contextim;
    int c = 100;
    /**
     * Upper bound on how many call-log entries go into the AK string sent to the server; both
     * call-log readers stop adding entries once their counter reaches 16.
     */
    int MAXaramaAdedi = 16;
    /**
     * Name of the private SharedPreferences file that loadPreferences and savePreferences use.
     */
    public static final String MYPREFS = "zalrivanTupSuMobil";

    /**
     * Swaps in the web layout, wires its buttons and loads sonURL, or global.sonURL when sonURL is
     * empty; a progress dialog titled with title stays up until onPageFinished. Each button here
     * calls webEkran again, so every move rebinds the whole layout. Before returning it records
     * the URL and screen number 5 for onResume.
     */
    public void webEkran(final String sonURL,final String title) {
        {
            setContentView(R.layout.webv);

            button1 = findViewById(R.id.button1);
            button1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    anaMenu();
                }
            });
            webView = findViewById(R.id.webView4);
            // Remote pages run with JavaScript enabled and may start media playback without a tap.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

            // Indeterminate, so it shows no percentage; it is closed in onPageFinished, or right
            // away below when no page will load.
            final ProgressDialog progressDialog = ProgressDialog.show(this, title,
                    "DemoYazilim Açılıyor", true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Toast.makeText(getApplicationContext(),"Sayfa Yüklenemedi!",Toast.LENGTH_SHORT).show();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // http and https links stay in the WebView, where returning false lets it load
                    // them; any other scheme, such as tel:, goes to whatever app handles it, and
                    // returning true keeps the WebView from trying it itself.
                    if (URLUtil.isNetworkUrl(url)) {
                        return false;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // no active module yet: take it from the first path segment of the loaded URL
                    if(global.AktifModul=="")
                    {
                        int bstr=url.indexOf("/",10);
                        String modberb=url.substring(bstr+1,url.indexOf("/",bstr+1));
                        // Only a segment that contains sumobi is taken as the module; any other
                        // folder falls back to tupsumobil. Once AktifModul is set, later loads
                        // skip this block until yetkiekrani clears it again.
                        if(modberb.contains("sumobi")) {
                            global.AktifModul = modberb;
                            Toast.makeText(getApplicationContext(),"aktifMOD:"+modberb,Toast.LENGTH_SHORT).show();
                        }
                        else
                            global.AktifModul = "tupsumobil";
                        // Runs only while AktifModul was empty, so the module suffix is added to
                        // the title once per login.
                        setTitle(getTitle()+ ":"+ global.AktifModul);
                    }
                }
            });

            // 6 while the activity resumes: onResume has button23 load the incoming calls afresh
            // right after, so the old list is not loaded
            if(global.sonEkran!=6 || getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                // An empty argument means reload the last URL; onResume passes global.sonURL
                // itself.
                if (sonURL != "") {
                    webView.loadUrl(sonURL);
                } else
                    webView.loadUrl(global.sonURL);
            }
            else
            {
                // No page loads in this branch, so onPageFinished never runs to close the dialog;
                // it is closed here instead.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            button2=findViewById(R.id.button2);
            button2.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   // Page URLs use global.AktifModul as their folder, which onPageFinished sets
                   // after login; each of these pages is requested with mbluy=1.
                   webEkran("http://www.demoyazilim.example/"+global.AktifModul+"/tupyeni_musteri.php?mbluy=1"
                          ,"Yeni Müşteri Kayıt");
               }
           }
            );

            button3 = findViewById(R.id.button3);
            button3.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View view) {
                                               webEkran("http://www.demoyazilim.example/"+global.AktifModul+"/tuparlist4_mob.php?mbluy=1"
                                                       ,"UZAK Arama Listesi");
                                           }
                                       }
            );

            // Reads the newest call-log rows, keeps up to MAXaramaAdedi incoming, missed or
            // rejected calls, and opens the server page with them in AK.
            button23 = findViewById(R.id.button23);
            button23.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //PERMISSION_GRANTED : 0
                    //PERMISSION_DENIED : -1
                    int y= askForPermission(Manifest.permission.READ_CALL_LOG,4949);
                    if (y!=1)
                    {
                        Toast.makeText(getApplicationContext(), "ANDROID sistem izni verilmedi, izin verip, tekrar deneyiniz.", Toast.LENGTH_SHORT).show();
                    }

                    String[] projection = new String[] {
                            CallLog.Calls.CACHED_NAME,
                            CallLog.Calls.NUMBER,
                            CallLog.Calls.TYPE,
                            CallLog.Calls.DATE };


                    // On M and later, nothing is read without the granted permission; on older
                    // versions permissions are granted at install time, so the query still runs
                    // after the toast.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.READ_CALL_LOG)
                                != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "api level hatası", Toast.LENGTH_SHORT).show();
                    }
                    // The sort-order string also carries limit 30, so at most the 30 newest calls
                    // come back.
                    Cursor managedCursor = getApplicationContext().getContentResolver().query(CallLog.Calls.CONTENT_URI,
                            projection, null, null, "date DESC limit 30");

                    managedCursor.moveToFirst();
                    String akListesi = "";
                    String aramaListesi = "";
                    // Counts entries added to akListesi, not rows read.
                    int f3 = 0;

                    while (managedCursor.moveToNext()) {
                        // on the first pass step back so the first row is read as well
                        if(aramaListesi=="")
                            managedCursor.moveToPrevious();

                        String callName = managedCursor.getString(0);
                        String phNumber = managedCursor.getString(1);
                        String callType = managedCursor.getString(2);
                        String callDate = managedCursor.getString(3);

                        // aramaListesi grows with every row, and that is what ends the step-back
                        // after the first pass.
                        aramaListesi+=callType+"-"+phNumber+":"+callName+"\n";

                        // Types 1, 3 and 5 are CallLog.Calls INCOMING_TYPE, MISSED_TYPE and
                        // REJECTED_TYPE, so outgoing calls are left out. Each entry is
                        // number|name|date followed by [|], so two calls give a|b|c[|]d|e|f[|]; a
                        // null cached name is written as the text null.
                        if(f3<MAXaramaAdedi && (callType.equalsIgnoreCase("1") || callType.equalsIgnoreCase("3") ||  callType.equalsIgnoreCase("5"))) {
                            akListesi += phNumber + "|" + callName + "|" + callDate + "[|]";
                            f3++;
                        }

                    }//while

                    managedCursor.close();
                    // Uri.encode escapes the separators and spaces, so the whole list travels as
                    // one query value.
                    webEkran("http://www.demoyazilim.example/"+global.AktifModul+"/tuparlist4_mob2.php?mbluy=1&AK="+Uri.encode(akListesi)
                            ,"BuCihaza Gelen Aramalar.");
                    // Must come after webEkran, which sets sonEkran to 5; setting 6 here makes
                    // onResume refresh this list instead of reloading the old URL.
                    global.sonEkran=6;
                }
            });

            button4 = findViewById(R.id.button4);
            button4.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View view) {
                                               webEkran("http://www.demoyazilim.example/"+global.AktifModul+"/siplist.php?mbluy=1"
                                                       ,"SiparişleRİM ListeMMM");

                                           }
                                       }
            );

            button22 = findViewById(R.id.button22);
            button22.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                webEkran("http://www.demoyazilim.example/"+global.AktifModul+"/siplist5.php?mbluy=1"
                                                        ,"Tüm Siparişler...");
                                            }
                                        }
            );

            // The layout's button7 view is bound to the button5 field and steps back through the
            // WebView history.
            button5 = findViewById(R.id.button7);
            button5.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    webView.goBack();
                }
            });


            // Remembered so onResume can reload this page through webEkran.
            global.sonURL = sonURL;
            global.sonEkran = 5;
        }
    }

    @Override
    public void onBackPressed() {
        // webView is null until webEkran has run once, and on other screens it still refers to the
        // last web layout's view. With no history left, the default back handling finishes the
        // activity.
        if(webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns 1 when the permission is already granted. Otherwise it asks the system for it under
     * requestCode and returns 0 at once, because the user's answer arrives later through the
     * permission-result callback.
     */
    private int askForPermission(String permission, Integer requestCode) {

        if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, permission)) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[] {permission}, requestCode);
            } else {
                ActivityCompat.requestPermissions(MainActivity.this, new String[] {permission}, requestCode);
            }
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Shows the help layout with promt as read-only text; an empty promt keeps the layout's own
     * text. Its one button returns to yayinEkran.
     */
    public void yardimekrani(String promt)
    {
        global.sonEkran =4;
        setContentView(R.layout.yardim);
        final EditText edit =  findViewById(R.id.editText1);
        if (promt!="")
            edit.setText(promt);
        // With focus and the key listener removed, the text can be read and scrolled but not
        // edited.
        edit.setFocusable(false);
        edit.setKeyListener(null);

        button1 =  findViewById(R.id.button1);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                yayinEkran();
            }
        });
    }

    /**
     * Login screen, prefilled with the user name and password held in global and recorded as
     * screen 3 for onResume.
     */
    public void yetkiekrani()
    {
        global.sonEkran =3;
        setContentView(R.layout.yetkigirisi);
        final EditText edit =  findViewById(R.id.editText1);
        edit.setText(global.tupsumobilkul);

        final EditText edit2 =  findViewById(R.id.editText3);
        edit2.setText(global.tupsumobilsif);

        button1 = findViewById(R.id.button);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing the module makes the next onPageFinished work it out again from the
                // page the login leads to.
                global.AktifModul="";
                global.tupsumobilkul=edit.getText().toString();
                global.tupsumobilsif=edit2.getText().toString();
                // Saved before the request is sent, so the values are kept even if the login page
                // fails to load.
                savePreferences("tupsumobilkul", global.tupsumobilkul);
                savePreferences("tupsumobilsif", global.tupsumobilsif);

                // After the access code changed in yayinEkran, the login also carries the old and
                // new codes and the app's version code. The flag is reset first, so only this one
                // login sends them.
                if(global.ekodDegisti==1)
                {
                    global.ekodDegisti=0;
                    webEkran("http://www.demoyazilim.example/verdef/ygiris.php?k="+Uri.encode(global.tupsumobilkul)+"&s="+Uri.encode(global.tupsumobilsif)+"&iss=sdytk&mbluy=tupsumobil"+
                            "&eskiEkod="+Uri.encode(global.Eskiekod)+"&Yeniekod="+Uri.encode(global.ekod)+"&uygvers="+global.version
                            ,"Giriş Yapılıyor...");
                }
                else
                    webEkran("http://www.demoyazilim.example/verdef/ygiris.php?k="+Uri.encode(global.tupsumobilkul)+"&s="+Uri.encode(global.tupsumobilsif)+"&iss=sdytk&uyg=tupsumobil"
                            ,"Giriş Yapılıyor...");
            }
        });

        // These two buttons open pages in an external app through goToUrl instead of the embedded
        // WebView.
        button2 = findViewById(R.id.button4);
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goToUrl("http://www.demoyazilim.example/TupSuPratik?mbluy=1");
            }
        });

        button3 = findViewById(R.id.button19);
        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goToUrl("http://www.demoyazilim.example/TupSuPratik?mbluy=1&sayasi=bilgi");
            }
        });


    }


    /**
     * Notification options screen with ten checkboxes, each mirrored to a preference key holding 1
     * or 0; a missing key reads as empty and leaves its box unchecked.
     */
    public void bildirekrani()
    {
        global.sonEkran =7;
        setContentView(R.layout.bildir);
        final CheckBox c1 = findViewById(R.id.checkBox);
        if(loadPreferences("ad").equalsIgnoreCase("1"))
            c1.setChecked(true);
        else
            c1.setChecked(false);

        final CheckBox c2 = findViewById(R.id.checkBox2);
        if(loadPreferences("adr").equalsIgnoreCase("1"))
            c2.setChecked(true);
        else
            c2.setChecked(false);

        final CheckBox c3 = findViewById(R.id.checkBox3);
        if(loadPreferences("bak").equalsIgnoreCase("1"))
            c3.setChecked(true);
        else
            c3.setChecked(false);

        final CheckBox c4 = findViewById(R.id.checkBox4);
        if(loadPreferences("hrt").equalsIgnoreCase("1"))
            c4.setChecked(true);
        else
            c4.setChecked(false);

        final CheckBox c5 = findViewById(R.id.checkBox5);
        if(loadPreferences("ema").equalsIgnoreCase("1"))
            c5.setChecked(true);
        else
            c5.setChecked(false);

        final CheckBox c6 = findViewById(R.id.checkBox6);
        if(loadPreferences("onc").equalsIgnoreCase("1"))
            c6.setChecked(true);
        else
            c6.setChecked(false);

        final CheckBox c7 = findViewById(R.id.checkBox7);
        if(loadPreferences("son").equalsIgnoreCase("1"))
            c7.setChecked(true);
        else
            c7.setChecked(false);

        final CheckBox c8 = findViewById(R.id.checkBox8);
        if(loadPreferences("ust").equalsIgnoreCase("1"))
            c8.setChecked(true);
        else
            c8.setChecked(false);

        final CheckBox c9 = findViewById(R.id.checkBox9);
        if(loadPreferences("ort").equalsIgnoreCase("1"))
            c9.setChecked(true);
        else
            c9.setChecked(false);

        final CheckBox c10 = findViewById(R.id.checkBox10);
        if(loadPreferences("alt").equalsIgnoreCase("1"))
            c10.setChecked(true);
        else
            c10.setChecked(false);

        Button button = findViewById(R.id.button15);
        button.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View view) {
                                          // Nothing is stored until this button is pressed;
                                          // leaving through button17 goes back to anaMenu without
                                          // saving the boxes.
                                          if(c1.isChecked())
                                              savePreferences("ad", "1");
                                          else
                                              savePreferences("ad", "0");

                                          if(c2.isChecked())
                                              savePreferences("adr", "1");
                                          else
                                              savePreferences("adr", "0");

                                          if(c3.isChecked())
                                              savePreferences("bak", "1");
                                          else
                                              savePreferences("bak", "0");

                                          if(c4.isChecked())
                                              savePreferences("hrt", "1");
                                          else
                                              savePreferences("hrt", "0");

                                          if(c5.isChecked())
                                              savePreferences("ema", "1");
                                          else
                                              savePreferences("ema", "0");

                                          if(c6.isChecked())
                                              savePreferences("onc", "1");
                                          else
                                              savePreferences("onc", "0");

                                          if(c7.isChecked())
                                              savePreferences("son", "1");
                                          else
                                              savePreferences("son", "0");

                                          if(c8.isChecked())
                                              savePreferences("ust", "1");
                                          else
                                              savePreferences("ust", "0");

                                          if(c9.isChecked())
                                              savePreferences("ort", "1");
                                          else
                                              savePreferences("ort", "0");

                                          if(c10.isChecked())
                                              savePreferences("alt", "1");
                                          else
                                              savePreferences("alt", "0");
                                      }
                                  }
        );

        button = findViewById(R.id.button17);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                anaMenu();
            }
        }
        );
    }

    /**
     * Main menu, recorded as screen 2; each button opens another screen or a server page.
     */
    public void anaMenu()
    {
        global.sonEkran =2;
        setContentView(R.layout.girismenu);

        button1 =  findViewById(R.id.button6);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                webEkran("http://www.demoyazilim.example/"+global.AktifModul+"/tuparlist4_mob.php?mbluy=1"
                        ,"UZAK Arama Liste");

            }
        });

        button5 =  findViewById(R.id.button11);
        button5.setOnClickListener(new View.OnClickListener() {
                                       public void onClick(View v) {
                                           webEkran("http://www.demoyazilim.example/"+global.AktifModul+"/siplist.php?mbluy=1"
                                                   ,"SiparişleRİM ListeM");
                                       }
                                   }
        );

        button55 =  findViewById(R.id.button21);
        button55.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            webEkran("http://www.demoyazilim.example/"+global.AktifModul+"/siplist5.php?mbluy=1"
                                                    ,"TÜM Siparişler");
                                        }
                                    }
        );

        button20 =  findViewById(R.id.button20);
        // Unlike button23, this button queries with no sort order or limit, so rows come in the
        // provider's default order, and it takes the first 16 rows of any call type.
        button20.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String[] projection = new String[] {
                        CallLog.Calls.CACHED_NAME,
                        CallLog.Calls.NUMBER,
                        CallLog.Calls.TYPE,
                        CallLog.Calls.DATE };


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_CALL_LOG)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Without the permission nothing happens, because this button does not
                        // request it.
                        return;
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "api level hatası", Toast.LENGTH_SHORT).show();
                }
                Cursor managedCursor = getApplicationContext().getContentResolver().query(CallLog.Calls.CONTENT_URI,
                        projection, null, null, null);

                String akListesi = "";
                String aramaListesi = "";
                int f2 = 0;
                while (managedCursor.moveToNext())
                {
                    String callName = managedCursor.getString(0);
                    String phNumber = managedCursor.getString(1);
                    String callType = managedCursor.getString(2);
                    String callDate = managedCursor.getString(3);

                    aramaListesi += callType + "-" + phNumber + ":" + callName + "\n";

                    if(f2<MAXaramaAdedi) {
                        // Calls other than incoming, missed or rejected get :type appended to the
                        // name, so an outgoing call (type 2) from 5551234 named X is sent as
                        // 5551234|X:2|date[|].
                        if (!callType.equalsIgnoreCase("1") && !callType.equalsIgnoreCase("3") && !callType.equalsIgnoreCase("5"))
                            akListesi += phNumber + "|" + callName + ":" + callType + "|" + callDate + "[|]";
                        else
                            akListesi += phNumber + "|" + callName + "|" + callDate + "[|]";

                        f2++;
                    }
                }//while
                managedCursor.close();
                webEkran("http://www.demoyazilim.example/"+global.AktifModul+"/tuparlist4_mob2.php?mbluy=1&AK="+Uri.encode(akListesi)
                        ,"YEREL Arama KAydı");
            }
        });

        button6 =  findViewById(R.id.button12);
        button6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                yayinEkran();
            }
        });

        button8 =  findViewById(R.id.button14);
        button8.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bildirekrani();
            }
        });

        button10 =  findViewById(R.id.button16);
        button10.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                webEkran("http://www.demoyazilim.example/"+global.AktifModul+"/tupkur.php?and=1"
                        ,"DemoYazilim NASIL kurulur");
            }
        });

        button11 =  findViewById(R.id.button18);
        button11.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                yetkiekrani();
            }
        });

        button9 =  findViewById(R.id.button9);
        button9.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Writes an empty LOGG preference; both button9 and button10 are hidden further
                // down.
                savePreferences("LOGG", "");

            }
        });

        // button10 is rebound here to a different view; the button16 handler set above stays on
        // its own view.
        button10 =  findViewById(R.id.button10);
        button10.setVisibility(View.INVISIBLE);
        button9.setVisibility(View.INVISIBLE);

        TextView tv=findViewById(R.id.textView6);
        tv.setText("DemoYazilim TupSuMobil uygulaması\n www.demoyazilim.example\n\n 2003den beridir, sipariş sistemleri gelitiriyoruz...");
    }



    /**
     * Settings screen, recorded as screen 1: access code (teraekod), description (teratanim), the
     * forwarding checkbox and the permission status.
     */
    public void yayinEkran()
    {
        global.sonEkran=1;
        setContentView(R.layout.activity_main);

        // Snapshot of the code on entry; the save button compares against it to detect a change.
        global.Eskiekod=global.ekod;

        final EditText edit =  findViewById(R.id.editText1);
        edit.setText(loadPreferences("teraekod"));

        final EditText edit2 =  findViewById(R.id.editText2);
        edit2.setText(loadPreferences("teratanim"));

        // global takes the stored values at once, so they are current even if the user never
        // presses save.
        global.ekod=edit.getText().toString();
        global.tanim=edit2.getText().toString();

        t1 = findViewById(R.id.textView2);
        t1.setText("Gerekli izinlerin Tamamı verilMEdi :(, İZİNLER düğmesine basınız(2-3 defa)");
        // When guncelivar holds EVET, an update notice replaces the permission text; onCreate
        // seeds the key with 0.
        if(loadPreferences("guncelivar").equals("EVET"))
        {
            t1.setText("LUTFEN UYGULAMAYI GUNCELLEYINIZ\n Yönlendirme yapmaz.");
        }

        c1 = findViewById(R.id.checkBox1);
        // Any value other than AKTIF, including 0000 or an empty string, shows the box unchecked.
        if(global.Aktif.equals("AKTIF"))
            c1.setChecked(true);
        else
            c1.setChecked(false);

        c1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (c1.isChecked()) {
                    global.Aktif="AKTIF";
                    savePreferences("aktif", "AKTIF");
                    Toast.makeText(getApplicationContext(),"Bu andan sonra, uyg. kapansada\nGelen aramalar otomatik yönlendirilecek", Toast.LENGTH_SHORT).show();
                }
                else {
                    global.Aktif="0000";
                    savePreferences("aktif", "0000");
                    Toast.makeText(getApplicationContext(), "Arama yönlendirme hizmeti durdu\n ARTIK YONLENDIRILMEYECEK", Toast.LENGTH_SHORT).show();
                }
                // Read back from preferences, which commit has already written, so global.Aktif
                // matches what is stored.
                global.Aktif=loadPreferences("aktif");
            }
        });

        button5 = findViewById(R.id.button5);
        button5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                global.ekod=edit.getText().toString();
                savePreferences("teraekod",global.ekod);

                global.tanim=edit2.getText().toString();
                savePreferences("teratanim",global.tanim);
                // A different code, compared case-insensitively, sets ekodDegisti so that the next
                // login in yetkiekrani sends the old and new codes.
                if(global.ekod.equalsIgnoreCase(global.Eskiekod)==false) {
                    global.ekodDegisti=1;

                    Toast.makeText(getApplicationContext(),"Ayarlar Kaydedildi\n Erişim kodu Değişti\n Lütfen TEKRAR GİRİŞ yapın", Toast.LENGTH_SHORT).show();

                    yetkiekrani();


                }
                else
                    Toast.makeText(getApplicationContext(),"Ayarlar Kaydedildi\n Yönlendirmeler bu bilgilerle yapılacak", Toast.LENGTH_SHORT).show();

            }
        });

        button7 = findViewById(R.id.button2);
        button7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //PERMISSION_GRANTED : 0
                //PERMISSION_DENIED : -1
                int x= askForPermission(Manifest.permission.READ_PHONE_STATE,4942);
                // INTERNET is a normal permission granted at install time, so usually only
                // READ_PHONE_STATE brings up a dialog.
                int y= askForPermission(Manifest.permission.INTERNET,4944);
                if (x!=1 || y!=1)
                {
                    Toast.makeText(getApplicationContext(), "Gerekli izinlerin TAMAMI verilmedi, TEKRAR IZINLEREe tıklayın aksi halde çalışmaz", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    t1.setText("Gerekli İZİNler TAMAM :) HAZIR");
                    Toast.makeText(getApplicationContext(), "İZİNLER TAMAM, Gelen aramaları yonlendir kutusu işaretli ise yönlenecektir.", Toast.LENGTH_SHORT).show();
                }



            }
        });
        // Runs the check once as the screen opens, so t1 and the toast show the current permission
        // state.
        button7.callOnClick();

        button8 = findViewById(R.id.button8);
        button8.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                anaMenu();
            }
        });

        button11 = findViewById(R.id.button1);
        button11.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(loadPreferences("aktif").equals("0000"))
                    Toast.makeText(getApplicationContext(), "Yonlendirme:PASIF\nSmsler Otomatik yönlendirilMEYECEK", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getApplicationContext(), "Yonlendirme:AKTIF\nSmsler Otomatik yönlendirilecek.", Toast.LENGTH_SHORT).show();
                // finish leads to onDestroy, which saves the globals and unregisters the receiver.
                finish();
            }
        });

    }





    /**
     * Seeds default preferences, copies the stored values into global and registers the
     * phone-state receiver. The screen is built later by onResume, which runs after onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        contextim=this;

        // A fresh install has no aktif key, so forwarding starts enabled.
        if(loadPreferences("aktif").equals("")) {
            savePreferences("aktif", "AKTIF");
        }

        if(loadPreferences("guncelivar")=="")
            savePreferences("guncelivar", "0");

        // Sent along with the login after an access-code change.
        global.version=BuildConfig.VERSION_CODE;

        global.tupsumobilkul = loadPreferences("tupsumobilkul");
        global.tupsumobilsif = loadPreferences("tupsumobilsif");

        global.Aktif = loadPreferences("aktif");
        global.ekod = loadPreferences("teraekod");
        global.tanim = loadPreferences("teratanim");
        Toast.makeText(getApplicationContext(),"created:"+global.Aktif+"#", Toast.LENGTH_SHORT).show();
        Log.println(Log.INFO,"terasisMAC:","created:"+global.Aktif+"#");
        mServiceReceiver=new ServiceReceiver();
        mIntentFilter=new IntentFilter();
        // This action string is TelephonyManager.ACTION_PHONE_STATE_CHANGED; because the receiver
        // is registered at runtime, it only gets the broadcast while this activity exists.
        mIntentFilter.addAction("android.intent.action.PHONE_STATE");
        registerReceiver(mServiceReceiver, mIntentFilter);
        Log.println(Log.INFO,"terasisMAC:","registeredRCVcrea");
    }

    /**
     * Rebuilds the screen last recorded in global.sonEkran; any value outside 1 to 7 opens the
     * login screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Toast.makeText(getApplicationContext(),"resuming:"+global.sonEkran, Toast.LENGTH_SHORT).show();
        if(global.sonEkran==1)
        {
            yayinEkran();
        }
        else if (global.sonEkran==2)
        {
            anaMenu();
        }
        else if (global.sonEkran==3)
        {
            yetkiekrani();
        }
        else if (global.sonEkran==4)
        {
            yardimekrani("");
        }
        else if (global.sonEkran==5)
        {
            webEkran(global.sonURL,"DemoYazilim");
        }
        else if (global.sonEkran==6)
        {
        	webEkran(global.sonURL,"DemoYazilim");
        	// button23 exists only after webEkran has set the web layout, so this order is
        	// required; the click reloads the call list and sets sonEkran back to 6.
        	button23.performClick();
        }
        else if (global.sonEkran==7)
        {
            bildirekrani();
        }
        else
        {
            yetkiekrani();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Toast.makeText(getApplicationContext(),"pausing:"+global.sonEkran, Toast.LENGTH_SHORT).show();

    }

    @Override
    protected void onStop() {
        super.onStop();
        Toast.makeText(getApplicationContext(),"stoping:"+global.sonEkran, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // Writes the globals back before the receiver is removed, so values changed only in global
        // since the last save are kept.
        savePreferences("teraekod",global.ekod);
        savePreferences("teratanim",global.tanim);
        savePreferences("aktif", global.Aktif);

        savePreferences("tupsumobilkul", global.tupsumobilkul);
        savePreferences("tupsumobilsif",  global.tupsumobilsif);

        unregisterReceiver(mServiceReceiver);
        contextim=null;
        super.onDestroy();

    }

    /**
     * Opens url in an external app through ACTION_VIEW; startActivity throws
     * ActivityNotFoundException when no app can handle it.
     */
    public void goToUrl (String url) {
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items; returning true still lets the empty menu be shown.
        return true;
    }

    protected void savePreferences(String key, String value) {
        SharedPreferences settings =
                getSharedPreferences(MYPREFS, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // commit writes synchronously and returns when done, so a loadPreferences call right after
        // sees the new value.
        editor.commit();
    }

    public String loadPreferences(String key) {
        // Restore preferences
        SharedPreferences settings = getSharedPreferences(MYPREFS, Activity.MODE_PRIVATE);
        // A missing key comes back as an empty string, which several callers test to apply
        // first-run defaults.
        return settings.getString(key, "");
    }
}
