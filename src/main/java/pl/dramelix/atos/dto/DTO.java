/*
 * A base class with lenient JSON readers that the DTO subclasses share. Each reader returns a
 * neutral default (an empty string, 0 or false) instead of throwing when the object is null, the
 * key is missing, or the value cannot be read. Strings are trimmed first, and the literal texts
 * null and false, in any case, count as absent.
 */
package pl.dramelix.atos.dto;

import org.json.JSONException;
import org.json.JSONObject;

public class DTO {
    protected static String getStringFromJSONObject(JSONObject obj, String key) {
        if (obj == null) {
            return "";
        }
        String r = "";
        try {
            r = obj.getString(key);
            r = r.trim();
            // Treating "false" as empty means a field the server sends as false reads as an empty
            // string rather than as the word.
            if (r.equalsIgnoreCase("null") || r.equalsIgnoreCase("false")) {
                return "";
            }
            return r;
        } catch (JSONException e) {
            return "";
        }
    }

    protected static double getDoubleFromJSONObject(JSONObject obj, String key) {
        if (obj == null) {
            return 0;
        }
        double r = 0;
        try {
            // The value is read as text, so numbers and numeric strings go through the same
            // cleaning path.
            String s = obj.getString(key);
            s = s.trim();

            if (s.isEmpty() || s.equalsIgnoreCase("null") || s.equalsIgnoreCase("false")) {
                return 0;
            }

            // A decimal comma is accepted: "12,5" becomes "12.5" and then 12.5.
            s = s.replace(",", ".");
            // Other non-numeric text reads as 0.
            r = Double.parseDouble(s);
        } catch (JSONException | NumberFormatException e) { }
        return r;
    }

    protected static boolean getBooleanFromJSONObject(JSONObject obj, String key) {
        if (obj == null) {
            return false;
        }
        boolean r = false;
        try {
            // Any failure leaves r at false, so a missing key and an explicit false give the same
            // result.
            r = obj.getBoolean(key);
        } catch (JSONException e) { }
        return r;
    }
}
