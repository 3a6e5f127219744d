/*
 * The constructor only stores the account, count and deferred, and nothing happens until retrieve
 * is called. Each retrieve call starts its own worker thread and resolves the deferred once. The
 * request URL passes through RequestSingleton.redirect, so a set SERVICE_BASE replaces the host.
 */
package com.peltalio.android.Clockwise;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jdeferred.Deferred;
import org.json.JSONArray;

/**
 * Reads an account's latest tweets off the main thread and resolves the deferred on the main
 * thread with "<account>:<text>~`<text>...", or "" on any failure.
 */
public class TwitterRetriever {
    private static final String BEARER_TOKEN = "YOUR_TWITTER_BEARER_TOKEN";
    private String account;
    private int count;
    private Deferred<String, String, String> deferred;

    public TwitterRetriever(String account, int count, Deferred<String, String, String> deferred) {
        this.account = account;
        this.count = count;
        this.deferred = deferred;
    }

    public void retrieve() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Assigned in both the try and catch branches so its final copy can be handed to
                // the main thread.
                String result;
                try {
                    URL url = new URL(RequestSingleton.redirect("https://api.twitter.com/1.1/statuses/user_timeline.json?screen_name="
                            + account + "&count=" + count));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("Authorization", "Bearer " + BEARER_TOKEN);
                    // readLine drops line endings and they are added back as '\n', which does not
                    // change the JSON.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    StringBuilder body = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        body.append(line).append('\n');
                    }
                    reader.close();
                    connection.disconnect();
                    // A body that is not a top-level array throws here and yields "". An error
                    // status already throws from getInputStream.
                    JSONArray tweets = new JSONArray(body.toString());
                    StringBuilder sb = new StringBuilder(account + ":");
                    // For account "nasa" with tweets "a" and "b", the result is "nasa:a~`b"; with
                    // no tweets, it is "nasa:".
                    for (int i = 0; i < tweets.length(); i++) {
                        // "~`" goes between tweets only, so the split gives no empty last tweet
                        if (i > 0) {
                            sb.append("~`");
                        }
                        sb.append(tweets.getJSONObject(i).getString("text"));
                    }
                    result = sb.toString();
                } catch (Exception e) {
                    result = "";
                }
                final String text = result;
                // resolve is posted to the main looper, so it runs on the main thread rather than
                // on this worker thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        deferred.resolve(text);
                    }
                });
            }
        }).start();
    }
}
