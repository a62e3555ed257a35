/*
 * Reads a broadcast session's token, host, port, ids and creation time from a JSON object with
 * org.json's opt getters, which give defaults when a key is missing. It converts the created_at
 * text into epoch seconds.
 */
package app.model;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 配信セッションに関する情報
 */
public class BroadcastInfo implements Serializable {

	public BroadcastInfo()
	{
	}

	public void parseBroadcast(JSONObject obj)
	{
		// A null object returns before any field is read.
		if(obj == null) return;

		String token = obj.optString("broadcast_token");
		String serverHost = obj.optString("server_host");
		String videoId = obj.optString("user_id");
		int broadcastId = obj.optInt("broadcast_id");
		int serverPort = obj.optInt("server_port");
		int userId = obj.optInt("user_id");

		long createdAtVal = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
		try {
			Date date = sdf.parse(obj.optString("created_at"));
			// Date.getTime is in milliseconds, so dividing by 1000 gives whole seconds; for
			// example, 1500 ms becomes 1.
			createdAtVal = date.getTime() / 1000;
		} catch(ParseException e) {
			// A missing created_at gives "" from optString, which fails to parse, so the time
			// stays 0.
			e.printStackTrace();
		}
	}
}
