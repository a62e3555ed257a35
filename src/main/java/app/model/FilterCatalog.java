/*
 * Keeps one shared catalog of search tags and prefectures, filled from JSON through update or
 * load, with lookups by id. The list order is kept as received, because
 * FilterSettings.resolveValue reads both lists by position to turn a stored selection into an id.
 */
package app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterCatalog {
    public ArrayList<SearchTag> tags;
    public ArrayList<Prefecture> prefectures;

    /**
     * Created on the first getInstance call; the public constructor still allows separate
     * instances that update does not touch.
     */
    public static FilterCatalog instance = null;
    public FilterCatalog() {
        tags = new ArrayList<>();
        prefectures = new ArrayList<>();
    }
    public static FilterCatalog getInstance() {
        if (instance == null) {
            instance = new FilterCatalog();
        }
        return instance;
    }

    public static void update(JSONObject obj) {
        getInstance().load(obj);
    }

    /**
     * Linear scan returning the first entry with that id, or null when none matches.
     */
    public Prefecture findPrefecture(int id) {
        for (int i = 0; i < prefectures.size(); i++) {
            Prefecture p = prefectures.get(i);
            if (p.id == id) {
                return p;
            }
        }

        return null;
    }

    public SearchTag findTag(int id) {
        for (int i = 0; i < tags.size(); i++) {
            SearchTag tag = tags.get(i);
            if (tag.id == id) {
                return tag;
            }
        }

        return null;
    }

    /**
     * Each list is cleared and refilled only when its key holds an array; a missing key keeps the
     * current list, and null data changes nothing.
     */
    public final void load(JSONObject data) {
        if (data == null) {
            return;
        }

        JSONArray tagsJSON = data.optJSONArray("tags");
        if (tagsJSON != null) {
            tags.clear();
            for (int i = 0; i < tagsJSON.length(); i++) {
                tags.add(new SearchTag(tagsJSON.optJSONObject(i)));
            }
        }

        JSONArray prefJSON = data.optJSONArray("prefectures");
        if (prefJSON != null) {
            prefectures.clear();
            for (int i = 0; i < prefJSON.length(); i++) {
                prefectures.add(new Prefecture(prefJSON.optJSONObject(i)));
            }
        }
    }
}
