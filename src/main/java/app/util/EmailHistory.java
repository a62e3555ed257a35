/*
 * Keeps a history of registered email addresses in SharedPreferences as a JSON array of objects
 * holding time and email, with time in epoch seconds. The constructor loads the stored array;
 * addEmail appends an entry and calls save; isUnderLimit counts the entries for one address that
 * fall inside a rolling 24-hour window. Addresses are lowercased and trimmed so that case and
 * spacing variants count as the same address.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.CommonUtils;
import app.log2.Logger;

public class EmailHistory {

    public SharedPreferences prefs;
    public ArrayList<EmailEntry> emails;
    
    public EmailHistory(Context context) {

        // The preferences file is private to the app, and its stored array survives across
        // instances.
        prefs = context.getSharedPreferences("persistentlyPreferences", Context.MODE_PRIVATE);

        emails = new ArrayList<EmailEntry>();

        String json = prefs.getString("KEY_REGISTED_EMAILS", "");
        if(CommonUtils.isEmpty(json)) {
            return;
        }

        // If the stored text is not a JSON array, the exception is printed and the history starts
        // empty.
        try {
            JSONArray ja = new JSONArray(json);
            for(int i = 0; i < ja.length(); i++) {

                JSONObject jo = ja.optJSONObject(i);
                EmailEntry item = new EmailEntry(jo);
                emails.add(item);
            }

            Logger.log("EmailHelper", "loaded email: " + ja.toString());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addEmail(String email) {

        EmailEntry entry = new EmailEntry(email);

        emails.add(entry);

        save();
    }

    /**
     * Returns now minus 86400 seconds; at now = 1,000,000 s the window starts at 913,600 s. Both
     * isUnderLimit and save measure against this value.
     */
    public final long getWindowStart() {

        long currentTimeSecond = System.currentTimeMillis() / 1000L;
        long windowLength = 60 * 60 * 24;   // 24 hours
        return currentTimeSecond - windowLength;
    }

    /** True while the address was registered fewer than 3 times within the last 24 hours. */
    public boolean isUnderLimit(String email) {

        String target = email.toLowerCase().trim();
        long limit = getWindowStart();
        int count = 0;
        for(EmailEntry e : emails) {

            // An entry dated exactly at the window start still counts toward the limit.
            if(e.time >= limit) {
                if(e.email.equals(target)) {
                    count++;
                }
            }
        }

        // With two matching entries the result is true; after a third add within 24 hours it
        // becomes false.
        return count < 3;
    }

    public final void save() {

        long limit = getWindowStart();

        JSONArray ja = new JSONArray();
        for(EmailEntry e : emails) {

            // Entries older than the window are not written out, so old registrations stop being
            // persisted.
            if(e.time < limit) {
                continue;
            }

            JSONObject jo = new JSONObject();
            try {
                jo.put("time", e.time);
                jo.put("email", e.email);

                ja.put(jo);
            }
            catch (JSONException je) {

                je.printStackTrace();
            }

            prefs.edit().putString("KEY_REGISTED_EMAILS", ja.toString()).apply();

            Logger.log("EmailHelper", "save email: " + ja.toString());
        }
    }

    /**
     * An inner class, so each entry can only be created through an EmailHistory instance.
     */
    public class EmailEntry {

        public long time;
        public String email;

        public EmailEntry(String email) {

            this.time = System.currentTimeMillis() / 1000L;
            this.email = email.toLowerCase().trim();
        }

        public EmailEntry(JSONObject jo) {

            // Missing keys fall back to the optLong and optString defaults instead of throwing.
            time = jo.optLong("time");
            email = jo.optString("email");
        }
    }
}
