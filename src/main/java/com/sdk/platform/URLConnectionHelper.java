/*
 * Sends a JSON body by POST and reads the reply as UTF-8 text, with one request routine behind a
 * blocking entry point and a callback entry point. The blocking one returns errors as text. The
 * callback one runs the request on AsyncTask's shared thread pool, sorts any failure into a
 * numbered code that localError packs into JSON, and posts either result to the main looper.
 * Callers parse that JSON and tell failures from replies with getLocalError, which answers 0 where
 * the key is absent.
 */
package com.sdk.platform;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts JSON text over HTTP. The blocking call answers the response body, or a text holding
 * "HTTPERROR" and the cause. The asynchronous call answers on the main thread; on failure it hands
 * over a JSON object with a local error code (-2 network failure, -5 status not 2xx, -1 anything
 * else) and its message, which getLocalError and getLocalErrorMessage read.
 */
public class URLConnectionHelper {
    static final String TAG = "cw_platformsdk";

    public static final int LOCAL_ERROR_OTHER = -1;
    public static final int LOCAL_ERROR_NETWORK = -2;
    public static final int LOCAL_ERROR_BAD_STATUS = -5;
    static final String KEY_LOCAL_ERROR = "local_error";
    static final String KEY_LOCAL_ERROR_MESSAGE = "local_error_message";

    public interface OnRequestResultListener {
        void onRequestResult(String result);
    }

    private static class BadStatusException extends IOException {
        BadStatusException(int status) {
            super("response status " + status);
        }
    }

    /**
     * Sends data as the request body and returns the body of a 2xx reply. Any other status is
     * thrown as BadStatusException before the body is read, and the connection is disconnected
     * whether the call returns or throws.
     */
    private static String post(String url, String data) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Connecting may take up to 15 s and each read up to 30 s; a timeout surfaces as an
            // IOException.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(data.getBytes(StandardCharsets.UTF_8));
            out.close();
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new BadStatusException(status);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    public static String sendPostHttpRequest(String url, String data) {
        try {
            return post(url, data);
        } catch (Throwable e) {
            Log.e(TAG, "sendPostHttpRequest " + url + " failed: " + e);
            // Catching Throwable means this never throws. A 404 comes back as text holding
            // "response status 404", and a file: URL fails the HttpURLConnection cast and comes
            // back the same way, so callers must check the text rather than catch.
            return "HTTPERROR: " + e;
        }
    }

    public static void asyncPostHttpRequest(final String url, final String data, final OnRequestResultListener listener) {
        // The handler is bound to the main looper, so the listener runs on the main thread
        // whichever thread called.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String result;
                try {
                    // The order of the catches matters: BadStatusException and
                    // MalformedURLException are both IOExceptions, so they must come before the
                    // IOException clause. Otherwise a 404 and a bad URL would both be reported as
                    // -2.
                    result = post(url, data);
                } catch (BadStatusException e) {
                    result = localError(LOCAL_ERROR_BAD_STATUS, e);
                } catch (MalformedURLException e) {
                    result = localError(LOCAL_ERROR_OTHER, e);
                } catch (IOException e) {
                    result = localError(LOCAL_ERROR_NETWORK, e);
                } catch (Throwable e) {
                    // Any other failure, such as the ClassCastException from a non-HTTP URL,
                    // becomes -1.
                    result = localError(LOCAL_ERROR_OTHER, e);
                }
                final String answer = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRequestResult(answer);
                    }
                });
            }
        });
    }

    private static String localError(int code, Throwable cause) {
        Log.e(TAG, "asyncPostHttpRequest failed (" + code + "): " + cause);
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_LOCAL_ERROR, code);
            json.put(KEY_LOCAL_ERROR_MESSAGE, String.valueOf(cause));
        } catch (JSONException ignore) {
        }
        return json.toString();
    }

    public static int getLocalError(JSONObject json) {
        // 0 means no local error, so a parsed server reply without this key reads as success.
        return json.optInt(KEY_LOCAL_ERROR, 0);
    }

    public static String getLocalErrorMessage(JSONObject json) {
        // Answers the empty string when the key is absent.
        return json.optString(KEY_LOCAL_ERROR_MESSAGE);
    }
}
