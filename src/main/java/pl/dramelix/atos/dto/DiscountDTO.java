/*
 * Parses a discount from JSON with the lenient DTO string reader, keeping the amounts as text. The
 * JSON key type fills discountType and the key string fills discountString. Although the method
 * declares JSONException, the helper catches it, so an unreadable key shows up as an empty field
 * instead.
 */
package pl.dramelix.atos.dto;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscountDTO extends DTO {
    public String id;
    public String discountName;
    public String discountType;
    public String amount;
    public String minimumAmount;
    public String discountString;

    public static DiscountDTO fromJSONObject(JSONObject json) throws JSONException {
        DiscountDTO discount = new DiscountDTO();

        discount.id = DTO.getStringFromJSONObject(json, "id");
        discount.discountName = DTO.getStringFromJSONObject(json, "discountName");
        discount.discountType = DTO.getStringFromJSONObject(json, "type");
        discount.amount       = DTO.getStringFromJSONObject(json, "amount");
        discount.minimumAmount = DTO.getStringFromJSONObject(json, "minimumAmount");
        discount.discountString = DTO.getStringFromJSONObject(json, "string");

        return discount;
    }
}
