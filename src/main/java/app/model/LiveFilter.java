/*
 * Holds the viewer's chosen live-list filters and turns them into one display string. describe
 * reads gender, age, user filter, rank filter and mode filter in that fixed order. Each one that
 * has a label is appended through joinLabel with a middle-dot separator. Defaults are no user
 * filter, the Veteran rank and all modes.
 */
package app.model;

import android.content.res.Resources;

import java.io.Serializable;

import app.model.Live.LiveMode;
import app.model.Live.UserFilter;
import app.model.Live.UserRank;
import yudo.work.saitosan.R;

public class LiveFilter implements Serializable {
    public UserFilter userFilter = UserFilter.None;
    public UserRank rankFilter = UserRank.Veteran;
    public LiveMode modeFilter = LiveMode.All;
    /**
     * describe labels only 1 and 2; any other value, including the default 0, adds no text.
     */
    public int gender;
    /**
     * describe labels 1 through 6; 0 or anything else adds no text.
     */
    public int age;

    /**
     * Adds label to value with a middle dot between them when both are non-empty; a null or empty
     * label returns value unchanged. Example: joinLabel("A", "B") gives "A・B" and joinLabel("",
     * "B") gives "B".
     */
    public final String joinLabel(String value, String label) {
        String result = value;
        if (label != null && label.length() != 0) {
            if (result.length() > 0) {
                result += "・";
            }
            result += label;
        }

        return result;
    }

    /**
     * Starts from an empty string so the first label gets no leading separator. Example: gender 2,
     * age 3 and the defaults give the female label, the age-three label and the veteran label
     * joined by middle dots.
     */
    public String describe(Resources resources) {
        String result = "";

        switch (gender) {
            case 1:
                result = joinLabel(result, resources.getString(R.string.prof_gender_male));
                break;
            case 2:
                result = joinLabel(result, resources.getString(R.string.prof_gender_female));
                break;
            default:
                break;
        }

        switch (age) {
            case 1:
                result = joinLabel(result, resources.getString(R.string.prof_age_one));
                break;
            case 2:
                result = joinLabel(result, resources.getString(R.string.prof_age_two));
                break;
            case 3:
                result = joinLabel(result, resources.getString(R.string.prof_age_three));
                break;
            case 4:
                result = joinLabel(result, resources.getString(R.string.prof_age_four));
                break;
            case 5:
                result = joinLabel(result, resources.getString(R.string.prof_age_five));
                break;
            case 6:
                result = joinLabel(result, resources.getString(R.string.prof_age_six));
                break;
            default:
                break;
        }

        // None has no case, so it adds nothing.
        switch (userFilter) {
            case Friend:
                result = joinLabel(
                        result,
                        resources.getString(R.string.live_list_filter_user_friend)
                );
                break;
            case Watch:
                result = joinLabel(
                        result,
                        resources.getString(R.string.live_list_filter_user_watch)
                );
                break;
            case FriendAndWatch:
                result = joinLabel(
                        result,
                        resources.getString(R.string.live_list_filter_user_friend_and_watch)
                );
                break;
        }

        // Every rank value, All included, adds its own label.
        switch (rankFilter) {
            case Veteran:
                result = joinLabel(
                        result,
                        resources.getString(R.string.live_list_filter_options_veteran)
                );
                break;
            case NinkiUser:
                result = joinLabel(
                        result,
                        resources.getString(R.string.live_list_filter_options_ninki)
                );
                break;
            case HotStreamer:
                result = joinLabel(
                        result,
                        resources.getString(R.string.live_list_filter_options_hot_streamer)
                );
                break;
            case All:
                result = joinLabel(
                        result,
                        resources.getString(R.string.live_list_filter_options_all)
                );
                break;
        }

        // All has no case, so the default mode filter adds no mode label.
        switch (modeFilter) {
            case Normal:
                result = joinLabel(
                        result,
                        resources.getString(R.string.live_list_filter_live_mode_normal)
                );
                break;
            case Radio:
                result = joinLabel(
                        result,
                        resources.getString(R.string.live_list_filter_live_mode_radio)
                );
                break;
            case Chat:
                result = joinLabel(
                        result,
                        resources.getString(R.string.live_list_filter_live_mode_chat)
                );
                break;
            case Premium:
                result = joinLabel(
                        result,
                        resources.getString(R.string.live_list_filter_live_mode_premium)
                );
                break;
        }

        return result;
    }
}
