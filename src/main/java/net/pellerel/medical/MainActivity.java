/*
 * Hosts bundled HTML5 pages in a WebView and runs the ad and speech lifecycles around them.
 * onCreate configures the WebView, exposes a WebAppInterface to page script as "Android", loads
 * index.html and requests a banner and an interstitial ad. On each resume the interface's
 * TextToSpeech engine is rebuilt and the activity decides whether to show an ad. On stop and
 * restart it asks page script to save or drop an automatic bookmark. The banner is hidden by
 * one-shot timers whose delay shrinks on each hideAdLater call.
 */
package net.pellerel.medical;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    private WebView mWebView = null;
    private AdView mAdView = null;
    private Context mContext = null;
    /**
     * Read and shortened by every hideAdLater call and never raised again, so once it reaches 0 or
     * below the banner is hidden as soon as it is shown.
     */
    private int mAdTimeout = 20000;	// 20 seconds
    /**
     * Counts resumes that got past the 24-hour check in onResume; only every third one reaches the
     * ad logic. It resets only when the activity is recreated.
     */
    private int mResumeTimes = 0;

    private InterstitialAd mInterstitialAd;

    /**
     * Created in onCreate before the page loads; its mTts is replaced on every resume and it is
     * closed when back leaves the activity.
     */
    private WebAppInterface mWebAppInterface = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mWebView = findViewById(R.id.webview);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        // The application context outlives the activity and is used to start external viewers and
        // each new speech engine.
        mContext = this.getApplicationContext();
        mWebAppInterface = new WebAppInterface(this, mWebView);

        // Page script reaches the interface as window.Android; only its @JavascriptInterface
        // methods are callable from script.
        mWebView.addJavascriptInterface(mWebAppInterface, "Android");

        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url.contains("http")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NEW_TASK is needed because the activity is started from the application
                    // context rather than from an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                    return true;
                }
                return false;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                return super.onJsAlert(view, url, message, result);
            }
        } );

        mWebView.loadUrl("file:///android_asset/index.html");

        MobileAds.initialize(this.getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // The first call schedules the banner to hide after 20 seconds.
        hideAdLater();

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Asks for each listed permission that is not yet granted in its own request, using the array
     * index as the request code, so each result carries the index of its permission.
     */
    private void requestIflytekPermissions() {
        String [] iFlytekPermissions = {
                Manifest.permission.INTERNET,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.GET_TASKS,
                Manifest.permission.WAKE_LOCK,
                Manifest.permission.ACCESS_COARSE_LOCATION,
        };
        for(int i=0; i<iFlytekPermissions.length; i++) {
            if ( ContextCompat.checkSelfPermission(
                    this, iFlytekPermissions[i]) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{iFlytekPermissions[i]},
                        i);
            }
        }
    }
	@Override
    protected void onResume() {
        super.onResume();

		// The engine built in WebAppInterface's constructor, or by the previous resume, is stopped
		// and released before a new one is made; the new engine's onInit reapplies the stored
		// speech rate.
		if ( mWebAppInterface.mTts != null ) {
			mWebAppInterface.mTts.stop();
			mWebAppInterface.mTts.shutdown();
		}
		mWebAppInterface.mTts = new TextToSpeech(mContext, mWebAppInterface);

        // Wall-clock time in milliseconds; "lasttime" holds when an interstitial was last shown,
        // or 0 if never.
        Long timeNow = Calendar.getInstance().getTime().getTime();
        SharedPreferences adsPrefs = getSharedPreferences("ads", Context.MODE_PRIVATE);
        Long timeLast = adsPrefs.getLong("lasttime", 0);
        // While the counter is still 0 and an interstitial was shown within the last 24 hours
        // (86,400,000 ms), the resume returns without counting, so counting starts only after that
        // window has passed.
        if (timeLast > 0 && (timeNow - timeLast < 1000*60*60*24) && mResumeTimes == 0) {
            return;
        }

        mResumeTimes ++;
        // Only every third counted resume continues: counts 1 and 2 return, 3 goes on, then 6, 9
        // and so on.
        if (mResumeTimes % 3 != 0) {
            return;
        }

        if (mInterstitialAd.isLoaded()) {
            // A loaded interstitial is still held back within 24 hours of the last one shown.
            if (timeLast > 0 && (timeNow - timeLast < 1000*60*60*24)) {
                return;
            }
            mInterstitialAd.show();
            // commit writes synchronously, so the next resume reads the new show time.
            SharedPreferences.Editor sharedPrefEditor = adsPrefs.edit();
            sharedPrefEditor.putLong("lasttime", timeNow);
            sharedPrefEditor.commit();
        } else {
            // With no interstitial ready, the banner is shown again and hidden after the next,
            // shorter timeout.
            mAdView.setVisibility(View.VISIBLE);
            hideAdLater();
        }
    }
    @Override
    public void onStop() {
        // Asks the page to store its reading position through its saveAutoBookmark function before
        // the activity leaves the screen.
        mWebView.loadUrl("javascript:saveAutoBookmark();");

        Log.d("STUDENT", "onStop");
        super.onStop();

    }
    @Override
    public void onRestart() {
        mWebView.loadUrl("javascript:removeAutoBookmark();");
        Log.d("STUDENT", "onRestart");
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        // close() may already have shut the engine down when the activity finished through back.
        if (mWebAppInterface.mTts != null) {
            mWebAppInterface.mTts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if(mWebView.canGoBack()) {
            mWebView.goBack();
        }
        else {
            // close unregisters the download receiver and stops speech before the activity
            // finishes.
            mWebAppInterface.close();
            super.onBackPressed();
        }
    }

    // Hides the banner after mAdTimeout; each call shortens the timeout by 10 seconds.
    protected void hideAdLater() {
        // Once the delay has dropped to 0 or below, the banner is hidden at once and no timer is
        // created.
        if (mAdTimeout <= 0) {
            mAdView.setVisibility(View.GONE);
            return;
        }

        // The Handler binds to the calling thread's looper, the main thread for every caller here,
        // so the timer thread posts the visibility change back to it.
        final Handler handler = new Handler();
        final Timer timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            mAdView.setVisibility(View.GONE);
                        } catch (Exception ignored) {
                        }
                    }
                });
                // Each call makes its own Timer; cancelling it after its single run ends that
                // timer's thread.
                timer.cancel();
            }
        };
        timer.schedule(doAsynchronousTask, mAdTimeout);
        // Worked example: the first call waits 20000 ms and the second 10000 ms; a third call sees
        // 0 and hides the banner immediately.
        mAdTimeout -= 1000*10;
    }
}
