// Stand-in for the timeline part of the app's API (the timeline_* methods), which cannot be had
// here: posts, their comments, the notices of the posts a user takes part in, emotions (reactions)
// and the post-public setting, kept in memory beside the accounts of StandInBackend.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class TimelineMethods {

    public static class Post {
        public int id;
        public String userId;
        public String content;
        public String created;
        public String emotion;
    }

    public static class Comment {
        public int id;
        public int postId;
        public String userId;
        public String content;
        public String created;
    }

    private static final Map<StandInBackend, TimelineMethods> stores = new WeakHashMap<>();

    /** The timeline store of a backend. */
    public static synchronized TimelineMethods of(StandInBackend b) {
        return stores.get(b);
    }

    public static void register(StandInBackend b) {
        TimelineMethods t = new TimelineMethods(b);
        synchronized (TimelineMethods.class) {
            stores.put(b, t);
        }
        b.methods.put("timeline_news", t::news);
        b.methods.put("timeline_emotions", c -> new JSONObject().put("emotions", t.emotions));
        b.methods.put("timeline_list", t::list);
        b.methods.put("timeline_notice", t::notice);
        b.methods.put("timeline_post_create", t::postCreate);
        b.methods.put("timeline_post_detail", t::postDetail);
        b.methods.put("timeline_post_comments", t::postComments);
        b.methods.put("timeline_post_comment", t::postComment);
        b.methods.put("timeline_comment_delete", t::commentDelete);
        b.methods.put("timeline_post_delete", t::postDelete);
        b.methods.put("timeline_post_mute", t::postMute);
        b.methods.put("timeline_setting_status", c -> new JSONObject().put("post_public", t.postPublic(c.account().userId)));
        b.methods.put("timeline_setting_post_public", t::settingPostPublic);
    }

    /** timeline_emotions: objects {"id":..,"name":..,"icon":<url>,"point":<cost>}; empty unless set. */
    public final JSONArray emotions = new JSONArray();
    public int limit = 20;

    public final StandInBackend b;
    public final List<Post> posts = new ArrayList<>();
    public final List<Comment> comments = new ArrayList<>();
    public int lastPostId = 0;
    public int lastCommentId = 0;
    /** Per user id: the newest timeline post and the newest notice comment the user has loaded. */
    public final Map<String, Integer> seenPost = new HashMap<>();
    public final Map<String, Integer> seenComment = new HashMap<>();
    /** Per user id: posts whose notices the user turned off. */
    public final Map<String, Set<Integer>> mutedPosts = new HashMap<>();
    /** Per user id: false when the user's posts show to friends only. */
    public final Map<String, Boolean> postPublic = new HashMap<>();

    public TimelineMethods(StandInBackend b) {
        this.b = b;
    }

    // Methods

    /** Counts at the top level: timeline posts of others and notices newer than the user last loaded. */
    public JSONObject news(StandInBackend.Call call) throws JSONException {
        StandInBackend.Account me = call.account();
        int timelineNew = 0;
        for (Post p : visible(me, "true".equals(call.param("shout")))) {
            if (!p.userId.equals(me.userId) && p.id > seenPost.getOrDefault(me.userId, 0)) timelineNew++;
        }
        int noticeNew = 0;
        for (Post p : notices(me)) {
            if (lastOtherComment(me, p) > seenComment.getOrDefault(me.userId, 0)) noticeNew++;
        }
        call.root.put("timeline_new", timelineNew);
        call.root.put("notice_new", noticeNew);
        return null;
    }

    /** Own posts, friends' posts, and with shout the public posts of everyone; newest first. */
    public JSONObject list(StandInBackend.Call call) throws JSONException {
        StandInBackend.Account me = call.account();
        List<Post> all = visible(me, "true".equals(call.param("shout")));
        int offset = call.intParam("offset", 0);
        if (offset == 0 && !all.isEmpty()) seenPost.put(me.userId, all.get(0).id);
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) page.put(postJson(me, all.get(i)));
        return new JSONObject().put("posts", page).put("pagination", pagination(offset, all.size()));
    }

    /** Posts that the user wrote or commented on, with comments of others, not muted; newest first. */
    public JSONObject notice(StandInBackend.Call call) throws JSONException {
        StandInBackend.Account me = call.account();
        List<Post> all = notices(me);
        int offset = call.intParam("offset", 0);
        if (offset == 0) {
            for (Post p : all) {
                seenComment.put(me.userId, Math.max(seenComment.getOrDefault(me.userId, 0), lastOtherComment(me, p)));
            }
        }
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) page.put(postJson(me, all.get(i)));
        return new JSONObject().put("posts", page).put("pagination", pagination(offset, all.size()));
    }

    /** content, and emotion_id when one is chosen: its points are taken from the user's points. */
    public JSONObject postCreate(StandInBackend.Call call) throws JSONException {
        StandInBackend.Account me = call.account();
        Post p = new Post();
        p.emotion = "";
        if (call.param("emotion_id") != null) {
            JSONObject emotion = null;
            for (int i = 0; i < emotions.length(); i++) {
                if (emotions.getJSONObject(i).optInt("id") == call.intParam("emotion_id", 0)) emotion = emotions.getJSONObject(i);
            }
            if (emotion == null) throw new StandInBackend.Failure("DATA_NOT_FOUND");
            int cost = emotion.optInt("point");
            int point = me.profile.optInt("point");
            int point2 = me.profile.optInt("point2");
            if (point + point2 < cost) throw new StandInBackend.Failure("LACK_POINT");
            me.profile.put("point", Math.max(0, point - cost));
            me.profile.put("point2", point2 - Math.max(0, cost - point));
            p.emotion = emotion.optString("icon");
        }
        p.id = ++lastPostId;
        p.userId = me.userId;
        p.content = call.param("content");
        p.created = StandInBackend.now();
        posts.add(p);
        return new JSONObject().put("post", postJson(me, p));
    }

    public JSONObject postDetail(StandInBackend.Call call) throws JSONException {
        StandInBackend.Account me = call.account();
        return new JSONObject().put("post", postJson(me, post(call)));
    }

    /** Comments of a post, newest first by offset; the app shows them oldest first. */
    public JSONObject postComments(StandInBackend.Call call) throws JSONException {
        StandInBackend.Account me = call.account();
        Post p = post(call);
        List<Comment> all = new ArrayList<>();
        for (Comment c : comments) {
            if (c.postId == p.id && !me.relation("block").contains(c.userId)) all.add(0, c);
        }
        int offset = call.intParam("offset", 0);
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) {
            Comment c = all.get(i);
            page.put(new JSONObject()
                    .put("id", c.id)
                    .put("created", c.created)
                    .put("content", c.content)
                    .put("type", type(me, c.userId))
                    .put("user", userJson(me, c.userId)));
        }
        return new JSONObject().put("comments", page).put("pagination", pagination(offset, all.size()));
    }

    public JSONObject postComment(StandInBackend.Call call) throws JSONException {
        StandInBackend.Account me = call.account();
        Post p = post(call);
        Comment c = new Comment();
        c.id = ++lastCommentId;
        c.postId = p.id;
        c.userId = me.userId;
        c.content = call.param("content");
        c.created = StandInBackend.now();
        comments.add(c);
        return new JSONObject().put("post", postJson(me, p));
    }

    /** Only the writer deletes a comment. */
    public JSONObject commentDelete(StandInBackend.Call call) throws JSONException {
        StandInBackend.Account me = call.account();
        int id = call.intParam("comment_id", 0);
        for (Comment c : comments) {
            if (c.id == id) {
                if (!c.userId.equals(me.userId)) throw new StandInBackend.Failure("PERMISSION_DENIED");
                comments.remove(c);
                return null;
            }
        }
        throw new StandInBackend.Failure("DATA_NOT_FOUND");
    }

    /** Only the writer deletes a post; its comments go with it. */
    public JSONObject postDelete(StandInBackend.Call call) throws JSONException {
        StandInBackend.Account me = call.account();
        Post p = post(call);
        if (!p.userId.equals(me.userId)) throw new StandInBackend.Failure("PERMISSION_DENIED");
        posts.remove(p);
        comments.removeIf(c -> c.postId == p.id);
        return null;
    }

    /** The post leaves the user's notices. */
    public JSONObject postMute(StandInBackend.Call call) throws JSONException {
        StandInBackend.Account me = call.account();
        mutedPosts.computeIfAbsent(me.userId, k -> new HashSet<>()).add(post(call).id);
        return null;
    }

    public JSONObject settingPostPublic(StandInBackend.Call call) throws JSONException {
        StandInBackend.Account me = call.account();
        postPublic.put(me.userId, "true".equals(call.param("public")));
        return new JSONObject().put("post_public", postPublic(me.userId));
    }

    // Store

    public boolean postPublic(String userId) {
        return postPublic.getOrDefault(userId, true);
    }

    public Post post(StandInBackend.Call call) {
        int id = call.intParam("post_id", 0);
        for (Post p : posts) {
            if (p.id == id) return p;
        }
        throw new StandInBackend.Failure("DATA_NOT_FOUND");
    }

    public List<Post> visible(StandInBackend.Account me, boolean shout) {
        List<Post> out = new ArrayList<>();
        for (Post p : posts) {
            if (me.relation("block").contains(p.userId)) continue;
            if (p.userId.equals(me.userId) || me.relation("friend").contains(p.userId)
                    || (shout && postPublic(p.userId))) {
                out.add(p);
            }
        }
        Collections.reverse(out);
        return out;
    }

    public List<Post> notices(StandInBackend.Account me) {
        List<Post> out = new ArrayList<>();
        for (Post p : posts) {
            if (mutedPosts.getOrDefault(me.userId, Collections.emptySet()).contains(p.id)) continue;
            boolean joined = p.userId.equals(me.userId);
            for (Comment c : comments) {
                if (c.postId == p.id && c.userId.equals(me.userId)) joined = true;
            }
            if (joined && lastOtherComment(me, p) > 0) out.add(p);
        }
        Collections.reverse(out);
        return out;
    }

    /** The id of the newest comment on the post by someone other than the user, 0 for none. */
    public int lastOtherComment(StandInBackend.Account me, Post p) {
        int last = 0;
        for (Comment c : comments) {
            if (c.postId == p.id && !c.userId.equals(me.userId)) last = Math.max(last, c.id);
        }
        return last;
    }

    public String type(StandInBackend.Account me, String userId) {
        if (userId.equals(me.userId)) return "own";
        return me.relation("friend").contains(userId) ? "friend" : "shout";
    }

    public JSONObject postJson(StandInBackend.Account me, Post p) throws JSONException {
        int count = 0;
        for (Comment c : comments) {
            if (c.postId == p.id) count++;
        }
        return new JSONObject()
                .put("id", p.id)
                .put("created", p.created)
                .put("content", p.content)
                .put("type", type(me, p.userId))
                .put("comment", count)
                .put("emotion", p.emotion)
                .put("user", userJson(me, p.userId));
    }

    /** A profile is viewable by its owner, or by anyone when it is public. */
    public JSONObject userJson(StandInBackend.Account me, String userId) throws JSONException {
        JSONObject user = new JSONObject().put("id", userId);
        for (StandInBackend.Account a : b.accounts.values()) {
            if (a.userId.equals(userId)) {
                user.put("name", a.profile.optString("name"));
                if (a.profile.has("avatar_url")) user.put("avatar_url", a.profile.optString("avatar_url"));
                user.put("profile_viewable", userId.equals(me.userId) || a.profile.optInt("public_flg") == 1);
            }
        }
        return user;
    }

    public JSONObject pagination(int offset, int total) throws JSONException {
        return new JSONObject().put("limit", limit).put("offset", offset).put("has_next", offset + limit < total);
    }
}
