/*
 * Reads up to a set number of headlines for a search term from the Google News RSS feed and
 * resolves the module's deferred with one string. The constructor parses the stored module and
 * seeds the builder with the greeting; execute queues a GET whose listeners append each item's
 * title and resolve the deferred. The deferred is resolved on every path: with headlines, with an
 * empty string, or with the error message.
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

import org.xmlpull.v1.XmlPullParserException;

//An executable which fetches the top headlines of a news source
public class NewsExec extends Module {
    private ArrayList<RSSParser.XmlElement> items;
    private int numHeadlines;
    private String source;

    // module is "<number of headlines>:<source>"
    public NewsExec(Context context, RequestQueue q, String module) {
        super(context, q);
        // The module must contain a colon: "3:world" gives 3 headlines; without a colon
        // substring(0, -1) throws, and a non-numeric count throws NumberFormatException.
        numHeadlines = Integer.parseInt(module.substring(0, module.indexOf(':')));
        // Everything after the first colon is the source, so any further colons stay part of it.
        source = module.substring(module.indexOf(':')+1);
        sb = new StringBuilder("Here are the top stories from " + source + ", ");
    }

    @Override
    public void execute() {
        StringRequest rssRequest = new StringRequest(Request.Method.GET,
                "https://news.google.com/rss/search?q=" + source,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            items = RSSParser.parseInnerXmlByTag(response, "item", numHeadlines);
                        }
                        catch (XmlPullParserException | IOException e) { //items stays null: resolved "" below
                        }

                        // A feed that does not parse gives an empty list
                        if (items != null && !items.isEmpty()) {
                            for (int i = 0; i < items.size(); i++) {
                                sb.append(((RSSParser.RSSItem) items.get(i)).title).append(". ");
                            }
                            // For example "News:Here are the top stories from technology, A. B. ".
                            deferred.resolve("News:" + getResult());
                        }
                        else
                            deferred.resolve("");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure still resolves, with a message in place of headlines.
                        deferred.resolve("News: Clockwise could not get news information. ");
                    }
                }
        );
        // The request runs asynchronously; execute returns at once and the result comes only
        // through deferred.
        mQueue.add(rssRequest);
    }
}
