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
import java.util.Arrays;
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
 * md5(url).1 (the body). Everything else is answered null, so the web view loads it itself.
 */
public class WebViewCacheInterceptor {

    private static final String TAG = "WebViewCacheInterceptor";

    private static final String HEADER_SUFFIX = ".0";
    private static final String BODY_SUFFIX = ".1";

    private final Context mContext;
    private final File mCachePath;
    private final long mCacheSize;
    private final long mConnectTimeoutSecond;
    private final long mReadTimeoutSecond;
    private final CacheType mCacheType;
    private final boolean mAssetsSuffixMod;
    private final String mAssetsDir;
    private final CacheExtensionConfig mCacheExtensionConfig;

    /** Paths relative to the assets dir, longest first. */
    private volatile List<String> mAssetFiles = Collections.emptyList();

    WebViewCacheInterceptor(Builder builder) {
        mContext = builder.mContext;
        mCachePath = builder.mCachePath;
        mCacheSize = builder.mCacheSize;
        mConnectTimeoutSecond = builder.mConnectTimeoutSecond;
        mReadTimeoutSecond = builder.mReadTimeoutSecond;
        mCacheType = builder.mCacheType;
        mAssetsSuffixMod = builder.mAssetsSuffixMod;
        mAssetsDir = builder.mAssetsDir;
        mCacheExtensionConfig = builder.mCacheExtensionConfig;
        if (!mCachePath.exists() && !mCachePath.mkdirs()) {
            Log.e(TAG, "cannot create cache path " + mCachePath);
        }
    }

    public static class Builder {
        private final Context mContext;
        private File mCachePath;
        private long mCacheSize = 0;
        private long mConnectTimeoutSecond = 20;
        private long mReadTimeoutSecond = 20;
        private CacheType mCacheType = CacheType.NORMAL;
        private boolean mAssetsSuffixMod = false;
        private String mAssetsDir;
        private CacheExtensionConfig mCacheExtensionConfig = new CacheExtensionConfig();

        public Builder(Context context) {
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            mCachePath = new File(context.getCacheDir(), "web_cache");
        }

        public Builder isAssetsSuffixMod(boolean suffixMod) {
            mAssetsSuffixMod = suffixMod;
            return this;
        }

        public Builder setCachePath(File cachePath) {
            if (cachePath != null) {
                mCachePath = cachePath;
            }
            return this;
        }

        /** Most bytes kept on disk; 0 or less means no limit. */
        public Builder setCacheSize(long cacheSize) {
            mCacheSize = cacheSize;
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

        public Builder setCacheType(CacheType cacheType) {
            if (cacheType != null) {
                mCacheType = cacheType;
            }
            return this;
        }

        public Builder setAssetsDir(String assetsDir) {
            mAssetsDir = assetsDir;
            return this;
        }

        public Builder setCacheExtensionConfig(CacheExtensionConfig config) {
            if (config != null) {
                mCacheExtensionConfig = config;
            }
            return this;
        }
    }

