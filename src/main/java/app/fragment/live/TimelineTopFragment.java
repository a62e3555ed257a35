/*
 * Runs the live timeline screen: a paged post list with a notes row on top, and a composer that
 * sends a comment with an optional emotion. On creation it chains three requests: related users,
 * then the emotion catalogue, then the first timeline page. The single pendingRequest slot (null
 * when idle) gates every network call, so any request started while another is in flight is
 * dropped. Each callback clears that slot before anything else, which lets the next step of the
 * chain, a reload or a load-more run. Scrolling near the end pulls the next page, and a shared
 * shout-visibility event clears and rebuilds the list.
 */
package app.fragment.live;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.events.EventBus;
import app.log.CommonUtils;
import app.net.JsonClient;
import app.model.GiftItem;
import app.model.TimelinePost;
import app.model.TimelineReaction;
import app.dialog.BuyItemDialog2;
import app.ad.listener.CompleteListener;
import app.ui.LineLimitWatcher;
import j.a.f.g.paging.OffsetPaging;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.ReportActivity;
import yudo.work.saitosan.activity.TimelineNotesActivity;
import yudo.work.saitosan.activity.TimelinePostActivity;
import yudo.work.saitosan.activity.TimelineTopActivity;
import yudo.work.saitosan.adapter.TimelinePostListAdapter;
import yudo.work.saitosan.view.TimelineSelectableEmotionsListView;

