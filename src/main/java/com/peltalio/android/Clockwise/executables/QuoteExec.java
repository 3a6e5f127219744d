/*
 * Fetches a quote-of-the-day RSS feed through the Volley queue given to the constructor. It
 * resolves the deferred with "Quote:", then the lead-in set in the constructor, then the plain
 * text of the first item's description. A parse failure, or a first item that is missing or not an
 * RSSItem, resolves "". A network error resolves a failure sentence.
 */
package com.peltalio.android.Clockwise.executables;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.peltalio.android.Clockwise.RSSParser;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.xmlpull.v1.XmlPullParserException;

//An executable which fetches and creates a quote
public class QuoteExec extends  Module {
	private String TAG = "QUOTE";
	ArrayList<RSSParser.XmlElement> items;

	public QuoteExec(Context c, RequestQueue q) {
		super(c, q);
		// The response listener appends the quote after this lead-in, so the spoken text reads the
		// lead-in first.
		sb = new StringBuilder("Here is the quote of the day, ");
	}

	@Override
	public void execute() {
		StringRequest rssRequest = new StringRequest(Request.Method.GET,
			"http://feeds.feedburner.com/theysaidso/qod",
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
                	try {
                		items = RSSParser.parseInnerXmlByTag(response,"item",1);
						Log.i(TAG, "quote captured");
                	}
                	catch(XmlPullParserException | IOException error) {
                		deferred.resolve("");
                		return;
                	}

                	// items is empty when the feed holds no item.
                	if (items != null && !items.isEmpty()) {
						Log.i(TAG, "quote not null");
                		Object item = items.get(0);
                		if (item instanceof RSSParser.RSSItem) {
							Log.i(TAG, "quote instance of RSSItem");
							RSSParser.RSSItem rssItem = (RSSParser.RSSItem)item;
							Log.i(TAG, Jsoup.parse(rssItem.description).text());
							// Jsoup strips the markup from the description and keeps its plain
							// text.
							String result = Jsoup.parse(rssItem.description).text();
							// Drop the dash in front of the author's name, if there is one
							int last = result.lastIndexOf('-');
							// Only the last '-' is removed, so "Be kind - Anon" becomes "Be kind
							// Anon".
							if (last != -1)
								result = result.substring(0, last) + result.substring(last+1);
							sb.append(result);
							deferred.resolve("Quote:" + getResult() + ". ");
                		}
                		else
							deferred.resolve("");
                	}
                	else
						deferred.resolve("");
            	}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					deferred.resolve("Quote: Clockwise could not get quote of the day information. ");
				}
			}
		);
		// execute returns at once, and the deferred is resolved later by one of the two listeners.
		mQueue.add(rssRequest);
	}
}
