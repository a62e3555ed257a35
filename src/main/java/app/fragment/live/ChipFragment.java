/*
 * Shows chip effects for live rooms by running chip requests through a queue, one at a time. Each
 * request goes through up to three network stages: fetch chip metadata, download the front icon,
 * then download the back image. Results are kept in a cache keyed by chip id, so repeat requests
 * can skip straight to display. Front requests only add the chip to the chip area, while back
 * requests also play the effect frame, notify the listener and may play an HTML animation. A
 * failure retries at once while the fragment is resumed; otherwise the request goes back to the
 * head of the queue, and onResume restarts it.
 */
package app.fragment.live;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.log.CommonUtils;
import app.model.ChatData;
import app.model2.ShopItem;
import app.net.JsonClient;
import app.net.SignedHttpTask;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.parts.LiveChipEffectFragment;
import yudo.work.saitosan.view.LiveGetChipAreaView;
import yudo.work.saitosan.view.ReceiveChipWebView;

/**
 * Abstract base for live-room fragments that show the chip effect overlay.
 *
 * Manages the chip data cache, the resource fetch queue and the chip
 * animation on the chip area.
 *
 * Concrete subclasses must supply the layout resource via getLayoutId().
 */
public abstract class ChipFragment extends UserActionFragment {

	/** Notified with the chip id when a chip effect is shown. */
	public interface ChipListener {
		void onChipSelected(int chipId);
	}

	/** A pending chip show request held in the queue. */
	public class ChipRequest {
		public int chipId;
		public boolean isBack;
	}

	public LiveGetChipAreaView chipArea;
	public ChipListener chipListener;

	/** Web view used to play HTML chip animations. */
	public ReceiveChipWebView chipWebView;

	public LiveChipEffectFragment chipEffectFragment;
	/**
	 * True while a request is being fetched, downloaded or shown; enqueueChip and onResume start
	 * the queue only when it is false.
	 */
	public boolean chipLoading;
	public boolean chipWebViewShowing;
	/**
	 * Entries come from addChips or from a metadata fetch, and the download callbacks fill in
	 * their bitmaps.
	 */
	public SparseArray<ChatData> chipCache = new SparseArray<ChatData>();
	/**
	 * Worked in FIFO order. Additions and removals lock on the list itself, and a requeued request
	 * goes back to the front.
	 */
	public final ArrayList<ChipRequest> pendingChips = new ArrayList<ChipRequest>();

