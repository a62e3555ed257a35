/*
 * Holds two filter slots, each a type code and a selection value, kept in SharedPreferences, and
 * turns them into a query string. resolveValue maps a one-based selection to what is sent, using
 * DAY_OPTIONS or the FilterCatalog list positions. buildQuery joins the resolved slots as
 * name=value pairs with names from filterName.
 */
package app.model;

import android.content.SharedPreferences;

public class FilterSettings {
    // 0 -- none
    // 1 -- 性別
    // 2 -- 年齢帯
    // 3 -- 都道府県 (0: 全て)
    // 4 -- タグ (0: 全て)
    // 5 -- 直近...日  // 3日 10日 30日 90日 1年
    // 6 -- autocall
    public int filterType1;
    /**
     * Selections are one-based; resolveValue subtracts one before using them.
     */
    public int filterValue1;
    public int filterType2;
    public int filterValue2;

    public FilterSettings(SharedPreferences pref) {
        this.filterType1 = 0;
        this.filterValue1 = -1;
        this.filterType2 = 0;
        this.filterValue2 = -1;

        // load from persistent store
        this.filterType1 = pref.getInt(KEY_USER_FILTER_TYPE_1, 0);
        this.filterType2 = pref.getInt(KEY_USER_FILTER_TYPE_2, 0);
        this.filterValue1 = pref.getInt(KEY_USER_FILTER_VALUE_1, 0);
        this.filterValue2 = pref.getInt(KEY_USER_FILTER_VALUE_2, 0);
    }

    public static void clearPreferences(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(KEY_USER_FILTER_TYPE_1);
        editor.remove(KEY_USER_FILTER_TYPE_2);
        editor.remove(KEY_USER_FILTER_VALUE_1);
        editor.remove(KEY_USER_FILTER_VALUE_2);
        editor.apply();
    }

    /**
     * Values are shifted down by one before lookup. For example, type 5 with value 3 gives index
     * 2, which returns 30. Type 3 with value 1 returns 0, meaning all, and value 2 returns the
     * first prefecture's id. Type 6 returns 1 only for value 1, and 0 otherwise. Types 1 and 2
     * pass the shifted value through, so a stored 0 becomes -1. Out-of-range selections and
     * unknown types return -1.
     */
    public int resolveValue(int filterType, int filterValue) {
        int v = filterValue - 1;
        if (filterType == 1 || filterType == 2) {
            // gender and age
            return v;
        } else if (filterType == 3) {
            if (v == 0) {
                return 0;
            } else if (v-1 >= 0 && v-1 < FilterCatalog.getInstance().prefectures.size()) {
                return FilterCatalog.getInstance().prefectures.get(v - 1).id;
            }
        } else if (filterType == 4) {
            if (v == 0) {
                return 0;
            } else if (v-1 >= 0 && v-1 < FilterCatalog.getInstance().tags.size()) {
                return FilterCatalog.getInstance().tags.get(v-1).id;
            }
        } else if (filterType == 5) {
            if (v >= DAY_OPTIONS.length || v < 0) {
                return -1;
            }
            return DAY_OPTIONS[v];
        } else if (filterType == 6) {
            if (v == 0) {
                return 1;
            } else {
                return 0;
            }
        }

        return -1;
    }

    public int getValue1() {
        return resolveValue(this.filterType1, filterValue1);
    }

    public int getValue2() {
        return resolveValue(this.filterType2, filterValue2);
    }

    /**
     * A slot is skipped when its type is 0 or its value resolves to -1. For example, gender value
     * 1 and days value 3 give "gender=0&days=30". The trailing ampersand is trimmed, and null is
     * returned instead of an empty string.
     */
    public String buildQuery() {
        String query = "";

        int v1 = getValue1();
        int v2 = getValue2();

        if (filterType1 != 0 && v1 != -1) {
            query += this.getType1Name() + "=" + v1 + "&";
        }

        if (filterType2 != 0 && v2 != -1) {
            query += this.getType2Name() + "=" + v2 + "&";
        }

        if (query.length() == 0) {
            return null;
        } else {
            return query.substring(0, query.length() - 1);
        }
    }

    /**
     * Ordered to match the day choices listed for type 5, so index 0 is 3 days and index 4 is a
     * year.
     */
    public static final int[] DAY_OPTIONS = {3, 10, 30, 90, 365};

    public static final String KEY_USER_FILTER_TYPE_1 = "KEY_USER_FILTER_TYPE_1";
    public static final String KEY_USER_FILTER_TYPE_2 = "KEY_USER_FILTER_TYPE_2";
    public static final String KEY_USER_FILTER_VALUE_1 = "KEY_USER_FILTER_VALUE_1";
    public static final String KEY_USER_FILTER_VALUE_2 = "KEY_USER_FILTER_VALUE_2";

    /**
     * Uses the same keys that the constructor reads and clearPreferences removes; apply writes in
     * the background.
     */
    public void savePreferences(SharedPreferences pref) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(KEY_USER_FILTER_TYPE_1, filterType1);
        editor.putInt(KEY_USER_FILTER_VALUE_1, filterValue1);
        editor.putInt(KEY_USER_FILTER_TYPE_2, filterType2);
        editor.putInt(KEY_USER_FILTER_VALUE_2, filterValue2);
        editor.apply();
    }

    /**
     * Returns the query parameter name for a type code; 0 and unknown codes give null.
     */
    public String filterName(int type) {
        switch (type) {
            case 0:
            default:
                return null;
            case 1:
                return "gender";
            case 2:
                return "age_group";
            case 3:
                return "prefecture";
            case 4:
                return "tag";
            case 5:
                return "days";
            case 6:
                return "autocall";
        }
    }

    public String getType1Name() {
        return this.filterName(filterType1);
    }

    public String getType2Name() {
        return this.filterName(filterType2);
    }
}
