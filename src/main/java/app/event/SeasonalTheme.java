/*
 * Picks a holiday theme by testing the current time against fixed, hard-coded windows, and maps
 * that theme to a title color. currentSeason checks the windows in order and returns the first
 * match, or Default when none matches or parsing fails.
 */
package app.event;

import android.content.Context;
import android.content.res.Resources;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import yudo.work.saitosan.R;

public class SeasonalTheme {

    public enum Season {
        Default,
        Halloween,
        Chrismas,
        NewYearEve,
        NewYear
    }

    public static Season currentSeason() {
        // The strings are parsed in the device's default time zone; the locale only affects
        // formatting symbols.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm", Locale.JAPAN);
        try {
            Date now = new Date();
            Date start, end;
            start = sdf.parse("2017-10-16 00:00");
            end = sdf.parse("2017-11-01 17:00");
            // Both bounds are exclusive, so the exact start and end instants fall through to the
            // next window or to Default.
            if (start.before(now) && now.before(end))
                return Season.Halloween;

            start = sdf.parse("2017-12-04 00:00");
            end = sdf.parse("2017-12-25 23:59");
            if (start.before(now) && now.before(end))
                return Season.Chrismas;

            start = sdf.parse("2017-12-26 00:00");
            end = sdf.parse("2018-01-01 00:00");
            if (start.before(now) && now.before(end))
                return Season.NewYearEve;

            start = sdf.parse("2018-01-01 00:00");
            end = sdf.parse("2018-01-09 17:00");
            if (start.before(now) && now.before(end))
                return Season.NewYear;

        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return Season.Default;
    }

    /**
     * 季節別画面タイトル色
     */
    public static int seasonTitleColor(Context context) {
        int color;
        Resources resources = context.getResources();
        Season season = currentSeason();
        // Only Chrismas gets its own color; every other season, NewYearEve and NewYear included,
        // uses text_blue_title.
        switch (season) {
            case Chrismas:
                color = resources.getColor(R.color.text_menu_title_chrismas);
                break;
            case Default:
            case Halloween:
            default:
                color = resources.getColor(R.color.text_blue_title);
        }
        return color;
    }

}
