/*
 * Wraps a place suggestion, an id and a display text, read from JSON.
 */
package pl.dramelix.atos.dto;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionDTO {
    String placeId, placeName;

    private SuggestionDTO(String placeId, String placeName) {
        this.placeId = placeId;
        this.placeName = placeName;
    }

    /**
     * Logs and returns null when "id" or "text" is missing, so callers must check the result.
     */
    public static SuggestionDTO fromJSONObject(JSONObject j){

        try{
            return new SuggestionDTO(j.getString("id"), j.getString("text"));
        }catch(JSONException e){
            Log.e("ATOS/SuggestionDTO", "JSONException: " + e.getMessage());
        }

        return null;
    }

    /**
     * Shows only the place name. The id is not part of the text.
     */
    @Override
    public String toString() {
        return this.placeName;
    }
}
