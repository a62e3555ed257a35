/*
 * JSONObject variant whose factories return null instead of throwing on null or unparseable input.
 * Its string getters treat the text "null", which is how a JSON null reads as a string, as absent.
 */
package app.log;

import org.json.JSONException;
import org.json.JSONObject;

public class SafeJsonObject extends JSONObject {



    public static SafeJsonObject fromString(String s){
        try {
            if(s != null){
                return new SafeJsonObject(s);

            }
        } catch (JSONException e) {
           return null;
        }
        return null;
    }

    public static SafeJsonObject fromJsonObject(JSONObject jo){
        try {
            if(jo != null){
                return new SafeJsonObject(jo);

            }
        } catch (JSONException e) {
            return null;
        }
        return null;
    }

    public SafeJsonObject(String s) throws JSONException {
        super(s);
    }
    public SafeJsonObject(JSONObject jo) throws JSONException {
        // Serialising and reparsing makes an independent copy, so later changes to jo do not reach
        // this object.
        super(jo.toString());
    }

    @Override
    public String getString(String key) throws JSONException {
        String s = super.getString(key);
        // A stored "null" text becomes a Java null instead of the four-letter string.
        if(s!=null && !s.equals("null")){
return s;
        }else{
            return null;
        }
    }

    @Override
    public String optString(String key) {
 // A missing key yields null here rather than an empty string.
 return optString(key,null);
    }

    @Override
    public String optString(String key, String fallback) {
        String s = super.optString(key, fallback);
        if(s!=null && !s.equals("null")){
            return s;
        }else{
            return fallback;
        }
    }


}
