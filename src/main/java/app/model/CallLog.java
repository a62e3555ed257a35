/*
 * Builds a call-history entry on top of User's profile parsing, adding status, direction, creation
 * time and memo. It picks a status icon from these fields.
 */
package app.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import app.log.SafeJsonObject;
import yudo.work.saitosan.R;

public class CallLog extends User {
	public int status;
	public boolean caller;
	public Date createdAt;
	public String memo;

	public CallLog(JSONObject object)
	{
		// Wraps the plain JSONObject so both constructors share the SafeJsonObject path.
		this(SafeJsonObject.fromJsonObject(object));
	}

	public CallLog(SafeJsonObject object)
	{
		super(object);

		// A missing status defaults to 1, which getStatusIconRes does not treat as rejected.
		this.status = object.optInt("status", 1);
		this.caller = object.optBoolean("is_caller");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
		try {
			String createdAtStr = object.optString("created_at");
			// If parsing fails, createdAt stays null and only a stack trace is printed.
			if(createdAtStr != null) this.createdAt = sdf.parse(createdAtStr);
		} catch(ParseException e) {
			e.printStackTrace();
		}
	}

	public int getStatusIconRes()
	{
		// Status 2 is checked before the caller flag, so a rejected call shows the rejected icon
		// whichever side placed it.
		if(this.status == 2) return R.drawable.tel_logs_rejected;
		if(this.caller) return R.drawable.tel_logs_called;
		return R.drawable.tel_logs_received_call;
	}
}
