// Stand-in for the HTTP request of the ad SDK that ads.event.EventQueue belongs to (no registry
// serves that SDK): the ad SDK's tracking hosts are never contacted; execute() answers at once, on
// the calling thread, with a successful empty response for the request's URL.
package ads.http;

import android.content.Context;

public class HttpRequest {
    private final HttpRequestConfig.ResponseCallback callback;
    private final String url;
    private boolean cancelled;

    public HttpRequest(Context context, HttpRequestConfig.ResponseCallback callback, String url,
                       HttpRequestConfig.HttpMethod method, int connectTimeout, int readTimeout) {
        this.callback = callback;
        this.url = url;
    }

    public HttpRequest(Context context, HttpRequestConfig.ResponseCallback callback, String url,
                       HttpRequestConfig.HttpMethod method, String body, int connectTimeout, int readTimeout) {
        this(context, callback, url, method, connectTimeout, readTimeout);
    }

    /** Returns false only for a cancelled request. */
    public boolean execute() {
        if (cancelled) {
            return false;
        }
        callback.onResponse(new HttpResponse(url, false, null));
        return true;
    }

    public void cancel() {
        cancelled = true;
    }
}
