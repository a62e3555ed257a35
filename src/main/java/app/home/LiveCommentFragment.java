/*
 * Shows a live room's comments in a RecyclerView and reacts to them. Four socket events (comment,
 * warning, emotion and comment removal) are parsed into notices, handed to runOnUi and applied to
 * the adapter. onRowClick opens a per-user menu whose choices lead to a chip purchase dialog, the
 * profile or report screen, hiding, or a block API call. Deletes and kicks go out over the socket
 * and return through RemoveAck and KickAck. Chip notices wait in pendingChips and are shown
 * strictly in order once their shop item and icon are loaded. A banner ad loads on resume for
 * non-premium users and refreshes through a handler runnable that onPause cancels.
 */
package app.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.five_corp.ad.CreativeType;
import com.five_corp.ad.FiveAdCustomLayout;
import com.five_corp.ad.FiveAdInterface;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import app.live.BroadcastState;
import app.live.SocketManager;
import app.net.JsonClient;
import app.net.SignedHttpTask;
import app.ad.listener.FiveAdLogListener;
import app.ui2.ItemSpacingDecoration;
import app.dialog.BuyItemDialog;
import app.dialog.CloudAlertDialog;
import app.fragment.live.UserActionFragment;
import app.ui.list.LiveCommentListAdapter;
import app.model.ChatData;
import app.model.UserProfile;
import app.model.RoomEvent;
import app.model.RoomType2;
import app.model.UserAction;
import app.model.user.ChipNotice;
import app.model.user.CommentNotice;
import app.model.user.EmotionNotice;
import app.model.user.TextNotice;
import app.model.user.User;
import app.model.user.UserEvent;
import app.model.user.UserMessageNotice;
import app.model2.CancelHandle;
import app.model2.ShopItem;

import app.log.AndroidUtils;
import app.log.CommonUtils;
import app.log2.Logger;
import app.log.SafeJsonObject;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.ProfilePartnerActivity;
import yudo.work.saitosan.activity.ReportActivity;
import yudo.work.saitosan.adapter.CommandListAdapter;

/**
 * Subclasses supply shouldShowComments. The fragment itself receives row and delete taps from the
 * adapter, which is registered with this instance as its CommentActionListener.
 */
public abstract class LiveCommentFragment extends UserActionFragment implements LiveCommentListAdapter.CommentActionListener {

    public RecyclerView recycler;
    public LiveCommentListAdapter adapter;
    public LinearLayout adsLayout;
    public ImageButton closeTopButton;
    public ImageButton closeBottomButton;
    /**
     * Last socket passed to connectSocket. It is compared by identity so the same socket does not
     * get its listeners registered twice.
     */
    public Socket socket;
    /**
     * Set when a delete request is emitted and cleared by RemoveAck when the reply arrives.
     * onDeleteClick ignores taps in between, so at most one server delete is in flight.
     */
    public boolean removing;
    // Set by updateAdVisibility for non-chat rooms, which use the bottom close button.
    private boolean useBottomCloseButton;
    // True while fetchChipItems waits for the shop items.
    private boolean fetchingItems;

    /**
     * Shop items from the latest successful fetchChipItems, cleared and refilled on each fetch and
     * searched by chipId.
     */
    public ArrayList<ShopItem> chipItems;
    /**
     * Holds one ChatData per chipId, created on the first icon load. An entry can exist with a
     * null bitmap until its download decodes.
     */
    public ArrayList<ChatData> chipIcons;
    /**
     * FIFO queue of chip notices. showNextChip only ever works on index 0.
     */
    public ArrayList<CommentNotice> pendingChips;
    public CancelHandle loadingTask;

