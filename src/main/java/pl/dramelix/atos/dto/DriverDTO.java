/*
 * Builds a driver record, with personal, car, break, company, licence and destination-zone
 * details, from one JSON object. Two factories do the mapping. The one-argument form leaves
 * lastStatusTime empty, and the two-argument form stores the caller's value. They also read
 * destZoneId from different keys. Every field is public and mutable, so callers may change it
 * after parsing.
 */
package pl.dramelix.atos.dto;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverDTO{
    /**
     * Some fields are read from keys with other names: companyId from "company", carSideNumber
     * from "sideNumber", and breakType and breakZone from "breakTypeText" and "breakZoneText".
     */
    public String id, firstName, lastName, carType, carMakeModel, carColor, carRegNumber, carSideNumber, lastStatusTime, companyId, state;
    public String displayText, displayTextAux, phone, phoneMasked, manualUrl, manualKey, novitusToken, cbId;
    public String breakType, breakZone;
    public String driverCompanyName, driverCompanyNIP, driverCompanyStreet, driverCompanyCity, driverCompanyPostalCode;
    public String licenseNumber, licenseExpire, licenseIssuedBy;
    public String destZoneId, destZoneName;
    public int driverClass;
    public boolean photoExpired;

    /**
     * Reads each key with a get call, which throws JSONException if the key is missing, so one
     * absent key fails the whole parse and no object is returned.
     */
    public static DriverDTO fromJSONObject(JSONObject json) throws JSONException {
        DriverDTO d = new DriverDTO();

        d.id = json.getString("id");
        d.companyId = json.getString("company");
        d.phone = json.getString("phone");
        d.phoneMasked = json.getString("phoneMasked");
        d.firstName = json.getString("firstName");
        d.lastName = json.getString("lastName");
        // photoExpired and driverClass are the only fields read as boolean and int rather than as
        // strings.
        d.photoExpired = json.getBoolean("photoExpired");
        d.manualUrl = json.getString("manualUrl");
        d.manualKey = json.getString("manualKey");
        d.novitusToken = json.getString("novitusToken");
        d.carType = json.getString("carType");
        d.carMakeModel = json.getString("carMakeModel");
        d.carColor = json.getString("carColor");
        d.carRegNumber = json.getString("carRegNumber");
        d.carSideNumber = json.getString("sideNumber");
        d.state = json.getString("state");
        // No timestamp comes from the JSON here, so the field is set to an empty string rather
        // than left null.
        d.lastStatusTime = "";
        d.breakType = json.getString("breakTypeText");
        d.breakZone = json.getString("breakZoneText");
        d.displayText = json.getString("displayText");
        d.displayTextAux = json.getString("displayTextAux");
        d.cbId = json.getString("cbId");
        d.driverCompanyName = json.getString("driverCompanyName");
        d.driverCompanyNIP = json.getString("driverCompanyNIP");
        d.driverCompanyStreet = json.getString("driverCompanyStreet");
        d.driverCompanyCity = json.getString("driverCompanyCity");
        d.driverCompanyPostalCode = json.getString("driverCompanyPostalCode");
        d.licenseNumber = json.getString("licenseNumber");
        d.licenseExpire = json.getString("licenseExpire");
        d.licenseIssuedBy = json.getString("licenseIssuedBy");
        d.driverClass = json.getInt("driverClass");
        // This factory reads the zone id from the key "destZone", while the two-argument factory
        // reads "destZoneId", so a payload needs the key that matches the factory used.
        d.destZoneId = json.getString("destZone");
        d.destZoneName = json.getString("destZoneName");

        return d;
    }

    /**
     * Does the same mapping as the one-argument factory, except that lastStatusTime comes from the
     * caller and the zone id comes from "destZoneId". A change to the key list has to be made in
     * both factories.
     */
    public static DriverDTO fromJSONObject(JSONObject json, String lastStatusTime) throws JSONException {
        DriverDTO d = new DriverDTO();

        d.id = json.getString("id");
        d.companyId = json.getString("company");
        d.phone = json.getString("phone");
        d.phoneMasked = json.getString("phoneMasked");
        d.firstName = json.getString("firstName");
        d.lastName = json.getString("lastName");
        d.photoExpired = json.getBoolean("photoExpired");
        d.manualUrl = json.getString("manualUrl");
        d.manualKey = json.getString("manualKey");
        d.novitusToken = json.getString("novitusToken");
        d.carType = json.getString("carType");
        d.carMakeModel = json.getString("carMakeModel");
        d.carColor = json.getString("carColor");
        d.carRegNumber = json.getString("carRegNumber");
        d.carSideNumber = json.getString("sideNumber");
        d.state = json.getString("state");
        d.lastStatusTime = lastStatusTime;
        d.breakType = json.getString("breakTypeText");
        d.breakZone = json.getString("breakZoneText");
        d.displayText = json.getString("displayText");
        d.displayTextAux = json.getString("displayTextAux");
        d.cbId = json.getString("cbId");
        d.driverCompanyName = json.getString("driverCompanyName");
        d.driverCompanyNIP = json.getString("driverCompanyNIP");
        d.driverCompanyStreet = json.getString("driverCompanyStreet");
        d.driverCompanyCity = json.getString("driverCompanyCity");
        d.driverCompanyPostalCode = json.getString("driverCompanyPostalCode");
        d.licenseNumber = json.getString("licenseNumber");
        d.licenseExpire = json.getString("licenseExpire");
        d.licenseIssuedBy = json.getString("licenseIssuedBy");
        d.driverClass = json.getInt("driverClass");
        d.destZoneId = json.getString("destZoneId");
        d.destZoneName = json.getString("destZoneName");

        return d;
    }


}
