/*
 * Adds a comment id to the chip notice fields; a missing "comment_id" gives 0.
 */
package app.model.user;

import org.json.JSONObject;

public class CommentNotice extends ChipNotice {
    public int commentId;

    public CommentNotice(JSONObject jsonObject) {
        super(jsonObject);
        this.commentId = jsonObject.optInt("comment_id");
    }
}