public class TimelineTopFragment extends TimelinePostBaseFragment
        implements AbsListView.OnScrollListener, TimelinePostListAdapter.PostActionListener, AdapterView.OnItemLongClickListener,
        TimelineSelectableEmotionsListView.EmotionSelectListener, EventBus.Subscriber, AdapterView.OnItemClickListener {
    /**
     * Picasso instance taken in onCreate; it loads the selected emotion's icon into the preview.
     */
    private Picasso requestManager;

    private SwipeRefreshLayout swipeRefresh;
    /**
     * Built in onCreateView; every load, delete, block and refresh updates this adapter and then
     * calls notifyDataSetChanged.
     */
    private TimelinePostListAdapter postAdapter;

    private TimelineSelectableEmotionsListView emotionList;
    private EditText commentInput;
    private ImageButton sendButton;
    private ImageView selectedEmotionImage;

    /**
     * Emotion chosen for the next comment, or null for none; refreshEmotionPreview shows it, and
     * postComment clears it after a successful send.
     */
    private GiftItem selectedEmotion;
    private ImageButton emotionButton;

    /**
     * Paging state from the last timeline response; it is replaced on every success and is null
     * until the first page arrives.
     */
    private OffsetPaging pagination;

    /**
     * Copy of the "KEY_TIMELINE_SHOW_SHOUT" preference, sent as the "shout" flag; onEvent compares
     * against it to detect a real change.
     */
    private boolean showShout;

    /**
     * Set only after the emotion catalogue arrives; until then the emotion button and preview
     * clicks do nothing.
     */
    private boolean emotionsLoaded;

    @Override
    public void onEmotionSelected(GiftItem emotion) {
        // The preview must be refreshed here because the composer shows either the plain button or
        // this emotion's icon.
        selectedEmotion = emotion;
        refreshEmotionPreview();
    }

    @Override
    public void onCommentClick(int position) {
        // The picker is closed first so it does not remain open over the screen being left.
        emotionList.hide();

        // A missing row returns null, and the method then exits without opening anything.
        TimelinePost post = (TimelineReaction)postAdapter.getItem(position);
        if(post == null){
            return;
        }

        Intent intent = TimelinePostActivity.createIntent(getActivity(), post.postId);
        startActivity(intent);
    }

    @Override
    public void onPostDeleted(int position) {
        postAdapter.removePost(position);
        postAdapter.notifyDataSetChanged();
    }

    /**
     * Offset 0 with the progress indicator; used at start-up, after posting and after the shout
     * setting changes.
     */
    private void reloadTimelineTop(){
        loadTimeline(0, true);
    }

    /**
     * Asks for the next page only when a page has loaded and reports hasNext; endOffset() supplies
     * the offset where that page stopped.
     */
    private void loadMoreTimeline(){
        if(pagination!=null && pagination.hasNext){
            loadTimeline(pagination.endOffset(), false);
        }
    }

    private void loadEmotions(){
        // Skipped while another request is in flight; at start-up this runs only after the
        // related-users call has cleared the slot.
        if(pendingRequest != null){
            return;
        }

        setProgressVisibility(View.VISIBLE);

        String key = "timeline_emotions";
        pendingRequest = app.getApiClient().newApiCall(handler, key);
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onError() {
                pendingRequest = null;
                setProgressVisibility(View.GONE);

                showNetworkErrorDialog(null);
            }

            @Override
            public void onCancel() {
                pendingRequest = null;
            }

            @Override
            public void onSuccess(JSONObject json) {
                // Progress is left visible on success because reloadTimelineTop shows it again and
                // hides it when the timeline arrives.
                pendingRequest = null;

                Resources resources = getResources();
                ArrayList<GiftItem> items = new ArrayList<>();

                JSONObject data = json.optJSONObject("data");
                JSONArray array = data.optJSONArray("emotions");
                if(array!=null){
                    // リストに格納
                    for(int i=0;i<array.length();i++){
                        JSONObject jsonObject = array.optJSONObject(i);
                        // Entries that are not JSON objects are skipped, so the picker only
                        // receives parsed items.
                        if(jsonObject==null){
                            continue;
                        }

                        GiftItem item = new GiftItem(resources, jsonObject);
                        items.add(item);
                    }
                }

                emotionList.setEmotionDatas(items);

                // The flag is set before the timeline reload, so the picker can open while the
                // first page is still loading.
                emotionsLoaded = true;
                // Last step of the start-up chain; the timeline is requested only once the
                // emotions have loaded.
                reloadTimelineTop();
            }

            @Override
            public void onFailure(JSONObject json) {
                pendingRequest = null;
                setProgressVisibility(View.GONE);

                createDialogFromJson(json);
            }
        });
        pendingRequest.execute(false);
    }

    private void loadTimeline(int offset, boolean showProgress) {
        // A dropped call is not queued, so a reload requested while another request runs never
        // happens.
        if(pendingRequest != null){
            return;
        }

        if(showProgress){
            setProgressVisibility(View.VISIBLE);
        }

        String key = "timeline_list";
        pendingRequest = app.getApiClient().newApiCall(handler, key);
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onError() {
                pendingRequest = null;
                // The swipe spinner is reset on every outcome except cancel, so a pull-to-refresh
                // does not keep spinning after an error.
                swipeRefresh.setRefreshing(false);
                setProgressVisibility(View.GONE);

                showNetworkErrorDialog(null);
            }

            @Override
            public void onCancel() {
                pendingRequest = null;
            }

            @Override
            public void onSuccess(JSONObject json) {
                pendingRequest = null;
                swipeRefresh.setRefreshing(false);
                setProgressVisibility(View.GONE);

                JSONObject data = json.optJSONObject("data");

                // Pagination comes from the newest response, so a load-more continues from the
                // last page fetched.
                pagination = new OffsetPaging(data.optJSONObject("pagination"));
                // Posts are handed to the adapter; this method does not clear the adapter itself,
                // even at offset 0.
                postAdapter.addJsonPosts(data.optJSONArray("posts"));
                postAdapter.notifyDataSetChanged();

                // The post at index 0 is recorded as the last viewed one on the hosting activity,
                // which must be a TimelineTopActivity for the cast to succeed.
                if(postAdapter.getCount()>0){
                    TimelinePost post = (TimelineReaction)postAdapter.getItem(0);

                    TimelineTopActivity activity = (TimelineTopActivity)getActivity();
                    if(post!=null && activity!=null){
                        // 最終IDの保存
                        activity.setLastViewedPostId(post.postId);
                    }
                }
            }

            @Override
            public void onFailure(JSONObject json) {
                pendingRequest = null;
                swipeRefresh.setRefreshing(false);
                setProgressVisibility(View.GONE);

                createDialogFromJson(json);
            }
        });
        // The shout flag and offset are added after the callback is set and before execute sends
        // the request.
        pendingRequest.putBoolean("shout", showShout);
        pendingRequest.putInt("offset", offset);
        pendingRequest.execute(false);
    }

    /**
     * Only index 0 (delete) has an action; index 1 (cancel) falls through, and the list dialog
     * closes on any pick.
     */
    private void handleDeleteAction(int index, TimelineReaction reaction){
        switch(index){
            case 0: // 削除
                confirmDelete(reaction);
                break;
        }
    }

    /**
     * The indices follow the itemArray order in showPostActions: 0 profile, 1 report, 2 block; 3
     * (cancel) does nothing.
     */
    private void handlePostAction(int actionIndex, TimelineReaction reaction){
        switch(actionIndex){
            case 0: // プロフィールを表示
                onUserClick(reaction.user);
                break;
            case 1: // 通報
                startActivity(ReportActivity.createProfileReportIntent(getActivity(), reaction.user.id));
                break;
            case 2: // ブロック
                confirmBlockPerson(reaction.user);
                break;
        }
    }

    public void showPostActions(final TimelineReaction reaction){
        // A reaction without a user is ignored, and so is the user whose id is "1"; no menu
        // appears for either.
        if(reaction==null || reaction.user==null) { return; }
        if(reaction.user.id.compareTo("1")==0){
            return;
        }

        // Posts by the logged-in user offer delete and cancel; everyone else's posts offer
        // profile, report, block and cancel.
        if(reaction.user.id.equals(app.getLoginUserId())){
            String[] itemArray = {
                    getString(R.string.do_delete),
                    getString(R.string.cancel),
            };

            ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.CommentActionsDialogTheme );
            AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
            builder.setTitle(reaction.user.displayName(getResources()));
            // Both branches capture the final reaction so the click handler acts on the row that
            // was long-pressed.
            builder.setItems(itemArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handleDeleteAction(which, reaction);
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }else{
            String[] itemArray = {
                    getString(R.string.ac_comment_show_profile),
                    getString(R.string.report_start),
                    getString(R.string.block_start),
                    getString(R.string.cancel),
            };

            ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.CommentActionsDialogTheme );
            AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
            builder.setTitle(reaction.user.displayName(getResources()));
            builder.setItems(itemArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handlePostAction(which, reaction);
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    private void postComment(String text){
        // A comment sent while another request is running is dropped without a message, and the
        // input keeps its text.
        if(pendingRequest != null){
            return;
        }

        int emotionId = 0;
        if(selectedEmotion!=null){
            emotionId = selectedEmotion.itemId;
        }

        // The send button stays disabled until a callback other than cancel re-enables it, which
        // blocks double submission.
        sendButton.setEnabled(false);
        setProgressVisibility(View.VISIBLE);

        String key = "timeline_post_create";
        pendingRequest = app.getApiClient().newApiCall(handler, key);
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onError() {
                pendingRequest = null;
                sendButton.setEnabled(true);
                setProgressVisibility(View.GONE);

                showNetworkErrorDialog(null);
            }

            @Override
            public void onCancel() {
                pendingRequest = null;
            }

            @Override
            public void onSuccess(JSONObject json) {
                pendingRequest = null;
                // Progress is not hidden here; the reload that follows shows and hides it.
                sendButton.setEnabled(true);

                // On success the composer is reset: the text is cleared, the picker closes, the
                // emotion goes back to none and the keyboard hides.
                commentInput.getText().clear();

                emotionList.hide();
                selectedEmotion = null;
                refreshEmotionPreview();

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);

                // The reload runs after pendingRequest was cleared at the top of this callback;
                // without that it would be dropped.
                reloadTimelineTop();
            }

            @Override
            public void onFailure(JSONObject json) {
                pendingRequest = null;
                sendButton.setEnabled(true);
                setProgressVisibility(View.GONE);

                createDialogFromJson(json);
            }
        });
        pendingRequest.putString("content", text);
        // "emotion_id" is sent only when an emotion is chosen; otherwise the request carries just
        // "content".
        if(selectedEmotion!=null){
            pendingRequest.putInt("emotion_id", selectedEmotion.itemId);
        }
        pendingRequest.execute(false);
    }

    private void sendComment(){
        // Users without a confirmed email get a dialog instead of a post.
        if(!app.getLoginUser().hasEmail){
            showOkDialog(getString(R.string.need_confirm_email));
            return;
        }

        // 投稿内容の取得
        final String content = commentInput.getText().toString().trim();
        // The text is trimmed first, so input made only of spaces or newlines counts as empty and
        // shows a toast.
        if(CommonUtils.isEmpty(content)){
            Toast.makeText(getActivity(), getString(R.string.timeline_send_nothing), Toast.LENGTH_SHORT).show();
            return;
        }

        // An emotion with a positive point cost opens the purchase dialog, and the comment is
        // posted only from its onPurchase callback. Free emotions and no emotion post at once.
        if(selectedEmotion!=null && selectedEmotion.point>0){
            BuyItemDialog2 dialog = BuyItemDialog2.newInstance(selectedEmotion);
            dialog.show(getFragmentManager(), null);
            dialog.setListener(new BuyItemDialog2.PurchaseListener() {
                @Override
                public void onPurchase() {
                    postComment(content);
                }
            });
        }else{
            postComment(content);
        }
    }

    private void refreshEmotionPreview(){
        // An emotion with itemId 0 or less counts as none, so the plain button is shown.
        boolean hasImage = (selectedEmotion!=null && selectedEmotion.itemId>0);
        if(hasImage){
            // INVISIBLE rather than GONE keeps the button's layout space while the icon takes its
            // place.
            emotionButton.setVisibility(View.INVISIBLE);
            selectedEmotionImage.setVisibility(View.VISIBLE);

            // 画像の表示
            RequestCreator req = requestManager.load(selectedEmotion.icon);
            // The icon is fitted into 128×128 but never enlarged; a 64×64 source stays 64×64
            // because of onlyScaleDown.
            req.resize(128, 128);
            req.onlyScaleDown();
            req.into(selectedEmotionImage);
        }else{
            emotionButton.setVisibility(View.VISIBLE);
            selectedEmotionImage.setVisibility(View.INVISIBLE);
        }
    }

    private void fetchRelativeUsers(final CompleteListener listener){
        // If another request is in flight this returns without calling the listener, so the
        // emotion and timeline loads that follow it never start.
        if(pendingRequest != null){
            return;
        }

        // ユーザリストの取得
        String key = "get_relative_users";
        pendingRequest = app.getApiClient().newApiCall(handler, key);
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onError() {
                pendingRequest = null;
                // Errors and failures still call the listener, so emotions and the timeline load
                // even without the friend list.
                listener.onComplete();
            }

            @Override
            public void onCancel() {
                pendingRequest = null;
            }

            @Override
            public void onSuccess(JSONObject json) {
                pendingRequest = null;
                // If the fragment was detached, the friend ids are not stored and the chain ends
                // here.
                if (!isAdded()) {
                    return;
                }

                JSONArray array = json.optJSONArray("friend");
                // The "friend" array is stored on the logged-in user, so later screens can check
                // friendship.
                app.getLoginUser().loadFriendIds(array);

                listener.onComplete();
            }

            @Override
            public void onFailure(JSONObject json) {
                // A failure response is handled exactly like a network error.
                onError();
            }
        });
        pendingRequest.putString("column", "friend");
        pendingRequest.execute(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timeline_top, container, false);

        ListView listView = view.findViewById(R.id.List_View);

        postAdapter = new TimelinePostListAdapter(prefs, getActivity());
        postAdapter.setPostActionListener(this);
        // The adapter is set to show the notes row, which is why list clicks treat row 0 as
        // special.
        postAdapter.setShowNote(true);
        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);
        listView.setAdapter(postAdapter);
        listView.setOnScrollListener(this);

        swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.SwipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads from offset 0 without the full-screen progress, since
                // the swipe spinner already shows activity.
                loadTimeline(0, false);
            }
        });

        emotionButton = (ImageButton) view.findViewById(R.id.Button_Emotion);
        selectedEmotionImage = (ImageView)view.findViewById(R.id.Image_SelectedEmotion);

        emotionList = (TimelineSelectableEmotionsListView)view.findViewById(R.id.View_EmotionList);
        emotionList.setListener(this);
        // The picker starts hidden, and refreshEmotionPreview shows the plain button because no
        // emotion is chosen yet.
        emotionList.hide();

        refreshEmotionPreview();

        // The plain button and the selected icon share this listener, so tapping either one opens
        // or closes the picker.
        View.OnClickListener emotionSelectorListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(emotionsLoaded){
                    emotionList.toggleVisibility();
                }
            }
        };
        emotionButton.setOnClickListener(emotionSelectorListener);
        selectedEmotionImage.setOnClickListener(emotionSelectorListener);

        commentInput = (EditText) view.findViewById(R.id.EditText_Comment);
        commentInput.addTextChangedListener(new LineLimitWatcher(commentInput));
        // Any focus change on the input, gained or lost, closes the picker.
        commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                emotionList.hide();
            }
        });

        sendButton = (ImageButton) view.findViewById(R.id.Button_Send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });

        // The shout preference defaults to true when unset; subscribing here pairs with the
        // unsubscribe in onDestroy.
        showShout = prefs.getBoolean("KEY_TIMELINE_SHOW_SHOUT", true);
        EventBus.subscribe("KEY_TIMELINE_SHOW_SHOUT_CHANGE", this);

        // 関連ユーザーの読み込み
        setProgressVisibility(View.VISIBLE);
        // Start-up chain: friends, then emotions, then the first timeline page, each step run from
        // the previous step's callback.
        fetchRelativeUsers(new CompleteListener() {
            @Override
            public void onComplete() {
                // エモーションの読み込み
                loadEmotions();
            }
        });

        return view;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // The picker closes only when the user starts dragging, not during a fling or when the
        // list is idle.
        if(scrollState==SCROLL_STATE_TOUCH_SCROLL){
            if(emotionList!=null){
                emotionList.hide();
            }
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loading starts when the last visible row reaches count − 1. For example, with 20 posts,
        // first 15 and 4 visible, 19 ≥ 19 triggers it. Repeated calls while scrolling are absorbed
        // by hasNext and pendingRequest.
        if((firstVisibleItem + visibleItemCount) >= (postAdapter.getCount()-1)){
            // An empty list never asks for more, so the first load comes only from
            // reloadTimelineTop.
            if(postAdapter.getCount()>0){
                loadMoreTimeline();
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Returning true consumes the long press on the notes row, so no click follows.
        if(i==0){
            // 先頭行（ノート）ではアクションを表示しない
            return true;
        }

        // List row i matches post index i − 1 because row 0 is the notes row.
        i -= 1;
        onPostClick(i);

        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Only the notes row reacts to a short tap; taps on posts are ignored here.
        if(i!=0){
            return;
        }

        // メモ
        Intent intent = TimelineNotesActivity.createIntent(getActivity());
        startActivity(intent);
    }

    @Override
    public void onPostClick(int position) {
        // The menu is shown before the picker is hidden; a null item ends the method before either
        // happens.
        TimelineReaction reaction = (TimelineReaction)postAdapter.getItem(position);
        if(reaction==null){
            return;
        }

        showPostActions(reaction);

        // エモーションリストを隠す
        emotionList.hide();
    }

    @Override
    public void onUserBlocked(String userId) {
        super.onUserBlocked(userId);
        // Blocked users' posts stay in the list and are only flagged; onBlockSuccess is the path
        // that removes them.
        postAdapter.updateUserFlag(userId, true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The preference is expected as "postId:count". For example, "42:7" updates post 42 to 7
        // comments, and the list is redrawn only if updatePostState reports a change.
        String updateString = prefs.getString("KEY_TIMELINE_UPDATE_COMMENTS", null);
        if(updateString!=null && updateString.contains(":")){
            String[] list = updateString.split(":");
            Integer postId = Integer.valueOf(list[0]);
            Integer commentCount = Integer.valueOf(list[1]);
            if(postAdapter.updatePostState(postId, commentCount)){
                postAdapter.notifyDataSetChanged();
            }
        }
        // The key is removed on every resume, so each update is applied at most once.
        prefs.edit().remove("KEY_TIMELINE_UPDATE_COMMENTS").apply();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The emotion-loaded flag starts false here, before onCreateView can wire the emotion
        // buttons.
        requestManager = Picasso.get();

        emotionsLoaded = false;
    }

    @Override
    public void onDestroy() {
        // Unsubscribing undoes the subscription made in onCreateView, so no shout events arrive
        // after destruction.
        EventBus.unsubscribe("KEY_TIMELINE_SHOW_SHOUT_CHANGE", this);
        super.onDestroy();
    }

    @Override
    public void onEvent(String key, Object data) {
        if(key==null){
            return;
        }

        if(key.equals("KEY_TIMELINE_SHOW_SHOUT_CHANGE")){
            // シャウト表示設定が変更されたのでタイムライントップを再読込
            boolean newShowShout = prefs.getBoolean("KEY_TIMELINE_SHOW_SHOUT", true);
            // The list is cleared and rebuilt only when the value actually changed; repeated
            // events with the same setting leave it alone.
            if(showShout!=newShowShout){
                postAdapter.clearPosts();
                postAdapter.notifyDataSetChanged();

                showShout = newShowShout;
                reloadTimelineTop();
            }
        }
    }

    @Override
    public void onBlockSuccess(int userId) {
        // The isAdded check comes before super, so a detached fragment skips both the base
        // handling and the list update.
        if(!isAdded()){
            return;
        }

        super.onBlockSuccess(userId);

        // Every post by the blocked user is removed from the adapter, then the list is redrawn.
        postAdapter.removeUserPosts(userId);
        postAdapter.notifyDataSetChanged();
    }
}
