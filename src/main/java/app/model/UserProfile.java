/*
 * Holds a user's full profile: identity, birthday, points, friend, watch and block counts,
 * subscription expiry, and the id lists of blocked, friended and watched users. applyProfile fills
 * most fields from a SafeJsonObject. The id lists arrive through separate load methods and can be
 * carried across a reload with getPreservedState and setPreservedState. setAge, setBirthMonth and
 * setBirthDay rebuild the birthday string, so the parts should change through them. Label getters
 * turn fields into display text through Android resources, and several return null when given no
 * resources.
 */
package app.model;

import android.content.res.Resources;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.log.SafeJsonObject;
import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

public class UserProfile extends User implements Serializable {
    public enum AgeGroup {
        NOTHING,
        TEN,
        TWENTY,
        THIRTY,
        FORTY,
        FIFTY,
        SIXTY_OVER,
        TYPE_NUM;

        /**
         * True for 0 through 6; TYPE_NUM only counts the groups and is not a valid age.
         */
        public static boolean isValidIndex(int index ) {
            return (NOTHING.ordinal() <= index && index < TYPE_NUM.ordinal() );
        }

        /**
         * Example: fromIndex(3) is THIRTY; an index with no matching ordinal, such as -1 or 8,
         * gives NOTHING, while 7 gives TYPE_NUM.
         */
        public static AgeGroup fromIndex(int index) {
            for (AgeGroup category : values()) {
                if (category.ordinal() == index) {
                    return category;
                }
            }

            return NOTHING;
        }
    }

    public enum Gender {
        NOTHING,
        MALE,
        FEMALE,
        TYPE_NUM;

        /**
         * Index 3 returns TYPE_NUM, and any index with no matching ordinal returns NOTHING.
         */
        public static Gender fromIndex(int index) {
            for (Gender type : values()) {
                if (type.ordinal() == index) {
                    return type;
                }
            }

            return NOTHING;
        }
    }

    /**
     * Cached day count; 0 means getRegistDays has not computed it yet.
     */
    public int registDays;
    public UnlockLevel lockedLevel;
    public int age;
    public int prefecture;
    /**
     * Index into Gender: 1 is male and 2 female; other values get no label.
     */
    public int gender;
    public int birthYear;
    public int birthMonth;
    public int birthDay;
    public int tag;
    public String authEmailAddress;
    public boolean hasEmail;
    public boolean canPhone;
    public boolean canMessage;
    public boolean canAddFriend;
    /**
     * Kept as yyyy-MM-dd from birthYear, birthMonth and birthDay, with 0000 when the year is
     * unknown.
     */
    public String birthday;
    public String message;
    public String lastUpdate;
    public String registDate;
    public String deviceToken;
    public String appId;
    public String twitterId;
    public String saitosanId;
    public int point;
    public int secondaryPoint;

    public int friendCount;
    public int friendLimit;
    public int pendingFriendCount;
    public int friendStatus;

    public int chipScore;
    public int ticketTotal;

    public int watchCount;
    public int watchLimit;
    public int watchStatus;

    public int fanCount;
    public int fanLimit;

    public int blockCount;
    public int blockLimit;
    public int blockStatus;

    public int gachaCount;

    public boolean telPublished;
    public boolean isPublic;
    public boolean isRegisterBirthday;

    /**
     * Ids are stored as strings, so numeric ids must be converted before lookup, as isFriendId
     * does.
     */
    public ArrayList<String> blockedIds = new ArrayList<>();
    public ArrayList<String> friendIds = new ArrayList<>();

    /**
     * Null when the profile carries no subscription.
     */
    public Date subscriptionExpire;
    public ArrayList<String> watchedIds = new ArrayList<>();

    public UserProfile() {
    }

