/*
 * Sends HTTP GET and POST requests on an AsyncTask and reports the outcome to a Callback. get and
 * post build an HttpRequest subclass, wrap it in an RPCAsyncTask, start it and return an RPCTask
 * handle for cancelling. The background step checks the network, executes the request and packs
 * status, body and headers into a map keyed by Response. The UI-thread step parses the body as
 * JSON and chooses onSuccess or onFailure from its code field. Timeouts and a lazily created
 * HttpContext with a cookie store are static, so every request in the process shares them.
 */
package com.brinefen.sdk.web;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.utils.CommonUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RPC {

    static final String LOG_TAG = "RPC";

    /**
     * Both defaults are 60 * 1000 = 60000 milliseconds, one minute.
     */
    static int sConnectTimeout = 60 * 1000;
    static int sSocketTimeout = 60 * 1000;

    /**
     * Shared by every RPCAsyncTask and created on the first request that runs. Its
     * BasicCookieStore keeps cookies from responses for later requests that execute with this
     * context.
     */
    static HttpContext mHttpContext;

    /**
     * Values are in milliseconds. They are read only in the HttpPostRequest constructor, so they
     * affect POST requests built after this call.
     */
    public static void setTimeout(int connectTimeout, int socketTimeout) {
        sConnectTimeout = connectTimeout;
        sSocketTimeout = socketTimeout;
    }

    /**
     * Handle returned by get and post; cancel returns whatever AsyncTask.cancel returns.
     */
    public interface RPCTask {
        boolean cancel(boolean mayInterruptIfRunning);
    }

    /**
     * Subclass constructors fill request, mHttpClient, httpParams and mUseCookie, and RPCAsyncTask
     * reads them back through these getters when it executes.
     */
    public abstract static class HttpRequest {

        BasicHttpParams httpParams;

        HttpUriRequest request;

        HttpClient mHttpClient;

        /**
         * When true, the request executes with the shared mHttpContext so cookies are sent and
         * stored.
         */
        boolean mUseCookie;

        public HttpUriRequest getHttpRequest() {
            return request;
        }

        public BasicHttpParams getHttpParams() {
            return httpParams;
        }

        public HttpClient getHttpClient() {
            return mHttpClient;
        }

        public HttpContext getHttpContext() {
            return null;
        }

        public boolean useCookie() {
            return mUseCookie;
        }
    }

    public static class HttpGetRequest extends HttpRequest {

        private String mUrl;

        public HttpGetRequest(String url, JSONObject params, boolean withCookie) {
            mUrl = url;
            mUseCookie = withCookie;

            // The HttpGet starts with the bare url, and its URI is replaced once the query string
            // has been built.
            request = new HttpGet(mUrl);
            StringBuilder sb = new StringBuilder(url);
            try {
                sb.append("?");
                int idx = 0;
                // A null params object sends no query, as a POST sends an empty form body.
                Iterator<String> it = params != null ? params.keys() : new JSONObject().keys();
                while (it.hasNext()) {
                    String key = it.next();
                    // A JSONException here ends the loop, so keys after the failing one are left
                    // out of the query.
                    String value = params.get(key).toString();

                    idx++;
                    if (idx > 1) {
                        sb.append("&");
                    }
                    sb.append(key).append("=").append(Uri.encode(value));

                    // The accessToken value goes both into the query and into a header of the same
                    // name.
                    if (key.equals("accessToken")) {
                        request.addHeader("accessToken", value);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ((HttpGet) request).setURI(URI.create(sb.toString()));
            request.addHeader("clientId", YoFiSdkImp.instance().getAppId());

            // The client is built without httpParams, so the static timeouts do not apply here,
            // and getHttpParams returns null for a GET.
            mHttpClient = new DefaultHttpClient();
        }

        @Override
        public HttpUriRequest getHttpRequest() {
            return request;
        }

        @Override
        public BasicHttpParams getHttpParams() {
            return httpParams;
        }
    }

    public static class HttpPostRequest extends HttpRequest {

        private String mUrl;

        private JSONObject mParams;

        public HttpPostRequest(String url, JSONObject params, boolean withCookie) {
            mUrl = url;
            mParams = params;
            mUseCookie = withCookie;

            // Connection and socket timeouts come from the static fields and redirects are
            // followed. With expect-continue off, the body is sent without first waiting for a 100
            // Continue reply.
            httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, sConnectTimeout);
            HttpConnectionParams.setSoTimeout(httpParams, sSocketTimeout);
            HttpClientParams.setRedirecting(httpParams, true);
            httpParams.setBooleanParameter("http.protocol.expect-continue", false);

            request = new HttpPost(mUrl);
            String clientId = YoFiSdkImp.instance().getAppId();
            request.addHeader("clientId", clientId);
            List<NameValuePair> valuePairs = new LinkedList<NameValuePair>();
            // Null params send an empty form body.
            if (mParams != null) {
                Iterator<String> it = mParams.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    String value;
                    // The try sits inside the loop, so a key whose value fails is skipped and the
                    // remaining keys are still sent.
                    try {
                        value = mParams.get(key).toString();
                        valuePairs.add(new BasicNameValuePair(key, value));

                        if (key.equals("accessToken")) {
                            request.addHeader("accessToken", value);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The form is encoded as UTF-8. If that encoding is unsupported, request and
            // mHttpClient are both left null.
            try {
                ((HttpPost) request).setEntity(new UrlEncodedFormEntity(valuePairs, HTTP.UTF_8));

                mHttpClient = new DefaultHttpClient(httpParams);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                request = null;
                mHttpClient = null;
            }
        }

    }

    /**
     * execute() returns the task itself, so this wraps the running AsyncTask.
     */
    static class RPCTaskImpl implements RPCTask {

        final AsyncTask<Object, Object, Object> mAsyncTask;

        public RPCTaskImpl(AsyncTask<Object, Object, Object> task) {
            mAsyncTask = task;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return mAsyncTask.cancel(mayInterruptIfRunning);
        }

    }

    /**
     * Keys in the server's JSON body: a CODE of 0 means success, and MESSAGE carries the error
     * text otherwise.
     */
    public static class Result {
        public static final String CODE = "code";
        public static final String MESSAGE = "msg";
        public static final String DATA = "data";
    }

    public static class CryptType {
        public static final int NONE = 0;          // 不加密
        public static final int SESSION_SECRET = 1; // 使用会话秘钥
        public static final int COMMON_SECRET = 2;  // 使用通信秘钥
    }

    public abstract static class Interceptor {

        public boolean onResult(JSONObject resultContent, Header[] headers) {
            return false;
        }
    }

    /**
     * Every method is a no-op by default, so a subclass overrides only the ones it needs. All four
     * run on the UI thread through the AsyncTask hooks. onFailure's code is the server's code,
     * WebResult.FALSE.code for transport errors, or 0 when handling the result throws.
     */
    public abstract static class Callback {

        /**
         * Called before request is started.
         */
        public void onStart() {
        }

        /**
         * Called when the request is canceled.
         */
        public void onCancelled() {
        }

        /**
         * @param code    the code of failure.
         * @param message the explain string of error code.
         */
        public void onFailure(int code, String message) {
        }

        /**
         * @param content the parsed json response.
         */
        public void onSuccess(JSONObject content, Header[] headers) {
        }

    }

    static class RPCAsyncTask extends AsyncTask<Object, Object, Object> {

        Callback mCb;

        HttpRequest mHttpRequest;

        RPCAsyncTask(HttpRequest httpRequest, Callback cb) {
            mHttpRequest = httpRequest;
            mCb = cb;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before doInBackground starts.
            if (mCb != null) {
                mCb.onStart();
            }
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected Object doInBackground(Object... params) {
            // The returned map is keyed by the Response constants and is handed to onPostExecute.
            Map<String, Object> map = new HashMap<String, Object>();
            // With no active network, the task returns "network_invalid" at once and no request is
            // sent.
            if (!CommonUtils.instance().isNetWorkActive()) {
                map.put(Response.CODE, WebResult.FALSE.code);
                map.put(Response.CONTENT, "network_invalid");
                return map;
            }

            boolean isCreated = false;

            try {
                HttpResponse response = null;
                if (mHttpContext == null) {
                    CookieStore cookieStore = new BasicCookieStore();

                    mHttpContext = new BasicHttpContext();
                    mHttpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
                    isCreated = true;
                }

                // The request that creates the shared context always uses it, even without
                // useCookie. Later requests use it only when useCookie is true.
                if (mHttpRequest.useCookie() || isCreated)
                    response = mHttpRequest.getHttpClient().execute(mHttpRequest.getHttpRequest(),
                            mHttpContext);
                else
                    response = mHttpRequest.getHttpClient().execute(mHttpRequest.getHttpRequest());

                // If response were null, the map would stay empty. onPostExecute would then unbox
                // a null code, and its outer catch would report onFailure(0, ...).
                if (response != null) {
                    int code = response.getStatusLine().getStatusCode();
                    Header[] headers = response.getAllHeaders();
                    HttpEntity entity = response.getEntity();
                    // Only status 200 counts as success. Any other status becomes "net_error" with
                    // no body, and headers are stored only on 200.
                    if (code == HttpStatus.SC_OK) {
                        String content = EntityUtils.toString(entity, HTTP.UTF_8);
                        map.put(Response.CODE, WebResult.OK.code);
                        map.put(Response.CONTENT, content);
                        map.put(Response.HEADERS, headers);
                    } else {
                        map.put(Response.CODE, WebResult.FALSE.code);
                        map.put(Response.CONTENT, "net_error");
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.d(LOG_TAG, "UnsupportedEncodingException");
                map.put(Response.CODE, WebResult.FALSE.code);
                map.put(Response.CONTENT, "encoding_error");
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                Log.d(LOG_TAG, "ClientProtocolException");
                map.put(Response.CODE, WebResult.FALSE.code);
                map.put(Response.CONTENT, "net_excpetion");
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(LOG_TAG, "IOException");
                map.put(Response.CODE, WebResult.FALSE.code);
                map.put(Response.CONTENT, "io_exception");
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                Log.d(LOG_TAG, "OutOfMemoryError");
                map.put(Response.CODE, WebResult.FALSE.code);
                map.put(Response.CONTENT, "inner_error");
            }

            return map;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {

                Map<String, Object> map = (Map<String, Object>) result;
                int code = (Integer) map.get(Response.CODE);

                if (code == WebResult.OK.code) {
                    String content = (String) map.get(Response.CONTENT);
                    Header[] headers = (Header[]) map.get(Response.HEADERS);
                    // A JSONException from a body that is not valid JSON is thrown outside the
                    // inner try, so the outer catch reports onFailure(0, e.getMessage()).
                    JSONObject jsonObject = new JSONObject(content);
                    try {
                        if (mCb != null) {
                            // Example: {"code":0} calls onSuccess, and {"code":5,"msg":"x"} calls
                            // onFailure(5, "x"). If "code" or, on failure, "msg" is missing, the
                            // getter throws, the inner catch only prints it, and no callback runs.
                            int rt = jsonObject.getInt(Result.CODE);
                            if (rt == 0) {
                                mCb.onSuccess(jsonObject, headers);
                            } else {
                                String errMsg = jsonObject.getString(Result.MESSAGE);
                                mCb.onFailure(rt, errMsg);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                } else {
                    // Here content is one of the string tags set in doInBackground, such as
                    // "net_error" or "io_exception".
                    String content = (String) map.get(Response.CONTENT);
                    try {
                        if (mCb != null) {
                            mCb.onFailure(code, content);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

                // This is nested so that an exception thrown by the callback's own onFailure does
                // not escape onPostExecute.
                try {
                    if (mCb != null) {
                        mCb.onFailure(0, e.getMessage());
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls this instead of onPostExecute once the task has been cancelled.
            super.onCancelled();

            if (mCb != null) {
                mCb.onCancelled();
            }
        }

    }

    /**
     * Keys of the map that doInBackground passes to onPostExecute; HEADERS is present only for a
     * 200 response.
     */
    public static class Response {
        public static final String CODE = "code";
        public static final String CONTENT = "content";
        public static final String HEADERS = "headers";
    }

    /**
     * Returns null if the executor rejects the task. Other exceptions raised while building the
     * request propagate to the caller.
     */
    public static RPCTask get(String url, JSONObject params, boolean withCookie, Callback cb) {
        try {
            HttpRequest request = new HttpGetRequest(url, params, withCookie);

            RPCAsyncTask task = new RPCAsyncTask(request, cb);

            RPCTaskImpl taskImpl = new RPCTaskImpl(task.execute());
            return taskImpl;
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, e.getMessage());
        }

        return null;
    }

    /**
     * Returns null on RejectedExecutionException or ExceptionInInitializerError; in that case no
     * callback method is called.
     */
    public static RPCTask post(String url, JSONObject params, boolean withCookie, Callback cb) {
        try {
            HttpRequest request = new HttpPostRequest(url, params, withCookie);

            RPCAsyncTask task = new RPCAsyncTask(request, cb);

            RPCTaskImpl taskImpl = new RPCTaskImpl(task.execute());
            return taskImpl;
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        } catch (ExceptionInInitializerError e) {
            e.printStackTrace();
        }

        return null;
    }

}
