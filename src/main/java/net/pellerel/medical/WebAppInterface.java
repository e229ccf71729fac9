/*
 * Bridges page script in the WebView to Android services: screen orientation, keep-awake flags,
 * text-to-speech, book downloads and full-text search over bundled assets. Bridge methods are
 * called off the UI thread, so view and window changes are posted to the main looper or to the
 * WebView. Results return to the page as "javascript:" URLs; the speech callback is run as a whole
 * statement, while the download and search callbacks are function names that get arguments
 * appended. A search is cancelled by clearing mSearchTextCallback, which the worker thread checks
 * between assets and before posting.
 */
package net.pellerel.medical;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.unix4j.Unix4j;
import org.unix4j.unix.Grep;

public class WebAppInterface extends UtteranceProgressListener implements TextToSpeech.OnInitListener {
    /**
     * Must be the hosting MainActivity, because the orientation and window calls cast it to an
     * Activity.
     */
    Context mContext;
    WebView mWebView;

    /**
     * Static, so every instance shares it for the life of the process; it holds the archive path
     * last handled by the download receiver.
     */
    private static String mLastDownloadedFilename = "";
    /**
     * At most one receiver is registered at a time: downloadBook replaces it and close unregisters
     * it.
     */
    BroadcastReceiver mDownloadCompleteHandler = null;

    /**
     * Name of the page function that receives search results; null means no search is running or
     * the current one was cancelled. It is volatile because the worker thread reads it while
     * bridge calls change it.
     */
    private volatile String mSearchTextCallback = null;
    private Thread mSearchTextThread = null;

    /**
     * Public so MainActivity can replace the engine on each resume; every engine reports its
     * onInit back to this object.
     */
    public TextToSpeech mTts;
    /**
     * Kept so that a rate set before the engine is replaced is applied again in onInit.
     */
    private float mTtsSpeechRate = 1.0f;

    private boolean mTtsHasChinese = false;
    /**
     * Script run when the current utterance finishes; ttsStop and ttsPause clear it.
     */
    private String mTtsCallback = null;

    WebAppInterface(Context c, WebView webView) {
        mContext = c;
        mWebView = webView;
        // Starts an engine right away; onInit finishes its setup once the engine is ready.
        mTts = new TextToSpeech(mContext, this);
    }

