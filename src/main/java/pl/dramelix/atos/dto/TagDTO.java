/*
 * Immutable tag id and name read from JSON.
 */
package pl.dramelix.atos.dto;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TagDTO {
    public final String tagId, tagName;

    public TagDTO(String tagId, String tagName) {
        this.tagId = tagId;
        this.tagName = tagName;
    }

    /**
     * Returns null when "id" or "name" is missing and logs only at debug level, so callers must
     * handle null.
     */
    public static TagDTO fromJSONObject(JSONObject j){
        try{
            return new TagDTO(j.getString("id"), j.getString("name"));
        }catch(JSONException e){
            Log.d("ATOS/TagDTO", "JSONException: " + e.getMessage());
        }

        return null;
    }
}
