/*
 * Reads a Reddit Atom feed and resolves with the titles of its top entries. The constructor splits
 * the saved module into a post count and a subreddit and seeds sb with a lead-in. execute queues
 * one GET. The response listener parses the "entry" elements, appends at most numPosts titles,
 * each followed by ". ", and resolves "Reddit:" plus the text. A parse failure or an entry that is
 * not an AtomEntry resolves "", and a network error resolves a failure sentence.
 */
package com.peltalio.android.Clockwise.executables;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.peltalio.android.Clockwise.RSSParser;

import java.io.IOException;
import java.util.ArrayList;

import org.jdeferred.Promise;
import org.xmlpull.v1.XmlPullParserException;

//An executable which fetches and creates a list of reddit subreddit posts
public class RedditExec extends Module {
    private ArrayList<RSSParser.XmlElement> entries;
    private int numPosts;
    private String subreddit;

    // module is "<number of posts>:<subreddit>"
    public RedditExec(Context context, RequestQueue q, String module) {
        super(context, q);
        // The text before the first ':' must be an integer, or parseInt throws
        // NumberFormatException here. "5:news" gives numPosts 5 and subreddit "news".
        numPosts = Integer.parseInt(module.substring(0, module.indexOf(':')));
        subreddit = module.substring(module.indexOf(':')+1);
        sb = new StringBuilder("Here are the top posts from " + subreddit + ", ");
    }

    @Override
    public void execute() {
        StringRequest rssRequest = new StringRequest(Request.Method.GET,
                "https://www.reddit.com/" + (subreddit.isEmpty() ? ".rss" : "r/" + subreddit + "/.rss"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            entries = RSSParser.parseInnerXmlByTag(response, "entry", numPosts);
                        }
                        catch (XmlPullParserException e) {
                            deferred.resolve("");
                            return;
                        }
                        catch (IOException e) {
                            deferred.resolve("");
                            return;
                        }

                        if (entries != null) {
                            // Both bounds are needed: a feed with fewer entries than numPosts
                            // stops at the list's end instead of reading past it.
                            for (int i = 0; (i < numPosts && i < entries.size()); i++) {
                                Object item = entries.get(i);
                                // The first entry that is not an AtomEntry resolves the promise
                                // with "" and ends the run.
                                if (item instanceof RSSParser.AtomEntry) {
                                    RSSParser.AtomEntry atomEntry = (RSSParser.AtomEntry) item;
                                    // With numPosts 2, subreddit "news" and titles A and B, the
                                    // final result is "Reddit:Here are the top posts from news, A.
                                    // B. ".
                                    sb.append(atomEntry.title).append(". ");
                                }
                                else {
                                    deferred.resolve("");
                                    return;
                                }
                            }
                            // Reached only when every visited entry was an AtomEntry.
                            deferred.resolve("Reddit:" + getResult());
                        }
                        else
                            deferred.resolve("");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        deferred.resolve("Reddit: Clockwise could not get reddit information.");
                    }
                }
        );
        mQueue.add(rssRequest);
    }

    @Override
    public String getResult() {
        return sb.toString();
    }

    @Override
    public Promise<String, String, String> promise() {
        return deferred.promise();
    }
}
