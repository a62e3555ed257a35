/*
 * Holds three karaoke room filters (friend, block and room lock type) that start at All. It saves
 * them to SharedPreferences as enum ordinals and restores them from there. Each enum can step
 * forward or back with wraparound, and map an ordinal back to a constant with All as the fallback.
 * Static helpers turn each choice into a localized label.
 */
package app.model;

import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.Serializable;

import yudo.work.saitosan.R;

public class KaraokeFilter implements Serializable {
	public FriendOption friendFilter;
	public BlockOption blockFilter;
	public RoomLockType lockTypeFilter;

	public KaraokeFilter()
	{
		// Every filter starts at All, the same state that isDefault checks.
		reset();
	}

	public void reset()
	{
		friendFilter = FriendOption.All;
		blockFilter = BlockOption.All;
		lockTypeFilter = RoomLockType.All;
	}

	public boolean isDefault()
	{
		// True only when all three filters are All.
		return (friendFilter == FriendOption.All && blockFilter == BlockOption.All && lockTypeFilter == RoomLockType.All);
	}

	public void save(SharedPreferences sp)
	{
		SharedPreferences.Editor editor = sp.edit();
		// Values are stored by ordinal, so reordering enum constants changes what saved settings
		// mean.
		editor.putInt("KEY_KARAOKE_FILTER_FRIEND", friendFilter.ordinal());
		editor.putInt("KEY_KARAOKE_FILTER_BLOCK", blockFilter.ordinal());
		editor.putInt("KEY_KARAOKE_FILTER_ROOM_TYPE", lockTypeFilter.ordinal());
		// apply() writes to disk in the background and does not report failure.
		editor.apply();
	}

	public static KaraokeFilter load(SharedPreferences sp)
	{
		KaraokeFilter result = new KaraokeFilter();
		// A missing key reads as 0, which is All. A stored ordinal outside the enum also falls
		// back to All.
		result.friendFilter = FriendOption.fromOrdinal(sp.getInt("KEY_KARAOKE_FILTER_FRIEND", 0));
		result.blockFilter = BlockOption.fromOrdinal(sp.getInt("KEY_KARAOKE_FILTER_BLOCK", 0));
		result.lockTypeFilter = RoomLockType.fromOrdinal(sp.getInt("KEY_KARAOKE_FILTER_ROOM_TYPE", 0));
		return result;
	}

	public enum FriendOption
	{
		All,
		Exist,
		NoExist;

		/**
		 * Wraps around: from NoExist, ordinal 3 has no constant, so the result is All.
		 */
		public static FriendOption next(FriendOption current)
		{
			FriendOption nval = fromOrdinalOrNull(current.ordinal() + 1);
			return nval == null ? FriendOption.All : nval;
		}

		/**
		 * Wraps backward: from All, ordinal -1 gives null, so the result is NoExist.
		 */
		public static FriendOption previous(FriendOption current)
		{
			FriendOption pval = fromOrdinalOrNull(current.ordinal() - 1);
			return pval == null ? FriendOption.NoExist : pval;
		}

		/**
		 * Linear scan that returns null for any ordinal outside 0..2.
		 */
		public static FriendOption fromOrdinalOrNull(int ord)
		{
			for(FriendOption v : FriendOption.values()) {
				if(v.ordinal() == ord) return v;
			}
			return null;
		}

		public static FriendOption fromOrdinal(int ord)
		{
			FriendOption result = fromOrdinalOrNull(ord);
			return result == null ? FriendOption.All : result;
		}
	}

	public static String getFriendLabel(Resources res, FriendOption type)
	{
		// Exist and NoExist return their own strings. All breaks out to the all label after the
		// switch.
		switch(type) {
			case Exist:
				return res.getString(R.string.karaoke_filter_friend_exist);
			case NoExist:
				return res.getString(R.string.karaoke_filter_friend_notexist);
			case All:
				break;
		}
		return res.getString(R.string.karaoke_filter_friend_all);
	}

	public enum BlockOption
	{
		All,
		Exist,
		NoExist;

		/**
		 * Same forward wraparound as FriendOption: NoExist goes to All.
		 */
		public static BlockOption next(BlockOption current)
		{
			BlockOption nval = fromOrdinalOrNull(current.ordinal() + 1);
			return nval == null ? BlockOption.All : nval;
		}

		/**
		 * All steps back to NoExist.
		 */
		public static BlockOption previous(BlockOption current)
		{
			BlockOption pval = fromOrdinalOrNull(current.ordinal() - 1);
			return pval == null ? BlockOption.NoExist : pval;
		}

		public static BlockOption fromOrdinalOrNull(int ord)
		{
			for(BlockOption v : BlockOption.values()) {
				if(v.ordinal() == ord) return v;
			}
			return null;
		}

		/**
		 * Out-of-range ordinals become All.
		 */
		public static BlockOption fromOrdinal(int ord)
		{
			BlockOption result = fromOrdinalOrNull(ord);
			return result == null ? BlockOption.All : result;
		}
	}

	public static String getBlockLabel(Resources res, BlockOption type)
	{
		switch(type) {
			case Exist:
				return res.getString(R.string.karaoke_filter_block_exist);
			case NoExist:
				return res.getString(R.string.karaoke_filter_block_notexist);
			case All:
				break;
		}
		return res.getString(R.string.karaoke_filter_block_all);
	}

	public enum RoomLockType
	{
		All,
		Public,
		Friend,
		Private;

		/**
		 * Cycles All, Public, Friend, Private, then back to All.
		 */
		public static RoomLockType next(RoomLockType current)
		{
			RoomLockType nval = fromOrdinalOrNull(current.ordinal() + 1);
			return nval == null ? RoomLockType.All : nval;
		}

		/**
		 * From All, ordinal -1 gives null, so the result wraps to Private.
		 */
		public static RoomLockType previous(RoomLockType current)
		{
			RoomLockType pval = fromOrdinalOrNull(current.ordinal() - 1);
			return pval == null ? RoomLockType.Private : pval;
		}

		public static RoomLockType fromOrdinalOrNull(int ord)
		{
			for(RoomLockType v : RoomLockType.values()) {
				if(v.ordinal() == ord) return v;
			}
			return null;
		}

		public static RoomLockType fromOrdinal(int ord)
		{
			RoomLockType result = fromOrdinalOrNull(ord);
			return result == null ? RoomLockType.All : result;
		}
	}

	public static String getLockTypeLabel(Resources res, RoomLockType type)
	{
		// Each specific lock type has its own string. All falls through to the all label.
		switch(type) {
			case Public:
				return res.getString(R.string.karaoke_filter_lock_type_public);
			case Friend:
				return res.getString(R.string.karaoke_filter_lock_type_friend);
			case Private:
				return res.getString(R.string.karaoke_filter_lock_type_private);
			case All:
				break;
		}
		return res.getString(R.string.karaoke_filter_lock_type_all);
	}
}
