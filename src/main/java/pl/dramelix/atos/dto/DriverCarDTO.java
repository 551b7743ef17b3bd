/*
 * Describes a driver's car with six required fields, fixed when the object is built, and three
 * optional licence fields. fromJSONObject logs and returns null when any required key is missing,
 * so callers must check for null. The optional licence keys default to empty strings.
 */
package pl.dramelix.atos.dto;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverCarDTO {
    public final String id;
    public final String carType;
    public final String carMakeModel;
    public final String carColor;
    public final String carLicensePlate;
    public final String sideNumber;
    /**
     * Non-final with empty defaults, so a car built directly through the constructor has no
     * licence data until these are set.
     */
    public String licenseNumber = "";
    public String licenseExpire = "";
    public String licenseIssuedBy = "";

    public DriverCarDTO(String id, String carType, String carMakeModel, String carColor, String carLicensePlate, String sideNumber) {
        this.id = id;
        this.carType = carType;
        this.carMakeModel = carMakeModel;
        this.carColor = carColor;
        this.carLicensePlate = carLicensePlate;
        this.sideNumber = sideNumber;
    }

    public static DriverCarDTO fromJSONObject(JSONObject json) {
        try {
            // Any required key that is missing throws here, before the licence fields are read.
            DriverCarDTO car = new DriverCarDTO(
                json.getString("id"),
                json.getString("carType"),
                json.getString("carMakeModel"),
                json.getString("carColor"),
                json.getString("carLicensePlate"),
                json.getString("sideNumber")
            );
            car.licenseNumber = cleanOptional(json, "licenseNumber");
            car.licenseExpire = cleanOptional(json, "licenseExpire");
            car.licenseIssuedBy = cleanOptional(json, "licenseIssuedBy");
            return car;
        } catch (JSONException e) {
            Log.d("ATOS/DriverCarDTO", "JSONException: " + e.getMessage());
            return null;
        }
    }

    private static String cleanOptional(JSONObject json, String key) {
        // optString returns an empty string for a missing key. After trimming, the texts null and
        // false are cleared, matching DTO's string reader.
        String value = json.optString(key, "").trim();
        if (value.equalsIgnoreCase("null") || value.equalsIgnoreCase("false")) {
            return "";
        }
        return value;
    }

    public boolean hasLicense() {
        // True as soon as any one licence field is set. For example, only licenseExpire =
        // "2030-01" gives true, while all three empty gives false.
        return !licenseNumber.isEmpty() || !licenseExpire.isEmpty() || !licenseIssuedBy.isEmpty();
    }
}
