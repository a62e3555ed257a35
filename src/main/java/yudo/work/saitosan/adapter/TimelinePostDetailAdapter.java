/*
 * Holds timeline shouts keyed by postId in a SparseArray, with a separate list of the distinct ids
 * in ascending order that fixes the row order. addPosts and addPostsFromJson merge new shouts in,
 * replacing any stored shout with the same id, and re-sort the ids. When an application object has
 * been set with setApp, they also mark the login user's posts as Own and friends' posts as Friend.
 * removePost and removePostsByUser delete from both structures together, and getView hands the
 * shout at each position to a RowTimelineCommentView for display.
 */
package yudo.work.saitosan.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.log.SafeJsonObject;

import app.model.TimelinePost;
import app.model.TimelineShout;
import app.model.UserProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;

import yudo.work.saitosan.SaitoApplication;
import yudo.work.saitosan.view.RowTimelineCommentView;

public class TimelinePostDetailAdapter extends BaseAdapter {

	public Context context;

	/**
	 * Maps postId to shout; put replaces any entry that has the same id.
	 */
	public SparseArray<TimelineShout> posts;
	/**
	 * Distinct postIds in ascending order; row n shows posts.get(orderedIds.get(n)).
	 */
	public ArrayList<Integer> orderedIds;
	public SaitoApplication app = null;

	public TimelinePostDetailAdapter(Context context) {
		super();
		this.context = context;
		posts = new SparseArray<TimelineShout>();
		orderedIds = new ArrayList<Integer>();
	}

	public void addPosts(ArrayList<TimelineShout> _posts) {
		if (_posts == null || _posts.size() == 0) return;
		for (TimelineShout post : _posts) {
			posts.put(post.postId, post);
			// ArrayListのDistinctな挿入：同じpostIdが入らないようにチェック
			if (!orderedIds.contains(post.postId)) {
				orderedIds.add(post.postId);
			}
		}

		// ソート：postIdの昇順
		Collections.sort(orderedIds, new Comparator<Integer>() {
			@Override
			public int compare(Integer lhs, Integer rhs) {
				// Returns a negative value when lhs is smaller; for example, compare(3, 7) is -4,
				// so 3 sorts before 7.
				return lhs - rhs;
			}
		});
		// Post types are set only for the shouts passed in this call; posts added before setApp
		// was called are not revisited.
		if (app != null) {
			// ログインユーザーの投稿色をOwnに切り替え
			UserProfile myUser = app.getLoginUser();
			for (TimelinePost post : _posts) {
				// The login-user check comes first, so the user's own posts become Own and never
				// Friend.
				if (post.user.id.equals(app.getLoginUserId())) {
					post.setType(TimelinePost.PostType.Own);
				}
				else if (myUser != null) {
					// 該当するユーザーは友達投稿の色にする
					if (myUser.isFriendKey(post.user.id)) {
						post.setType(TimelinePost.PostType.Friend);
					}
				}
			}
		}
	}

	/** 
	 * シャウトを追加： */
	public void addPostsFromJson(JSONArray postArray) {
		if (postArray == null || postArray.length() <= 0)
			return;
		// This local list shadows the posts field; parsed shouts are collected here first and then
		// merged by addPosts.
		ArrayList<TimelineShout> posts = new ArrayList<TimelineShout>();
		for (int i = 0; i < postArray.length(); i++) {
			try {
				SafeJsonObject p = SafeJsonObject.fromJsonObject(postArray.getJSONObject(i));
				posts.add(new TimelineShout(p));
			} catch (JSONException e) {
				// A bad entry is skipped, and parsing continues with the next one.
				e.printStackTrace();
			}
		}
		addPosts(posts);
	}

	public void removePost(int postId) {
		posts.remove(postId);
		// The cast to Integer selects remove(Object), which deletes the id value; remove(int)
		// would treat the id as an index.
		orderedIds.remove((Integer)postId);
	}

	public int removePostsByUser(int userId) {
		// 指定ユーザーの投稿IDを集めてから削除する
		String userIdStr = String.valueOf(userId);
		// Ids are collected first because removing from posts while walking it by index would
		// shift the valueAt positions and skip entries.
		ArrayList<Integer> removeIds = new ArrayList<Integer>();
		for (int i = 0; i < posts.size(); i ++) {
			TimelineShout post = posts.valueAt(i);
			if (post.user.id.equals(userIdStr))
				removeIds.add(post.postId);
		}
		// 集めたIDの投稿を削除
		for (int id : removeIds)
			removePost(id);
		// Returns the number of posts removed, which is zero when the user has none.
		return removeIds.size();
	}

	/** アプリをセットする場合だけセットすればOK */
	public void setApp(SaitoApplication _app) {
		this.app = _app;
	}

	/** ユーザーフラグの更新： */
	public void updateUserFlag(String userId, boolean flag) {
		for (int i = 0; i < posts.size(); i++) {
			TimelineShout s = posts.valueAt(i);
			if (s == null	|| s.user == null
					|| !s.user.id.equals(userId)) continue;
			// Only the model changes here; any row already on screen keeps its current content
			// until it is bound again.
			s.user.profileViewable = flag;
		}
	}

	@Override
	public int getCount() {
		return posts.size();
	}

	@Override
	public Object getItem(int position) {
		if (position < 0 || position >= orderedIds.size())
			return null;
		// Maps the position to an id through orderedIds, then the id to its shout through posts.
		return posts.get(orderedIds.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = new RowTimelineCommentView(context);

		TimelineShout item = (TimelineShout) getItem(position);
		RowTimelineCommentView row = (RowTimelineCommentView) convertView;
		row.bind(position, item);
		return convertView;
	}
}
