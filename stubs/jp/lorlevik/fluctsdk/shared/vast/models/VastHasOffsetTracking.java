// Stand-in for the fluct ad SDK's VAST offset tracking event (package
// jp.lorlevik.fluctsdk.shared.vast.models in the app; no registry serves it): the tracking URI to
// call once playback reaches offset milliseconds.
package jp.lorlevik.fluctsdk.shared.vast.models;

public class VastHasOffsetTracking {
    public final long offset;
    public final String uri;

    public VastHasOffsetTracking(long offset, String uri) {
        this.offset = offset;
        this.uri = uri;
    }
}
