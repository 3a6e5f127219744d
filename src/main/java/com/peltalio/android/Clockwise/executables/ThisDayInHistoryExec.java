/*
 * Fetches a this-day-in-history RSS feed and resolves with the lead-in "On this day in history, "
 * followed by the plain text of the first item's title. A parse failure, or a first item that is
 * missing or not an RSSItem, resolves "". A network error resolves a failure sentence. execute
 * only queues the request.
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
import org.jsoup.Jsoup;
import org.xmlpull.v1.XmlPullParserException;

public class ThisDayInHistoryExec extends Module {
	private ArrayList<RSSParser.XmlElement> items;

	public ThisDayInHistoryExec(Context context, RequestQueue q) {
		super(context, q);
		sb = new StringBuilder();
	}

	@Override
	public void execute() {
		StringRequest rssRequest = new StringRequest(Request.Method.GET,
			"http://www.infoplease.com/rss/dayinhistory.rss",
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					// The lead-in is appended inside the listener, before parsing, so sb holds it
					// on every path, including those that resolve "".
					sb.append("On this day in history, ");
                	try {
                		items = RSSParser.parseInnerXmlByTag(response,"item",1);
                	} catch(XmlPullParserException | IOException error) {
						deferred.resolve("");
                		error.printStackTrace();
                		return;
                	}

                	// RSSParser gives an empty list when the feed holds no item.
                	if (items != null && !items.isEmpty()) {
                		Object item = items.get(0);
                		if (item instanceof RSSParser.RSSItem) {
                			RSSParser.RSSItem rssItem = (RSSParser.RSSItem)item;
                			// Jsoup reduces the title's markup to text. With the title "Event X",
                			// the result is "History:On this day in history, Event X. ".
                			sb.append(Jsoup.parse(rssItem.title).text());
                			deferred.resolve("History:" + getResult() + ". ");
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
			        deferred.resolve("History: Clockwise was unable to get this day in history info. ");
					error.printStackTrace();
			    }
			}
		);
		// mQueue must not be null here, so the constructor's queue is passed on to Module.
		mQueue.add(rssRequest);
	}

	@Override
	protected String getResult() {
		return sb.toString();
	}

	@Override
	public Promise<String, String, String> promise() {
		return deferred.promise();
	}
}
