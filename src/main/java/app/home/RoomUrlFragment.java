/*
 * Fetches the shareable URL of a broadcast, then copies it to the clipboard or hands it to
 * shareSns. fetchRoomUrl keeps the first result in cachedRoomUrl and refuses new requests while
 * one is running. Callers therefore get their callback only on success, either at once from the
 * cache or later from the network response.
 */
package app.home;

import android.view.View;
import android.widget.Toast;

import app.util.ApiRequests;
import app.fragment.live.UserActionFragment;
import app.log.AndroidUtils;

import yudo.work.saitosan.R;

public class RoomUrlFragment extends UserActionFragment {

    public interface RoomUrlCallback {
        void onSuccess(String url);
    }

    public String cachedRoomUrl;

    private boolean requestInFlight;

    public final void fetchRoomUrl(int broadcastId, final RoomUrlCallback callback) {
        if (!isAdded()) {
            return;
        }
        // Calls are dropped, not queued, while a request is running or when broadcastId is 0, and
        // in those cases the caller's callback is never run.
        if (pendingRequest != null || requestInFlight || broadcastId == 0) {
            return;
        }
        // A URL fetched before is reused
        if (cachedRoomUrl != null) {
            callback.onSuccess(cachedRoomUrl);
            return;
        }

        setProgressVisibility(View.VISIBLE);
        final ApiRequests.SnsTextCallback snsCallback = new ApiRequests.SnsTextCallback() {
            @Override
            public void onSuccess(String text) {
                // The URL is cached even if the fragment has detached meanwhile, but the progress
                // view and the caller's callback are touched only while it is added.
                cachedRoomUrl = text;
                requestInFlight = false;
                if (isAdded()) {
                    setProgressVisibility(View.GONE);
                    callback.onSuccess(text);
                }
            }

            @Override
            public void onFailed() {
                requestInFlight = false;
                if (isAdded()) {
                    setProgressVisibility(View.GONE);
                    showNetworkErrorDialog(null);
                }
            }

            @Override
            public void onCancel() {
                requestInFlight = false;
            }
        };
        // The flag is set before the request starts and cleared on success, failure or cancel, so
        // exactly one request can be running.
        requestInFlight = true;
        ApiRequests.requestBroadcastSnsText(app, handler, broadcastId, snsCallback);
    }

    public void copyRoomUrl(int broadcastId) {
        fetchRoomUrl(broadcastId, new RoomUrlCallback() {
            @Override
            public void onSuccess(String url) {
                // The toast appears only when the clipboard copy reports success.
                if (AndroidUtils.copyToClipboard(getActivity(), url)) {
                    Toast.makeText(getActivity(), getString(R.string.copied), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void shareRoomUrl(int broadcastId) {
        fetchRoomUrl(broadcastId, new RoomUrlCallback() {
            @Override
            public void onSuccess(String url) {
                shareSns(url);
            }
        });
    }
}
