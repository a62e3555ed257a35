// Stand-in for the fluct ad SDK's parsed VAST ad (package jp.lorlevik.fluctsdk.shared.vast in the
// app; no registry serves it): its error URLs and its offset tracking events by event name. The
// stand-in SDK parses no VAST, so a new ad has none of either.
package jp.lorlevik.fluctsdk.shared.vast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.lorlevik.fluctsdk.shared.vast.models.VastHasOffsetTracking;

public class VastAd {
    public final List<String> errors = new ArrayList<>();
    private final Map<String, List<VastHasOffsetTracking>> offsetTrackings = new HashMap<>();

    /** The offset tracking events named event (e.g. "progress"); an empty list when none. */
    public List<VastHasOffsetTracking> getOffsetTrackingEventUris(String event) {
        List<VastHasOffsetTracking> list = offsetTrackings.get(event);
        return list == null ? new ArrayList<VastHasOffsetTracking>() : list;
    }
}