    @JavascriptInterface
    public void setScreenOrientation(final String type) {
        Log.d("STUDENT", "setScreenOrientation: " + type);

        // Needs to run in UI Thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d("STUDENT", "setScreenOrientation " + type);
                // Only "portrait" and "landscape" are acted on; any other value leaves the
                // orientation unchanged.
                if (type.equals("portrait")) {
                    Log.d("STUDENT", "setScreenOrientation portrait");
                    ((MainActivity) mContext).setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (type.equals("landscape")) {
                    Log.d("STUDENT", "setScreenOrientation landscape");
                    ((MainActivity) mContext).setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        });
    }
    @JavascriptInterface
    public void enableKeepScreenOn() {
        Log.d("STUDENT", "enableKeepScreenOn");
        // Needs to run in UI Thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d("STUDENT", "enableKeepScreenOn done");
                ((Activity)mContext).getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }
    @JavascriptInterface
    public void disableKeepScreenOn() {
        Log.d("STUDENT", "disableKeepScreenOn");
        // Needs to run in UI Thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d("STUDENT", "disableKeepScreenOn done");
                ((Activity)mContext).getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    @Override
    public void onInit(int status) {
        // Runs for every new engine, including those MainActivity creates on resume, so the
        // listener and rate are set up again for each one.
        if(mTts != null) {
            int isCnAvailable = mTts.isLanguageAvailable(Locale.SIMPLIFIED_CHINESE);
            int isTwAvailable = mTts.isLanguageAvailable(Locale.TRADITIONAL_CHINESE);
            // Only an exact LANG_COUNTRY_AVAILABLE result for simplified or traditional Chinese
            // sets the flag; a language-only result leaves it unchanged.
            if (isCnAvailable == TextToSpeech.LANG_COUNTRY_AVAILABLE ||
                    isTwAvailable == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                mTtsHasChinese = true;
            }
            // Registers this object so that onDone can run the page's callback.
            mTts.setOnUtteranceProgressListener(this);
            // A fresh engine starts at the default rate 1.0, so only a different stored rate needs
            // reapplying.
            if (mTtsSpeechRate != 1.0f) {
                mTts.setSpeechRate(mTtsSpeechRate);
            }

            Log.d("STUDENT", "mTtsHasChinese=" + (mTtsHasChinese ? "true" : "false"));
        }
    }
    @JavascriptInterface
    public String  ttsHasChinese() {
        return mTtsHasChinese ? "true" : "false";
    }
    @JavascriptInterface
    public void ttsSpeak(String text, String callback) {
        Log.d("STUDENT", "ttsSpeak: " + text);
        if (mTts != null) {
            // QUEUE_FLUSH drops any utterance in progress, and the text itself serves as the
            // utterance id. The callback is stored only when an engine exists and replaces the
            // previous one.
            mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, text);
            mTtsCallback = callback;
        }
    }
    @JavascriptInterface
    public void ttsSetSpeechRate(String speed) {
        Log.d("STUDENT", "ttsSetSpeechRate: " + speed);

        if (mTts != null) {
            // A non-numeric string makes parseFloat throw NumberFormatException before anything
            // changes. 1.0 is normal speed and 2.0 doubles it.
            mTtsSpeechRate = Float.parseFloat(speed);
            mTts.setSpeechRate(mTtsSpeechRate);
        }
    }
    @Override
    public void onStart(String utteranceId) {
        Log.d("STUDENT", "onStart");
    }
    @Override
    public void onError(String utteranceId) {
        Log.d("STUDENT", "onError");
    }
    @Override
    public void onDone(String utteranceId) {
        Log.d("STUDENT", "onDone");

        // onDone runs on the engine's thread, so the script is posted to the main looper. The
        // callback is loaded as-is after "javascript:", so the page must pass a full call such as
        // "next()"; null or empty callbacks are skipped.
        if (mTtsCallback != null && !mTtsCallback.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:" + mTtsCallback);
                }
            });
        }
    }

    @JavascriptInterface
    public void ttsStop() {
        Log.d("STUDENT", "ttsStop");

        if (mTts != null) {
            mTts.stop();
            // Dropping the callback means the page is not called back for the speech that was cut
            // off.
            mTtsCallback = null;
        }
    }
    @JavascriptInterface
    public void ttsPause() {
        Log.d("STUDENT", "ttsPause");
        // Speech itself continues; only the completion callback is dropped, so the page is not
        // told when the utterance ends.
        mTtsCallback = null;
    }
    @JavascriptInterface
    public String getBookInfo(String fileName) {
        // Reads assets/books_info/<fileName>.js in 10 KB chunks and returns its whole text decoded
        // with the platform default charset, or "" if the asset cannot be read.
        AssetManager am = mContext.getAssets();

        String srcPath = "books_info/" + fileName + ".js";
        String bookInfo = "";
        InputStream is = null;
        try {
            is = am.open(srcPath);
            byte[] buffer = new byte[10240];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int recv = 0;
            while ((recv = is.read(buffer)) != -1) {
                bytes.write(buffer, 0, recv);
            }
            bookInfo = bytes.toString();
        } catch (IOException e) {
            Log.e("STUDENT", "Failed to copy asset file: " + srcPath, e);
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return bookInfo;
    }

    public void deleteRecursive(File fileOrDirectory) {
        // Deletes depth-first because File.delete removes only empty directories; failures are
        // ignored, so part of a tree may remain.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }
    @JavascriptInterface
    public void deleteBook(String bookName) {
        Log.d("STUDENT", "删除" + bookName);
        // Points at the same private books2 directory that downloadBook extracts into; getDir
        // creates the html5 directory if it is missing.
        File rootDir = mContext.getDir("html5", Context.MODE_PRIVATE);
        File booksDir = new File(rootDir, "books2");
        File bookDir = new File(booksDir, bookName);
        deleteRecursive(bookDir);
    }

    public void close() {
        // Unregistering lets the last download receiver be released once the activity is leaving.
        if (mDownloadCompleteHandler != null) {
            mContext.unregisterReceiver(mDownloadCompleteHandler);
        }
        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
        }
    }

    @JavascriptInterface
    public boolean downloadBook(final String bookName, String url, final String callback) {
        // Queues an asynchronous download and returns whether it was queued; the outcome reaches
        // the page later as callback(bookName, true or false) from the receiver. The file goes to
        // the public Downloads folder as classic_library, roaming downloads are refused and a
        // system notification shows progress.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setAllowedOverRoaming(false);
        request.setTitle("正在下载《" + bookName + "》");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "classic_library");
        final DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // Only one receiver is kept, so any completion broadcast that arrives after this call is
        // reported with this call's bookName and callback.
        if (mDownloadCompleteHandler != null) {
            mContext.unregisterReceiver(mDownloadCompleteHandler);
        }
        mDownloadCompleteHandler = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i("STUDENT", "下载完毕");
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    Bundle extras = intent.getExtras();
                    // The query uses the id carried by the broadcast, not the id returned by
                    // enqueue.
                    query.setFilterById(extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID));
                    Log.i("STUDENT", "download id:" + extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID));
                    Cursor c = manager.query(query);
                    if (c.moveToFirst()) {
                        //download filename
                        String filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        // With no local file for the download, the cursor is closed and nothing is
                        // reported to the page.
                        if (filename == null) {
                            c.close();
                            return;
                        }
                        String path = new File(android.net.Uri.parse(filename).getPath()).getAbsolutePath();
                        Log.i("STUDENT", "文件位置: " + path);
                        if (path != mLastDownloadedFilename) {    // Different filename
                            mLastDownloadedFilename = path;
                            File rootDir = mContext.getDir("html5", Context.MODE_PRIVATE);
                            File booksDir = new File(rootDir, "books2");
                            // mkdir creates books2 only when its parent exists, which getDir has
                            // just ensured.
                            booksDir.mkdir();
                            boolean zipOk = unzip(path, booksDir.getAbsolutePath());
                            File theFile = new File(path);
                            // The archive is deleted whether or not extraction succeeded.
                            theFile.delete();
                            if (zipOk) {
                                // Example: callback "onBookReady" and book "A" produce
                                // javascript:onBookReady('A', true); with the name placed inside
                                // single quotes.
                                mWebView.loadUrl("javascript:" + callback +
                                        "('" + bookName + "', true);");
                            } else {
                                mWebView.loadUrl("javascript:" + callback +
                                        "('" + bookName + "', false);");
                            }
                        }
                    } else {
                        Log.d("STUDENT", "empty cursor :(");
                    }

                    c.close();
                }
            }
        };
        // Registered before enqueue so that a quick completion is not missed.
        mContext.registerReceiver(mDownloadCompleteHandler, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        try {
            // Any exception from enqueue returns false, and the receiver stays registered.
            manager.enqueue(request);
        }
        catch (Exception e) {
            Log.d("STUDENT", "下载失败：" + url);
            e.printStackTrace();
            return false;
        }
        Log.d("STUDENT", "开始下载：" + url + "到" + Environment.DIRECTORY_DOWNLOADS);
        return true;
    }

    private boolean unzip(String fileName, String destDirName) {
        Log.d("STUDENT", "解压到：" + destDirName);
        // Returns true only if the whole archive was read without an IOException; after a failure,
        // files written so far stay in place.
        boolean rc = true;
        String strEntry;
        ZipInputStream zis = null;
        FileOutputStream fos = null;
        try {
            FileInputStream fis = new FileInputStream(fileName);
            zis = new ZipInputStream(new BufferedInputStream(fis));
            // Canonical form plus a trailing separator, so a sibling such as books2x does not pass
            // the prefix test.
            String destDirPrefix = new File(destDirName).getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                int count;
                byte data[] = new byte[1024];
                // write the files to the disk
                strEntry = entry.getName();
                File target = new File(destDirName, strEntry);
                // An entry whose resolved path leaves the destination, such as "../x", aborts the
                // whole extraction with an IOException.
                if (!target.getCanonicalPath().startsWith(destDirPrefix)) {
                    throw new IOException("Entry outside " + destDirName + ": " + strEntry);
                }
                // File entries do not create missing parent folders, so each directory entry must
                // come before the files under it or FileOutputStream fails.
                if (entry.isDirectory()) {
                    // Create this directory
                    target.mkdirs();
                }
                else {
                    // Each file entry is copied through the 1 KB buffer and its stream closed; the
                    // finally block closes whichever streams remain open after an error.
                    fos = new FileOutputStream(target);

                    while ((count = zis.read(data)) != -1) {
                        fos.write(data, 0, count);
                    }
                    fos.close();
                    zis.closeEntry();
                }
            }
            zis.close();
        } catch(IOException e) {
            e.printStackTrace();
            rc = false;
        }
        finally {
            try {
                if (fos != null) fos.close();
                if (zis != null) zis.close();
            } catch (IOException e) {
            }
        }
        return rc;
    }

    @JavascriptInterface
    public void stopSearchText() {
        Log.d("STUDENT", "stopSearchText");
        // The worker stops before the next asset it would check and skips sending FINISH.
        mSearchTextCallback = null;
    }

    @JavascriptInterface
    public void searchText(final String keyword, String callback) {
        // A running search is cancelled by clearing its callback and then waited for; join blocks
        // this bridge thread until the old worker reaches its next check.
        if (mSearchTextThread != null) {
            final String lastCallback = mSearchTextCallback;
            mSearchTextCallback = null;
            try {
                // wait mSearchTextThread to exit.
                mSearchTextThread.join();
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (lastCallback != null) {
                            // The old search's page function is then called with 'CLEAR'.
                            mWebView.loadUrl("javascript:" + lastCallback + "('CLEAR');");
                            Log.d("STUDENT", "CLEAR");
                        }
                    }
                });
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            mSearchTextThread = null;
        }
        // The callback must be set before the worker starts, since the worker stops as soon as it
        // reads null.
        mSearchTextCallback = callback;
        mSearchTextThread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                Long lsTime = System.currentTimeMillis();
                // Hits are posted to the page file by file during the walk; the joined string
                // returned here is only logged.
                String result = grepAssetsDirectory("books2", keyword);
                Long leTime = System.currentTimeMillis();
                Log.d("STUDENT", "time=" + (leTime - lsTime));
                Log.d("STUDENT", result);
                // Checked again on the UI thread, because the callback may be cleared between
                // posting and running.
                if (mSearchTextCallback != null) {
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mSearchTextCallback != null) {
                                mWebView.loadUrl("javascript:" + mSearchTextCallback + "('FINISH');");
                            }
                        }
                    });
                }
            }
        });
        mSearchTextThread.start();
    }

    public boolean isAssetsDirectory(String srcPath) {
        // AssetManager.open fails on directories, so any path that cannot be opened, including one
        // that does not exist, is reported as a directory.
        AssetManager am = mContext.getAssets();
        InputStream is = null;
        try {
            is = am.open(srcPath);
            return false;
        } catch (IOException e) {
            return true;
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String grepAssetsDirectory(String srcDir, String keyword) {
        AssetManager am = mContext.getAssets();

        // Walks the asset tree under srcDir depth-first, concatenating each file's result; a
        // cancelled search or a listing error ends the walk and returns what was gathered so far.
        String allResult = "";
        try {
            String[] files = am.list(srcDir);
            for(int i=0; i<files.length; i++) {
                if (mSearchTextCallback == null) {
                    break;
                }
                String srcFilename = srcDir + "/" + files[i];
                if (isAssetsDirectory(srcFilename)) {
                    allResult += grepAssetsDirectory(srcFilename, keyword);
                }
                else {
                    allResult += grepAssetsFile(srcFilename, keyword);
                }
            }
        }
        catch (IOException e) {
            Log.e("STUDENT", "Failed to open asset file: " + srcDir, e);
        }
        return allResult;
    }

    public String showGrepAssetsResult(String fileName, String keyword, String result) {
        if (result.isEmpty()) {
            return result;
        }
        // Grep output is raw lines of HTML; Jsoup reduces them to visible text, so a keyword that
        // matched only inside markup is not found and nothing is posted.
        Document doc = Jsoup.parse(result);
        result = doc.text();
        if (result.indexOf(keyword) >= 0) {
            int keywordIndex = result.indexOf(keyword);
            // Example: a keyword at index 80 in 300 characters of text keeps text from index 30,
            // then the cut to 120 characters leaves the keyword at position 50.
            if (keywordIndex > 50) {
                result = result.substring(keywordIndex - 50);
            }
            if (result.length() > 120) {
                result = result.substring(0, 120);
            }
            // Double quotes become &quot; because the snippet is placed inside a double-quoted
            // JavaScript string below.
            result = result.replaceAll("\"", "&quot;");
            result = result.replace(keyword, "<span class='search-keyword'>" + keyword + "</span>");
            // The link opens the matching asset with the keyword in the URL fragment as
            // search=<keyword>.
            final String ret = "<div class='search-result-item'><a href='file:///android_asset/"
                    + fileName + "#search=" + keyword + "'>" + result + "</a></div>";
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    // mSearchTextCallback is read when this runs on the UI thread, not when it was
                    // queued.
                    mWebView.loadUrl("javascript:" + mSearchTextCallback + "(\"" + ret + "\");");
                }
            });
            return ret;
        }
        // With no visible match, the plain text is returned and nothing is sent to the page.
        return result;
    }

    public String grepAssetsFile(String srcPath, String keyword) {
        AssetManager am = mContext.getAssets();
        String result = "";
        InputStream is = null;
        try {
            is = am.open(srcPath);
            // fixedStrings treats the keyword literally rather than as a regular expression; the
            // result holds every matching line of the asset.
            result = Unix4j.from(is).grep(Grep.Options.fixedStrings, keyword).toStringResult();

            result = showGrepAssetsResult(srcPath, keyword, result);
        } catch (IOException e) {
            Log.e("STUDENT", "Failed to open asset file: " + srcPath, e);
            // An asset that cannot be opened adds nothing to the search.
            result = "";
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
    @JavascriptInterface
    public String getApplicationId() {
        return "net.pellerel.medical:7";
    }
}
