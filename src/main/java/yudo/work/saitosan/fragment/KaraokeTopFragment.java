/*
 * Runs the karaoke lobby start screen. On each resume it releases the shared socket, starts a
 * SessionMaker and, on success, emits lobby_enter. The acknowledged room list is filtered into
 * either one special room or up to four joinable rooms with an active performance, and these drive
 * the special-room panel or the thumbnail slots. A 5 s Timer then redraws those views from the
 * stored data without a new request, and onPause emits lobby_leave and cancels the timer. Taps
 * open the room list, a room, the new-song dialog or an event page, and room opening is gated on a
 * connected socket and an attached fragment.
 */
package yudo.work.saitosan.fragment;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.karaoke.live.SessionMaker;
import app.karaoke.live.SocketHolder;
import app.dialog.NewSongDialog;
import app.fragment.live.SocketFragment;
import app.model.RoomType;
import app.karaoke.model.Room;
import app.model.user.User;
import app.util.ApiClient;
import app.log.CommonUtils;
import app.log2.Logger;
import app.log.SafeJsonObject;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.KaraokeListActivity;
import yudo.work.saitosan.activity.KaraokeRoomActivity;
import yudo.work.saitosan.view.AvatarIconView;

public class KaraokeTopFragment extends SocketFragment {
    private View thumbsLayout;
    /**
     * Fixed at four slots by the constructor; its length also caps how many rooms handleLobbyRooms
     * keeps.
     */
    private ImageView[] thumbViews;
    /**
     * Joinable rooms in server order; roomList index i backs thumbViews[i], which onThumbClick
     * relies on.
     */
    private ArrayList<Room> roomList;
    private View specialRoomLayout;
    private TextView specialRoomTitleView;
    private AvatarIconView[] avatarViews;
    private TextView infoTextView;

    private Timer refreshTimer;

    private Picasso imageLoader;
    /**
     * When set, the screen shows this room alone instead of the thumbnails; enterLobby resets it
     * before each request.
     */
    private Room specialRoom;

