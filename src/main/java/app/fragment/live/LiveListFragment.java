/*
 * Shows the list of live rooms and the controls for starting one. The base class supplies the
 * list, the room capacity and the adapter; refreshList pushes the list into the adapter and sets a
 * status icon from how full the rooms are. The start button opens live host creation only while
 * the socket is connected. The filter button opens the host activity's filter dialog, and
 * selecting a slot with no owner opens the special-host form for that slot's live id.
 */
package app.fragment.live;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.live.SocketManager;
import app.model.Live;

import java.util.ArrayList;

import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.CreateLiveHostActivity;
import yudo.work.saitosan.activity.CreateSpecialHostActivity;
import yudo.work.saitosan.activity.LiveListActivity;
import yudo.work.saitosan.adapter.LiveListAdapter;

/**
 * Live list fragment.
 */
public class LiveListFragment extends LiveListBaseFragment {

	public Button startButton;
	public ImageView statusIcon;
	public ProgressBar progressBar;

	public final void refreshList() {
		LiveListAdapter adapter = this.adapter;
		// Does nothing while the base class has no adapter yet, so an early setLiveList is
		// harmless.
		if (adapter != null) {
			adapter.setNormalItems(liveList);
			this.adapter.notifyDataSetChanged();
			updateStatusIcon(roomCapacity);
		}
	}

	public final void openLiveRoom() {
		// The host activity must be a LiveListActivity, or the cast throws.
		LiveListActivity activity = (LiveListActivity) getActivity();
		if (activity != null) {
			activity.showFilterDialog();
		}
	}

	public final void openCreateLiveHost() {
		startActivity(CreateLiveHostActivity.createIntent(getActivity()));
	}

	public final void openCreateSpecialHost(int roomId) {
		startActivity(new Intent(getActivity(), CreateSpecialHostActivity.class).putExtra("KEY_ROOM_ID", roomId));
	}

	public final void setLoading(boolean loading) {
		startButton.setEnabled(!loading);
		progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	public final void updateStatusIcon(int capacity) {
		// Fill ratio is the item count over capacity, and a capacity of 0 counts as empty. For
		// example, 5 of 10 gives 0.5 and the first icon, 7 of 10 gives 0.7 and the second, and 10
		// or more of 10 gives the third.
		float t = (capacity == 0) ? 0f : (float) adapter.getCount() / (float) capacity;
		if (t < 0.7f) {
			statusIcon.setImageResource(2131231820);
		} else if (t < 1.0f) {
			statusIcon.setImageResource(2131231819);
		} else {
			statusIcon.setImageResource(2131231818);
		}
	}

	@Override
	public void setLiveList(ArrayList<Live> list, int capacity) {
		// The base class stores the new list and capacity first, so refreshList reads the updated
		// values.
		super.setLiveList(list, capacity);
		refreshList();
	}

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
		View view = inflater.inflate(R.layout.fragment_live_list, container, false);

		startButton = (Button) view.findViewById(R.id.Button_Start);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored while the socket is disconnected.
				if (SocketManager.isConnected()) {
					openCreateLiveHost();
				}
			}
		});

		Button filterButton = view.findViewById(R.id.Button_Filter);
		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLiveRoom();
			}
		});
		filterButton.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.saito_balloon));

		statusIcon = (ImageView) view.findViewById(R.id.Image_Status_Icon);
		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		// Starts with the button enabled and the spinner hidden.
		setLoading(false);

		// A free special slot's button opens the form of a special live in that slot's room.
		adapter.listener = new LiveListAdapter.OnLiveSelectListener() {
			@Override
			public void onSelect(Live item) {
				if (item.owner == null) {
					// Slots that have an owner do nothing when selected.
					openCreateSpecialHost(item.liveId);
				}
			}
		};

		bindListView(view);
		// Fills the list and the status icon right after the view is built, from whatever the base
		// class already holds.
		refreshList();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
