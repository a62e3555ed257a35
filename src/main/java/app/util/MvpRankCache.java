/*
 * Tells whether a user id appears in the saved MVP ranking. saveResultData stores the ranking JSON
 * in preferences. The first isMvp call builds the singleton from that stored JSON and collects
 * every ranks[].user.id. After that the instance is never rebuilt, so data saved later is not seen
 * by isMvp until the process restarts.
 */
package app.util;

import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.log.CommonUtils;
import app.log.SafeJsonObject;

/**
 * ユーザMVPランキング格納クラス
 */
public class MvpRankCache {
	/* インスタンス */
	private static MvpRankCache instance;
	/* 格納データ：ランキング内のユーザID */
	private ArrayList<String> userIds;

	/**
	 * コンストラクタ
	 *
	 * @param prefs 設定情報
	 */
	private MvpRankCache(SharedPreferences prefs) {
		this.userIds = new ArrayList<>();
		// A missing key yields the empty default, so the list stays empty and isMvp returns false
		// for everyone.
		String resultData = prefs.getString("KEY_MVP_RESULT_DATA", "");
		if (CommonUtils.isEmpty(resultData)) {
			return;
		}
		JSONObject body = SafeJsonObject.fromString(resultData);
		if (body == null) {
			return;
		}
		JSONArray ranks = body.optJSONArray("ranks");
		if (ranks == null) {
			return;
		}

		// Ids are kept in rank order with duplicates; for example, ranks
		// [{user:{id:"a"}},{user:{id:"b"}}] yields ["a","b"].
		for (int rank_index = 0; rank_index < ranks.length(); ++rank_index) {
			JSONObject rank = ranks.optJSONObject(rank_index);
			JSONObject user = rank.optJSONObject("user");
			String id = user.optString("id");
			this.userIds.add(id);
		}
	}

	/**
	 * The prefs argument is used only on the first call; later calls reuse the cached instance.
	 */
	public static boolean isMvp(SharedPreferences prefs, String userId) {
		if (instance == null) {
			instance = new MvpRankCache(prefs);
		}
		return instance.containsUserId(userId);
	}

	/**
	 * 結果ファイルを保存する
	 *
	 * @param body 結果JSONデータ
	 */
	public static void saveResultData(SharedPreferences prefs, JSONObject body) {
		// apply writes asynchronously and does not reset the cached instance.
		prefs.edit()
				.putString("KEY_MVP_RESULT_DATA", body.toString())
				.apply();
	}

	/**
	 * 指定したユーザIDが格納されているかを判定する
	 *
	 * @param id ユーザID
	 * @return ユーザIDが格納済のときにtrue
	 */
	private boolean containsUserId(String id) {
		return userIds.contains(id);
	}
}
