/*
 * Built through Builder. initAssetsData then has to run once to fill the asset list; until it
 * does, the list is empty and only the disk cache applies. interceptRequest tries the assets
 * first, then the disk cache, and returns null so the web view fetches the URL itself. The cache
 * directory and the volatile asset list are shared by all calls. A cache miss downloads the file
 * synchronously on the thread that called interceptRequest.
 */
package com.talneto.mlbbgl.cachewebviewlib;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.talneto.mlbbgl.cachewebviewlib.config.CacheExtensionConfig;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Answers the game page's requests from the app's assets or from a disk cache.
 *
 * Assets: every file under assets/&lt;assetsDir&gt;/ is listed by initAssetsData; a request whose
 * URL path ends with one of those relative paths (suffix mode) or equals it (otherwise) is answered
 * from the asset.
 *
 * Disk cache: a request whose path extension is in the CacheExtensionConfig is downloaded once and
 * kept under the cache path as md5(url).0 (the response headers, one "Name: value" a line) and
 * md5(url).1 (the body), and answered from there with no request after that (CacheType.FORCE).
 * Everything else is answered null, so the web view loads it itself.
 */
public class WebViewCacheInterceptor {

    private static final String TAG = "WebViewCacheInterceptor";

    /**
     * Each URL key has a pair of files, and a URL counts as cached only when both files exist.
     */
    private static final String HEADER_SUFFIX = ".0";
    private static final String BODY_SUFFIX = ".1";

    private final Context mContext;
    private final File mCachePath;
    /**
     * Given in seconds; converted to milliseconds and cast to int when a connection is opened.
     */
    private final long mConnectTimeoutSecond;
    private final long mReadTimeoutSecond;
    /**
     * When true, the URL path only has to end with "/" plus the asset path; when false, it must
     * equal it exactly.
     */
    private final boolean mAssetsSuffixMod;
    private final String mAssetsDir;
    private final CacheExtensionConfig mCacheExtensionConfig;

    /** Paths relative to the assets dir, longest first. */
    private volatile List<String> mAssetFiles = Collections.emptyList();

    WebViewCacheInterceptor(Builder builder) {
        mContext = builder.mContext;
        mCachePath = builder.mCachePath;
        mConnectTimeoutSecond = builder.mConnectTimeoutSecond;
        mReadTimeoutSecond = builder.mReadTimeoutSecond;
        mAssetsSuffixMod = builder.mAssetsSuffixMod;
        mAssetsDir = builder.mAssetsDir;
        mCacheExtensionConfig = builder.mCacheExtensionConfig;
        // A failed mkdirs is only logged. Later downloads then fail while saving, get an
        // IOException and answer null, so the web view loads those URLs itself.
        if (!mCachePath.exists() && !mCachePath.mkdirs()) {
            Log.e(TAG, "cannot create cache path " + mCachePath);
        }
    }

    public static class Builder {
        private final Context mContext;
        private File mCachePath;
        /**
         * Both timeouts default to 20 seconds.
         */
        private long mConnectTimeoutSecond = 20;
        private long mReadTimeoutSecond = 20;
        private boolean mAssetsSuffixMod = false;
        private String mAssetsDir;
        private CacheExtensionConfig mCacheExtensionConfig;

        public Builder(Context context) {
            // Keeps the application context when there is one, so a long-lived interceptor does
            // not hold on to an activity.
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder isAssetsSuffixMod(boolean suffixMod) {
            mAssetsSuffixMod = suffixMod;
            return this;
        }

        public Builder setCachePath(File cachePath) {
            // Required: the interceptor's constructor uses this path with no null check.
            mCachePath = cachePath;
            return this;
        }

        /** The cache has no size limit: the app passes none (Integer.MIN_VALUE). */
        public Builder setCacheSize(long cacheSize) {
            return this;
        }

        public Builder setConnectTimeoutSecond(long connectTimeoutSecond) {
            mConnectTimeoutSecond = connectTimeoutSecond;
            return this;
        }

        public Builder setReadTimeoutSecond(long readTimeoutSecond) {
            mReadTimeoutSecond = readTimeoutSecond;
            return this;
        }

        /** FORCE, the only type there is. */
        public Builder setCacheType(CacheType cacheType) {
            return this;
        }

        public Builder setAssetsDir(String assetsDir) {
            mAssetsDir = assetsDir;
            return this;
        }

        public Builder setCacheExtensionConfig(CacheExtensionConfig config) {
            mCacheExtensionConfig = config;
            return this;
        }
    }

