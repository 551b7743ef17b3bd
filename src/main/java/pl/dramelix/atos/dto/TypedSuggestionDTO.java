/*
 * Wraps one address suggestion from JSON: a place id, a display name and a type, where the type
 * recent marks a client's earlier address.
 */
package pl.dramelix.atos.dto;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that contains address suggestions with their type:
 * recent or suggested
 */
public class TypedSuggestionDTO {
    String placeId;
    String placeName;
    String type;

    private TypedSuggestionDTO (String placeId, String placeName, String type) {
        this.placeId = placeId;
        this.placeName = placeName;
        this.type = type;
    }

    /**
     * Returns null after logging when any of id, text or type is missing, so callers must check
     * the result.
     */
    public static TypedSuggestionDTO fromJSONObject(JSONObject suggestion) {
        try {
            return new TypedSuggestionDTO(suggestion.getString("id"),
                    suggestion.getString("text"), suggestion.getString("type"));
        } catch (JSONException e) {
            Log.e("ATOS/SuggestionDTO", "JSONException: " + e.getMessage());
        }
        return null;
    }

    @Override
    public String toString() {
        return placeName;
    }

    public String getMain() {
        return placeName;
    }

    public String getSubtitle() {
        // Any type other than recent gets the general address-suggestion subtitle.
        if (type.equals("recent")) {
            return "Ostatni adres klienta";
        }
        return "Sugestia adresu";
    }

    public boolean isRecent() {
        return this.type.equals("recent");
    }
}
