/*
 * Builds the karaoke room creation form and runs a two-step socket handshake to create the room.
 * Saved preferences refill the last room name and selector choices, and each listener writes
 * changes back. The create button goes through validateAndCreate, then the host rule dialog, then
 * emitCreateStart, whose ack leads to checkPayment, an optional point payment, emitCreateFinish
 * and finally onRoomCreated, which opens the room. The roomType, notify and allowGuest fields are
 * shared between the listeners, applyRoomType and the request builder. createButton is disabled
 * while a request is in flight, and it is re-enabled when the start or finish step fails or the
 * payment is cancelled.
 */
package yudo.work.saitosan.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import app.karaoke.live.SocketHolder;
import app.fragment.live.SocketFragment;
import app.dialog.HostRuleDialog;
import app.dialog.PointPayDialog;
import app.model.RoomType;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.util.Random;

import app.log.CommonUtils;
import app.log2.Logger;
import app.log.SafeJsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.KaraokeRoomActivity;
import yudo.work.saitosan.view.KaraokeSelectorView;

public class KaraokeCreateRoomFragment extends SocketFragment {
    public KaraokeSelectorView lockTypeSelector;
    public KaraokeSelectorView notifySelector;
    public KaraokeSelectorView allowGuestSelector;
    public EditText roomNameInput;
    public Button createButton;

