/*
 * Maps one invoice JSON object onto public fields, reading the strings and the gross amount
 * through helpers inherited from DTO.
 */
package pl.dramelix.atos.dto;

import org.json.JSONObject;

public class InvoiceDTO extends DTO{

    public String id;
    public String kind;
    public String kindString;
    public String number;
    public String issueDate;
    public String periodMonth;
    public String sellerName;
    public String buyerName;
    public double gross;
    public String status;
    public String statusString;
    public String ksefNumber;
    public String paymentDueDate;
    public String paymentStatus;
    public String paymentStatusString;

    /**
     * Unlike the factories in the other files, this one declares no checked exception. The DTO
     * helpers it calls decide how a missing or odd key is handled. Each key has the same name as
     * its field.
     */
    public static InvoiceDTO fromJSONObject(JSONObject data){
        InvoiceDTO d = new InvoiceDTO();

        d.id = getStringFromJSONObject(data, "id");
        d.kind = getStringFromJSONObject(data, "kind");
        d.kindString = getStringFromJSONObject(data, "kindString");
        d.number = getStringFromJSONObject(data, "number");
        d.issueDate = getStringFromJSONObject(data, "issueDate");
        d.periodMonth = getStringFromJSONObject(data, "periodMonth");
        d.sellerName = getStringFromJSONObject(data, "sellerName");
        d.buyerName = getStringFromJSONObject(data, "buyerName");
        // gross is the only numeric field, and it is held as a double.
        d.gross = getDoubleFromJSONObject(data, "gross");
        d.status = getStringFromJSONObject(data, "status");
        d.statusString = getStringFromJSONObject(data, "statusString");
        d.ksefNumber = getStringFromJSONObject(data, "ksefNumber");
        d.paymentDueDate = getStringFromJSONObject(data, "paymentDueDate");
        d.paymentStatus = getStringFromJSONObject(data, "paymentStatus");
        d.paymentStatusString = getStringFromJSONObject(data, "paymentStatusString");

        return d;
    }

}
