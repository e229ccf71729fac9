/*
 * Exercises MainActivity under Robolectric: its WebView setup, the timing of the banner and the
 * interstitial ad, the auto-bookmark calls made on stop and restart, the back button, and the
 * sending of web links to a browser. Each test starts from a fresh activity that setUp has driven
 * through create, start and resume, then reads results through the WebView's shadow. The ad tests
 * share the "ads" preferences, where "lasttime" holds the time an interstitial was last shown.
 */
package net.pellerel.medical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private WebView mWebView;
    /**
     * Robolectric's shadow records what the WebView loaded, its JavaScript interfaces and its back
     * calls.
     */
    private ShadowWebView mShadowWebView;

    @Before
    public void setUp() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        mWebView = mActivity.findViewById(R.id.webview);
        mShadowWebView = shadowOf(mWebView);
    }

    @Test
    public void start() throws Exception {
        assertTrue(mWebView.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/index.html", mShadowWebView.getLastLoadedUrl());
        assertTrue(mShadowWebView.getJavascriptInterface("Android") instanceof WebAppInterface);
        // Opening the asset throws IOException if index.html is not packaged.
        mActivity.getAssets().open("index.html").close();
    }

    @Test
    public void bannerHidesOnTimeAndInterstitialShowsOnEveryThirdResume() throws Exception {
        View adView = mActivity.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, adView.getVisibility());
        // Polls every 100 ms for up to 30 seconds of wall time, running pending main-looper tasks
        // each round, so a hide posted to the main thread can take effect.
        long deadline = System.currentTimeMillis() + 30000;
        while (adView.getVisibility() != View.GONE && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, adView.getVisibility());

        SharedPreferences adsPrefs = mActivity.getSharedPreferences("ads", Context.MODE_PRIVATE);
        // With the resume from setUp, these two cycles make three resumes, after which an
        // interstitial is expected to have set "lasttime".
        mController.pause().resume().pause().resume();
        assertTrue(adsPrefs.getLong("lasttime", 0) > 0);
        assertEquals(View.GONE, adView.getVisibility());

        // Three more cycles make six resumes in all; the banner is expected to be visible again by
        // then.
        mController.pause().resume().pause().resume().pause().resume();
        assertEquals(View.VISIBLE, adView.getVisibility());
    }

    @Test
    public void interstitialIsShownAtMostOnceADay() {
        SharedPreferences adsPrefs = mActivity.getSharedPreferences("ads", Context.MODE_PRIVATE);
        long anHourAgo = System.currentTimeMillis() - 60 * 60 * 1000;
        // commit() writes synchronously, so the activity built next already sees a show one hour
        // old.
        adsPrefs.edit().putLong("lasttime", anHourAgo).commit();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 3; i++) {
            controller.pause().resume();
        }
        // Four resumes pass, but since less than a day has gone by the stored time must stay
        // unchanged.
        assertEquals(anHourAgo, adsPrefs.getLong("lasttime", 0));
    }

    @Test
    public void stopSavesTheAutoBookmarkAndRestartRemovesIt() {
        mController.pause().stop();
        assertEquals("javascript:saveAutoBookmark();", mShadowWebView.getLastLoadedUrl());
        mController.restart();
        assertEquals("javascript:removeAutoBookmark();", mShadowWebView.getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInTheWebViewThenCloses() {
        WebAppInterface webAppInterface = (WebAppInterface) mShadowWebView.getJavascriptInterface("Android");
        // The shadow's flag decides what canGoBack() returns to the activity.
        mShadowWebView.setCanGoBack(true);
        mActivity.onBackPressed();
        assertEquals(1, mShadowWebView.getGoBackInvocations());
        assertFalse(mActivity.isFinishing());

        mShadowWebView.setCanGoBack(false);
        mActivity.onBackPressed();
        // The count stays at 1, so the second press must close instead of going back, shutting
        // down the speech engine too.
        assertEquals(1, mShadowWebView.getGoBackInvocations());
        assertTrue(shadowOf(webAppInterface.mTts).isShutdown());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void webLinksGoToTheBrowser() {
        WebViewClient client = mShadowWebView.getWebViewClient();
        // Returning true means the WebView does not load the address itself; the shadow
        // application records the intent that was started.
        assertTrue(client.shouldOverrideUrlLoading(mWebView, "https://example.org/"));
        Intent intent = shadowOf(mActivity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Pages inside the app's assets return false so the WebView loads them.
        assertFalse(client.shouldOverrideUrlLoading(mWebView, "file:///android_asset/books2/shanghanlun/1.html"));
    }
}