	/** Return the layout resource for this fragment's view. */
	public abstract int getLayoutId();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutId(), container, false);

		chipArea = (LiveGetChipAreaView) view.findViewById(R.id.View_GetChipArea);
		chipEffectFragment = (LiveChipEffectFragment) getChildFragmentManager()
				.findFragmentById(R.id.Fragment_ChipEffect);
		chipArea.setDensity(app.getScreenDensity());

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts a queue that went idle when a request was put back during a pause.
		if (!chipLoading) {
			processQueue();
		}
	}

	public void setChipListener(ChipListener listener) {
		chipListener = listener;
	}

	public void setChipWebView(ReceiveChipWebView ref) {
		chipWebView = ref;
	}

	public void addChips(ArrayList<ShopItem> pItems) {
		if (pItems == null) {
			return;
		}
		for (ShopItem item : pItems) {
			// Each shop item is wrapped and cached under its chip id, so later requests for it
			// skip the metadata fetch.
			cacheChip(new ChatData(item));
		}
	}

	/**
	 * Enqueue a chip by ID and start processing if the pipeline is idle.
	 */
	public void enqueueChip(int chipId, boolean isBack) {
		ChipRequest req = new ChipRequest();
		req.chipId = chipId;
		req.isBack = isBack;
		synchronized (pendingChips) {
			pendingChips.add(req);
		}
		if (!chipLoading) {
			processQueue();
		}
	}

	public void cacheChip(ChatData pChip) {
		chipCache.put(pChip.chipId, pChip);
	}

	public void refreshChipArea() {
		chipArea.clearChips();
	}

	public final void downloadChipFront(final ChipRequest request) {
		// Reads the entry that processQueue found or fetchChipResource stored for this chip id.
		ChatData cachedChip = chipCache.get(request.chipId);
		SignedHttpTask imageRequest = new SignedHttpTask(handler);
		imageRequest.setUrl(cachedChip.receivedIcon);
		imageRequest.setCallback(new SignedHttpTask.ResponseCallback(null) {
			@Override
			public void onCancel() {
			}

			@Override
			public void onError() {
				// Retries immediately while resumed. When paused, the request is put back and the
				// pipeline goes idle until onResume.
				if (resumed) {
					downloadChipFront(request);
				} else {
					requeueChip(request);
				}
			}

			@Override
			public void handleResponse(byte[] pImageData) {
				if (pImageData != null) {
					ChatData chipReceived = chipCache.get(request.chipId);
					// The decoded front icon is stored on the cached entry before the back image
					// download is chained.
					chipReceived.receivedIconBitmap = BitmapFactory.decodeByteArray(pImageData, 0, pImageData.length);
					downloadChipBack(request);
				} else if (resumed) {
					downloadChipFront(request);
				} else {
					requeueChip(request);
				}
			}
		});
		imageRequest.execute(true);
	}

	public final void downloadChipBack(final ChipRequest request) {
		ChatData cachedChip = chipCache.get(request.chipId);
		SignedHttpTask imageRequest = new SignedHttpTask(handler);
		imageRequest.setUrl(cachedChip.chipImage);
		imageRequest.setCallback(new SignedHttpTask.ResponseCallback(null) {
			@Override
			public void onCancel() {
			}

			@Override
			public void onError() {
				if (resumed) {
					downloadChipBack(request);
				} else {
					requeueChip(request);
				}
			}

			@Override
			public void handleResponse(byte[] pImageData) {
				if (pImageData != null) {
					ChatData chipReceived = chipCache.get(request.chipId);
					// With both images decoded, the request moves straight on to display.
					chipReceived.chipBitmap = BitmapFactory.decodeByteArray(pImageData, 0, pImageData.length);
					showChip(request);
				} else if (resumed) {
					downloadChipBack(request);
				} else {
					requeueChip(request);
				}
			}
		});
		imageRequest.execute(true);
	}

	/**
	 * Handles one request at a time. chipLoading is cleared only when the queue is found empty or a
	 * paused fetch or download puts its request back, so enqueueChip starts processing only from
	 * idle. Each successful path ends by calling processQueue again.
	 */
	public final void processQueue() {
		ChipRequest next = null;
		synchronized (pendingChips) {
			if (pendingChips.size() > 0) {
				// Taking index 0 keeps FIFO order, and a requeued request is picked up first.
				next = pendingChips.remove(0);
			}
		}
		if (next == null) {
			chipLoading = false;
			return;
		}
		chipLoading = true;

		// Picks the first stage still needed: no cache entry means fetching metadata, an entry
		// without bitmaps means downloading images, and otherwise the chip is shown at once.
		ChatData cachedChip = chipCache.get(next.chipId);
		if (cachedChip == null) {
			fetchChipResource(next);
		} else if (!cachedChip.hasBitmaps()) {
			downloadChipFront(next);
		} else {
			showChip(next);
		}
	}

	private void requeueChip(ChipRequest request) {
		synchronized (pendingChips) {
			pendingChips.add(0, request);
		}
		chipLoading = false;
	}

	public final void fetchChipResource(final ChipRequest request) {
		JsonClient req = app.getApiClient().newApiCall(handler, "get_chip_resource");
		req.setCallback(new JsonClient.JsonCallback(this) {
			@Override
			public void onCancel() {
			}

			@Override
			public void onError() {
				if (resumed) {
					fetchChipResource(request);
				} else {
					requeueChip(request);
				}
			}

			@Override
			public void onSuccess(JSONObject json) {
				try {
					ChatData chipReceived = chipCache.get(request.chipId);
					if (chipReceived == null) {
						chipReceived = new ChatData();
					}
					JSONObject data = json.getJSONObject("data");
					chipReceived.loadFromJson(data);
					// Stored under the chip id read from the response, and the image download then
					// reads the cache by the request's id.
					chipCache.put(chipReceived.chipId, chipReceived);
					downloadChipFront(request);
				} catch (JSONException e) {
					e.printStackTrace();
					onError();
				}
			}

			@Override
			public void onFailure(JSONObject json) {
				onError();
			}
		});
		req.putInt("chip_id", request.chipId);
		req.putInt("type", 3);
		req.execute(false);
	}

	public final void showChip(final ChipRequest request) {
		ChatData chip = chipCache.get(request.chipId);
		// Front requests only place the chip on the area and move on at once, with no effect or
		// listener call.
		if (!request.isBack) {
			chipArea.addChip(chip);
			processQueue();
			return;
		}

		showChipDialog(chip);
		// The HTML animation plays only when the chip has HTML, none is already playing, and a web
		// view was set through setChipWebView. It runs alongside the queue rather than blocking
		// it.
		if (CommonUtils.isNotEmpty(chip.html) && !chipWebViewShowing && chipWebView != null) {
			showChipWebView(chip);
		}
	}

	public final void showChipWebView(final ChatData chip) {
		// Cleared again on cancel or finish, so the next chip with HTML can play its own
		// animation.
		chipWebViewShowing = true;
		chipWebView.load(chip.html, handler, new ReceiveChipWebView.ResultListener() {
			@Override
			public void onCancel() {
				chipWebView.reset();
				chipWebViewShowing = false;
			}

			@Override
			public void onPageLoaded() {
			}

			@Override
			public void onFinished() {
				chipWebView.reset();
				chipWebViewShowing = false;
			}
		});
	}

	public final void showChipDialog(final ChatData chip) {
		chipEffectFragment.enqueueFrame(chip.chipBitmap);

		// The chip is added to the area at 1200 ms and the queue resumes at 1300 ms, so the chip
		// appears before the next request starts. Neither step runs once the fragment is detached.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					chipArea.addChip(chip);
				}
			}
		}, 1200);

		if (chipListener != null) {
			chipListener.onChipSelected(chip.chipId);
		}

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					processQueue();
				}
			}
		}, 1300);
	}
}