    public KaraokeTopFragment() {
        // Allocated here, before any view exists, so the cap in handleLobbyRooms and the slot loop
        // in refreshThumbs always have a length to read.
        thumbViews = new ImageView[4];
        roomList = new ArrayList<>();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        imageLoader = Picasso.get();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View top = inflater.inflate(R.layout.fragment_karaoke_top, container, false);
        top.findViewById(R.id.Button_New_Song).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewSongDialog newSongDialog = NewSongDialog.newInstance();
                newSongDialog.show(getFragmentManager(), null);
            }
        });

        top.findViewById(R.id.Button_Join).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Socket socket = SocketHolder.getInstance().getSocket();
                // Join needs a connected shared socket. openKaraokeListActivity also requires
                // an attached fragment.
                if ( socket == null || ! socket.connected() )
                    return;

                openKaraokeListActivity();
            }
        });

        top.findViewById(R.id.Button_Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards getActivity(), which returns null once the fragment is detached.
                if( isAdded()){
                    getActivity().finish();
                }
            }
        });

        thumbsLayout = top.findViewById(R.id.Layout_Thumbs);
        thumbViews[0] = (ImageView) top.findViewById(R.id.Image_Thumb1);
        thumbViews[1] = (ImageView) top.findViewById(R.id.Image_Thumb2);
        thumbViews[2] = (ImageView) top.findViewById(R.id.Image_Thumb3);
        thumbViews[3] = (ImageView) top.findViewById(R.id.Image_Thumb4);

        // Slots start hidden, and refreshThumbs shows only those backed by a room. The index is
        // copied into a final local so each listener reports its own slot.
        for ( int i=0; i<thumbViews.length; i++){
            thumbViews[i].setVisibility(View.GONE);

            final int index = i;
            thumbViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onThumbClick( index);
                }
            });
        }


        specialRoomLayout = top.findViewById(R.id.Layout_SpRoom);
        specialRoomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinSpecialRoom();
            }
        });

        specialRoomTitleView = (TextView) top.findViewById(R.id.Text_SpTitle);
        infoTextView = (TextView) top.findViewById(R.id.Text_Info);

        top.findViewById(R.id.Button_TimeTable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEventPage();
            }
        });

        avatarViews = new AvatarIconView[4];
        avatarViews[0] = (AvatarIconView) top.findViewById(R.id.View_Avatar_1);
        avatarViews[1] = (AvatarIconView) top.findViewById(R.id.View_Avatar_2);
        avatarViews[2] = (AvatarIconView) top.findViewById(R.id.View_Avatar_3);
        avatarViews[3] = (AvatarIconView) top.findViewById(R.id.View_Avatar_4);

        // The info text, thumbnails and special-room panel stay hidden until a lobby response
        // arrives.
        infoTextView.setVisibility(View.GONE);
        thumbsLayout.setVisibility(View.GONE);
        specialRoomLayout.setVisibility(View.GONE);

        // The cast requires the drawable on this image to be an AnimationDrawable; the same holds
        // for the panda images and for the backgrounds of the no-signal images below.
        AnimationDrawable bgAnimation = (AnimationDrawable) ((ImageView)top.findViewById(R.id.Anim_Bg)).getDrawable();
        bgAnimation.start();

        top.findViewById(R.id.Image_Spot_1).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.kara_spot_1));
        top.findViewById(R.id.Image_Spot_2).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.kara_spot_2));

        // Starts are staggered at 10, 200, 300 and 500 ms, so the four dot lights, which share two
        // animations, do not run in step.
        startDelayedAnimation(top, R.id.Image_Dot_Light_1, R.anim.kara_dot_light_1, 10);
        startDelayedAnimation(top, R.id.Image_Dot_Light_2, R.anim.kara_dot_light_2, 200);
        startDelayedAnimation(top, R.id.Image_Dot_Light_3, R.anim.kara_dot_light_1, 300);
        startDelayedAnimation(top, R.id.Image_Dot_Light_4, R.anim.kara_dot_light_2, 500);

        AnimationDrawable pnAnimation = (AnimationDrawable) ((ImageView)top.findViewById(R.id.Image_Panda_Left)).getDrawable();
        pnAnimation.start();

        pnAnimation = (AnimationDrawable) ((ImageView)top.findViewById(R.id.Image_Panda_Right)).getDrawable();
        pnAnimation.start();

        ImageView[] nosignalViews = new ImageView[4];
        nosignalViews[0] = (ImageView) top.findViewById(R.id.Image_Thumb1_Nosignal);
        nosignalViews[1] = (ImageView) top.findViewById(R.id.Image_Thumb2_Nosignal);
        nosignalViews[2] = (ImageView) top.findViewById(R.id.Image_Thumb3_Nosignal);
        nosignalViews[3] = (ImageView) top.findViewById(R.id.Image_Thumb4_Nosignal);

        for ( int i=0; i<4; i++){
            pnAnimation = (AnimationDrawable) nosignalViews[i].getBackground();
            pnAnimation.start();
        }

        return top;
    }

    private void openKaraokeListActivity() {
        // Also refuses while detached, since getActivity() is needed to build the intent.
        if ( !SocketHolder.isConnected() || !isAdded())
            return;

        Intent intent = KaraokeListActivity.createIntent(getActivity());
        startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaves the lobby and stops the timer; the next onResume fetches the rooms and enters the
        // lobby again.
        leaveLobby();
        stopRefreshTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        fetchLobbyRooms();
        startRefreshTimer();
    }

    private void fetchLobbyRooms() {
        // Each fetch releases the SocketHolder socket before SessionMaker runs, and enterLobby is
        // reached only from its onSuccess.
        SocketHolder.release();
        setProgressVisibility(View.VISIBLE);
        SessionMaker sessionMaker = new SessionMaker(
                app.getApiClient(), handler);
        sessionMaker.start(app.getAppId(), new SessionMaker.ResultCallback() {
            @Override
            public void onSuccess() {
                enterLobby();
            }

            @Override
            public void onFailure() {
                // On failure no lobby request is sent; the progress indicator is cleared and a
                // connection error dialog is shown, while any earlier room list stays as it was.
                setProgressVisibility(View.GONE);
                showInfoDialog(getString(R.string.connection_error_failed));
            }
        });
    }

    private void leaveLobby(){
        // Skipped when not connected, for example after a failed session; the ack only logs.
        if ( ! isSocketConnected())
            return;

        Logger.debug(tag, "emit ACTION_LOBBY_LEAVE");
        Socket socket = getSocketIfConnected();
        socket.emit("lobby_leave", "{}", new Ack() {
            @Override
            public void call(Object... args) {
                Logger.debug(tag, "get response ACTION_LOBBY_LEAVE");
            }
        });
    }

    private final void openRoom(int roomId){
        // Opening a room requires a connected shared socket and an attached fragment.
        if ( !SocketHolder.isConnected() || !isAdded())
            return;

        Intent intent = KaraokeRoomActivity.createIntent(getActivity(), roomId);
        startActivity(intent);
    }

    private void joinSpecialRoom() {
        // With no special room from the last response, a tap on the special panel does nothing.
        if ( specialRoom == null )
            return;

        openRoom(specialRoom.roomId);
    }

    private void clearThumbView(ImageView imageView) {
        imageView.setVisibility(View.GONE);
        // Clearing the tag as well makes the next refresh treat any URL as new, so it blanks the
        // bitmap and keeps the placeholder and fade.
        imageView.setImageBitmap(null);
        imageView.setTag(null);
    }

    private void refreshThumbs(){
        if ( !isAdded())
            return;

        // A special room takes over the whole display: the thumbnails are hidden and the four
        // slots are not touched.
        if ( specialRoom != null ){
            showSpecialRoom(specialRoom);
            return;
        }

        thumbsLayout.setVisibility(View.VISIBLE);
        specialRoomLayout.setVisibility(View.GONE);

        for(int i=0; i<thumbViews.length; i++){
            final ImageView thumb = thumbViews[i];
            if ( i < roomList.size()){
                Room room = roomList.get(i);
                if ( room.hasActivePerformance()){
                    // The tag holds the URL last loaded into this slot. Example: tag "u1" with
                    // thumbUrl "u1" gives isKeyChanged false, so the old bitmap stays on screen
                    // while the same URL reloads; a different URL first blanks the slot.
                    boolean isKeyChanged = true;

                    String imgUrl = "";
                    if ( thumb.getTag() != null )
                        imgUrl = thumb.getTag().toString();

                    if ( room.performance.thumbUrl.equals(imgUrl))
                        isKeyChanged = false;

                    if (isKeyChanged)
                        thumb.setImageBitmap(null);

                    thumb.setVisibility(View.VISIBLE);
                    thumb.setTag(room.performance.thumbUrl);

                    RequestCreator imageRequest = imageLoader.load(room.performance.thumbUrl);
                    // Reading from and writing to Picasso's memory cache are both skipped, so each
                    // 5 s refresh requests the image again instead of reusing the bitmap held in
                    // memory.
                    imageRequest.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);

                    // For an unchanged URL no placeholder or fade is used, so the reload replaces
                    // the picture without a visible flash.
                    if ( ! isKeyChanged ){
                        imageRequest.noPlaceholder();
                        imageRequest.noFade();
                    }

                    imageRequest.into( thumb, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {
                            // A failed load hides the slot and clears its tag, and the next
                            // refresh tries again.
                            clearThumbView(thumb);
                        }
                    });
                }else {
                    // Slots whose room has no active performance, and slots past the end of
                    // roomList, are hidden.
                    clearThumbView( thumb );
                }
            }else {
                clearThumbView( thumb );
            }
        }
    }

    private void startDelayedAnimation(final View view, final int resId,
                                       final int animId, final int delayMillis){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delay can outlast the fragment, so the animation starts only if the fragment
                // is still attached.
                if (isAdded()) {
                    view.findViewById(resId).startAnimation(AnimationUtils.loadAnimation(getActivity(), animId));
                }
            }
        }, delayMillis);
    }

    private void showSpecialRoom(Room room) {
        thumbsLayout.setVisibility(View.GONE);
        specialRoomLayout.setVisibility(View.VISIBLE);

        specialRoomTitleView.setText(room.roomName);

        // Up to four representatives fill the avatar slots in order and the remaining slots are
        // hidden; for example, two representatives show slots 0 and 1 and hide slots 2 and 3.
        for ( int i=0; i<4; i++){
            if ( i < room.representatives.size()){
                User user = room.representatives.get(i);
                avatarViews[i].setVisibility(View.VISIBLE);

                if ( CommonUtils.isNotEmpty(user.avatarUrl)){
                    // The avatar URL goes through ApiClient.getThumbUrl with size 76, and users
                    // without one get the bundled default image. In both cases the progress bar is
                    // hidden when the view has one.
                    String iconUrl = ApiClient.getThumbUrl(user.avatarUrl, 76);
                    RequestCreator request = imageLoader.load(iconUrl);
                    request.into(avatarViews[i].getAvatarView());

                    avatarViews[i].getAvatarView().setVisibility(View.VISIBLE);
                    if (avatarViews[i].getProgressBar() != null) {
                        avatarViews[i].getProgressBar().setVisibility(View.GONE);
                    }
                }else{
                    avatarViews[i].getAvatarView().setImageResource(R.drawable.avater_01_thumbnail);
                    if (avatarViews[i].getProgressBar() != null) {
                        avatarViews[i].getProgressBar().setVisibility(View.GONE);
                    }
                }
            }else {
                avatarViews[i].setVisibility(View.GONE);
            }
        }
    }

    private void openEventPage(){
        Uri webpage = Uri.parse("http://events.example/");
        // Opens the page in whatever app handles ACTION_VIEW for this URL.
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        startActivity(intent);
    }

    private void enterLobby() {
        Socket socket = getSocketIfConnected();
        // Both a socket object and a live connection are needed before lobby_enter is emitted.
        if ( socket == null || ! isSocketConnected())
            return;

        // Cleared before the request, so while it is pending, and after a response without ok,
        // taps on the special panel do nothing.
        specialRoom = null;

        Logger.debug(tag, "emit ACTION_LOBBY_ENTER");

        setProgressVisibility(View.VISIBLE);
        socket.emit("lobby_enter", "{}", new Ack() {
            @Override
            public void call(Object... args) {
                // The ack is logged first; the handler then stops if the fragment is detached, and
                // the parsing runs through runOnUi.
                for ( Object ob: args) {
                    Logger.debug(tag, "ACTION_LOBBY_ENTER response: " + ob.toString());
                }

                if ( !isAdded())
                    return;

                setProgressVisibility(View.GONE);
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        handleLobbyRooms(args);
                    }
                });
            }
        });
    }

    private void handleLobbyRooms(Object... args){
        // The first ack argument is parsed as a JSON object; a response without ok set to true
        // changes nothing, leaving the current list and timer as they were.
        JSONObject response = SafeJsonObject.fromString(args[0].toString());
        boolean result = response.optBoolean("ok", false);
        if ( result ){
            specialRoom = null;
            roomList.clear();
            JSONArray list = response.optJSONArray("rooms");
            if ( list != null ){
                for ( int i=0; i<list.length(); i++ ) {
                    JSONObject jsonObject = list.optJSONObject(i);
                    Room room = Room.parseRoom(jsonObject);
                    if ( room == null )
                        continue;

                    // The first special room ends the scan, and rooms after it are not read;
                    // refreshThumbs shows the special room even if roomList already holds earlier
                    // entries.
                    if ( room.roomType == RoomType.Special){
                        specialRoom = room;
                        break;
                    }

                    if (room.hasActivePerformance()) {
                        // Own rooms, open rooms, and lock type 2 rooms whose owner passes the friend check
                        boolean canJoin;
                        // Example: a lockType 1 room owned by someone else is dropped even when
                        // the owner is a friend; other users' rooms get through only with lockType
                        // 0, or with lockType 2 for friends.
                        if (room.ownerId == app.getLoginUser().getIdNumber()
                                || (room.lockType == 0)
                                || (room.lockType == 2 && app.getLoginUser().isFriendId(room.ownerId))) {
                            canJoin = true;
                        } else {
                            canJoin = false;
                        }

                        if ( canJoin )
                            roomList.add(room);
                    }

                    // Stops once the four slots are full; for example, six joinable rooms keep
                    // only the first four in response order, and rooms without an active
                    // performance do not count.
                    if ( roomList.size() >= thumbViews.length)
                        break;
                }
            }

            runOnUi(new Runnable() {
                @Override
                public void run() {
                    refreshThumbs();
                    // startRefreshTimer returns early when a timer already exists, so calling it
                    // here after onResume has started one does not add a second.
                    startRefreshTimer();
                }
            });
        }
    }

    public void startRefreshTimer(){
        // Only one timer exists at a time; stopRefreshTimer must null it before a new one can
        // start.
        if ( refreshTimer != null )
            return;

        refreshTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.post(refreshTask);
            }
        };
        long period = 5 * 1000;
        // The first tick comes after 5 s and then every 5 s. Each tick posts refreshTask through
        // handler, because a TimerTask runs on the Timer's own thread.
        refreshTimer.scheduleAtFixedRate(task, period, period);
    }

    public void stopRefreshTimer(){
        if ( refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Redraws from the stored roomList and specialRoom; the list changes only when a new
            // lobby_enter response is handled.
            refreshThumbs();
        }
    };

    private void onThumbClick(int index){
        // Ignores taps on a slot whose room is no longer in roomList since the slot was drawn.
        if (index < 0 || index >= roomList.size() )
            return;

        Room room = roomList.get(index);
        openRoom(room.roomId);
    }
}
