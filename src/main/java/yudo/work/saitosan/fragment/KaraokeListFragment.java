/*
 * Shows the karaoke lobby room list. On resume it clears the list and opens a socket session,
 * registers room event listeners and, after a 300 ms delay, emits lobby_enter; the reply to that
 * fills the list. rooms holds the full server list and filteredRooms holds what the adapter shows;
 * refreshList rebuilds filteredRooms from rooms and filter whenever either changes. Socket acks
 * and events pass through runOnUi before they touch the lists or views. Menu actions record
 * selectedRoom, which the later rename and delete acks read, and onPause leaves the lobby and
 * removes the listeners.
 */
package yudo.work.saitosan.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import app.karaoke.live.SangCountStore;
import app.karaoke.live.SessionMaker;
import app.karaoke.live.SocketHolder;
import app.net.JsonClient;
import app.dialog.CloudAlertDialog;
import app.dialog.FilterDialog;
import app.dialog.InputTextDialog;
import app.dialog.MessageDialog;
import app.fragment.live.SocketFragment;
import app.ad.listener.CompleteListener;
import app.model.KaraokeFilter;
import app.model.RoomType;
import app.model.UserProfile;
import app.karaoke.model.Room;

import io.socket.client.Ack;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;

import app.log.CommonUtils;
import app.log2.Logger;
import app.log.SafeJsonObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.KaraokeCreateRoomActivity;
import yudo.work.saitosan.activity.KaraokeRoomActivity;
import yudo.work.saitosan.activity.ProfilePartnerActivity;
import yudo.work.saitosan.adapter.KaraokeRoomListAdapter;

public class KaraokeListFragment extends SocketFragment implements AdapterView.OnItemClickListener, KaraokeRoomListAdapter.TimeTableListener, AdapterView.OnItemLongClickListener, InputTextDialog.TextInputListener, FilterDialog.FilterListener {
	/**
	 * Full room list from the lobby. Server order is kept except that Special rooms move to the
	 * front. applyRoomList replaces the whole list, and the room_appear, room_disappear and
	 * room_change events change it one room at a time.
	 */
	public ArrayList<Room> rooms = new ArrayList<>();
	/**
	 * Rows shown by the ListView, so a click position indexes into this list. When the filter is
	 * default this is the same object as rooms, because filterRooms returns its input unchanged.
	 */
	public ArrayList<Room> filteredRooms = new ArrayList<>();
	public KaraokeRoomListAdapter adapter;
	public View createRoomButton;
	public CloudAlertDialog dialog;
	public KaraokeFilter filter;
	/**
	 * Room the last menu action was aimed at. The rename and delete acks read it when they arrive,
	 * so they act on whichever room was selected most recently.
	 */
	public Room selectedRoom;
	/**
	 * Set to true the first time the connection error dialog is shown, so it appears at most once
	 * per fragment instance.
	 */
	public boolean errorShown;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The filter is loaded before loadRelativeUsers because that request's success path calls
		// refreshList, which reads filter.
		filter = KaraokeFilter.load(prefs);
		loadRelativeUsers();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View atView = inflater.inflate(R.layout.fragment_karaoke_list, container, false);
		ListView listView = atView.findViewById(R.id.List_View);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		// onResume uses the adapter without a null check, so it depends on onCreateView having run
		// first.
		adapter = new KaraokeRoomListAdapter(getActivity(), app, handler);
		adapter.setListener(this);
		listView.setAdapter(adapter);

