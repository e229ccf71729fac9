/*
 * Tests the object that MainActivity exposes to page scripts as "Android": text-to-speech with
 * page callbacks, screen orientation and keep-on, book info, the application id, book download and
 * unpacking, book deletion, and the full-text search. Results reach the page as "javascript:"
 * addresses loaded in the WebView, mostly through tasks posted to the main looper, so tests run
 * that looper before checking the last loaded address. Downloads are completed by hand:
 * completeDownload writes the expected file and sends the download service's broadcast. The search
 * runs on its own thread, which searchHandOver joins before replaying the posted tasks one at a
 * time.
 */
package net.pellerel.medical;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private ShadowWebView mWebView;
    /**
     * Fetched from the WebView so the tests use the same instance the page would.
     */
    private WebAppInterface mInterface;

    @Before
    public void setUp() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        mWebView = shadowOf((WebView) mActivity.findViewById(R.id.webview));
        mInterface = (WebAppInterface) mWebView.getJavascriptInterface("Android");
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void speaksAndRunsThePageCallbackWhenDone() {
        ShadowTextToSpeech tts = shadowOf(mInterface.mTts);
        // The shadow engine never reports start-up by itself, so success is delivered here before
        // speaking.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);

        mInterface.ttsSpeak("太阳之为病", "speakNext()");
        assertEquals("太阳之为病", tts.getLastSpokenText());
        idle();
        // The completion callback runs through the main looper, so it appears only after idling.
        assertEquals("javascript:speakNext()", mWebView.getLastLoadedUrl());

        mInterface.ttsSpeak("脉浮", "afterStop()");
        mInterface.ttsStop();
        assertTrue(tts.isStopped());
        idle();
        // After a stop the pending callback must not run; the last address is still the first one.
        assertEquals("javascript:speakNext()", mWebView.getLastLoadedUrl());

        mInterface.ttsSpeak("头项强痛", "afterPause()");
        mInterface.ttsPause();
        idle();
        // A pause likewise drops the callback.
        assertEquals("javascript:speakNext()", mWebView.getLastLoadedUrl());
    }

    @Test
    public void resumeMakesANewEngineWithTheRateAndFindsChinese() {
        TextToSpeech oldTts = mInterface.mTts;
        shadowOf(oldTts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The answer is a string, "true" or "false", for the page to read.
        assertEquals("false", mInterface.ttsHasChinese());
        mInterface.ttsSetSpeechRate("1.5");

        // The new engine has a Mandarin voice (of another variant than the one asked).
        ShadowTextToSpeech.addLanguageAvailability(new Locale("zh", "CN", "mandarin"));
        // A resume builds a new engine and shuts down the old one; the added Mandarin locale is
        // visible to the new engine.
        mController.pause().resume();
        TextToSpeech tts = mInterface.mTts;
        assertNotSame(oldTts, tts);
        assertTrue(shadowOf(oldTts).isShutdown());
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("true", mInterface.ttsHasChinese());
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        // The rate string is scaled by 100, so "1.5" gives 150 in the engine's private parameter
        // bundle.
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
    }

    @Test
    public void turnsTheScreenAndKeepsItOn() {
        // Window changes are posted to the main thread, hence each idle() before checking.
        mInterface.setScreenOrientation("landscape");
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, mActivity.getRequestedOrientation());
        mInterface.setScreenOrientation("portrait");
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, mActivity.getRequestedOrientation());

        int keepScreenOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        mInterface.enableKeepScreenOn();
        idle();
        assertTrue((mActivity.getWindow().getAttributes().flags & keepScreenOn) != 0);
        mInterface.disableKeepScreenOn();
        idle();
        assertEquals(0, mActivity.getWindow().getAttributes().flags & keepScreenOn);
    }

    @Test
    public void bookInfoIsTheShippedFile() throws Exception {
        // The path is relative, so the test must run from the module's directory.
        String info = new String(Files.readAllBytes(Paths.get("src/main/assets/books_info/shanghanlun.js")), UTF_8);
        assertEquals(info, mInterface.getBookInfo("shanghanlun"));
        // An unknown book yields an empty string.
        assertEquals("", mInterface.getBookInfo("unknown"));
    }

    @Test
    public void applicationIdNamesThePackageAndVersion() {
        // The expected id joins the package name and 7 with a colon.
        assertEquals("net.pellerel.medical:7", mInterface.getApplicationId());
    }

    // The download service's part: the request's file is in place (or not), then it says so.
    private File completeDownload(byte[] zip) throws Exception {
        DownloadManager manager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Index 0 is the first enqueued request; its title is built from the book name.
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals("正在下载《金匮要略》", shadowOf(request).getTitle().toString());
        File file = new File(shadowOf(request).getDestination().getPath());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "classic_library"), file);
        // A null zip leaves the file absent, to model a download that failed to deliver it.
        if (zip != null) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), zip);
        }
        // The broadcast carries id 0, the same index used to fetch the request above.
        mActivity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        // The receiver runs on the main looper, so the unpack and callback happen here.
        idle();
        return file;
    }

    @Test
    public void downloadedBookIsUnpackedIntoTheBooks() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Closing the stream writes the zip's central directory before the bytes are taken.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("jingui/"));
            out.putNextEntry(new ZipEntry("jingui/1.html"));
            out.write("<p>问曰：上工治未病，何也？</p>".getBytes(UTF_8));
        }
        // True means the download was enqueued.
        assertTrue(mInterface.downloadBook("金匮要略", "https://example.org/jingui.zip", "onDownloaded"));
        File downloaded = completeDownload(zip.toByteArray());

        File page = new File(mActivity.getDir("html5", Context.MODE_PRIVATE), "books2/jingui/1.html");
        assertEquals("<p>问曰：上工治未病，何也？</p>", new String(Files.readAllBytes(page.toPath()), UTF_8));
        // The downloaded zip is expected to be deleted once unpacked.
        assertFalse(downloaded.exists());
        assertEquals("javascript:onDownloaded('金匮要略', true);", mWebView.getLastLoadedUrl());
    }

    @Test
    public void downloadWithoutItsFileFails() throws Exception {
        mInterface.downloadBook("金匮要略", "https://example.org/jingui.zip", "onDownloaded");
        completeDownload(null);
        // Without the file the callback gets false.
        assertEquals("javascript:onDownloaded('金匮要略', false);", mWebView.getLastLoadedUrl());
    }

    @Test
    public void downloadedEntryCannotLeaveTheBooks() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // The entry climbs one level above books2, which would land at html5/outside.html.
            out.putNextEntry(new ZipEntry("../outside.html"));
        }
        mInterface.downloadBook("金匮要略", "https://example.org/jingui.zip", "onDownloaded");
        completeDownload(zip.toByteArray());
        // Nothing may be written there, and the whole download is reported failed.
        assertFalse(new File(mActivity.getDir("html5", Context.MODE_PRIVATE), "outside.html").exists());
        assertEquals("javascript:onDownloaded('金匮要略', false);", mWebView.getLastLoadedUrl());
    }

    @Test
    public void deleteRemovesOnlyThatBook() throws Exception {
        File books = new File(mActivity.getDir("html5", Context.MODE_PRIVATE), "books2");
        new File(books, "jingui/juan1").mkdirs();
        new File(books, "jingui/juan1/1.html").createNewFile();
        new File(books, "wenbing").mkdirs();

        // Removal must reach the nested non-empty folder yet leave sibling books alone.
        mInterface.deleteBook("jingui");
        assertFalse(new File(books, "jingui").exists());
        assertTrue(new File(books, "wenbing").exists());
    }

    // Waits for the search thread, then runs the main looper's tasks one at a time
    // and returns each address that they load in the WebView.
    private List<String> searchHandOver() throws Exception {
        ((Thread) ReflectionHelpers.getField(mInterface, "mSearchTextThread")).join();
        List<String> urls = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Running tasks singly catches every address; idling all at once would leave only the last
        // one visible.
        while (!looper.isIdle()) {
            String last = mWebView.getLastLoadedUrl();
            looper.runOneTask();
            // Compares references rather than contents.
            if (mWebView.getLastLoadedUrl() != last) {
                urls.add(mWebView.getLastLoadedUrl());
            }
        }
        return urls;
    }

    @Test
    public void searchHandsEachResultThenFinish() throws Exception {
        mInterface.searchText("恶寒", "onSearchResult");
        List<String> urls = searchHandOver();
        // One match, then the closing FINISH call.
        assertEquals(2, urls.size());
        // The failure message shows the address; the result is double-quoted HTML linking to the
        // page with the keyword in its fragment.
        assertTrue(urls.get(0), urls.get(0).startsWith("javascript:onSearchResult(\"<div class='search-result-item'>"
                + "<a href='file:///android_asset/books2/shanghanlun/1.html#search=恶寒'>"));
        assertTrue(urls.get(0), urls.get(0).contains("头项强痛而<span class='search-keyword'>恶寒</span>"));
        assertEquals("javascript:onSearchResult('FINISH');", urls.get(1));
    }

    @Test
    public void searchTakesTheKeywordAsPlainText() throws Exception {
        // Read as a regular expression, the trailing "(" would be an unclosed group; here it must
        // match nowhere and give only FINISH.
        mInterface.searchText("恶寒(", "onSearchResult");
        assertEquals(Arrays.asList("javascript:onSearchResult('FINISH');"), searchHandOver());
    }

    @Test
    public void newSearchClearsThePreviousOneAndStopEndsTheHandOver() throws Exception {
        mInterface.searchText("恶寒", "first");
        mInterface.searchText("中风", "second");
        // The second search first clears the first one's results with CLEAR; stopping before the
        // replay means none of the second search's calls may be made.
        mInterface.stopSearchText();
        List<String> urls = searchHandOver();
        assertTrue(urls.toString(), urls.contains("javascript:first('CLEAR');"));
        for (String url : urls) {
            assertFalse(url, url.startsWith("javascript:second("));
        }
    }
}
