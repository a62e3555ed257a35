// Stand-in for the request settings of the ad SDK that ads.event.EventQueue belongs to (no registry
// serves that SDK).
package ads.http;

public class HttpRequestConfig {
    public enum HttpMethod {
        GET, POST
    }

    public interface ResponseCallback {
        void onResponse(HttpResponse response);
    }
}
