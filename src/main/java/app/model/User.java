/*
 * Holds a user's id, name, avatar URL, avatar type id and withdrawal flag. The profile is parsed
 * by one shared path, applyProfile, which every JSON constructor runs. Subclasses call these
 * constructors and then add their own fields. AvatarType maps a stored ordinal to thumbnail and
 * icon drawables. Display helpers fall back to a no-name string and build sized thumbnail URLs
 * through ApiClient.
 */
package app.model;

import android.content.res.Resources;

import java.io.Serializable;

import org.json.JSONObject;

import app.log.SafeJsonObject;
import app.util.ApiClient;
import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

public class User implements Serializable {
	public enum AvatarType {
		NOTHING,
		CAT,
		DOG,
		BEAR,
		RAT,
		RABBIT,
		FROG,
		TYPE_NUM;

		/**
		 * Any ordinal that is not a listed animal, including NOTHING, TYPE_NUM and out-of-range
		 * values, maps to the nothing thumbnail.
		 */
		public static int getThumbnailRes(int numVal) {
			AvatarType val = fromOrdinal(numVal);
			switch (val) {
				case CAT:
					return R.drawable.cat_thumb;
				case DOG:
					return R.drawable.dog_thumb;
				case BEAR:
					return R.drawable.bear_thumb;
				case RAT:
					return R.drawable.rat_thumb;
				case RABBIT:
					return R.drawable.rabbit_thumb;
				case FROG:
					return R.drawable.frog_thumb;
				default:
					return R.drawable.nothing_thumb;
			}
		}

		/**
		 * Same fallback as getThumbnailRes, but for the larger icon drawables.
		 */
		public static int getIconRes(int numVal) {
			AvatarType val = fromOrdinal(numVal);
			switch (val) {
				case CAT:
					return R.drawable.poyomi_cat_icon;
				case DOG:
					return R.drawable.poyomi_dog_icon;
				case BEAR:
					return R.drawable.poyomi_bear_icon;
				case RAT:
					return R.drawable.poyomi_rat_icon;
				case RABBIT:
					return R.drawable.poyomi_rabbit_icon;
				case FROG:
					return R.drawable.poyomi_frog_icon;
				default:
					return R.drawable.poyomi_nothing_icon;
			}
		}

		/**
		 * Out-of-range ordinals give NOTHING, so the resource lookups never get null.
		 */
		public static AvatarType fromOrdinal(int ord) {
			for (AvatarType v : AvatarType.values()) {
				if (v.ordinal() == ord) return v;
			}
			return NOTHING;
		}
	}

	public String id;
	public String name;
	public String avatarUrl;
	public long lastUpdated;
	public int avatarId;
	public boolean withdrawn;

	public User()
	{
	}

	/**
	 * Copies every field from source. A null source throws before any field is set.
	 */
	public User(User source)
	{
		this.id = Globals.copyString(source.id);
		this.name = Globals.copyString(source.name);
		this.avatarUrl = Globals.copyString(source.avatarUrl);
		this.lastUpdated = source.lastUpdated;
		this.avatarId = source.avatarId;
		this.withdrawn = source.withdrawn;
	}

	public User(JSONObject object)
	{
		this(SafeJsonObject.fromJsonObject(object));
	}

	public User(SafeJsonObject object)
	{
		this.id = object.optString("id");
		// Falls back to "user_id" when "id" is absent or empty.
		if(this.id == null || this.id.length() == 0) this.id = object.optString("user_id");
		applyProfile(object);
	}

	public User(SafeJsonObject object, String id)
	{
		this.id = id;
		applyProfile(object);
	}

	public void applyProfile(SafeJsonObject object)
	{
		this.name = object.optString("name");
		this.avatarId = object.optInt("avatar_id");
		// A missing is_withdrawal key counts as not withdrawn.
		this.withdrawn = object.optBoolean("is_withdrawal", false);
		updateAvatar(object);
	}

	public void updateAvatar(SafeJsonObject object)
	{
		// avatar_url wins over avatar_file. When neither key exists, the current avatarUrl is
		// kept.
		if(object.has("avatar_url")) setAvatarUrl(object.optString("avatar_url"));
		else if(object.has("avatar_file")) setAvatarUrl(object.optString("avatar_file"));
	}

	public void setAvatarUrl(String newUrl)
	{
		// Empty strings are stored as null, so hasAvatarUrl and the null checks agree.
		if(newUrl != null && newUrl.length() > 0) this.avatarUrl = newUrl;
		else this.avatarUrl = null;
	}

	public boolean hasAvatarUrl()
	{
		return (avatarUrl != null && avatarUrl.length() > 0);
	}

	public int getIdNumber()
	{
		// Throws NumberFormatException when id is null or not a decimal integer.
		return Integer.parseInt(id);
	}

	public String getDisplayName(Resources res)
	{
		// An empty or null name shows the no-name string. Without Resources it returns null.
		if(name == null || name.length() <= 0) {
			if(res != null) return res.getString(R.string.name_noname);
			return null;
		}
		return name;
	}

	public String getPoliteName(Resources res)
	{
		// res must be non-null here, because getString is called on it below.
		String name = getDisplayName(res);
		return String.format(res.getString(R.string.user_name_polite), name);
	}

	public String getSizedAvatarUrl(int size)
	{
		if(hasAvatarUrl()) {
			// Returns null when there is no avatar, so callers must handle a missing URL.
			return ApiClient.getThumbUrl(avatarUrl, size);
		}
		return null;
	}

	public String getLargeAvatarUrl()
	{
		// Both size helpers pass a fixed size to getSizedAvatarUrl: 200 here and 162 for the small
		// one.
		return getSizedAvatarUrl(200);
	}

	public String getSmallAvatarUrl()
	{
		return getSizedAvatarUrl(162);
	}

	public String getAvatarUrl() { return avatarUrl; }
}