    public void initAssetsData() {
        if (mAssetsDir == null || mAssetsDir.length() == 0) {
            return;
        }
        List<String> files = new ArrayList<String>();
        listAssets(mContext.getAssets(), mAssetsDir, "", files);
        Collections.sort(files, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return b.length() - a.length();
            }
        });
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
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return null;
        }
        String path = uri.getPath();
        if (path == null) {
            return null;
        }
        WebResourceResponse response = answerFromAssets(path);
        if (response != null) {
            return response;
        }
        String extension = getExtension(path);
        if (!mCacheExtensionConfig.canCache(extension)) {
            return null;
        }
        return answerFromCache(url, extension);
    }

    private WebResourceResponse answerFromAssets(String path) {
        for (String file : mAssetFiles) {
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
                return null;
            }
        }
        return null;
    }

    private WebResourceResponse answerFromCache(String url, String extension) {
        String key = md5(url);
        File headerFile = new File(mCachePath, key + HEADER_SUFFIX);
        File bodyFile = new File(mCachePath, key + BODY_SUFFIX);
        boolean cached = headerFile.isFile() && bodyFile.isFile();
        if (cached && mCacheType == CacheType.FORCE) {
            Log.d(TAG, "from disk: " + url);
            return readCache(headerFile, bodyFile, extension);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(mConnectTimeoutSecond));
            connection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(mReadTimeoutSecond));
            if (cached) {
                // NORMAL: ask the server whether the kept copy is still current
                Map<String, String> headers = readHeaders(headerFile);
                String etag = headers.get("ETag");
                if (etag != null) {
                    connection.setRequestProperty("If-None-Match", etag);
                }
                String lastModified = headers.get("Last-Modified");
                if (lastModified != null) {
                    connection.setRequestProperty("If-Modified-Since", lastModified);
                }
            }
            int code = connection.getResponseCode();
            if (cached && code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Log.d(TAG, "not modified, from disk: " + url);
                return readCache(headerFile, bodyFile, extension);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "download " + url + " answered " + code);
                return null;
            }
            save(connection, headerFile, bodyFile, extension);
            Log.d(TAG, "downloaded: " + url);
        } catch (IOException e) {
            Log.e(TAG, "download " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        trimCache();
        return readCache(headerFile, bodyFile, extension);
    }

    private void save(HttpURLConnection connection, File headerFile, File bodyFile, String extension)
            throws IOException {
        if (!mCachePath.exists()) {
            mCachePath.mkdirs();
        }
        File bodyTemp = File.createTempFile(bodyFile.getName(), ".tmp", mCachePath);
        File headerTemp = File.createTempFile(headerFile.getName(), ".tmp", mCachePath);
        try {
            InputStream in = connection.getInputStream();
            try {
                writeFile(in, bodyTemp);
            } finally {
                in.close();
            }

            StringBuilder header = new StringBuilder();
            boolean hasContentType = false;
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                String name = entry.getKey();
                if (name == null) {
                    continue; // the status line
                }
                if ("Content-Type".equalsIgnoreCase(name)) {
                    hasContentType = true;
                }
                for (String value : entry.getValue()) {
                    header.append(name).append(": ").append(value).append('\n');
                }
            }
            if (!hasContentType) {
                header.append("Content-Type: ").append(getMimeType(extension)).append('\n');
            }
            OutputStream out = new FileOutputStream(headerTemp);
            try {
                out.write(header.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }

            moveFile(bodyTemp, bodyFile);
            moveFile(headerTemp, headerFile);
        } finally {
            bodyTemp.delete();
            headerTemp.delete();
        }
    }

    private static void writeFile(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    private static void moveFile(File from, File to) throws IOException {
        if (!from.renameTo(to)) {
            to.delete();
            if (!from.renameTo(to)) {
                throw new IOException("cannot write " + to);
            }
        }
    }

    private WebResourceResponse readCache(File headerFile, File bodyFile, String extension) {
        try {
            Map<String, String> headers = readHeaders(headerFile);
            String mimeType = getMimeType(extension);
            String encoding = null;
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
            return new WebResourceResponse(mimeType, encoding, HttpURLConnection.HTTP_OK, "OK", headers,
                    new FileInputStream(bodyFile));
        } catch (IOException e) {
            Log.e(TAG, "read cache " + bodyFile, e);
            return null;
        }
    }

    /** The kept header lines; a name given more than once has its values joined with ", ". */
    private static Map<String, String> readHeaders(File headerFile) throws IOException {
        Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(headerFile), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon <= 0) {
                    continue;
                }
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                String old = headers.get(name);
                headers.put(name, old == null ? value : old + ", " + value);
            }
        } finally {
            reader.close();
        }
        return headers;
    }

    /** With a size limit, removes the least recently written entries (both files) until under it. */
    private void trimCache() {
        if (mCacheSize <= 0) {
            return;
        }
        File[] files = mCachePath.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File f : files) {
            if (total <= mCacheSize) {
                break;
            }
            if (!f.exists()) {
                continue; // went with its other half
            }
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            String key = dot > 0 ? name.substring(0, dot) : name;
            File[] entry = {new File(mCachePath, key + HEADER_SUFFIX), new File(mCachePath, key + BODY_SUFFIX), f};
            for (File part : entry) {
                long length = part.length();
                if (part.exists() && part.delete()) {
                    total -= length;
                }
            }
        }
    }

    private static String getExtension(String path) {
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
                str[k++] = hexDigits[b >>> 4 & 0xf];
                str[k++] = hexDigits[b & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
