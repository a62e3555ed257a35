/*
 * Builds a one-line profile label from a user's age label, gender label and prefecture, separated
 * by full-width spaces. The short variant passes a fixed short format resource to the long
 * variant, which formats the prefecture name into whatever format string resource it is given.
 */
package app.fennevan.address;

import android.content.res.Resources;
import android.text.TextUtils;

import app.model.FilterCatalog;
import app.model.Prefecture;
import app.model.UserProfile;

import yudo.work.saitosan.R;

/**
 * Detail label formatting for talk rooms.
 */
public final class PrefectureFormatter {

    public static String getDetailForFenneVan(UserProfile user, Resources resources) {
        return getDetailForFenneVanLong(user, resources, R.string.talk_room_prefecture_format_short);
    }

    public static String getDetailForFenneVanLong(UserProfile user, Resources resources, int prefectureFormatRes) {
        String age = user.getAgeLabel(resources);
        // An empty age adds nothing, so no leading separator appears.
        String ret = TextUtils.isEmpty(age) ? age : age + "　";
        String gender = user.getGenderLabel(resources);
        ret = ret + gender;
        // The separator before the prefecture is added whenever age or gender produced any text.
        if (!TextUtils.isEmpty(ret)) {
            ret += "　";
        }
        Prefecture pref = FilterCatalog.getInstance().findPrefecture(user.prefecture);
        if (pref != null) {
            String prefString =
                    String.format(resources.getString(prefectureFormatRes), pref.name != null ? pref.name : "");
            ret += prefString;
        }
        return ret;
    }
}