    public void initAssetsData() {
        // With no assets dir set, the method returns at once and leaves the list empty, so asset
        // matching never applies.
        if (mAssetsDir == null || mAssetsDir.length() == 0) {
            return;
        }
        List<String> files = new ArrayList<String>();
        listAssets(mContext.getAssets(), mAssetsDir, "", files);
        // Sorts the longest path first, so the most specific asset is tried first in suffix mode.
        // For example, the path /g/a/b/x.js matches a/b/x.js before it can match x.js.
        Collections.sort(files, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return b.length() - a.length();
            }
        });
        // Published by a single assignment of a whole new list to the volatile field, so a
        // concurrent reader sees either the old list or the complete new one.
        mAssetFiles = files;
        Log.d(TAG, "assets files: " + files.size());
    }

    private void listAssets(AssetManager assetManager, String dir, String prefix, List<String> out) {
        String[] names;
        try {
            names = assetManager.list(dir);
        } catch (IOException e) {
            Log.e(TAG, "list assets " + dir, e);
            return;
        }
        if (names == null) {
            return;
        }
        for (String name : names) {
            // An entry that has children is treated as a directory and walked with its name added
            // to the prefix. For example, dir web with entry js holding app.js yields js/app.js.
            // Plain files, empty directories and entries whose listing fails are all added as
            // files.
            String[] children = null;
            try {
                children = assetManager.list(dir + "/" + name);
            } catch (IOException e) {
            }
            if (children != null && children.length > 0) {
                listAssets(assetManager, dir + "/" + name, prefix + name + "/", out);
            } else {
                out.add(prefix + name);
            }
        }
    }

    public void loadUrl(WebView webView, String url) {
        webView.loadUrl(url);
    }

    public File getCachePath() {
        return mCachePath;
    }

    public void clearCache() {
        // Deletes only the files directly under the cache path. A subdirectory that is not empty
        // fails to delete and is logged. The asset list is not touched.
        File[] files = mCachePath.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (!f.delete()) {
                Log.w(TAG, "cannot delete " + f);
            }
        }
    }

    public WebResourceResponse interceptRequest(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Only http and https URLs that have a path are considered; any other scheme goes to the
        // web view unchanged.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return null;
        }
        String path = uri.getPath();
        if (path == null) {
            return null;
        }
        // Assets take priority over the cache, so a matching asset is served even when its
        // extension is not cacheable.
        WebResourceResponse response = answerFromAssets(path);
        if (response != null) {
            return response;
        }
        // The query string is not part of the path, so a URL ending in app.js?v=2 still has the
        // extension js.
        String extension = getExtension(path);
        if (!mCacheExtensionConfig.canCache(extension)) {
            return null;
        }
        return answerFromCache(url, extension);
    }

    private WebResourceResponse answerFromAssets(String path) {
        for (String file : mAssetFiles) {
            // The leading slash keeps matches aligned to path segments: in suffix mode, x.js
            // matches /a/x.js but not /ax.js.
            boolean match = mAssetsSuffixMod ? path.endsWith("/" + file) : path.equals("/" + file);
            if (!match) {
                continue;
            }
            try {
                InputStream in = mContext.getAssets().open(mAssetsDir + "/" + file);
                Log.d(TAG, "from assets: " + file);
                return new WebResourceResponse(getMimeType(getExtension(file)), null, in);
            } catch (IOException e) {
                Log.e(TAG, "open asset " + file, e);
                // An asset that matches but cannot be opened ends the search with null, without
                // trying shorter matches; interceptRequest then falls through to the disk cache.
                return null;
            }
        }
        return null;
    }

    private WebResourceResponse answerFromCache(String url, String extension) {
        // The key is the MD5 of the whole URL, query included, so the same path with different
        // queries is stored as separate entries.
        String key = md5(url);
        File headerFile = new File(mCachePath, key + HEADER_SUFFIX);
        File bodyFile = new File(mCachePath, key + BODY_SUFFIX);
        // When both files are present, the answer comes from disk without contacting the server.
        // Entries never expire; only clearCache removes them.
        if (headerFile.isFile() && bodyFile.isFile()) {
            Log.d(TAG, "from disk: " + url);
            return readCache(headerFile, bodyFile, extension);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(mConnectTimeoutSecond));
            connection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(mReadTimeoutSecond));
            int code = connection.getResponseCode();
            // Only a 200 response is stored; any other status is left for the web view to fetch
            // itself.
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "download " + url + " answered " + code);
                return null;
            }
            save(connection, headerFile, bodyFile);
            Log.d(TAG, "downloaded: " + url);
        } catch (IOException e) {
            Log.e(TAG, "download " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // A fresh download is read back from the files just written, so the first answer and every
        // later hit go through the same readCache path.
        return readCache(headerFile, bodyFile, extension);
    }

    private void save(HttpURLConnection connection, File headerFile, File bodyFile) throws IOException {
        InputStream in = connection.getInputStream();
        try {
            // The body is written before the header file. If the body download fails, no header
            // file is created, and the URL does not count as cached on the next request.
            writeFile(in, bodyFile);
        } finally {
            in.close();
        }
        StringBuilder header = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            if (entry.getKey() != null) { // null is the status line
                // Only the first value of each header is kept; for example, of two Set-Cookie
                // headers only the first is saved.
                header.append(entry.getKey()).append(": ").append(entry.getValue().get(0)).append('\n');
            }
        }
        writeFile(new ByteArrayInputStream(header.toString().getBytes("UTF-8")), headerFile);
    }

    private static void writeFile(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until end of stream. This method closes the output file; the
            // caller closes the input.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    private WebResourceResponse readCache(File headerFile, File bodyFile, String extension) {
        try {
            Map<String, String> headers = readHeaders(headerFile);
            String mimeType = getMimeType(extension);
            String encoding = null;
            // The stored Content-Type overrides the type guessed from the extension. For example,
            // "text/html; charset=utf-8" gives the MIME type text/html and the encoding utf-8. An
            // empty type before the ";" keeps the extension's guess.
            String contentType = headers.get("Content-Type");
            if (contentType != null) {
                String[] parts = contentType.split(";");
                if (parts[0].trim().length() > 0) {
                    mimeType = parts[0].trim();
                }
                for (int i = 1; i < parts.length; i++) {
                    String part = parts[i].trim();
                    if (part.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                        encoding = part.substring("charset=".length()).trim();
                    }
                }
            }
            // Reported as 200 OK, the only status ever stored, together with the saved headers.
            // The body file is opened afresh for every answer.
            return new WebResourceResponse(mimeType, encoding, HttpURLConnection.HTTP_OK, "OK", headers,
                    new FileInputStream(bodyFile));
        } catch (IOException e) {
            Log.e(TAG, "read cache " + bodyFile, e);
            return null;
        }
    }

    /** The kept header lines. */
    private static Map<String, String> readHeaders(File headerFile) throws IOException {
        // Keys are case-insensitive, so a saved "content-type" line still matches readCache's
        // lookup of "Content-Type".
        Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(headerFile), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                // Lines with no colon, or with a colon as the first character, are skipped. Only
                // the first colon splits the line, so "X: a:b" gives the key X and the value a:b.
                if (colon <= 0) {
                    continue;
                }
                headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        } finally {
            reader.close();
        }
        return headers;
    }

    private static String getExtension(String path) {
        // For example, /g/app.min.JS gives js and /g/README gives "". A dot in a directory name,
        // as in /v1.2/file, is ignored because only the last segment is examined.
        int slash = path.lastIndexOf('/');
        String name = slash >= 0 ? path.substring(slash + 1) : path;
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String getMimeType(String extension) {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // Unknown extensions, including "", fall back to application/octet-stream.
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    /** Lowercase hex MD5 of the string's bytes, as Html5WebViewActivity.md5. */
    private static String md5(String string) {
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] md = digest.digest(string.getBytes());
            char[] str = new char[md.length * 2];
            int k = 0;
            for (byte b : md) {
                // Each digest byte becomes two hex digits, high nibble first. The & 0xf drops the
                // sign bits that >>> brings in for negative bytes, so the byte 0xa5 gives "a5".
                str[k++] = hexDigits[b >>> 4 & 0xf];
                str[k++] = hexDigits[b & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            // Any failure is rethrown unchecked, so callers of md5 need no error handling.
            throw new RuntimeException(e);
        }
    }
}
