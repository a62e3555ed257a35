// Stand-in for the response of the ad SDK's HTTP request (the SDK that ads.event.EventQueue belongs
// to; no registry serves it).
package ads.http;

public class HttpResponse {
    private final String url;
    private final boolean failed;
    private final String reason;

    public HttpResponse(String url, boolean failed, String reason) {
        this.url = url;
        this.failed = failed;
        this.reason = reason;
    }

    public String getUrl() {
        return url;
    }

    public boolean isFailed() {
        return failed;
    }

    public boolean hasResponse() {
        return !failed;
    }

    public String getReason() {
        return reason;
    }
}