    /**
     * Selector indices: roomType follows the applyRoomType cases 0-3, notify is 0 for on and 1 for
     * off, and allowGuest indexes the publicScopes array in emitCreateStart.
     */
    public int roomType;
    public int notify;
    public int allowGuest;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_karaoke_create_room, container, false);
        roomNameInput = view.findViewById(R.id.EditText_LiveName);
        // An empty stored name means no name has passed validation yet, so a generated default
        // name is used instead.
        String defaultName = prefs.getString("KEY_KARAOKE_CREATE_ROOM_ROOM_NAME",
                "");
        if (CommonUtils.isEmpty(defaultName)) {
            // nextInt(99) + 1 yields 1 to 99, and that number fills the format placeholder in the
            // default name string.
            Random rand = new Random(System.currentTimeMillis());
            defaultName = String.format(getString(R.string.karaoke_room_name_default),
                    rand.nextInt(99) + 1);
        }
        roomNameInput.setText(defaultName);

        lockTypeSelector = view.findViewById(R.id.Selector_LockType);
        lockTypeSelector.addOption(getString(R.string.karaoke_lock_type_public));
        lockTypeSelector.addOption(getString(R.string.karaoke_lock_type_friends));
        lockTypeSelector.addOption(getString(R.string.karaoke_lock_type_private));
        lockTypeSelector.addOption(getString(R.string.karaoke_lock_type_chatroom));
        // applyRoomType runs before saving so that the type's forced notify and allowGuest values
        // take effect; only roomType is written here.
        lockTypeSelector.setListener(new KaraokeSelectorView.SelectionListener() {
            @Override
            public void onSelectionChanged(int selection) {
                applyRoomType(selection);
                prefs.edit().putInt("KEY_KARAOKE_CREATE_ROOM_ROOM_TYPE",
                        roomType).apply();
            }
        });
        notifySelector = view.findViewById(R.id.Selector_Notify);
        notifySelector.addOption(getString(R.string.karaoke_create_room_notify_on));
        notifySelector.addOption(getString(R.string.karaoke_create_room_notify_off));
        notifySelector.setListener(new KaraokeSelectorView.SelectionListener() {
            @Override
            public void onSelectionChanged(int selection) {
                notify = selection;
                prefs.edit().putInt("KEY_KARAOKE_CREATE_ROOM_NOTIFY",
                        selection).apply();
            }
        });
        allowGuestSelector = view.findViewById(R.id.Selector_AllowGuest);
        allowGuestSelector.addOption(getString(R.string.karaoke_create_room_allow_guest));
        allowGuestSelector.addOption(getString(R.string.karaoke_create_room_ignore_guest));
        allowGuestSelector.addOption(getString(R.string.ac_host_create_public_scope_saito_days_7));
        allowGuestSelector.addOption(getString(R.string.ac_host_create_public_scope_saito_days_30));
        allowGuestSelector.setListener(new KaraokeSelectorView.SelectionListener() {
            @Override
            public void onSelectionChanged(int selection) {
                allowGuest = selection;
                prefs.edit().putInt("KEY_KARAOKE_CREATE_ROOM_ALLOW_GUEST",
                        selection).apply();
            }
        });
        // The stored indices default to 0 (public, notify on, first scope) when nothing has been
        // saved.
        roomType = prefs.getInt("KEY_KARAOKE_CREATE_ROOM_ROOM_TYPE",
                0);
        notify = prefs.getInt("KEY_KARAOKE_CREATE_ROOM_NOTIFY",
                0);
        allowGuest = prefs.getInt("KEY_KARAOKE_CREATE_ROOM_ALLOW_GUEST",
                0);
        // The notify and guest selections are restored before applyRoomType so that the type's
        // constraints win. For example, a stored private type (2) with a stored allowGuest of 0
        // still ends with allowGuest set to 1 and the selector locked.
        allowGuestSelector.setSelection(allowGuest);
        notifySelector.setSelection(notify);
        applyRoomType(roomType);

        createButton = (Button) view.findViewById(R.id.Button_Create_Room);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndCreate();
            }
        });
        ImageView bgAnim = view.findViewById(R.id.Anim_Bg);
        // The cast requires the Anim_Bg image to hold an AnimationDrawable; any other drawable
        // throws ClassCastException here.
        AnimationDrawable anim = (AnimationDrawable) bgAnim.getDrawable();
        anim.start();
        return view;
    }

    // 0: public, 1: friends, 2: private, 3: chat room
    public final void applyRoomType(int type) {
        // Case 0 (public) unlocks both selectors. Case 1 (friends) locks the guest selector at
        // index 1. Case 2 (private) forces notify off and guest index 1 and locks both. Case 3
        // (chat room) sets guest index 1 and passes 0 to setSkipIndex. Any other value changes
        // only roomType and the lock selector. Values forced here are held in the fields but not
        // saved to preferences.
        roomType = type;
        lockTypeSelector.setSelection(type);
        switch (type) {
            case 0:
                notifySelector.setEnable(true);
                allowGuestSelector.setEnable(true);
                allowGuestSelector.setSkipIndex(-1);
                break;
            case 1:
                notifySelector.setEnable(true);
                allowGuestSelector.setEnable(false);
                allowGuestSelector.setSelection(1);
                allowGuestSelector.setSkipIndex(-1);
                allowGuest = 1;
                break;
            case 2:
                notify = 1;
                allowGuest = 1;
                notifySelector.setSelection(1);
                notifySelector.setEnable(false);
                allowGuestSelector.setSelection(1);
                allowGuestSelector.setEnable(false);
                allowGuestSelector.setSkipIndex(-1);
                break;
            case 3:
                allowGuest = 1;
                notifySelector.setEnable(true);
                allowGuestSelector.setEnable(true);
                allowGuestSelector.setSelection(1);
                allowGuestSelector.setSkipIndex(0);
                break;
        }
    }

    public final void validateAndCreate() {
        // The email check comes first, so a user without a confirmed email never gets to name
        // validation.
        if (!app.getLoginUser().hasEmail) {
            showInfoDialog(getString(R.string.need_confirm_email));
            return;
        }
        final String roomName = roomNameInput.getText().toString();
        if (CommonUtils.isEmpty(roomName)) {
            showInfoDialog(getString(R.string.karaoke_create_room_name_empty));
            return;
        }
        // The message reports how many characters to remove; a 45-character name shows 5.
        if (roomName.length() > 40) {
            showInfoDialog(String.format(getString(R.string.karaoke_create_room_name_too_long),
                    roomName.length() - 40));
            return;
        }
        // The name is saved only after it passes validation, so the next visit restores it.
        prefs.edit().putString("KEY_KARAOKE_CREATE_ROOM_ROOM_NAME",
                roomName).apply();
        HostRuleDialog hostRuleDialog = HostRuleDialog.newInstance();
        hostRuleDialog.setListener(new HostRuleDialog.AgreeListener() {
            @Override
            public void onAgreed() {
                // Nothing is sent to the server until the user agrees to the host rules; closing
                // the dialog otherwise leaves the form unchanged.
                emitCreateStart(roomName);
            }
        });
        hostRuleDialog.showDialogWithTag(getFragmentManager(), null);
    }

    public final void emitCreateStart(final String roomName) {
        SocketHolder holder = SocketHolder.getInstance();
        final Socket socket = holder.getSocket();
        // With no connected socket this returns silently, and the button stays enabled.
        if (socket != null && socket.connected()) {
            // Only type 3 maps to ChatRoom; types 0-2 are all sent as Normal rooms.
            RoomType type = roomType == 3 ? RoomType.ChatRoom : RoomType.Normal;
            String[] publicScopes = {
                    "public", "app", "saito_days_7", "saito_days_30"
            };
            // Fall back to the first scope when the stored selection is out of range
            if (allowGuest < 0 || allowGuest >= publicScopes.length) {
                allowGuest = 0;
            }
            JSONObject params = new JSONObject();
            try {
                params.put("name", roomName);
                // The selector index is inverted for the server: index 0 (on) is sent as 1 and
                // index 1 (off) as 0.
                params.put("notify", 1 - notify);
                params.put("public_scope", publicScopes[allowGuest]);
                // Maps the selector index to the server lock type: 0→0, 1 (friends)→2, 2
                // (private)→1, 3 (chat room)→0.
                params.put("lock_type", roomType == 0 ? 0 : 3 - roomType);
                params.put("room_type", type.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                showInfoDialog(getString(R.string.error_common_message));
                return;
            }
            // Disabling the button before emitting blocks a second submission until the ack
            // decides whether to re-enable it.
            createButton.setEnabled(false);
            setProgressVisibility(View.VISIBLE);
            Logger.debug("KaraList", "ACTION_ROOM_CREATE_START " + params.toString());
            socket.emit("room_start_create", params, new CreateStartAck(this, roomName));
        }
    }

    /**
     * Receives the start reply on the socket's callback thread. It drops the reply if the fragment
     * is no longer added, and otherwise parses args[0] and passes the result to the UI thread.
     */
    private static class CreateStartAck implements Ack {
        private final KaraokeCreateRoomFragment fragment;
        private final String roomName;

        public CreateStartAck(KaraokeCreateRoomFragment fragment, String roomName) {
            this.fragment = fragment;
            this.roomName = roomName;
        }

        @Override
        public void call(Object... args) {
            fragment.logValues("ACTION_ROOM_CREATE_START", args);
            // Logging happens before this check, so replies that arrive after the fragment is
            // detached are still logged.
            if (!fragment.isAdded()) return;
            final SafeJsonObject resp = SafeJsonObject.fromString(args[0].toString());
            fragment.runOnUi(new CreateStartResultTask(this, resp));
        }
    }

    private static class CreateStartResultTask implements Runnable {
        private final CreateStartAck ack;
        private final SafeJsonObject json;

        public CreateStartResultTask(CreateStartAck ack, SafeJsonObject json) {
            this.ack = ack;
            this.json = json;
        }

        @Override
        public void run() {
            ack.fragment.setProgressVisibility(View.GONE);
            // On success the server's point cost moves on to payment. roomType is read from the
            // fragment's field at this moment, not from the time of the start request.
            if (json.optBoolean("ok")) {
                ack.fragment.checkPayment(ack.roomName, ack.fragment.roomType,
                        json.optInt("point"));
            } else {
                // On a failed start the button is re-enabled so the user can try again from the
                // beginning.
                ack.fragment.createButton.setEnabled(true);
                ack.fragment.showJsonError(json);
            }
        }
    }

    /**
     * The finish request carries only the string "{}". The name, type and point values stay in the
     * ack and are used after a successful reply.
     */
    public final void emitCreateFinish(String roomName, int type, int point) {
        SocketHolder holder = SocketHolder.getInstance();
        Socket socket = holder.getSocket();
        if (socket != null && socket.connected()) {
            Logger.debug("KaraList", "ACTION_ROOM_CREATE_FINISH " + roomName);
            setProgressVisibility(View.VISIBLE);
            socket.emit("room_finish_create", "{}", new CreateFinishAck(this, roomName, type,
                    point));
        } else {
            // If the socket dropped between the two steps, the button is re-enabled so the user
            // can restart creation.
            createButton.setEnabled(true);
        }
    }

    /**
     * Works the same way as CreateStartAck for the finish reply, and also carries the room type
     * and point cost on to onRoomCreated.
     */
    private static class CreateFinishAck implements Ack {
        private final KaraokeCreateRoomFragment fragment;
        private final String roomName;
        private final int roomType;
        private final int point;

        public CreateFinishAck(KaraokeCreateRoomFragment fragment, String roomName,
                               int roomType, int point) {
            this.fragment = fragment;
            this.roomName = roomName;
            this.roomType = roomType;
            this.point = point;
        }

        @Override
        public void call(Object... args) {
            fragment.logValues("ACTION_ROOM_CREATE_FINISH", args);
            if (!fragment.isAdded()) return;
            final SafeJsonObject resp = SafeJsonObject.fromString(args[0].toString());
            fragment.runOnUi(new CreateFinishResultTask(this, resp));
        }
    }

    private static class CreateFinishResultTask implements Runnable {
        private final CreateFinishAck ack;
        private final SafeJsonObject json;

        public CreateFinishResultTask(CreateFinishAck ack, SafeJsonObject json) {
            this.ack = ack;
            this.json = json;
        }

        @Override
        public void run() {
            ack.fragment.setProgressVisibility(View.GONE);
            if (json.optBoolean("ok")) {
                // The server supplies room_id and remaining_time; optInt is used to read them, and
                // the other values come from the ack.
                ack.fragment.onRoomCreated(json.optInt("room_id"),
                        json.optInt("remaining_time"), ack.roomName, ack.roomType,
                        ack.point);
            } else {
                ack.fragment.createButton.setEnabled(true);
                ack.fragment.showJsonError(json);
            }
        }
    }

    // Rooms that cost points need the user's confirmation before finishing creation
    public final void checkPayment(final String roomName, final int roomType,
                              final int point) {
        // A cost of zero or less skips the dialog and finishes creation at once.
        if (point > 0) {
            showPaymentDialog(point, new PointPayDialog.PayListener() {
                @Override
                public void onPaid() {
                    emitCreateFinish(roomName, roomType, point);
                }

                @Override
                public void onCancel() {
                    // Cancelling never sends the finish request; only the button comes back.
                    createButton.setEnabled(true);
                }
            });
        } else {
            emitCreateFinish(roomName, roomType, point);
        }
    }

    public final void onRoomCreated(int roomId, int remainingTime, String roomName,
                               int roomType, int point) {
        if (point > 0) {
            // Points are deducted from the local user only after the server confirms the finish
            // step, so a cancelled or failed creation leaves the balance unchanged.
            app.getLoginUser().consumePoints(point);
        }
        navigateToRoom(roomId, remainingTime, roomName, roomType);
    }

    public final void showPaymentDialog(int points, PointPayDialog.PayListener listener) {
        PointPayDialog payDialog = PointPayDialog.newInstance(points,
                getString(R.string.karaoke_create_room_paying_title),
                getString(R.string.karaoke_create_room_paying_message));
        payDialog.setListener(listener);
        payDialog.showDialogWithTag(getFragmentManager(), null);
    }

    public final void navigateToRoom(int roomId, int remainingTime, String roomName,
                                int roomType) {
        SharedPreferences.Editor editor = prefs.edit();
        // The new room's id is saved under KEY_CREATED_ROOM_ID before the room screen is opened.
        editor.putInt("KEY_CREATED_ROOM_ID",
                roomId);
        editor.apply();
        Intent intent = KaraokeRoomActivity.createRoomIntent(getActivity(),
                roomId, remainingTime, roomName, roomType, true);
        startActivity(intent);
        // Finishing the host activity removes the creation form, so leaving the room does not
        // return to it.
        getActivity().finish();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