    /**
     * Passed to the adapter constructor in onActivityCreated.
     */
    public abstract boolean shouldShowComments();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here rather than in onCreateView so they exist before any socket event or
        // queueChip, and survive view recreation.
        chipItems = new ArrayList<>();
        chipIcons = new ArrayList<>();
        pendingChips = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_live_comment_list, container, false);

        recycler = rootView.findViewById(R.id.Recycler_View);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recycler.setLayoutManager(layoutManager);
        // Both spacing arguments are 4 dp converted to pixels for the current display density.
        recycler.addItemDecoration(new ItemSpacingDecoration(
                AndroidUtils.dpToPx(getContext(), 4),
                AndroidUtils.dpToPx(getContext(), 4)
        ));

        adsLayout = rootView.findViewById(R.id.Layout_Ads);
        closeTopButton = rootView.findViewById(R.id.Button_CloseAd_Top);
        // Closing only hides the views. A refresh that is already scheduled can still load and
        // show a new ad.
        closeTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAdViews();
            }
        });
        closeBottomButton = rootView.findViewById(R.id.Button_CloseAd_Bottom);
        closeBottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAdViews();
            }
        });
        // Ads start hidden, and onAdLoaded makes them visible once an ad arrives.
        hideAdViews();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is built here, after the view exists. Every socket listener writes into it,
        // so the socket is connected below only after this line.
        adapter = new LiveCommentListAdapter(getActivity(), shouldShowComments(), new User(app.getLoginUser()));
        // Users the login user has already blocked are hidden before any comment arrives.
        for (String userId : app.getLoginUser().getBlockedIds()) {
            adapter.hideUser(userId);
        }
        adapter.setListener(this);
        recycler.setAdapter(adapter);
        // The adapter receives the same list instance that loadChipIcon fills.
        adapter.setChipImages(chipIcons);

        // When no socket is connected yet, no listeners are registered here, and connectSocket has
        // to be called once a socket exists.
        if (SocketManager.isConnected()) {
            connectSocket(SocketManager.getInstance().getSocket());
        }
    }

    public void connectSocket(Socket socket) {
        // A null socket is ignored, and a repeat call with the same socket returns early, so each
        // listener is added once per socket.
        if (socket == null || this.socket == socket) {
            return;
        }

        this.socket = socket;
        this.socket.on("room_comment", onRoomCommentListener);
        this.socket.on("room_warning", onRoomWarningListener);
        this.socket.on("room_emotion", onRoomEmotionListener);
        this.socket.on("room_remove_comment", onRoomRemoveListener);
    }

    @Override
    public void onDestroy() {
        // Listeners are removed from SocketManager's current socket, each matched by the same
        // listener instance that was passed to on.
        Socket socket = SocketManager.getInstance().getSocket();
        if (socket != null) {
            socket.off("room_comment", onRoomCommentListener);
            socket.off("room_warning", onRoomWarningListener);
            socket.off("room_emotion", onRoomEmotionListener);
            socket.off("room_remove_comment", onRoomRemoveListener);
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a pending ad refresh. onResume starts loading again through loadAd.
        handler.removeCallbacks(refreshAdRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadAd();
    }

    public final void loadAd() {
        // Premium users never get an ad view or a refresh.
        if (app.isPremium()) {
            return;
        }

        View view = getView();
        if (view == null || view.getWidth() == 0) {
            // The ad width depends on the view, so wait until it has been laid out
            scheduleAdRefresh(100);
        } else {
            // The ad is sized to the fragment's current width in pixels, so a view 1080 px wide
            // yields an ad 1080 px wide.
            FiveAdCustomLayout adView = new FiveAdCustomLayout(getActivity(), "YOUR_FIVE_SLOT_ID", view.getWidth());
            adView.setListener(new FiveAdLogListener() {
                @Override
                public void onAdLoaded(FiveAdInterface fiveAdInterface) {
                    super.onAdLoaded(fiveAdInterface);

                    // The load can finish after the fragment paused or detached. In that case no
                    // view is touched and no refresh is scheduled, since onResume calls loadAd
                    // again.
                    if (!isAdded() || !isResumed()) {
                        return;
                    }

                    // The top close button is the default; non-chat rooms keep the bottom one
                    // chosen by updateAdVisibility.
                    closeTopButton.setVisibility(useBottomCloseButton ? View.GONE : View.VISIBLE);
                    closeBottomButton.setVisibility(useBottomCloseButton ? View.VISIBLE : View.GONE);
                    // Removes any previous ad view so only the newest one is inside the strip.
                    adsLayout.removeAllViews();
                    adsLayout.setVisibility(View.VISIBLE);
                    adsLayout.addView(adView);

                    // Only image creatives refresh every 30 seconds. Other types stay until the
                    // next resume or a failed load.
                    if (fiveAdInterface.getCreativeType() == CreativeType.IMAGE) {
                        scheduleAdRefresh(30 * 1000);
                    }
                }

                @Override
                public void onAdFailed(FiveAdInterface fiveAdInterface) {
                    // A failed load retries after 15 seconds, and scheduleAdRefresh drops the
                    // retry if the fragment is no longer resumed.
                    scheduleAdRefresh(15 * 1000);
                }
            });
            adView.c();
        }
    }

    /**
     * Advances the head of the queue by one step: fetch the shop items, load the icon, or show the
     * chip. Each async completion that readies a piece calls back here, so chips appear in arrival
     * order. For example, a chip notice with chipId 5 first triggers a fetch. Once an item with
     * chipId 5 exists, its icon is loaded, and only then is the chip added.
     */
    public final void showNextChip() {
        // While the fragment is not in front, queued chips stay put. The next queueChip, or a
        // fetch or icon completion, resumes them; onResume does not.
        if (!isAdded() || !isResumed() || pendingChips.size() == 0) {
            return;
        }
        CommentNotice comment = pendingChips.get(0);
        ShopItem item = findChipItem(comment.chipId);
        if (item == null) {
            // fetchChipItems ignores this call while a fetch is running, so repeated calls do not
            // stack requests.
            fetchChipItems(comment.chipId);
        } else {
            ChatData chipIcon = findChipIcon(comment.chipId);
            // An icon entry without a bitmap starts a new download each time this branch is
            // reached.
            if (chipIcon == null || chipIcon.receivedIconBitmap == null) {
                loadChipIcon(item);
            } else {
                // A notice leaves the queue only here or when fetchChipItems drops it. After one
                // chip is shown, the next waits for a later call instead of being handled in this
                // one.
                pendingChips.remove(0);
                // Both lists are passed before adding, so the adapter can find the item and bitmap
                // for this chipId.
                adapter.setChipItems(chipItems);
                adapter.setChipImages(chipIcons);
                adapter.addChip(comment);
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    public final void sendNiceChip(UserEvent event) {
        // Only text comments can receive a chip.
        if (!(event instanceof TextNotice)) {
            return;
        }

        BroadcastState bs = BroadcastState.getInstance();
        // Requires an active broadcast, meaning a known broadcaster and a positive stream id.
        if (bs.broadcaster == null || bs.streamId <= 0) {
            return;
        }

        TextNotice msg = (TextNotice) event;
        JSONObject json = new JSONObject();
        try {
            // Identifies the commenter, the broadcast and the comment for the purchase dialog.
            json.put("user_id", msg.userId);
            json.put("broadcast_id", bs.streamId);
            json.put("comment_id", msg.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Globals.viewType = Globals.ViewType.LIVE_CHIP;
        // Uses the same item value, 103, that fetchChipItems requests.
        BuyItemDialog dialog = BuyItemDialog.newInstance(103, json);
        dialog.showDialog(getFragmentManager(), BuyItemDialog.class.toString());
        dialog.setPurchaseListener(new BuyItemDialog.PurchaseListener() {
            @Override
            public void onPurchased(ShopItem shopItem) {
            }
        });
    }

    public void updateAdVisibility(RoomType2 roomType) {
        // The ad views are hidden outright. loadAd also returns early for premium users, so they
        // stay hidden.
        if (app.isPremium()) {
            adsLayout.setVisibility(View.GONE);
            closeTopButton.setVisibility(View.GONE);
            closeBottomButton.setVisibility(View.GONE);
        }
        else {
            RelativeLayout.LayoutParams adsParams = (RelativeLayout.LayoutParams) adsLayout.getLayoutParams();
            RelativeLayout.LayoutParams recyclerParams = (RelativeLayout.LayoutParams) recycler.getLayoutParams();

            adsLayout.setVisibility(View.VISIBLE);
            // Chat rooms move the ad strip to the bottom and put the list above it, replacing the
            // list's BELOW rule. The top close button stays the one used.
            if (roomType == RoomType2.ChatRoom) {
                adsParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                adsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                useBottomCloseButton = false;

                recyclerParams.removeRule(RelativeLayout.BELOW);
                recyclerParams.addRule(RelativeLayout.ABOVE, R.id.Layout_Ads);
            }
            else {
                // Other rooms keep their layout rules and switch to the bottom close button. The
                // flag makes later onAdLoaded calls keep this choice.
                useBottomCloseButton = true;
                closeTopButton.setVisibility(View.GONE);
                closeBottomButton.setVisibility(View.VISIBLE);
            }
        }
    }

    public void reloadComments() {
        // Does nothing until onActivityCreated has built the adapter.
        if (adapter != null) {
            adapter.sortItems();
        }
    }

    /**
     * New items go to the front through prependItem, followed by a full redraw.
     */
    public void addComment(ChipNotice notice) {
        adapter.prependItem(notice);
        adapter.notifyDataSetChanged();
    }

    public void onRoomComment(TextNotice notice) {
        // The count goes up before the notice reaches the adapter, whether or not the adapter then
        // shows it.
        BroadcastState.getInstance().commentCount++;

        if (notice.text != null) {
            // CRLF becomes LF first so each line break turns into a single space. For example,
            // "a\r\nb" gives "a b", not "a  b".
            notice.text = notice.text.replaceAll("\r\n", "\n");
            notice.text = notice.text.replaceAll("\n", " ");
        }
        adapter.prependItem(notice);
        adapter.notifyDataSetChanged();
    }

    public void addEmotion(UserEvent event) {
        adapter.prependItem(event);
        adapter.notifyDataSetChanged();
    }

    public void addWarning(UserMessageNotice notice) {
        adapter.prependItem(notice);
        adapter.notifyDataSetChanged();
    }

    public final void startBlock(final String userId) {
        // Only one API request runs at a time, and a tap while pendingRequest is set is ignored.
        if (pendingRequest != null) {
            return;
        }

        setProgressVisibility(View.VISIBLE);
        // block_user_add receives the target id under "uid".
        pendingRequest = app.getApiClient().newApiCall(handler, "block_user_add");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onError() {
                if (!LiveCommentFragment.this.isAdded()) {
                    return;
                }
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                // A network failure passes a null reason, which handleBlockResult shows as a network error.
                handleBlockResult(userId, null);
            }

            @Override
            public void onFailure(JSONObject json) {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                // The server's reason code is mapped to a message by handleBlockResult, and a
                // missing reason becomes null.
                handleBlockResult(userId, json.optString("reason", null));
            }

            @Override
            public void onSuccess(JSONObject json) {
                pendingRequest = null;
                // The block is recorded on the login user even if the fragment has detached. Only
                // the dialog and the list update need it attached.
                app.getLoginUser().addBlocked(userId);

                if (LiveCommentFragment.this.isAdded()) {
                    setProgressVisibility(View.GONE);
                    showOkDialog(getString(R.string.block_success));
                    removeUserFromList(userId);
                }
            }

            @Override
            public void onCancel() {
            }
        });
        pendingRequest.putString("uid", userId);
        pendingRequest.execute(false);
    }

    public final void confirmBlock(final String userId) {
        // Only users known to the broadcast state can be blocked. An unknown id returns without a
        // dialog.
        User user = BroadcastState.getInstance().findUser(userId);
        if (user == null) {
            return;
        }

        // An empty or missing name falls back to the no-name string in the question.
        String name = CommonUtils.isNotEmpty(user.name) ? user.name : getString(R.string.name_noname);
        String message = String.format(getString(R.string.block_quest), name);
        CloudAlertDialog dialog = CloudAlertDialog.configure(new CloudAlertDialog(),
                null, message, getString(R.string.yes), getString(R.string.no));

        dialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes starts the block request.
                startBlock(userId);
            }
        });
        dialog.showDialog(getFragmentManager(), null);
    }

    /**
     * Same confirmation flow as confirmBlock, but Yes calls kickUser with the caller's callback.
     */
    public void confirmKickout(final String userId, final ResultCallback callback) {
        User user = BroadcastState.getInstance().findUser(userId);
        if (user == null) {
            return;
        }

        String name = CommonUtils.isNotEmpty(user.name) ? user.name : getString(R.string.name_noname);
        String message = String.format(getString(R.string.kickout_user_confirm_title), name);
        CloudAlertDialog dialog = CloudAlertDialog.configure(new CloudAlertDialog(),
                null, message, getString(R.string.yes), getString(R.string.no));

        dialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                kickUser(userId, callback);
            }
        });
        dialog.showDialog(getFragmentManager(), null);
    }

    public void kickUser(String userId, ResultCallback callback) {
        // Without a connected socket the kick is dropped and the callback is never called.
        if (!SocketManager.isConnected()) {
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("user_id", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Logger.debug(tag, "emit ACTION_ROOM_KICK_USER");
        // The server reply comes back through KickAck, which posts it to handleKickResult together
        // with this user id and callback.
        SocketManager.getInstance().getSocket().emit("room_kick_user", json, new KickAck(this, userId, callback));
    }

    public final void handleKickResult(String userId, String data, ResultCallback callback) {
        // With no callback, the reply is ignored.
        if (callback == null) {
            return;
        }

        // A reply of {"ok":true} succeeds. {"ok":false,"error":{"msg":"x"}} passes "x" to onError,
        // and a reply without an error object passes an empty string.
        JSONObject root = SafeJsonObject.fromString(data);
        if (root.optBoolean("ok")) {
            callback.onSuccess(userId);
        } else {
            JSONObject error = root.optJSONObject("error");
            String msg = error != null ? error.optString("msg") : "";
            callback.onError(msg);
        }
    }

    /**
     * Receives a kick's outcome from handleKickResult. For each reply that reaches it with a
     * callback set, exactly one of the two methods is called.
     */
    public interface ResultCallback {
        void onSuccess(String userId);
        void onError(String reason);
    }

    public void handleBlockResult(String userId, String reason) {
        if (!isAdded()) {
            return;
        }

        // A null or empty reason, and any code not matched below, shows the network error dialog.
        if (reason == null || reason.isEmpty()) {
            showNetworkErrorDialog(null);
        } else if (reason.compareTo("ALREADY_BLOCK") == 0) {
            showOkDialog(getString(R.string.block_error_already_block));
            app.getLoginUser().addBlocked(userId);
            removeUserFromList(userId);
        } else if (reason.compareTo("OVER_BLOCK_LIMIT") == 0) {
            showOkDialog(getString(R.string.block_error_over_block_limit));
        } else if (reason.compareTo("CANT_BLOCK_SELF") == 0) {
            showOkDialog(getString(R.string.block_cant_block_self));
        } else if (reason.compareTo("CANT_BLOCK_SAIZO") == 0) {
            showOkDialog(getString(R.string.block_cant_block_saizo));
        } else {
            showNetworkErrorDialog(null);
        }
    }

    @Override
    public void onRowClick(UserEvent event) {
        if (!isAdded()) {
            return;
        }
        if (event == null) {
            return;
        }
        // Warnings, rows from user id "1" and the login user's own rows open no menu.
        if (event instanceof UserMessageNotice) {
            return;
        }
        if ("1".equals(event.userId)) {
            return;
        }
        UserProfile self = app.getLoginUser();
        if (self != null && self.id.equals(event.userId)) {
            return;
        }
        
        ArrayList<UserAction> actions;
        // Text comments and room events get the menu from buildMenuItems. Chips and emotions only
        // offer profile and cancel, and any other event type gets no menu.
        if (event instanceof TextNotice || event instanceof RoomEvent) {
            actions = buildMenuItems(event);
        } else if (event instanceof ChipNotice || event instanceof EmotionNotice) {
            actions = new ArrayList<>();
            actions.add(new UserAction(UserAction.ActionType.ShowProfile, getString(R.string.ac_comment_show_profile)));
            actions.add(new UserAction(UserAction.ActionType.Cancel, getString(R.string.cancel)));
        } else {
            return;
        }

        // The title falls back to the no-name string when the user is not in the broadcast state.
        User user = BroadcastState.getInstance().findUser(event.userId);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(user != null ? user.name : getString(R.string.name_noname));

        ArrayAdapter<UserAction> adapter = new CommandListAdapter(getActivity());
        adapter.addAll(actions);
        // The tapped index maps back into the same actions list that filled the adapter.
        builder.setAdapter(adapter, (dialog, which) -> onCommandSelected(actions, event, dialog, which));
        builder.create().show();
    }

    @Override
    public void onDeleteClick(UserEvent event) {
        // Only one server delete runs at a time.
        if (removing) {
            return;
        }
        // Without a connection nothing happens, not even a local removal.
        if (!SocketManager.isConnected()) {
            return;
        }

        // Only text comments can be deleted, and other events are ignored.
        if (event instanceof TextNotice) {
            TextNotice comment = (TextNotice) event;
            // With commentCapacity 50, a comment at index 3 goes to the server. One at index 60,
            // or one not found (-1), is only removed locally.
            int index = adapter.findTextCommentIndex(comment.id);
            // Only comments within the broadcast's limit are removed through the server
            if (index != -1 && index < BroadcastState.getInstance().commentCapacity) {
                removing = true;
                JSONObject json = new JSONObject();
                try {
                    // The server receives the comment id as a string.
                    json.put("comment_id", String.valueOf(comment.id));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Logger.debug(tag, "emit ACTION_ROOM_REMOVE_COMMENT: " + json.toString());
                SocketManager.getInstance().getSocket().emit("room_remove_comment", json, new RemoveAck(this, comment));
            } else {
                // The same removed-comment dialog is shown as for a server delete.
                removeCommentWithToast(comment.id);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 0: partner profile, 1: comment report
            case 0:
            case 1:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    if (data.hasExtra("KEY_BLOCKED_USER_ID")) {
                        // A positive int id sent back by either screen hides that user. A missing
                        // extra reads as 0 and is ignored.
                        int userId = data.getIntExtra("KEY_BLOCKED_USER_ID", 0);
                        if (userId > 0) {
                            removeUserFromList(String.valueOf(userId));
                        }
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    public final void removeCommentWithToast(int id) {
        removeCommentLocally(id);
        showOkDialog(getString(R.string.ac_removed_comment));
    }

    public final void onRemoveCommentResult(int commentId, String data) {
        // Uses the same reply shape as kicks. If ok is true the comment is removed locally;
        // otherwise error.msg is shown, or a generic message when it is missing or empty.
        JSONObject root = SafeJsonObject.fromString(data);
        if (root.optBoolean("ok")) {
            removeCommentLocally(commentId);
            showOkDialog(getString(R.string.ac_removed_comment));
        } else {
            String msg = null;
            if (root.has("error")) {
                msg = root.optJSONObject("error").optString("msg");
            }
            showOkDialog(CommonUtils.isEmpty(msg) ? getString(R.string.error_common_message) : msg);
        }
    }

    public void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }

    public void onDataReady() {
    }

    public void removeUserFromList(String userId) {
        // The user's rows are hidden through the adapter, which is also how the blocked ids are
        // applied in onActivityCreated.
        adapter.hideUser(userId);
        adapter.notifyDataSetChanged();
    }

    public void queueChip(CommentNotice notice) {
        // Appends and then tries to advance. If another chip is ahead, this one waits its turn.
        pendingChips.add(notice);
        showNextChip();
    }

    public final void removeCommentLocally(int commentId) {
        // Redraws only when the adapter reports that the comment was found and removed.
        if (adapter.removeUserComment(commentId)) {
            adapter.notifyDataSetChanged();
        }
    }

    public final void fetchChipItems(final int chipId) {
        // Only one fetch runs at a time. Calls during a fetch return and rely on the running fetch
        // calling showNextChip when it ends.
        if (fetchingItems) {
            return;
        }
        fetchingItems = true;
        ShopItem.fetchItem(app.getApiClient(), handler, 103, null, new ShopItem.ItemsCallback() {
            @Override
            public void onItems(ShopItem[] items) {
                loadingTask = null;
                fetchingItems = false;
                // Fetched items replace the previous ones, and the queue is retried with them.
                chipItems.clear();
                chipItems.addAll(Arrays.asList(items));
                // A chip absent from the shop items can never be shown, so its notice is dropped.
                if (findChipItem(chipId) == null && !pendingChips.isEmpty()
                        && pendingChips.get(0).chipId == chipId) {
                    pendingChips.remove(0);
                }
                // For example, with a queue of [chip 5, chip 7] where 5 is missing from the
                // fetched items, chip 5 is dropped and this call moves on to chip 7.
                showNextChip();
            }

            @Override
            public void onError(JSONObject errors) {
                // On error the head stays queued, and the next queueChip starts a new fetch.
                loadingTask = null;
                fetchingItems = false;
            }
        });
    }

    /**
     * Linear scan that returns the first item with a matching chipId, or null.
     */
    public final ShopItem findChipItem(int chipId) {
        for (int i = 0; i < chipItems.size(); i++) {
            ShopItem item = chipItems.get(i);
            if (item.chipId == chipId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Linear scan that returns the first icon entry with a matching chipId, or null.
     */
    public final ChatData findChipIcon(int chipId) {
        for (int i = 0; i < chipIcons.size(); i++) {
            ChatData chip = chipIcons.get(i);
            if (chip.chipId == chipId) {
                return chip;
            }
        }
        return null;
    }

    public final void loadChipIcon(ShopItem item) {
        ChatData chipIcon = findChipIcon(item.chipId);
        // The entry is created up front because the download URL comes from a ChatData built from
        // the item.
        if (chipIcon == null) {
            chipIcon = new ChatData(item);
            chipIcons.add(chipIcon);
        }

        SignedHttpTask task = new SignedHttpTask(handler);
        task.setUrl(chipIcon.receivedIcon);
        task.setCallback(new SignedHttpTask.ResponseCallback(null) {
            @Override
            public void handleResponse(byte[] data) {
                // Null data, bytes that cannot be decoded, a failure or a cancel leave the queue
                // head in place until another refresh happens.
                if (data != null) {
                    // The entry is looked up again by chipId, and a new one is added if none is
                    // found, before the bitmap is stored.
                    ChatData chatData = findChipIcon(item.chipId);
                    if (chatData == null) {
                        chatData = new ChatData(item);
                        chipIcons.add(chatData);
                    }
                    chatData.receivedIconBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (chatData.receivedIconBitmap != null) {
                        // Only a decoded bitmap advances the queue.
                        showNextChip();
                    }
                }
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError() {
            }
        });
        task.execute(true);
    }

    public ArrayList<UserAction> buildMenuItems(UserEvent event) {
        // A text comment yields SendNiceChip, ShowProfile, Report, Hide, Block and Cancel. A room
        // event yields ShowProfile, Block and Cancel.
        boolean isComment = event instanceof TextNotice;
        ArrayList<UserAction> actions = new ArrayList<>();
        if (isComment) {
            actions.add(new UserAction(UserAction.ActionType.SendNiceChip, getString(R.string.ac_comment_send_nice_chip)));
        }
        actions.add(new UserAction(UserAction.ActionType.ShowProfile, getString(R.string.ac_comment_show_profile)));
        if (isComment) {
            actions.add(new UserAction(UserAction.ActionType.Report, getString(R.string.ac_comment_report)));
            boolean showing = adapter.isUserVisible(event.userId);
            // The Hide entry's label switches to the show text when the user is already hidden.
            actions.add(new UserAction(UserAction.ActionType.Hide, getString(showing ? R.string.ac_comment_hide : R.string.ac_comment_show)));
        }
        actions.add(new UserAction(UserAction.ActionType.Block, getString(R.string.block_start)));
        actions.add(new UserAction(UserAction.ActionType.Cancel, getString(R.string.cancel)));
        return actions;
    }

    public void handleCommentAction(UserAction action, UserEvent event) {
        // Events without a user id are ignored for every action.
        if (event == null || CommonUtils.isEmpty(event.userId)) {
            return;
        }

        switch (action.type) {
            case SendNiceChip:
                sendNiceChip(event);
                break;
            case ShowProfile:
                openProfile2(event.userId);
                break;
            case Block:
                confirmBlock(event.userId);
                break;
            case Report:
                if (event instanceof TextNotice) {
                    TextNotice msg = (TextNotice) event;
                    Intent intent = ReportActivity.createBroadcastCommentReportIntent(getActivity(), event.userId, msg.id);
                    // Request code 1 lets onActivityResult hide a user who was blocked from the
                    // report screen.
                    startActivityForResult(intent, 1);
                }
                break;
            case Hide:
                if (event instanceof TextNotice) {
                    // Redraws only when toggleHiddenUser reports a change.
                    if (adapter.toggleHiddenUser(event.userId)) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void onCommandSelected(ArrayList<UserAction> actions, UserEvent event, DialogInterface dialog, int which) {
        handleCommentAction(actions.get(which), event);
    }

    public final void openProfile2(String userId) {
        Intent intent = ProfilePartnerActivity.createUserIntent(getActivity(), userId);
        // Request code 0 lets onActivityResult hide a user who was blocked on the profile screen.
        startActivityForResult(intent, 0);
    }

    public final void hideAdViews() {
        // The loaded ad view stays inside adsLayout until the next onAdLoaded replaces it.
        adsLayout.setVisibility(View.GONE);
        closeTopButton.setVisibility(View.GONE);
        closeBottomButton.setVisibility(View.GONE);
    }

    /**
     * Reloads only while the fragment is attached and resumed. onPause also removes it from the
     * handler.
     */
    public final Runnable refreshAdRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAdded() || !isResumed()) {
                return;
            }
            loadAd();
        }
    };

    /**
     * Replaces any pending refresh, so at most one is queued. For example, scheduling 15000 ms
     * while a 30000 ms refresh is pending keeps only the new one.
     */
    public final void scheduleAdRefresh(int timeout) {
        if (!isAdded() || !isResumed()) {
            return;
        }
        handler.removeCallbacks(refreshAdRunnable);
        handler.postDelayed(refreshAdRunnable, timeout);
    }

    // Gives the socket acknowledgement handlers access to inherited members
    String getLogTag() {
        return tag;
    }

    void postToUi(Runnable runnable) {
        runOnUi(runnable);
    }

    /**
     * Each listener turns the string form of args[0] into a notice before posting, so only the
     * finished object is passed to runOnUi. The debug log may run before the UI work.
     */
    public final Emitter.Listener onRoomCommentListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            String data = args[0].toString();
            JSONObject root = SafeJsonObject.fromString(data);
            final TextNotice value = new TextNotice(root);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    // onRoomComment applies the comment counter and the line-break cleanup before
                    // prepending.
                    onRoomComment(value);
                }
            });
            Logger.debug(tag, "_onRoomComment: " + data);
        }
    };

    /**
     * Warnings become UserMessageNotice rows, which onRowClick ignores.
     */
    public Emitter.Listener onRoomWarningListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            String data = args[0].toString();

            JSONObject json = SafeJsonObject.fromString(data);
            final UserMessageNotice warning = new UserMessageNotice(json);

            runOnUi(new Runnable() {
                @Override
                public void run() {
                    addWarning(warning);
                }
            });
            Logger.debug(tag, "_onRoomWarning: " + data);
        }
    };

    /**
     * Emotion rows only get the profile and cancel menu in onRowClick.
     */
    public Emitter.Listener onRoomEmotionListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            String data = args[0].toString();

            JSONObject json = SafeJsonObject.fromString(data);
            final EmotionNotice emotion = new EmotionNotice(json);

            runOnUi(new Runnable() {
                @Override
                public void run() {
                    addEmotion(emotion);
                }
            });
            Logger.debug(tag, "_onRoomEmotion: " + data);
        }
    };

    public Emitter.Listener onRoomRemoveListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            String data = args[0].toString();
            final JSONObject root = SafeJsonObject.fromString(data);
            // A missing or non-numeric id gives 0 from optInt, and removeCommentLocally then only
            // redraws if the adapter reports a removal.
            final int commentId = root.optInt("id");

            runOnUi(new Runnable() {
                @Override
                public void run() {
                    removeCommentLocally(commentId);
                }
            });
            Logger.debug(tag, "_onRoomRemoveComment: " + data);
        }
    };
}
