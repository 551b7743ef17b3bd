/*
 * Holds a pickup address and its coordinates, filled from a JSON object through the lenient DTO
 * readers. A missing or unreadable key gives an empty string for the text parts and 0 for the
 * coordinates, so parsing never throws.
 */
package pl.dramelix.atos.dto;

import org.json.JSONObject;

public class AddressDTO extends DTO {
    public static final String TAG = "AddressDTO";
    
    String street = "";
    String number = "";
    String city = "";
    double locationLat = 0;
    double locationLong = 0;

    public static AddressDTO fromJSONObject(JSONObject json) {
        AddressDTO address = new AddressDTO();

        address.street = getStringFromJSONObject(json, "pickupStreet");
        address.number = getStringFromJSONObject(json, "pickupNumber");
        address.city   = getStringFromJSONObject(json, "pickupCity");
        address.locationLat  = getDoubleFromJSONObject(json, "pointLat");
        address.locationLong = getDoubleFromJSONObject(json, "pointLong");

        return address;
    }
}
