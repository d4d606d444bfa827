/*
 * Keeps one lazily created Volley request queue, built on the application context so it does not
 * hold an activity. Its HurlStack passes each request URL through a rewriter that reads the system
 * property when the request is sent. Setting or clearing the property therefore affects later
 * requests without rebuilding the queue.
 */
package selsazo.plugin.widgets_and_notifications.datasync;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole app. When the system property "api.service.url" is set,
 * requests to the astrology service are sent to that address instead.
 */
public class VolleySingleton {
    private static final String API_PREFIX = "https://api.service.example";

    private static VolleySingleton volleySingleton;
    private final RequestQueue requestQueue;

    private VolleySingleton(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                String serviceUrl = System.getProperty("api.service.url");
                if (serviceUrl != null && originalUrl.startsWith(API_PREFIX)) {
                    return serviceUrl + originalUrl.substring(API_PREFIX.length());
                }
                return originalUrl;
            }
        }));
    }

    /**
     * Synchronized so that two threads calling first cannot build two queues; the context passed
     * on later calls is ignored.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        if (volleySingleton == null) {
            volleySingleton = new VolleySingleton(context);
        }
        return volleySingleton;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
