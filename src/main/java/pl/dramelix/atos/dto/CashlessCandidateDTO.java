/*
 * Parses one cashless client candidate from JSON using the lenient DTO readers. A missing text
 * field becomes an empty string and a missing active flag becomes false, so the method never
 * throws on absent keys.
 */
package pl.dramelix.atos.dto;

import org.json.JSONObject;

public class CashlessCandidateDTO extends DTO {
    /**
     * A constant that can be compared with inactiveReason; it is not read inside this class.
     */
    public static final String INACTIVE_REASON_LIMIT = "limit";

    public String clientId;
    public String name;
    public String phone;
    public String cardNumber;
    public String groupId;
    public String groupName;
    public String cashlessPassword;
    public Double left;
    public boolean active;
    public String inactiveReason;

    public static CashlessCandidateDTO fromJSONObject(JSONObject json) {
        CashlessCandidateDTO dto = new CashlessCandidateDTO();

        dto.clientId          = getStringFromJSONObject(json, "clientId");
        dto.name              = getStringFromJSONObject(json, "name");
        dto.phone             = getStringFromJSONObject(json, "phone");
        dto.cardNumber        = getStringFromJSONObject(json, "cardNumber");
        dto.groupId           = getStringFromJSONObject(json, "groupId");
        dto.groupName         = getStringFromJSONObject(json, "groupName");
        dto.cashlessPassword  = getStringFromJSONObject(json, "cashlessPassword");
        // isNull is true both for a missing key and for a JSON null, and in either case left stays
        // null, so callers can tell "no value" apart from 0. Any other value is parsed leniently,
        // so unreadable text yields 0.
        dto.left              = json.isNull("left") ? null : getDoubleFromJSONObject(json, "left");
        dto.active            = getBooleanFromJSONObject(json, "active");
        dto.inactiveReason    = getStringFromJSONObject(json, "inactiveReason");

        return dto;
    }
}
