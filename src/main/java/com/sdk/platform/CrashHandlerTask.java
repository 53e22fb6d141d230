/*
 * Uploads the last crash report in one HTTP POST off the main thread. doInBackground formats the
 * report URL with the environment from LoginDataStorage. It sends CrashHandler.errorContent as the
 * form field msg in UTF-8 through the shared client that CrashHandler.init creates, and returns
 * the response body, on which CrashHandler.sendExceptionMsg waits.
 */
package com.sdk.platform;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

final class CrashHandlerTask extends AsyncTask<String, String, String> {
    @Override
    protected String doInBackground(String... args) {
        String env = LoginDataStorage.getEnv();
        // An empty environment stops before any request and returns a fixed text instead of a
        // body.
        if (env.equals("")) return "can't get report env";
        String url = String.format(reportUrl, env);
        String content = "";
        HttpPost post = null;
        try {
            post = new HttpPost(url);
            HttpParams params = post.getParams();
            // Turns off Expect: 100-continue so the body goes with the request rather than after a
            // server reply.
            params.setBooleanParameter("http.protocol.expect-continue", false);
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            Log.e("crash", url);
            Log.e("crash", CrashHandler.errorContent);
            nvps.add(new BasicNameValuePair("msg", CrashHandler.errorContent));
            post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
            // Any failure here, including a client never set by init, is logged and the method
            // returns an empty string.
            HttpResponse response = client.execute(post);
            HttpEntity entity = response.getEntity();
            content = EntityUtils.toString(entity, HTTP.UTF_8);
            Log.e("crash", content);
        } catch (Throwable e) {
            Log.e("platformsdk", "" + e.toString());
        }
        return content;
    }

    @Override
    protected void onPostExecute(String content) {
    }

    public static DefaultHttpClient client;
    /**
     * %s takes the environment name.
     */
    private static String reportUrl = "http://report.example/parse.php?env=%s&log_type=Exception&project=cw";
}
