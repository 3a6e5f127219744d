package com.peltalio.android.Clockwise;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley queue the app sends its requests through.
 */
public class RequestSingleton {
    /**
     * System property with a base address, e.g. http://127.0.0.1:8089. When set, every remote
     * request goes there instead of its own host, with its path and query kept.
     */
    public static final String SERVICE_BASE = "clockwise.serviceBase";
    private static RequestSingleton instance;
    private RequestQueue requestQueue;

    private RequestSingleton(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                return redirect(originalUrl);
            }
        }));
    }

    public static synchronized RequestSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new RequestSingleton(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }

    /**
     * Returns url unchanged unless SERVICE_BASE is set; then the base followed by url's path and
     * query.
     */
    public static String redirect(String url) {
        String base = System.getProperty(SERVICE_BASE);
        if (base == null || base.isEmpty()) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return base + (path < 0 ? "" : url.substring(path));
    }
}
