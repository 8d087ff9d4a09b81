/*
 * Exercises the web view client and chrome client that the game installs, calling them as the web
 * engine would and checking the answers, the cache files on disk and the server's hit counts.
 * request runs shouldInterceptRequest on its own thread, and a null answer leaves the request to
 * the web view. A cached URL is stored as two files named by the URL's MD5 hex, .0 for headers and
 * .1 for the body, and cached rebuilds those names to inspect them.
 */
package com.talneto.mlbbgl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.talneto.mlbbgl.cachewebviewlib.WebViewCacheInterceptorInst;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The game page's requests as the web engine hands them to the client that the game installs. */
@RunWith(RobolectricTestRunner.class)
public class WebCacheTest extends AppTestSupport {
    /**
     * Body the server returns for level1.json.
     */
    private static final String LEVEL = "{\"level\":1,\"enemies\":3}\n";
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void shippedAssetIsAnsweredWithNoDownload() throws Exception {
        startGame();
        // Even with a query string, the request is answered from the file shipped in assets.
        WebResourceResponse answer = request("http://api.example/game/res/config.json?v=3");
        assertEquals("{\"version\":1,\"from\":\"assets\"}\n", body(answer));
        assertEquals(0, server.hits("/game/res/config.json"));
    }

    @Test
    public void configuredFileIsDownloadedOnceAndKeptOthersAreLeftToTheWebView() throws Exception {
        startGame();
        String url = "http://api.example/game/res/level1.json";
        WebResourceResponse first = request(url);
        assertEquals(LEVEL, body(first));
        assertEquals("application/json", first.getMimeType());
        // The body goes to the .1 file and the response headers to the .0 file.
        assertEquals(LEVEL, read(cached(url, ".1")));
        assertTrue(read(cached(url, ".0")).toLowerCase(Locale.ROOT).contains("content-type: application/json"));

        assertEquals(LEVEL, body(request(url)));
        // The repeat request is answered from the cache, leaving one server hit.
        assertEquals(1, server.hits("/game/res/level1.json"));

        // The page itself gets null and no fetch, so the web view loads it.
        assertNull(request("http://api.example/game/index.html"));
        assertEquals(0, server.hits("/game/index.html"));
        // A missing file is fetched once, answered with null and not stored, so only level1's two
        // files remain.
        assertNull(request("http://api.example/game/res/missing.json"));
        assertEquals(1, server.hits("/game/res/missing.json"));
        assertEquals(2, cachePath().list().length);
    }

    @Test
    public void pageAndAppDeleteCachedFiles() throws Exception {
        startGame();
        String one = "http://api.example/game/res/level1.json?v=1";
        String two = "http://api.example/game/res/level1.json?v=2";
        request(one);
        request(two);

        // deleteFile removes both files for that URL and leaves other URLs' files alone; an
        // unknown URL returns false.
        assertTrue(game.deleteFile(one));
        assertFalse(cached(one, ".0").exists());
        assertFalse(cached(one, ".1").exists());
        assertTrue(cached(two, ".1").exists());
        assertFalse(game.deleteFile("http://api.example/game/res/never.json"));

        // A request to yofidelfile with a URL after the question mark is answered with an empty
        // text/plain body.
        WebResourceResponse answer = request("http://yofidelfile?" + two);
        assertEquals("text/plain", answer.getMimeType());
        assertEquals("", body(answer));

        // A request to yofidelall leaves the cache directory empty.
        request("http://yofidelall");
        assertEquals(0, cachePath().list().length);
    }

    @Test
    public void followedLinkLoadsInTheSameWebView() {
        startGame();
        WebView view = gameWebView().getView();
        // true means the client has taken the link and loads it in the same view.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://api.example/game/next.html"));
        assertEquals("http://api.example/game/next.html", lastLoaded());
    }

    @Test
    public void startUpRemovesCachedFilesOlderThan30Days() throws Exception {
        // Created before start-up so the files below already exist when the cleanup runs.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cache_path_name");
        assertTrue(dir.mkdirs());
        // 31 and 29 days sit on either side of the 30-day limit.
        final File old = cacheFile(dir, "old.1", 31);
        File recent = cacheFile(dir, "recent.1", 29);
        startGame();
        assertEquals(dir.getAbsolutePath(), cachePath().getAbsolutePath());
        // Cleanup finishes after start-up returns, so the test waits for the old file to go.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !old.exists();
            }
        });
        assertTrue(recent.exists());
    }

    @Test
    public void splashAndProgressUntilTheGameStarts() throws Exception {
        startGame();
        ImageView splash = (ImageView) game.findViewById(R.id.bgImageView);
        TextView label = (TextView) game.findViewById(R.id.progress_label);
        Bitmap image = ((BitmapDrawable) splash.getDrawable()).getBitmap();
        assertEquals(64, image.getWidth());
        assertEquals(36, image.getHeight());

        WebView view = gameWebView().getView();
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        // 35 shows as given, but 95 shows as 80%.
        chrome.onProgressChanged(view, 35);
        assertEquals("游戏加载中35%", label.getText().toString());
        chrome.onProgressChanged(view, 95);
        assertEquals("游戏加载中80%", label.getText().toString());

        // startGame from the page hides the splash and label; showStartBGImage brings the splash
        // back.
        game.startGame("{\"callback\":\"cb\"}");
        assertEquals("javascript:cb(0)", waitForAnswer("javascript:cb("));
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.GONE, label.getVisibility());

        game.showStartBGImage("{\"callback\":\"cb\"}");
        assertEquals("javascript:cb(0)", waitForAnswer("javascript:cb("));
        assertEquals(View.VISIBLE, splash.getVisibility());
    }

    /** The engine asks the client about each of the page's requests off the main thread. */
    private WebResourceResponse request(final String url) throws Exception {
        final WebView view = gameWebView().getView();
        final WebViewClient client = shadowOf(view).getWebViewClient();
        // A fresh single thread for each request; get rethrows any failure inside the client
        // wrapped in ExecutionException.
        ExecutorService engine = Executors.newSingleThreadExecutor();
        try {
            return engine.submit(new Callable<WebResourceResponse>() {
                @Override
                public WebResourceResponse call() {
                    return client.shouldInterceptRequest(view, url);
                }
            }).get();
        } finally {
            engine.shutdown();
        }
    }

    private static File cachePath() {
        return WebViewCacheInterceptorInst.getInstance().getCachePath();
    }

    /**
     * The URL's MD5 as 32 zero-padded hex digits plus the suffix, the name the cache gives its
     * files.
     */
    private static File cached(String url, String suffix) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
        return new File(cachePath(), String.format("%032x", new BigInteger(1, digest)) + suffix);
    }

    private static File cacheFile(File dir, String name, int daysOld) throws IOException {
        File file = new File(dir, name);
        assertTrue(file.createNewFile());
        // DAY is a long, so daysOld * DAY does not overflow; 31 days is about 2.7 billion
        // milliseconds.
        assertTrue(file.setLastModified(System.currentTimeMillis() - daysOld * DAY));
        return file;
    }

    /**
     * Reads the whole stream as UTF-8 and closes it, so one helper serves network answers and
     * cache files.
     */
    private static String body(WebResourceResponse answer) throws IOException {
        InputStream in = answer.getData();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static String read(File file) throws IOException {
        // Wraps the file's stream in a response so body can read and close it.
        return body(new WebResourceResponse(null, null, new FileInputStream(file)));
    }
}
