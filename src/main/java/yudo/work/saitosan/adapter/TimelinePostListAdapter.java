package yudo.work.saitosan.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.log.SafeJsonObject;

import app.model.TimelinePost;
import app.model.TimelineReaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;

import yudo.work.saitosan.R;
import yudo.work.saitosan.SaitoApplication;
import yudo.work.saitosan.view.RowTimelinePostView;

/**
 * タイムライン表示用アダプタ。
 *
 * 「未読」の判定など若干のロジックが記述されている
 */
public class TimelinePostListAdapter extends BaseAdapter implements RowTimelinePostView.ItemListener {

    public ArrayList<Integer> postOrder;
    public SparseArray<TimelineReaction> posts;
    public boolean showNote;
    public Context context;
    public PostActionListener listener;
    public LayoutInflater inflater;
    public int lastViewedId;
    public SharedPreferences prefs;

    /**
     * The inflater is taken from the context once here and reused for every note row.
     */
    public TimelinePostListAdapter(SharedPreferences prefs, Context context) {
        this.prefs = prefs;
        this.context = context;
        posts = new SparseArray<TimelineReaction>();
        postOrder = new ArrayList<Integer>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * 投稿（コメント）へのアクションを通知
     */
    public interface PostActionListener {
        void onPostClick(int row);
        void onCommentClick(int row);
    }

    /**
     * The value received is passed on unchanged as the row argument of onPostClick.
     */
    @Override
    public void onAction(int action) {
        if (listener != null) {
            listener.onPostClick(action);
        }
    }

    /**
     * 投稿の原文JSON
     * @param posts
     */
    public void addJsonPosts(JSONArray posts) {
        // Without an app, resolvePostRelation is skipped, so these posts keep the type they were
        // built with.
        addPosts(null, posts);
    }

    /**
     * アプリ用モデルに変換後の投稿を保存
     * @param posts  変換後
     */
    public final void storePosts(SaitoApplication app, ArrayList<TimelineReaction> posts) {
        // A null list changes nothing, and the order is not re-sorted.
        if (posts == null) {
            return;
        }

        // A post whose postId is already stored replaces the stored one. Its id keeps a single
        // entry in postOrder, so posts and postOrder stay the same size.
        for (TimelineReaction post : posts) {

            if (app != null) {
                resolvePostRelation(app, post);
            }

            // SparseArrayへ登録
            this.posts.put(post.postId, post);

            // 重複のないポスト番号リストを作成(降順)
            if (!postOrder.contains(post.postId)) {
                postOrder.add(post.postId);
            }
        }

        // Newest first: ids [3, 7, 5] become [7, 5, 3]. The whole list is re-sorted after every
        // batch.
        Collections.sort(postOrder, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return rhs - lhs;
            }
        });
    }

    /**
     * アプリ用モデルへ変換後に保存
     * @param posts
     */
    public void addPosts(SaitoApplication app, JSONArray posts) {
        if (posts == null || posts.length() <= 0) {
            return;
        }

        // アプリ用タイムライン投稿モデルへ変換
        ArrayList<TimelineReaction> storedPosts = new ArrayList<TimelineReaction>();
        // An element that cannot be read or converted is logged and skipped, and the rest of the
        // batch is still stored.
        for (int i = 0; i < posts.length(); i++) {
            try {
                SafeJsonObject post = SafeJsonObject.fromJsonObject( posts.getJSONObject(i));
                storedPosts.add(new TimelineReaction(post));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 投稿を保存
        storePosts(app, storedPosts);
    }

    /**
     * 投稿状態を更新
     * @param articleId  投稿ID
     * @param comments   コメント数
     * @return 更新完了
     */
    public boolean updatePostState(int articleId, int comments) {
        // This matches on the postId field rather than the SparseArray key, though storePosts uses
        // the same value for both.
        for (int i = 0; i < this.posts.size(); i++) {
            TimelineReaction post = this.posts.valueAt(i);

            if (post.postId == articleId) {
                post.commentCount = comments;
                return true;
            }
        }
        return false;
    }

    /**
     * 投稿リストをクリア
     */
    public void clearPosts() {
        posts.clear();
        postOrder.clear();
    }

    @Override
    public int getCount() {

        // The note row, when shown, is one extra row ahead of all posts.
        return posts.size() + (showNote? 1 : 0);
    }

    @Override
    public Object getItem(int i) {
        // The index here is a postOrder index without the note offset, so callers must subtract it
        // themselves, as getView does.
        if (i < 0) {
            return null;
        }

        if (postOrder.size() > i) {
            return posts.get(postOrder.get(i));
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (showNote && position == 0) {
            // 先頭行は案内表示用のViewを利用
            if (view == null || view.findViewById(R.id.Image_Timeline_Note) == null) {
                view = null;
            }

            if (view == null) {
                view = inflater.inflate(R.layout.row_timeline_note, parent, false);
            }
            return view;
        } else {
            // タイムライン用のViewを利用
            if (view == null || !(view instanceof RowTimelinePostView)) {
                view = null;
            }

            int pos = position;
            // This shifts back by one to skip the note row. Position 1 becomes post index 0.
            if (showNote) {
                pos--;
            }
            if (view == null) {
                // 初回は表示処理全体を作成
                view = new RowTimelinePostView(context);
            }
            RowTimelinePostView post = (RowTimelinePostView) view;
            TimelineReaction timelinePost = (TimelineReaction) getItem(pos);
            // This is recomputed on every bind against the last value read in
            // notifyDataSetChanged. With lastViewedId 120, post 121 is new and post 120 is not.
            timelinePost.isNew = timelinePost.postId > lastViewedId;
            post.bind(pos, timelinePost);
            // The listener is set on every bind because a recycled row may carry one from an
            // earlier bind.
            post.setListener(this);
            // The captured row excludes the note offset, so it matches the getItem index.
            final int row = pos;
            post.setCommentButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCommentClick(row);
                    }
                }
            });
        }
        return view;
    }

    public void setShowNote(boolean b) {
        showNote = b;
    }

    public void setPostActionListener(PostActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        // The last viewed id is re-read on every refresh so that the new marks follow the stored
        // value. When nothing is stored it is 0, and every positive id counts as new.
        lastViewedId = prefs.getInt("KEY_TIMELINE_LAST_VIEWED_POSTID", 0);
        super.notifyDataSetChanged();
    }

    /**
     * アプリ用タイムライン投稿モデルと関連づけ
     * @param app
     * @param post
     */
    public final void resolvePostRelation(SaitoApplication app, TimelineReaction post) {
        if (post == null) {
            return;
        }

        // すでに解決済みならスキップ
        if (post.getType() != TimelinePost.PostType.Unknow) {
            return;
        }

        if (post.user == null) {
            return;
        }

        // Past the checks above, app must not be null. A post is Own when its user id equals the
        // login user id, and Friend when the login user's isFriendKey returns true for it.
        if (post.user.id.equals(app.getLoginUserId())) {
            // わたしの投稿
            post.setType(TimelinePost.PostType.Own);
        } else if (app.getLoginUser().isFriendKey(post.user.id)) {
            // お気に入りユーザー
            post.setType(TimelinePost.PostType.Friend);
        } else {
            post.setType(TimelinePost.PostType.Shout);
        }
    }

    /**
     * ユーザーの投稿をすべて削除
     * @param userId
     */
    public void removeUserPosts(int userId) {
        // User ids are compared as strings, so the int is converted once.
        String strUser = String.valueOf(userId);
        ArrayList<Integer> targetPost = new ArrayList<Integer>();
        for (int i = 0; i < posts.size(); i++) {
            TimelinePost post = posts.valueAt(i);

            // 指定ユーザーの投稿を対象とする
            if (post.user.id.equals(strUser)) {
                targetPost.add(post.postId);
            }
        }

        // 対象の投稿を削除する
        for (int postId : targetPost) {
            removePost(postId);
        }
    }

    /**
     * 指定のポストを削除する
     * @param postId  ポスト番号
     */
    public void removePost(int postId) {
        // A postId of 0 is ignored.
        if (postId == 0) {
            return;
        }

        // Boxing forces remove(Object). remove(int) would treat the id as a list index.
        postOrder.remove(Integer.valueOf(postId));
        posts.remove(postId);
    }

    /**
     * ユーザーのプロフィール閲覧可否を更新
     * @param userId  ユーザーID
     * @param avatar  プロフィール閲覧可
     */
    public void updateUserFlag(String userId, boolean avatar) {
        for (int i = 0; i < posts.size(); i++) {
            TimelinePost post = posts.valueAt(i);
            if (post != null && post.user != null && post.user.id.equals(userId)) {
                post.user.profileViewable = avatar;
            }
        }
    }
}
