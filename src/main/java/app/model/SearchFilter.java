/*
 * Holds a user search as either a user id, another id, or up to two (kind, value) pairs. Kinds are
 * 1 gender, 2 age group, 3 prefecture, 4 tag. Values are one higher than the option index: 1 means
 * not set, 0 means nothing chosen. valueIdOf and kindName give the ids and names the request uses.
 * formatLabel and appendSegment build the on-screen text, and prefectures and tags come from the
 * FilterCatalog singleton.
 */
package app.model;

import android.content.res.Resources;

import yudo.work.saitosan.R;

public class SearchFilter {
	public int primaryKind;
	public int primaryValue;
	public int secondaryKind;
	public int secondaryValue;

	public String userId;
	public String saitoId;

	public int getPrimaryValueId() { return valueIdOf(primaryKind, primaryValue); }
	public int getSecondaryValueId() { return valueIdOf(secondaryKind, secondaryValue); }

	/**
	 * Shifts value down by one. A result of 0 (not set) or -1 (nothing chosen) is returned as is.
	 */
	public int valueIdOf(int kind, int value)
	{
		value--;
		if(value <= 0) return value;
		switch(kind) {
			// Gender falls through to age: both return the shifted value as their id.
			case 1:
				//値未入力=0, 男性=1, 女性=2
			case 2:
				//年齢区分
				return value;
			// Catalog lookup; for example, value 3 shifts to 2, giving index 1, the second
			// prefecture's id.
			case 3:
				//都道府県
				return FilterCatalog.getInstance().prefectures.get(value - 1).id;
			case 4:
				//検索タグ
				return FilterCatalog.getInstance().tags.get(value - 1).id;
		}
		// An unknown kind gives -1.
		return -1;
	}

	public String getPrimaryLabel() { return kindName(primaryKind); }
	public String getSecondaryLabel() { return kindName(secondaryKind); }

	/**
	 * Returns null for an unknown kind, and for 0 when no kind is chosen.
	 */
	public String kindName(int kind)
	{
		switch(kind) {
			case 1:
				return "gender";
			case 2:
				return "age_group";
			case 3:
				return "prefecture";
			case 4:
				return "tag";
			default:
				return null;
		}
	}

	/**
	 * Null or empty parts are skipped. Others are joined with an ideographic space, with none
	 * before the first part.
	 */
	public final String appendSegment(String source, String newPart)
	{
		if(newPart != null && newPart.length() != 0) {
			if(source.length() > 0) source += "　";
			source += newPart;
		}
		return source;
	}

	/**
	 * The user id wins over the other id, which wins over the kind filters. Only one id label is
	 * shown.
	 */
	public String buildLabel(Resources res)
	{
		if(userId != null && userId.length() > 0) {
			return appendSegment("", String.format(res.getString(R.string.tel_search_filter_user_id), userId));
		}
		if(saitoId != null && saitoId.length() > 0) {
			return appendSegment("", String.format(res.getString(R.string.tel_search_filter_saito_id), saitoId));
		}

		String result = "";
		result = appendSegment(result, formatLabel(res, primaryKind, primaryValue));
		result = appendSegment(result, formatLabel(res, secondaryKind, secondaryValue));
		return result;
	}

	/**
	 * Uses the same one-based shift as valueIdOf; for example, kind 2 with value 3 shifts to 2 and
	 * gives the prof_age_two label. Unmatched values or kinds return null, which appendSegment
	 * skips.
	 */
	public final String formatLabel(Resources res, int kind, int value)
	{
		value--;
		if(kind == 1) {
			switch(value) {
				case 0:
					return formatGenderLabel(res, R.string.not_set);
				case 1:
					return formatGenderLabel(res, R.string.prof_gender_male);
				case 2:
					return formatGenderLabel(res, R.string.prof_gender_female);
			}
		}
		if(kind == 2) {
			switch(value) {
				case 0:
					return formatAgeLabel(res, R.string.not_set);
				case 1:
					return formatAgeLabel(res, R.string.prof_age_one);
				case 2:
					return formatAgeLabel(res, R.string.prof_age_two);
				case 3:
					return formatAgeLabel(res, R.string.prof_age_three);
				case 4:
					return formatAgeLabel(res, R.string.prof_age_four);
				case 5:
					return formatAgeLabel(res, R.string.prof_age_five);
				case 6:
					return formatAgeLabel(res, R.string.prof_age_six);
			}
		}
		if(kind == 3) {
			// Shifted 0 means the prefecture was explicitly not set.
			if(value == 0) {
				return String.format(res.getString(R.string.tel_search_filter_prefecture), res.getString(R.string.not_set));
			}
			int index = value - 1;
			// Bounds are checked against the catalog, so an out-of-range value gives null instead
			// of throwing.
			if(index >= 0 && index < FilterCatalog.getInstance().prefectures.size()) {
				Prefecture pref = FilterCatalog.getInstance().prefectures.get(index);
				return String.format(res.getString(R.string.tel_search_filter_prefecture), pref.name);
			}
		}
		if(kind == 4) {
			if(value == 0) {
				return String.format(res.getString(R.string.tel_search_filter_tag), res.getString(R.string.not_set));
			}
			int index = value - 1;
			// Same bounds rule for tags: index = value - 1 must fall inside the catalog list.
			if(index >= 0 && index < FilterCatalog.getInstance().tags.size()) {
				SearchTag tag = FilterCatalog.getInstance().tags.get(index);
				return String.format(res.getString(R.string.tel_search_filter_tag), tag.name);
			}
		}
		return null;
	}

	public final String formatGenderLabel(Resources res, int resId)
	{
		return String.format(res.getString(R.string.tel_search_filter_gender), res.getString(resId));
	}

	public final String formatAgeLabel(Resources res, int resId)
	{
		return String.format(res.getString(R.string.tel_search_filter_age), res.getString(resId));
	}
}