		ImageView imageView = atView.findViewById(R.id.Image_Filter);
		((AnimationDrawable) imageView.getDrawable()).start();
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFilterDialog();
			}
		});

		createRoomButton = atView.findViewById(R.id.Button_Create_Room);
		createRoomButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCreateRoomClick();
			}
		});

		return atView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A position past the end of filteredRooms opens nothing.
		if (position >= filteredRooms.size())
			return;

		Room room = filteredRooms.get(position);
		enterRoom(room.roomId);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning false for an unbacked position leaves the long press unconsumed.
		if (position < filteredRooms.size()) {
			Room room = filteredRooms.get(position);
			showRoomMenu(room);
			return true;
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The button stays disabled until applyRoomList receives a fresh list after the next
		// resume.
		createRoomButton.setEnabled(false);
		if (adapter != null) {
			adapter.stopRefresh();
			adapter.release();
		}
		// The lobby is left while the listeners are still registered; leaveLobby only emits when
		// the socket is connected.
		leaveLobby();
		unregisterSocketListeners();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both lists are emptied so that only rooms from the new lobby_enter reply appear after
		// the reconnect.
		rooms.clear();
		filteredRooms.clear();
		adapter.notifyDataSetChanged();
		adapter.startRefresh();

		createRoomButton.setEnabled(false);
		connectLobby();
	}

	@Override
	public void onTimeTableClick(int no) {
		Uri uri = Uri.parse("http://news.app.example/");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	public final boolean hasRoom(int roomId) {
		Room room = findRoomById(roomId);
		return room != null;
	}

	public final Room findRoomById(int roomId) {
		for (Room room : rooms) {
			if (room.roomId == roomId)
				return room;
		}
		return null;
	}

	public final void onCreateRoomClick() {
		if (!app.getLoginUser().hasEmail) {
			showInfoDialog(getString(R.string.need_confirm_email));
		} else {
			// A stored id of 0 means no room was recorded. The dialog appears only if that room is
			// still in rooms: for example, if the stored id is 42 and no listed room has id 42,
			// the create screen opens.
			int roomId = prefs.getInt("KEY_CREATED_ROOM_ID", 0);
			if (roomId > 0 && hasRoom(roomId)) {
				showAlreadyCreatedDialog(roomId);
			} else {
				startActivity(KaraokeCreateRoomActivity.createIntent(getActivity()));
			}
		}
	}

	public final void showAlreadyCreatedDialog(int roomId) {
		String message = getString(R.string.karaoke_room_list_already_created_room);
		String cancel = getString(R.string.cancel);
		String yes = getString(R.string.karaoke_room_join);
		MessageDialog atDialog = MessageDialog.newInstanceWithButtons(message, cancel, yes);
		// Cancel gets no listener; the join button enters the stored room through
		// EnterRoomCallback.
		atDialog.setListeners(null, new EnterRoomCallback(this, roomId));
		atDialog.showDialogWithTag(getFragmentManager(), null);
	}

	/**
	 * Static nested class holding an explicit fragment reference. onComplete does not enter the
	 * room directly but posts EnterRoomRunnable through runOnUi.
	 */
	private static class EnterRoomCallback implements CompleteListener {
		private final KaraokeListFragment fragment;
		private final int roomId;

		EnterRoomCallback(KaraokeListFragment fragment, int roomId) {
			this.fragment = fragment;
			this.roomId = roomId;
		}

		@Override
		public void onComplete() {
			fragment.runOnUi(new EnterRoomRunnable(this));
		}
	}

	private static class EnterRoomRunnable implements Runnable {
		private final EnterRoomCallback callback;

		EnterRoomRunnable(EnterRoomCallback callback) {
			this.callback = callback;
		}

		@Override
		public void run() {
			callback.fragment.enterRoom(callback.roomId);
		}
	}

	public final void enterRoom(int roomId) {
		Intent intent = KaraokeRoomActivity.createIntent(getActivity(), roomId);
		startActivity(intent);
	}

	public final void showRoomMenu(final Room room) {
		if (room == null)
			return;

		UserProfile profile = app.getLoginUser();
		// Ownership means the room's owner id equals the logged-in user's id number. Owners get
		// the four-item rename/delete/copy/share menu.
		final boolean isOwner = room.ownerId == profile.getIdNumber();
		String[] commands;
		if (isOwner) {
			commands = new String[] {getString(R.string.karaoke_cmd_rename), getString(R.string.karaoke_cmd_delete),
					getString(R.string.karaoke_cmd_copy_room_url), getString(R.string.karaoke_cmd_share_other)};
		} else {
			// lock type: 0 public, 1 private, 2 friend
			boolean shareable = (room.lockType == 2 && app.getLoginUser().isFriendId(room.ownerId)) || room.lockType == 0;
			// For example, a friend-only room (lockType 2) whose owner is not in the friend ids,
			// or any private room, offers only the profile item.
			if (shareable) {
				commands = new String[] {getString(R.string.karaoke_cmd_profile), getString(R.string.karaoke_cmd_copy_room_url), getString(R.string.karaoke_cmd_share_other) };
			} else {
				commands = new String[] {getString(R.string.karaoke_cmd_profile) };
			}
		}

		ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.CommentActionsDialogTheme);
		AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
		builder.setTitle(room.roomName);
		builder.setItems(commands, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is an index into whichever array was built, so the owner path expects
				// indexes 0 to 3 and the other path 0 to 2.
				if (isOwner)
					handleRoomAction(which, room);
				else
					handleProfileAction(which, room);
			}
		});
		builder.create().show();
	}

	public final void handleProfileAction(int which, Room room) {
		selectedRoom = room;
		switch (which) {
			case 0:
			{
				// Case 0 opens the owner's profile, which is the first item in both non-owner
				// menus.
				Intent intent = ProfilePartnerActivity.createUserIntent(getActivity(), String.valueOf(room.ownerId));
				startActivity(intent);
				break;
			}
			case 1:
				copyResult(room.roomId);
				break;
			case 2:
				shareResult(room.roomId);
				break;
		}
	}

	public final void handleRoomAction(int which, final Room room) {
		selectedRoom = room;
		switch (which) {
			case 0:
			{
				// The submitted text returns through onTextSubmitted to updateRoomName, which
				// renames selectedRoom as set just above.
				InputTextDialog dialog = InputTextDialog.newInstance(this, getString(R.string.karaoke_input_room_name));
				dialog.setListener(this);
				dialog.showDialogWithTag(getFragmentManager(), null);
				break;
			}
			case 1:
			{
				String message = String.format(getString(R.string.karaoke_cmd_delete_confirm), room.roomName);
				String cancel = getString(R.string.cancel);
				String yes = getString(R.string.delete);
				MessageDialog atDialog = MessageDialog.newInstanceWithButtons(message, cancel, yes);
				// The room is captured here, but onRoomFinished later removes selectedRoom.roomId.
				atDialog.setListeners(null, new CompleteListener() {
					@Override
					public void onComplete() {
						finishRoom(room);
					}
				});
				atDialog.showDialogWithTag(getFragmentManager(), null);
				break;
			}
			case 2:
				copyResult(room.roomId);
				break;
			case 3:
				shareResult(room.roomId);
				break;
		}
	}

	@Override
	public void onTextSubmitted(String text) {
		updateRoomName(text);
	}

	public final void updateRoomName(final String name) {
		// A rename with no selected room or an empty name is dropped before anything is sent.
		if (selectedRoom == null || CommonUtils.isEmpty(name))
			return;

		Socket socket = SocketHolder.getInstance().getSocket();
		// When the socket is missing or disconnected the rename is abandoned without any message
		// to the user.
		if (socket == null || !socket.connected())
			return;

		JSONObject obj = new JSONObject();
		try {
			obj.put("room_id", selectedRoom.roomId);
			obj.put("name", name);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Logger.debug(tag, "emit room_update");
		// The ack carries the new name so onRoomRenamed can apply it locally once the server
		// confirms.
		socket.emit("room_update", obj, new RoomNameAckCallback(this, name));
	}

	private static class RoomNameAckCallback implements Ack {
		private final KaraokeListFragment fragment;
		private final String name;

		RoomNameAckCallback(KaraokeListFragment fragment, String name) {
			this.fragment = fragment;
			this.name = name;
		}

		@Override
		public void call(Object... args) {
			// Only the first ack argument is read; its string form is parsed as JSON.
			final SafeJsonObject response = SafeJsonObject.fromString(args[0].toString());
			fragment.runOnUi(new RoomNameAckRunnable(this, response));
		}
	}

	private static class RoomNameAckRunnable implements Runnable {
		private final RoomNameAckCallback callback;
		private final SafeJsonObject response;

		RoomNameAckRunnable(RoomNameAckCallback callback, SafeJsonObject response) {
			this.callback = callback;
			this.response = response;
		}

		@Override
		public void run() {
			callback.fragment.onRoomRenamed(callback.name, response);
		}
	}

	public final void onRoomRenamed(String name, SafeJsonObject response) {
		boolean ok = response.optBoolean("ok", false);
		if (ok) {
			// On success the name is written to the adapter's matching room, if there is one, and
			// to selectedRoom, then the list redraws.
			Room room = adapter.findRoom(selectedRoom.roomId);
			if (room != null)
				room.roomName = name;
			selectedRoom.roomName = name;
			adapter.notifyDataSetChanged();
		} else {
			// The toast uses error.msg when the server supplies one, otherwise the generic error
			// string.
			JSONObject error = response.optJSONObject("error");
			String message = null;
			if (error != null)
				message = error.optString("msg", null);
			if (message == null) {
				message = getString(R.string.error_common_message);
			}
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}
	}

	public final void finishRoom(final Room room) {
		Socket socket = SocketHolder.getInstance().getSocket();
		if (socket == null || !socket.connected())
			return;

		JSONObject obj = new JSONObject();
		try {
			obj.put("room_id", room.roomId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Logger.debug(tag, "emit room_finish");
		socket.emit("room_finish", obj, new Ack() {
			@Override
			public void call(Object... args) {
				// Same pattern as the rename ack: parse the first argument, then handle it through
				// runOnUi.
				final SafeJsonObject response = SafeJsonObject.fromString(args[0].toString());
				runOnUi(new Runnable() {
					@Override
					public void run() {
						onRoomFinished(response);
					}
				});
			}
		});
	}

	public final void onRoomFinished(SafeJsonObject response) {
		String message = null;
		// Success shows the deleted message; failure shows error.msg, or the generic message if
		// there is none.
		boolean ok = response.optBoolean("ok", false);
		if (ok) {
			message = getString(R.string.karaoke_cmd_deleted);
			// Only the adapter drops the room here; rooms keeps it until a room_disappear event or
			// the next full list.
			adapter.removeRoom(selectedRoom.roomId);
			adapter.notifyDataSetChanged();
		} else {
			JSONObject error = response.optJSONObject("error");
			if (error != null)
				message = error.optString("msg", null);
		}

		if (message == null)
			message = getString(R.string.error_common_message);

		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}

	public final void loadRelativeUsers() {
		// At most one relative-users request runs at a time; each callback clears pendingRequest
		// so a later call can start a new one.
		if (pendingRequest != null)
			return;

		pendingRequest = app.getApiClient().newApiCall(handler, "get_relative_users");
		pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
			@Override
			public void onCancel() {
				pendingRequest = null;
			}

			@Override
			public void onError() {
				pendingRequest = null;
			}

			@Override
			public void onSuccess(JSONObject json) {
				pendingRequest = null;
				// A reply that arrives after the fragment is detached is ignored.
				if (!isAdded())
					return;

				// The "friend" array feeds the friend ids and "block" feeds the blocked ids. These
				// ids drive the shareable check and the friend and block filters.
				JSONArray friend = json.optJSONArray("friend");
				app.getLoginUser().loadFriendIds(friend);

				JSONArray block = json.optJSONArray("block");
				app.getLoginUser().loadBlockedIds(block);

				refreshList();
			}

			@Override
			public void onFailure(JSONObject json) {
				onError();
			}
		});
		// Only the friend and block columns are requested, matching the two arrays read on
		// success.
		pendingRequest.putString("column", "friend,block");
		pendingRequest.execute(false);
	}

	public final void connectLobby() {
		// Any held socket is released first so that the session starts fresh on every resume.
		SocketHolder.release();
		setProgressVisibility(View.VISIBLE);
		SessionMaker session = new SessionMaker(app.getApiClient(), handler);
		session.start(app.getAppId(), new SessionMaker.ResultCallback() {
			@Override
			public void onSuccess() {
				// If the session completes after the fragment was paused or removed, no listeners
				// are registered.
				if (!isAdded() || !isResumed())
					return;

				registerSocketListeners();
				// lobby_enter is sent 300 ms later; enterLobby checks the connection and resumed
				// state again because either may change during the delay.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						enterLobby();
					}
				}, 300);
			}

			@Override
			public void onFailure() {
				if (isAdded() && isResumed()) {
					setProgressVisibility(View.GONE);
					showInfoDialog(getString(R.string.connection_error_failed));
				}
			}
		});
	}

	public final void leaveLobby() {
		Socket socket = SocketHolder.getInstance().getSocket();
		if (socket != null && socket.connected()) {
			Logger.debug(tag, "emit ACTION_LOBBY_LEAVE");
			// lobby_leave is sent with an empty JSON string, and its ack is only logged.
			socket.emit("lobby_leave", "{}", new Ack() {
				@Override
				public void call(Object... args) {
					Logger.debug(tag, "get response ACTION_LOBBY_LEAVE");
				}
			});
		}
	}

	public final void enterLobby() {
		Socket socket = SocketHolder.getInstance().getSocket();
		// Does nothing when the socket is not connected or the fragment is not resumed, which
		// covers the delayed call from connectLobby.
		if (socket == null || !socket.connected() || !isResumed())
			return;

		Logger.debug(tag, "emit ACTION_LOBBY_ENTER -->");
		setProgressVisibility(View.VISIBLE);

		JSONObject obj = new JSONObject();
		try {
			// The lobby_enter payload contains only a placeholder "test" entry.
			obj.put("test", "test");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		socket.emit("lobby_enter", obj, new Ack() {
			@Override
			public void call(Object... args) {
				for (Object obj : args) {
					Logger.debug(tag, "ACTION_LOBBY_ENTER response: " + obj.toString());
				}
				// After the fragment is detached the reply is only logged, and the list is left
				// alone.
				if (isAdded()) {
					setProgressVisibility(View.GONE);
					handleRoomList(args);
				} else {
					Logger.debug(tag, "ACTION_LOBBY_ENTER skip^----");
				}
			}
		});
	}

	public final void handleRoomList(final Object... args) {
		// A reply without ok=true shows the server error through showErrorFromJson instead of
		// changing the list.
		final SafeJsonObject response = SafeJsonObject.fromString(args[0].toString());
		boolean ok = response.optBoolean("ok", false);
		if (ok) {
			final ArrayList<Room> list = new ArrayList<>();
			JSONArray data = response.optJSONArray("rooms");
			if (data != null) {
				for (int i = 0; i < data.length(); i++) {
					Room room = Room.parseRoom(data.optJSONObject(i));
					if (room == null)
						continue;
					// Each Special room is inserted at index 0, which reverses their relative
					// order. For example, server order [A, S1, B, S2] becomes [S1, A], then [S1,
					// A, B], then [S2, S1, A, B].
					if (room.roomType == RoomType.Special) {
						list.add(0, room);
					} else {
						list.add(room);
					}
				}
			}
			runOnUi(new Runnable() {
				@Override
				public void run() {
					applyRoomList(list);
				}
			});
		} else {
			runOnUi(new Runnable() {
				@Override
				public void run() {
					dismissDialog();
					showErrorFromJson(response, true);
				}
			});
		}
	}

	public final void applyRoomList(ArrayList<Room> list) {
		// The clear empties the old list object, which filteredRooms may still share when the
		// filter is default, before rooms points to the new list.
		rooms.clear();
		rooms = list;
		// Creating a room is enabled only after a room list has arrived, so the duplicate-room
		// check in onCreateRoomClick has data to look at.
		createRoomButton.setEnabled(true);
		refreshList();

		ArrayList<Integer> ids = new ArrayList<>();
		for (Room room : list) {
			ids.add(room.roomId);
		}
		// The ids of every room in the new list are passed to SangCountStore.keepRooms.
		SangCountStore.keepRooms(prefs, ids);
	}

	public final void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void onFilterChanged(KaraokeFilter filter) {
		this.filter = filter;
		refreshList();
	}

	public final void refreshList() {
		// Called after every change to rooms or to the filter, so the adapter never keeps its own
		// divergent copy.
		filteredRooms = filterRooms(rooms, filter);
		adapter.setRooms(filteredRooms);
		adapter.notifyDataSetChanged();
	}

	public final void showFilterDialog() {
		FilterDialog dialog = FilterDialog.newInstance();
		dialog.setListener(this);
		dialog.showDialogWithTag(getFragmentManager(), null);
	}

	public final ArrayList<Room> filterRooms(ArrayList<Room> roomList, KaraokeFilter filter) {
		// A null or default filter returns the same list object, so no copy is made.
		if (filter == null || filter.isDefault())
			return roomList;

		ArrayList<Room> newList = new ArrayList<>();
		for (Room room : roomList) {
			if (matchesFilter(room, filter)) {
				newList.add(room);
			}
		}
		return newList;
	}

	public final boolean matchesFilter(Room room, KaraokeFilter filter) {
		// Special rooms pass every filter.
		if (room.roomType == RoomType.Special)
			return true;

		UserProfile user = app.getLoginUser();
		// All skips the friend test. Exist keeps only rooms with an active friend, and NoExist
		// keeps only rooms without one.
		if (filter.friendFilter != KaraokeFilter.FriendOption.All) {
			boolean hasFriend = room.hasFriendActiveUser(user);
			if (filter.friendFilter == KaraokeFilter.FriendOption.Exist && !hasFriend) {
				return false;
			} else if (filter.friendFilter == KaraokeFilter.FriendOption.NoExist && hasFriend) {
				return false;
			}
		}

		// Same three-way rule for blocked users: All skips the test, Exist requires one, NoExist
		// excludes them.
		if (filter.blockFilter != KaraokeFilter.BlockOption.All) {
			boolean hasBlock = room.hasBlockedActiveUser(user);
			if (filter.blockFilter == KaraokeFilter.BlockOption.Exist && !hasBlock) {
				return false;
			} else if (filter.blockFilter == KaraokeFilter.BlockOption.NoExist && hasBlock) {
				return false;
			}
		}

		// lock type: 0 public, 1 private, 2 friend
		if (filter.lockTypeFilter != KaraokeFilter.RoomLockType.All) {
			// Each option keeps one lock type. For example, Friend keeps only rooms with lockType
			// 2, so a public room with lockType 0 is dropped.
			if (filter.lockTypeFilter == KaraokeFilter.RoomLockType.Public && room.lockType != 0)
				return false;

			if (filter.lockTypeFilter == KaraokeFilter.RoomLockType.Friend && room.lockType != 2)
				return false;

			if (filter.lockTypeFilter == KaraokeFilter.RoomLockType.Private && room.lockType != 1)
				return false;
		}

		return true;
	}

	public final void registerSocketListeners() {
		// The socket is used here as an Emitter, and all five subscriptions go onto that one
		// socket.
		Emitter socketEmitter = SocketHolder.getInstance().getSocket();
		if (socketEmitter != null) {
			socketEmitter.on("room_appear", roomAppearListener);
			socketEmitter.on("room_disappear", roomDisappearListener);
			socketEmitter.on("room_change", roomChangeListener);

			socketEmitter.on("error", socketErrorListener);
			// An error and a disconnect are handled the same way: both show the connection error
			// once.
			socketEmitter.on("disconnect", socketErrorListener);
		}
	}

	public final void unregisterSocketListeners() {
		Emitter socketEmitter = SocketHolder.getInstance().getSocket();
		if (socketEmitter != null) {
			// Removal works because the same listener field instances were passed to on().
			socketEmitter.off("room_appear", roomAppearListener);
			socketEmitter.off("room_disappear", roomDisappearListener);
			socketEmitter.off("room_change", roomChangeListener);

			socketEmitter.off("error", socketErrorListener);
			socketEmitter.off("disconnect", socketErrorListener);
		}
	}

	public Emitter.Listener roomAppearListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			JSONObject json = SafeJsonObject.fromString(args[0].toString());
			// parseRoom may return null; addRoom ignores null.
			final Room room = Room.parseRoom(json);
			runOnUi(new Runnable() {
				@Override
				public void run() {
					addRoom(room);
				}
			});
		}
	};

	public final void addRoom(Room room) {
		if (room == null)
			return;

		// Duplicates are detected through Room's equals, so a room that is already listed is not
		// added again.
		if (rooms.contains(room))
			return;

		if (room.roomType == RoomType.Special) {
			rooms.add(0, room);
		} else {
			rooms.add(room);
		}
		refreshList();
	}

	public Emitter.Listener roomDisappearListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			JSONObject json = SafeJsonObject.fromString(args[0].toString());
			final Room room = Room.parseRoom(json);
			runOnUi(new Runnable() {
				@Override
				public void run() {
					// A null or unknown room fails the contains check and leaves the list
					// unchanged.
					removeRoom(room);
				}
			});
		}
	};

	public final void removeRoom(Room room) {
		if (rooms.contains(room)) {
			rooms.remove(room);
			refreshList();
		}
	}

	public Emitter.Listener roomChangeListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			JSONObject json = SafeJsonObject.fromString(args[0].toString());
			final Room room = Room.parseRoom(json);
			runOnUi(new Runnable() {
				@Override
				public void run() {
					updateRoom(room);
				}
			});
		}
	};

	public final void updateRoom(Room room) {
		if (room == null)
			return;
		// A changed room replaces its equal entry in place. A room not in the list is appended at
		// the end, even if it is Special.
		int index = rooms.indexOf(room);
		if (index >= 0) {
			rooms.set(index, room);
		} else {
			rooms.add(room);
		}
		refreshList();
	}

	public Emitter.Listener socketErrorListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			// The event arguments are logged before the error is shown.
			logValues("_onSocketError", args);
			runOnUi(new Runnable() {
				@Override
				public void run() {
					showConnectionError();
				}
			});
		}
	};

	public final void showConnectionError() {
		// The dialog is skipped while paused and after it has already been shown once.
		if (isResumed() && !errorShown) {
			errorShown = true;
			// Dismissing the dialog finishes the host activity unless it is already finishing.
			showInfoDialog(getString(R.string.connection_error_failed)).setDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					Activity activity = getActivity();
					if (activity != null && !activity.isFinishing())
						activity.finish();
				}
			});
		}
	}

}
