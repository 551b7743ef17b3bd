/*
 * Maps the company settings JSON, which uses snake_case keys, onto public fields that cover
 * contact numbers, invoice data, the map centre, meter steps and feature switches. Unlike the
 * classes that extend DTO, it uses the strict JSONObject getters, so a missing key, or a value
 * that cannot be coerced to the requested type, throws JSONException and no object is returned. A
 * configuration is accepted only as a whole. A CompanyDTO created with new and never parsed has
 * null strings, false flags and zero numbers.
 */
package pl.dramelix.atos.dto;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyDTO {
    public String  id;
    public String  name;
    public String  displayName;
    public String  displayLocation;
    public String  clientNumber;
    public String  driverNumber;
    public String  invoiceCompany;
    public String  invoiceNip;
    public String  invoiceStreet;
    public String  invoiceCity;
    public String  invoicePostalCode;
    public String  emergencyNumber;
    public String  fallbackNumber;
    /**
     * The map centre coordinates are stored as text; converting them to numbers is left to
     * whatever reads these fields.
     */
    public String  mapCenterLat;
    public String  mapCenterLong;
    public int     metersPerStep;
    public int     initialChargeSteps;
    public boolean autoZoneSwitch;
    public boolean autoOutcitySwitch;
    public boolean autoTariffSwitch;
    public boolean multiCityMode;
    public boolean confirmedPriceMode;
    public String  defaultPaymentMethod;
    public boolean calendarAvailable;
    public boolean driverSwitchClass;
    public boolean cbEnabled;
    public String  cbUrl;
    public String  cbGroup;
    public String  cbSecret;
    public int     useDriverClass;
    public boolean noCallConfirm;
    public int     meterCountNoOrdersOverride;
    public boolean maskClientCallerId;

    /**
     * Each getter throws at the first failure, so a single bad key anywhere stops the whole parse.
     * Callers must handle JSONException rather than check individual fields.
     */
    public static CompanyDTO fromJSONObject(JSONObject json) throws JSONException {
        CompanyDTO company = new CompanyDTO();

        // The keys are read in an order that differs from the field declarations. The order has no
        // effect, because every read is independent.
        company.id                = json.getString("id");
        company.name              = json.getString("name");
        company.displayName       = json.getString("display_name");
        company.displayLocation   = json.getString("display_location");
        company.clientNumber      = json.getString("client_number");
        company.driverNumber      = json.getString("driver_number");
        company.invoiceCompany    = json.getString("invoice_company");
        company.invoiceNip        = json.getString("invoice_nip");
        company.invoiceStreet     = json.getString("invoice_street");
        company.invoiceCity       = json.getString("invoice_city");
        company.invoicePostalCode = json.getString("invoice_postal_code");
        company.emergencyNumber   = json.getString("emergency_number");
        company.fallbackNumber    = json.getString("fallback_number");
        company.mapCenterLat      = json.getString("map_center_lat");
        company.mapCenterLong     = json.getString("map_center_long");
        company.metersPerStep     = json.getInt("meters_per_step");
        company.initialChargeSteps = json.getInt("initial_charge_steps");
        company.autoZoneSwitch    = json.getBoolean("auto_zone_switch");
        company.autoTariffSwitch  = json.getBoolean("auto_tariff_switch");
        company.multiCityMode     = json.getBoolean("multi_city_mode");
        company.confirmedPriceMode = json.getBoolean("confirmed_price_mode");
        company.maskClientCallerId = json.getBoolean("mask_client_caller_id");
        company.defaultPaymentMethod = json.getString("default_payment_method");
        company.calendarAvailable  = json.getBoolean("calendar_available");
        company.cbEnabled         = json.getBoolean("cb_enabled");
        company.cbUrl             = json.getString("cb_url");
        company.cbGroup           = json.getString("cb_group");
        company.cbSecret          = json.getString("cb_secret");
        company.autoOutcitySwitch = json.getBoolean("auto_outcity_switch");
        company.useDriverClass    = json.getInt("use_driver_class");
        company.driverSwitchClass = json.getBoolean("driver_switch_class");
        // The field name and its JSON key differ (meter_count_no_orders), so renaming either side
        // must keep this mapping in step.
        company.meterCountNoOrdersOverride = json.getInt("meter_count_no_orders");
        company.noCallConfirm      = json.getBoolean("no_call_confirm");

        return company;
    }
}
