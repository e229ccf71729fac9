package net.pellerel.medical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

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
        mActivity.getAssets().open("index.html").close();
    }
}
