/*
 * Keeps a list of chip items and fetches missing ones one at a time through the get_chip_master
 * API. queueChipIds adds ids that are neither already loaded with a name nor pending. loadNextChip
 * takes the head of the queue, and fetchChip calls loadNextChip again after a success or an error,
 * forming a sequential chain. When the queue empties, the callback held through a SoftReference
 * receives onAllLoaded unless it has been cleared.
 */
package app.util;

import android.os.Handler;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model2.BitmapItem;
import app.model2.ItemBase;
import app.net.JsonClient;

/**
 * チップマスターの一覧を取得します。
 *
 * APIで1つずつ取得していきます。また、取得が完了したチップだけを保持します。
 */
public class ChipListLoader {
    public ArrayList<BitmapItem> chips;
    /**
     * FIFO of ids still to fetch; loadNextChip removes from index 0.
     */
    public ArrayList<Integer> pendingChipIds = new ArrayList<>();
    /**
     * Soft reference, so the garbage collector may drop the callback, and completion then goes
     * unreported.
     */
    public SoftReference<ChipCallback> callbackRef;

    public ChipListLoader() {
        this.chips = new ArrayList<BitmapItem>();
    }

    public interface ChipCallback {
        void onAllLoaded();
    }

    public void addChips(ArrayList<BitmapItem> ary) {
        if (ary == null) {
            return;
        }
        for (BitmapItem chip: ary) {
            addChip(chip);
        }
    }

    /**
     * Ignores null and does no duplicate check.
     */
    public void addChip(BitmapItem chip) {
        if (chip != null) {
            this.chips.add(chip);
        }
    }

    /**
     * Linear scan that returns the first chip with a matching id, or null.
     */
    public BitmapItem findChip(int chipId) {
        for (BitmapItem chip: this.chips) {
            if (chip.chipId == chipId) {
                return chip;
            }
        }
        return null;
    }

    public ArrayList<BitmapItem> getChips() {
        return chips;
    }

    /**
     * Creates a new ApiClient and a new Handler on the calling thread for each request. Success
     * stores the first element of "data", and an error skips the id; both continue the chain.
     * Cancel does nothing, so the chain stops and the remaining ids stay pending.
     */
    public final void fetchChip(int chipID) {
        ApiClient apiClient = new ApiClient();

        Handler handler = new Handler();
        JsonClient jsonClient = apiClient.newApiCall(handler, "get_chip_master");
        jsonClient.setCallback(new JsonClient.JsonCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onSuccess(JSONObject json) {
                JSONArray ary = json.optJSONArray("data");
                BitmapItem chip = new BitmapItem(ary.optJSONObject(0));
                chips.add(chip);
                loadNextChip();
            }

            @Override
            public void onFailure(JSONObject json) {
                onError();
            }

            @Override
            public void onError() {
                // この場合は次へすすみます。
                loadNextChip();
            }
        });
        jsonClient.putInt("chip_id", chipID);
        jsonClient.execute(false);
    }

    public void setCallback(ChipCallback callback) {
        callbackRef = new SoftReference<>(callback);
    }

    public void queueChipIds(ArrayList<Integer> chipIds) {
        if (chipIds == null) {
            return;
        }
        // Starts the chain only when at least one new id was queued.
        boolean updated = false;
        for (Integer id: chipIds) {
            int chipId = id.intValue();
            ItemBase item = findChip(chipId);
            // A chip that is present but has no name is fetched again.
            if (item != null && item.name != null) {
                continue;//すでに取得しているのでスルーします。
            }
            if (pendingChipIds.contains(chipId)) {
                continue;
            }
            pendingChipIds.add(chipId);
            updated = true;
        }
        if (updated) {
            loadNextChip();
        }
    }

    /**
     * Example: pending [5, 7] fetches 5, then 7 after that response; when the queue is empty
     * onAllLoaded fires if the callback is still reachable.
     */
    public final void loadNextChip() {
        if (pendingChipIds.size() == 0) {
            if (callbackRef != null) {
                ChipCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onAllLoaded();
                }
            }
            return;
        }
        int chipId = pendingChipIds.remove(0);
        fetchChip(chipId);
    }
}