    /**
     * Counts the calendar days since registration, including the first day, and caches the result.
     * Example: registered yesterday and now 10:00 gives 34 hours from that midnight, which is 1
     * full day plus 1, so 2.
     */
    public int getRegistDays() {
        if (registDays > 0) {
            return registDays;
        }

        try {
            // Keeps the first 11 characters, the date and its trailing space, and sets the time to
            // midnight so partial days count as whole.
            String trimValue = registDate.substring(0, 11) + "00:00:00";
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
            Date dd = format.parse(trimValue);
            Date date = new Date();

            long value = date.getTime() - dd.getTime();
            if (0 < value) {
                value = value / (1000L * 60L * 60L * 24L) + 1;
                registDays = (int)value;
            } else {
                // A registration time that is not before now counts as day 1.
                registDays = 1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // A null, short or unparseable registDate also gives 1, and that value is then cached.
            registDays = 1;
        }

        return registDays;
    }

    /**
     * Returns null without resources; otherwise fills the format with the count and then the
     * limit, the same pattern as the friend and block labels.
     */
    public String formatWatchCount(Resources resources) {
        if (resources == null) {
            return null;
        }

        return String.format(
                resources.getString(R.string.prof_watch_count),
                watchCount,
                watchLimit
        );
    }

    public boolean isBlocked(String targetId) {
        return blockedIds.contains(targetId);
    }

    public boolean isFriend() {
        // friendStatus 1 is the only value treated as a friend.
        return friendStatus == 1;
    }

    public boolean isFriendId(int targetId) {
        return friendIds.contains(String.valueOf(targetId));
    }

    public boolean isFriendKey(String key) {
        return friendIds.contains(key);
    }

    public boolean isSelf(int targetId) {
        return getIdNumber() == targetId;
    }

    public boolean isWatched(String targetId) {
        return watchedIds.contains(targetId);
    }

    /**
     * Removes the first matching id, and an absent id is ignored.
     */
    public void unblock(String targetId) {
        blockedIds.remove(targetId);
    }

    public void removeFriendId(String targetId) {
        friendIds.remove(targetId);
    }

    /**
     * Any group outside 0 to 6 is stored as 0. Example: setAge(3) sets birthYear 1984 and birthday
     * 1984-MM-DD; setAge(0) or setAge(9) leaves birthYear 0, so birthday starts with 0000.
     */
    public void setAge(int age) {
        if (!AgeGroup.isValidIndex(age)) {
            age = AgeGroup.NOTHING.ordinal();
        }

        this.age = age;
        switch (age) {
            case 1:
                birthYear = 2004;
                break;
            case 2:
                birthYear = 1994;
                break;
            case 3:
                birthYear = 1984;
                break;
            case 4:
                birthYear = 1974;
                break;
            case 5:
                birthYear = 1964;
                break;
            case 6:
                birthYear = 1954;
                break;
            default:
                birthYear = 1900;
                break;
        }

        // The 1900 placeholder for no group is turned into 0 here.
        if (birthYear <= 1900) {
            birthYear = 0;
        }

        birthday = String.format("%04d-%02d-%02d", birthYear, birthMonth, birthDay);
    }

    public void setBirthDay(int day) {
        birthDay = day;
        birthday = String.format("%04d-%02d-%02d", birthYear, birthMonth, birthDay);
    }

    public void setBirthMonth(int month) {
        birthMonth = month;
        birthday = String.format("%04d-%02d-%02d", birthYear, birthMonth, birthDay);
    }

    /**
     * Replaces the list reference itself, so later edits through this profile change the caller's
     * list too.
     */
    public void setBlockedIds(ArrayList<String> value) {
        blockedIds = value;
    }

    public void loadBlockedIds(JSONArray values) {
        // A null array leaves the existing ids untouched; a non-null one replaces them all.
        if (values != null) {
            blockedIds.clear();
            for (int i = 0; i < values.length(); i++) {
                // toString turns numeric entries into their decimal text, matching the string ids
                // the lookups use.
                blockedIds.add(values.opt(i).toString());
            }
        }
    }

    public void loadBlockedIdsFromJson(JSONObject json) {
        loadBlockedIds(json.optJSONArray("data"));
    }

    /**
     * Follows the same rules as loadBlockedIds.
     */
    public void loadFriendIds(JSONArray values) {
        if (values == null) {
            return;
        }

        friendIds.clear();
        for (int i = 0; i < values.length(); i++) {
            friendIds.add(values.opt(i).toString());
        }
    }

    public void setGender(int value) {
        gender = value;
    }

    /**
     * A lighter load than applyProfile for embedded user objects: only id, name, age, gender and
     * message are read before updateAvatar runs, and message stays null when absent.
     */
    public void load(JSONObject nativeObject) {
        SafeJsonObject json = SafeJsonObject.fromJsonObject(nativeObject);
        id = json.optString("id");
        name = json.optString("name");
        age = json.optInt("age");
        gender = json.optInt("gender", 0);
        message = json.optString("message", null);
        updateAvatar(json);
    }

    @Override
    public void applyProfile(SafeJsonObject json) {
        super.applyProfile(json);
        gender = json.optInt("gender");
        message = json.optString("message");
        lastUpdate = json.optString("last_update");
        registDate = json.optString("regist_date");
        deviceToken = json.optString("device_token");
        appId = json.optString("app_id");
        twitterId = json.optString("twitter_id");
        saitosanId = json.optString("saitosan_id");
        // Each of these three setters rebuilds birthday, so after the third call it holds the
        // parsed year, month and day.
        setAge(json.optInt("age"));
        setBirthMonth(json.optInt("month"));
        setBirthDay(json.optInt("day"));
        tag = json.optInt("tag");
        prefecture = json.optInt("prefecture");
        chipScore = json.optInt("chip_score");
        ticketTotal = json.optInt("ticket_total_count");
        point = json.optInt("point");
        secondaryPoint = json.optInt("point2");
        telPublished = json.optInt("tel_published") == 1;
        isPublic = json.optInt("public_flg") == 1;
        lockedLevel = UnlockLevel.fromOrdinal(json.optInt("locked_level", 0));
        authEmailAddress = json.optString("auth_email_address", "");
        // The empty default makes hasEmail false when the address is missing.
        hasEmail = authEmailAddress != null && authEmailAddress.length() > 0;
        isRegisterBirthday = json.optBoolean("is_register_birthday");
        // The three permissions default to allowed when the server omits them.
        canPhone = json.optBoolean("can_phone", true);
        canMessage = json.optBoolean("can_message", true);
        canAddFriend = json.optBoolean("can_add_friend", true);
        gachaCount = json.optInt("gacha_count", 0);
        friendStatus = json.optInt("friend_status");
        blockStatus = json.optInt("block_status");
        watchStatus = json.optInt("watch_status");

        JSONObject friendObject = json.optJSONObject("friend");
        // A missing nested object leaves its counts at their previous values; the same holds for
        // the block and watch objects below.
        if (friendObject != null) {
            friendCount = friendObject.optInt("count");
            friendLimit = friendObject.optInt("limit");
            pendingFriendCount = friendObject.optInt("pending_count");
        }

        JSONObject blockObject = json.optJSONObject("block_user");
        if (blockObject != null) {
            blockCount = blockObject.optInt("count");
            blockLimit = blockObject.optInt("limit");
        }

        JSONObject watchObject = json.optJSONObject("watch_user");
        if (watchObject != null) {
            watchCount = watchObject.optInt("count");
            watchLimit = watchObject.optInt("limit");
        }

        JSONObject subscriptionObject = json.optJSONObject("subscription");
        // A missing subscription object clears subscriptionExpire.
        loadSubscription(subscriptionObject);
    }

    public void loadWatchedIds(JSONArray values) {
        if (values != null) {
            // Same rules as loadBlockedIds: a null array keeps the current ids, and otherwise they
            // are all replaced.
            watchedIds.clear();
            for (int i = 0; i < values.length(); i++) {
                watchedIds.add(values.opt(i).toString());
            }
        }
    }

    public void setPoints(int value, int secondary) {
        point = value;
        secondaryPoint = secondary;
    }

    public void loadPoints(JSONObject json) {
        if (json == null) {
            return;
        }

        try {
            // Both values are read before setPoints runs, so a missing key throws first and
            // neither point field changes.
            setPoints(json.getInt("point"), json.getInt("point2"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void loadSubscription(JSONObject json) {
        if (json == null) {
            subscriptionExpire = null;
            return;
        }

        try {
            String dateValue = json.optString("expire");
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
            // On a parse failure the previous expiry is kept.
            subscriptionExpire = formatter.parse(dateValue);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Secondary points are spent first; any shortfall is taken from the main points.
    public void consumePoints(int value) {
        // Example: secondary 3 and point 10, consuming 5, gives secondary -2, so point becomes 8
        // and secondary 0.
        if (secondaryPoint > 0) {
            secondaryPoint -= value;
            if (secondaryPoint < 0) {
                point += secondaryPoint;
                secondaryPoint = 0;
            }
        } else {
            // Without secondary points the whole cost comes from point, which is clamped at 0
            // here. Example: point 10, consuming 15, gives 0.
            point -= value;
            if (point <= 0) {
                point = 0;
            }
        }
    }

    public UserProfile(JSONObject nativeObject) {
        // Wraps the plain JSON object and delegates to the SafeJsonObject constructor.
        this(SafeJsonObject.fromJsonObject(nativeObject));
    }

    public UserProfile(SafeJsonObject json) {
        super(json);
        applyProfile(json);
    }

    public UserProfile(SafeJsonObject json, String key) {
        // The key is passed only to the base constructor; applyProfile still reads from the whole
        // json object.
        super(json, key);
        applyProfile(json);
    }

    /**
     * Copies scalar fields, and strings through Globals.copyString. blockedIds, friendIds, watchedIds,
     * subscriptionExpire and registDays are not copied. The copy therefore starts with empty lists
     * and no expiry, and registDays is recomputed on first request.
     */
    public UserProfile(UserProfile source) {
        super(source);

        birthday = Globals.copyString(source.birthday);
        message = Globals.copyString(source.message);
        lastUpdate = Globals.copyString(source.lastUpdate);
        registDate = Globals.copyString(source.registDate);
        deviceToken = Globals.copyString(source.deviceToken);
        appId = Globals.copyString(source.appId);
        twitterId = Globals.copyString(source.twitterId);
        saitosanId = Globals.copyString(source.saitosanId);
        gender = source.gender;
        fanCount = source.fanCount;
        fanLimit = source.fanLimit;
        chipScore = source.chipScore;
        ticketTotal = source.ticketTotal;
        friendCount = source.friendCount;
        friendLimit = source.friendLimit;
        friendStatus = source.friendStatus;
        pendingFriendCount = source.pendingFriendCount;
        tag = source.tag;
        prefecture = source.prefecture;
        age = source.age;
        birthYear = source.birthYear;
        birthMonth = source.birthMonth;
        birthDay = source.birthDay;
        point = source.point;
        secondaryPoint = source.secondaryPoint;
        telPublished = source.telPublished;
        isPublic = source.isPublic;
        lockedLevel = source.lockedLevel;
        hasEmail = source.hasEmail;
        isRegisterBirthday = source.isRegisterBirthday;
        canPhone = source.canPhone;
        canMessage = source.canMessage;
        canAddFriend = source.canAddFriend;
        authEmailAddress = Globals.copyString(source.authEmailAddress);
        gachaCount = source.gachaCount;
        blockCount = source.blockCount;
        blockLimit = source.blockLimit;
        blockStatus = source.blockStatus;
        watchCount = source.watchCount;
        watchLimit = source.watchLimit;
        watchStatus = source.watchStatus;
    }

    /**
     * The id lists loaded apart from the profile itself (blocked, friend and watched ids), which a profile
     * read again from the server does not carry.
     */
    public static class PreservedState {
        public ArrayList<String> blockedIds;
        public ArrayList<String> friendIds;
        public ArrayList<String> watchedIds;
    }

    /**
     * The state holds the same list objects, not copies, so changes made after capture show in it.
     */
    public PreservedState getPreservedState() {
        PreservedState state = new PreservedState();
        state.blockedIds = blockedIds;
        state.friendIds = friendIds;
        state.watchedIds = watchedIds;
        return state;
    }

    /**
     * Puts those lists back by reference, replacing whatever the profile holds; state must not be
     * null.
     */
    public void setPreservedState(PreservedState state) {
        blockedIds = state.blockedIds;
        friendIds = state.friendIds;
        watchedIds = state.watchedIds;
    }

    public ArrayList<String> getBlockedIds() {
        return blockedIds;
    }

    public String getChipScoreText() {
        return Integer.toString(chipScore);
    }

    public int getTotalPoints() {
        // Sum of both balances, as shown by getPointLabel.
        return secondaryPoint + point;
    }

    public String getFriendCountLabel(Resources resources) {
        if (resources == null) {
            return null;
        }

        return String.format(
                resources.getString(R.string.prof_friend_count),
                friendCount,
                friendLimit
        );
    }

    public String getGenderLabel(Resources resources) {
        int index = getGenderResId();
        // A resource id of 0 means no gender and gives an empty string without reading resources.
        return index == 0 ? "" : resources.getString(index);
    }

    public int getGenderResId() {
        switch (Gender.fromIndex(gender)) {
            case MALE:
                return R.string.prof_gender_male;
            case FEMALE:
                return R.string.prof_gender_female;
            default:
                return 0;
        }
    }

    public String getMonthDayLabel(Resources resources) {
        if (resources == null) {
            return null;
        }

        String month = birthMonth > 0 && birthMonth <= 12 ? String.valueOf(birthMonth) : "**";
        String day = birthDay > 0 && birthDay <= 31 ? String.valueOf(birthDay) : "**";

        return month + "/" + day;
    }

    public String getAgeLabel(Resources resources) {
        int index = getAgeResId(age);
        // Uses the age-group mapping of getAgeResId; ages outside 1 to 6 give an empty string.
        return index > 0 ? resources.getString(index) : "";
    }

    public String getPointLabel(Resources resources) {
        if (resources == null) {
            return null;
        }

        return String.format(resources.getString(R.string.prof_point_count), getTotalPoints());
    }

    public String getBlockCountLabel(Resources resources) {
        if (resources == null) {
            return null;
        }

        return String.format(
                resources.getString(R.string.prof_block_count),
                blockCount,
                blockLimit
        );
    }

    /**
     * Duplicates are ignored, so each id appears at most once. addFriendId follows the same rule.
     */
    public void addBlocked(String blockedId) {
        if (!blockedIds.contains(blockedId)) {
            blockedIds.add(blockedId);
        }
    }

    public void addFriendId(String targetId) {
        if (!friendIds.contains(targetId)) {
            friendIds.add(targetId);
        }
    }

    public long getSecondsUntilExpire() {
        if (subscriptionExpire != null) {
            Date current = new Date();
            // Negative once the expiry has passed; 0 both with no subscription and at the exact
            // expiry second.
            return (subscriptionExpire.getTime() - current.getTime()) / 1000;
        }

        return 0;
    }

    public int getTicketTotal() {
        return ticketTotal;
    }

    public static int getAgeResId(int index) {
        // Maps age groups 1 to 6 to their labels; 0 and any other value return 0, meaning no
        // label.
        switch (index) {
            case 1:
                return R.string.prof_age_one;
            case 2:
                return R.string.prof_age_two;
            case 3:
                return R.string.prof_age_three;
            case 4:
                return R.string.prof_age_four;
            case 5:
                return R.string.prof_age_five;
            case 6:
                return R.string.prof_age_six;
            default:
                return 0;
        }
    }
}
