/*
 * Parses an emotion notice from JSON and turns its numeric id into a localized sentence naming the
 * user and the emotion.
 */
package app.model.user;

import android.content.res.Resources;

import app.log.SafeJsonObject;

import org.json.JSONObject;

import yudo.work.saitosan.R;

public class EmotionNotice extends UserEvent {
    public int emotionId;

    public EmotionNotice(JSONObject jsonObject) {
        super(jsonObject);
        JSONObject data = SafeJsonObject.fromJsonObject(jsonObject);
        emotionId = data.optInt("id", 0);
        // Falls back to "emotion_id" when "id" is missing or zero.
        if(emotionId == 0) emotionId = data.optInt("emotion_id");
    }

    public String describe(User user, Resources res) {
        // Ids outside 1 to 4 keep the unknown-emotion string, including 0 from a notice that has
        // neither key.
        int strId = R.string.ac_emotion_unknow;
        switch(emotionId) {
            case 1: strId = R.string.ac_emotion_1; break;
            case 2: strId = R.string.ac_emotion_2; break;
            case 3: strId = R.string.ac_emotion_3; break;
            case 4: strId = R.string.ac_emotion_4; break;
        }

        // Fills the format string with the user's display name first and the emotion label second;
        // for example, id 3 yields the ac_emotion_3 label.
        return String.format(
                res.getString(R.string.ac_emotion_comment),
                user.displayName(res),
                res.getString(strId)
        );
    }
}
