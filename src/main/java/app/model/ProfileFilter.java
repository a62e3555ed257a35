/*
 * Stores a filter value for each of eight profile fields, read and written by string name through
 * getValue and setValue, which cycleValue combines. An instance can be built empty, copied from
 * another, read from a JSON object of values, or reset by initFromJson based on which keys a
 * profile JSON holds. The JSON constructor and initFromJson read different key sets.
 */
package app.model;

import org.json.JSONObject;

// プロフィール各項目のフィルタ値(0, 1, 2)を格納するモデル
public class ProfileFilter {
    public int friendFilter;
    public int chipFilter;
    public int genderFilter;
    public int ageFilter;
    public int birthdayFilter;
    public int prefectureFilter;
    public int tagFilter;
    public int twitterIdFilter;

    /**
     * An unknown name returns 0, the same as a field that is really 0.
     */
    public int getValue(String propertyName) {
        switch (propertyName) {
            case "friend":
                return this.friendFilter;
            case "chip":
                return this.chipFilter;
            case "gender":
                return this.genderFilter;
            case "age":
                return this.ageFilter;
            case "birthday":
                return this.birthdayFilter;
            case "prefecture":
                return this.prefectureFilter;
            case "tag":
                return this.tagFilter;
            case "twitter_id":
                return this.twitterIdFilter;
            default:
                return 0;
        }
    }

    // JSONに該当するプロパティが含まれるかで格納するデータを初期化する
    //
    // プロパティが含まれていたら0、無い場合は2を格納する
    public void initFromJson(final JSONObject json) {
        // Presence keys differ from the names used by getValue: chip_score sets the chip field and
        // month sets the birthday field.
        this.friendFilter = json.has("friend") ? 0 : 2;
        this.chipFilter = json.has("chip_score") ? 0 : 2;
        this.genderFilter = json.has("gender") ? 0 : 2;
        this.ageFilter = json.has("age") ? 0 : 2;
        this.birthdayFilter = json.has("month") ? 0 : 2;
        this.prefectureFilter = json.has("prefecture") ? 0 : 2;
        this.tagFilter = json.has("tag") ? 0 : 2;
        this.twitterIdFilter = json.has("twitter_id") ? 0 : 2;
    }

    // 指定したプロパティの値を 0 → 1 → 2 → 0 の順に循環させる
    public void cycleValue(String propertyName) {
        // Wraps after 2, so 2 becomes 0; any value above 2 also resets to 0, and -1 becomes 0. For
        // an unknown name, getValue gives 0 and setValue ignores the write, so nothing changes.
        int current = getValue(propertyName);
        int updated = current + 1;
        int result = updated > 2 ? 0 : updated;
        setValue(propertyName, result);
    }

    /**
     * Unknown names are ignored silently, and the value is stored without any range check.
     */
    public void setValue(String propertyName, int value) {
        switch (propertyName) {
            case "friend":
                this.friendFilter = value;
                break;
            case "chip":
                this.chipFilter = value;
                break;
            case "gender":
                this.genderFilter = value;
                break;
            case "age":
                this.ageFilter = value;
                break;
            case "birthday":
                this.birthdayFilter = value;
                break;
            case "prefecture":
                this.prefectureFilter = value;
                break;
            case "tag":
                this.tagFilter = value;
                break;
            case "twitter_id":
                this.twitterIdFilter = value;
                break;
        }
    }

    /**
     * All fields start at 0.
     */
    public ProfileFilter() {

    }

    public ProfileFilter(ProfileFilter other) {
        this.friendFilter = other.friendFilter;
        this.chipFilter = other.chipFilter;
        this.genderFilter = other.genderFilter;
        this.ageFilter = other.ageFilter;
        this.birthdayFilter = other.birthdayFilter;
        this.prefectureFilter = other.prefectureFilter;
        this.tagFilter = other.tagFilter;
        this.twitterIdFilter = other.twitterIdFilter;
    }

    /**
     * Keys here match the getValue names. A null object or a missing key leaves the field at 0.
     */
    public ProfileFilter(JSONObject json) {
        if (json == null) {
            return;
        }
        this.friendFilter = json.optInt("friend", 0);
        this.chipFilter = json.optInt("chip", 0);
        this.genderFilter = json.optInt("gender", 0);
        this.ageFilter = json.optInt("age", 0);
        this.birthdayFilter = json.optInt("birthday", 0);
        this.prefectureFilter = json.optInt("prefecture", 0);
        this.tagFilter = json.optInt("tag", 0);
        this.twitterIdFilter = json.optInt("twitter_id", 0);
    }
}
