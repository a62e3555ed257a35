/*
 * Extends the host player controls with mic, camera, speech and extend-time buttons for a live
 * broadcast. Mic and camera taps toggle the LiveBroadcastSession singleton only while it runs. The
 * session is then read back, so the icons and the cached micEnabled and videoEnabled match what it
 * accepted. setStreamController pushes the cached values into the session and refreshes both
 * icons, so it must follow onCreateView. Speech taps go to an optional SpeechListener, and the
 * extend button checks remaining time and view count before opening a purchase dialog.
 */
package yudo.work.saitosan.fragment.parts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import app.log2.Logger;
import app.log.AndroidUtils;

import app.live.LiveBroadcastSession;
import app.live.BroadcastState;

import app.model.RoomTicket;
import app.model.RoomType2;

import app.dialog.BuyItemDialog;
import app.home.PlayerControlFragment;
import app.util.CameraPreviewHelper;

import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.R;

public class LiveCenterHostFragment extends PlayerControlFragment   {

    public interface SpeechListener {
        public void onSpeechClicked();
    }

    public SpeechListener speechListener;
    public ImageButton micButton;
    public ImageButton cameraButton;
    public ImageView speechButton;
    public ImageButton extendButton;

    /**
     * updateVideoButton tells this object about each camera state change, so it must be set before
     * the camera icon is updated.
     */
    public CameraPreviewHelper streamController;
    /**
     * Cached toggle states: the mic starts on and the camera off, and setStreamController copies
     * them into the session.
     */
    public boolean micEnabled = true;
    public boolean videoEnabled = false;

    public LiveCenterHostFragment() {
        Logger.log("LiveCenterHostFragment", "m_bEnableVideo: " + this.videoEnabled + "  m_bEnableMic: " + this.micEnabled);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_center_host, container, false);

        bindControls(view);

        this.micButton = (ImageButton)view.findViewById(R.id.Button_Mic);
        this.micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LiveBroadcastSession.isRunning()) {
                    // The new value is the opposite of the cached flag, and the icon then follows
                    // the session's own answer. For example, with micEnabled true the tap sends
                    // false; if the session reports false, the icon shows mic_off and false is
                    // cached.
                    LiveBroadcastSession.getInstance().setMicEnabled(!micEnabled);
                    updateMicButton(LiveBroadcastSession.getInstance().getMicEnabled());
                }
            }
        });
        AndroidUtils.enableTouchFeedback(this.micButton);

        this.cameraButton = (ImageButton)view.findViewById(R.id.Button_Camera);
        // The camera button is kept only when the broadcast settings exist and allow canWatch;
        // otherwise it is removed from the layout and gets no listener.
        RoomTicket setting = BroadcastState.getInstance().settings;
        if (setting != null && setting.canWatch) {
            AndroidUtils.enableTouchFeedback(this.cameraButton);
            this.cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (LiveBroadcastSession.isRunning()) {
                        LiveBroadcastSession.getInstance().setRawVideo(!videoEnabled);
                        updateVideoButton(LiveBroadcastSession.getInstance().getRawVideo());
                    }
                }
            });
        } else {
            this.cameraButton.setVisibility(View.GONE);
        }

        this.speechButton = (ImageView)view.findViewById(R.id.Button_Speech);
        this.speechButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (speechListener != null) {
                    speechListener.onSpeechClicked();
                }
            }
        });
        AndroidUtils.enableTouchFeedback(this.speechButton);

        this.extendButton = (ImageButton)view.findViewById(R.id.Button_Extend);
        this.extendButton.setVisibility(View.VISIBLE);
        this.extendButton.setEnabled(true);
        this.extendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestExtension();
            }
        });

        return view;
    }

    @Override
    public void hideControls() {
        super.hideControls();

        // INVISIBLE keeps the buttons' space in the layout, unlike the GONE used for chat rooms.
        this.extendButton.setVisibility(View.INVISIBLE);
        this.speechButton.setVisibility(View.INVISIBLE);

        if (this.cameraButton != null) {
            this.cameraButton.setVisibility(View.INVISIBLE);
        }

        if (this.micButton != null) {
            this.micButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onRoomTypeChanged(RoomType2 roomType) {
        super.onRoomTypeChanged(roomType);

        // A chat room has no mic, camera or speech controls; the extend button stays.
        if (roomType == RoomType2.ChatRoom) {
            this.micButton.setVisibility(View.GONE);
            this.cameraButton.setVisibility(View.GONE);
            this.speechButton.setVisibility(View.GONE);
        }
    }

    public final void requestExtension() {
        // Nothing happens when no broadcast state exists.
        if (!BroadcastState.hasInstance()) {
            return;
        }

        int leftTime = BroadcastState.getInstance().getRemainingSeconds();
        // With under 60 seconds left, for example 45, the extension is refused with a message.
        if (leftTime < 60) {
            showOkDialog(getString(R.string.ac_extend_fail_by_girigiri));
            return;
        }

        int viewCount = BroadcastState.getInstance().getViewCount();
        // A getViewCount() result of 3 or more also refuses the extension.
        if (viewCount >= 3) {
            showOkDialog(getString(R.string.ac_extend_max));
            return;
        }

        // The broadcast id goes to the purchase dialog as its payload; if putting it fails, the
        // dialog still opens with an empty object.
        JSONObject object = new JSONObject();
        try {
            object.put("broadcast_id", BroadcastState.getInstance().streamId);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // Shown through the fragment manager, with the dialog class name as its tag.
        BuyItemDialog.newInstance(200001, object).showDialog(getFragmentManager(), BuyItemDialog.class.toString());
    }

    public void setStreamController(CameraPreviewHelper controller) {
        this.streamController = controller;

        // The cached flags are pushed into the session first. The icons are then refreshed from
        // what the session reports, which also rewrites the cached flags.
        LiveBroadcastSession broadcastSession = LiveBroadcastSession.getInstance();
        broadcastSession.setMicEnabled(this.micEnabled);
        broadcastSession.setRawVideo(this.videoEnabled);

        updateMicButton(broadcastSession.getMicEnabled());
        updateVideoButton(broadcastSession.getRawVideo());
    }

    /**
     * Switches the speech icon between speaking and idle; no session state changes.
     */
    public void setSpeechActive(boolean enabled) {
        if (enabled) {
            this.speechButton.setImageResource(R.drawable.button_speaking);
        }
        else {
            this.speechButton.setImageResource(R.drawable.button_speak);
        }
    }

    public void setSpeechListener(SpeechListener listener) {
        this.speechListener = listener;
    }

    public final void updateMicButton(boolean enabled) {
        if (enabled) {
            this.micButton.setImageResource(R.drawable.button_live_mic_on);
        } else {
            this.micButton.setImageResource(R.drawable.button_live_mic_off);
        }

        // The cache is updated after the icon, so the next tap toggles from this value.
        this.micEnabled = enabled;
    }

    public final void updateVideoButton(boolean enabled) {
        // Cached before the null check, so the state is kept even if this runs before
        // onCreateView.
        this.videoEnabled = enabled;

        if (this.cameraButton == null) {
            return;
        }

        // Each change is passed on to streamController as well as shown on the icon.
        if (enabled) {
            this.cameraButton.setImageResource(R.drawable.button_live_video_on);
            this.streamController.notifyCameraClosed();
        }
        else {
            this.cameraButton.setImageResource(R.drawable.button_live_video_off);
            this.streamController.notifyCameraOpened();
        }
    }
}
