/*
 * Holds one taxi order read from a server JSON object and answers what the app asks about it: how
 * to show its addresses, phone, date, distance and price, and which steps (confirming, copying,
 * assigning or releasing cashless) are open. fromJSONObject fills the fields, and the query
 * methods then read them, so the string fields they touch must be non-null. When a market order is
 * attached, distance, price and payment info come from it instead of the order's own fields, and
 * isMarketOrder is the switch between the two.
 */
package pl.dramelix.atos.dto;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.AtosState;

/**
 * Taxi order DTO class.
 */

public class TaxiOrderDTO {

    public String zoneGroupId;
    public String directions = "";
    public double calculatedPrice;
    public String paymentType = "";
    public String paymentTypeString = "";
    /**
     * Raw distance of a non-market order; getDistance divides it by 1000 before display, so 2500
     * shows as 2.500.
     */
    public double calculatedDistance;
    public double finalDistance;
    public double finalPrice;
    /**
     * Filled from the plannedTags array in fromJSONObject, one TagDTO per entry's nested tag
     * object; separate from tags, which holds the server's tagsString text.
     */
    public List<TagDTO> tagList = new ArrayList<>();
    public String nipOverride;
    public String orderComment;
    public int clientNotesCount;
    public boolean confirmedPriceCannotClose;
    private static final String TAG = "TaxiOrderDTO";
    public boolean isAddressEditable;
    public TaxiOrderMarketDTO orderMarketDTO;
    public String id;
    public String status;
    public String driverId;
    public String driverText;
    public String number;
    public String dateCreated;
    public String datePickup;
    public String dateCompleted;
    public String fromDriver;
    public String client;
    public String clientEmail;
    public String clientPhone;
    public String tags;
    public boolean confirmPriceRequired;
    public String driverConfirmedTime;
    public String clientConfirmedTime;
    public String shoppingListData;
    public String plannedPickupDate;
    public String plannedAssignDate;
    public String timeSinceStart;
    public String timeSincePickup;
    public String customerTaxId;

    public String plannedPickupStreet;
    public String plannedPickupNumber;
    public String plannedPickupCity;
    public double plannedPickupLat;
    public double plannedPickupLong;

    public String plannedDestStreet;
    public String plannedDestNumber;
    public String plannedDestCity;
    public double plannedDestLat;
    public double plannedDestLong;
    public ZoneDTO plannedZone;
    public boolean cashless;
    public boolean cashlessPriceRequired;
    public boolean cashlessLocked;
    /**
     * These start as empty text and stay empty unless the order is cashless and carries a
     * cashlessClient object, so getCashlessClientLabel can test them with isEmpty.
     */
    public String cashlessClientId = "";
    public String cashlessClientName = "";
    public String cashlessGroupName = "";

    /**
     * True when the order has a usable client value or phone number: client counts unless it is
     * empty or the text "false" or "null", and number counts when its digits, cut to the last
     * nine, are exactly nine and not all zeros.
     */
    public boolean hasClientNotesKey() {
        boolean hasClient = client != null && !client.isEmpty() && !client.equals("false") && !client.equals("null");
        // Strips every non-digit, so "+48 600-123-456" becomes "48600123456", which the next step
        // cuts to its last nine digits, "600123456".
        String phone = number != null ? number.replaceAll("\\D+", "") : "";
        if (phone.length() > 9) {
            phone = phone.substring(phone.length() - 9);
        }
        boolean hasPhone = phone.length() == 9 && !phone.equals("000000000");
        return hasClient || hasPhone;
    }

    /**
     * Joins street, house number and city as "street number, city", leaving out any part that is
     * empty or the literal text "null"; trim removes the leading space left when the street is
     * missing, so number 5 and city X give "5, X".
     */
    public String getAddressString() {
        String address = "";

        if (!plannedPickupStreet.equals("null") && !plannedPickupStreet.isEmpty()) {
            address += plannedPickupStreet;
        }
        if (!plannedPickupNumber.equals("null") && !plannedPickupNumber.isEmpty()) {
            address += " " + plannedPickupNumber;
        }
        if (!plannedPickupCity.equals("null") && !plannedPickupCity.isEmpty()) {
            address += ", " + plannedPickupCity;
        }

        return address.trim();
    }

    /**
     * A coordinate of exactly 0 counts as absent, so both latitude and longitude must be non-zero.
     */
    public boolean pickupGPSAvailable() {
        return this.plannedPickupLat != 0 && this.plannedPickupLong != 0;
    }

    /**
     * Same rules as getAddressString, applied to the destination fields.
     */
    public String getDestinationAddressString() {
        String address = "";

        if (!plannedDestStreet.equals("null") && !plannedDestStreet.isEmpty()) {
            address += plannedDestStreet;
        }
        if (!plannedDestNumber.equals("null") && !plannedDestNumber.isEmpty()) {
            address += " " + plannedDestNumber;
        }
        if (!plannedDestCity.equals("null") && !plannedDestCity.isEmpty()) {
            address += ", " + plannedDestCity;
        }
        return address.trim();
    }

    public boolean destGPSAvailable() {
        return this.plannedDestLat != 0 && this.plannedDestLong != 0;
    }

    /**
     * Builds an order from the server object. driver, marketOrder and plannedZone are optional: a
     * missing driver leaves id and text empty, a missing marketOrder leaves orderMarketDTO null
     * and makes this a non-market order, and a missing plannedZone leaves plannedZone null.
     * plannedTags is required, and its absence throws JSONException to the caller.
     */
    public static TaxiOrderDTO fromJSONObject(JSONObject item) throws JSONException {
        String newDriverText;
        String newDriverId;
        Log.d(TAG, item.toString());
        // Id and display text are read in separate try blocks, so a driver object lacking one key
        // still yields the other.
        try {
            newDriverId = item.getJSONObject("driver").getString("id");
        } catch (JSONException e) {
            newDriverId = "";
        }
        try {
            newDriverText = item.getJSONObject("driver").getString("displayText");
        } catch (JSONException e) {
            newDriverText = "";
        }
        TaxiOrderMarketDTO marketDTO;
        try {

            marketDTO = TaxiOrderMarketDTO.fromJSONObject(item.getJSONObject("marketOrder"));
        } catch (JSONException e) {
            Log.d(TAG,"Not a market order");
            marketDTO = null;
        }

        ZoneDTO zoneDTO = null;
        try {
            zoneDTO = ZoneDTO.fromJSONObject(item.getJSONObject("plannedZone"));
        } catch (JSONException e) {
            Log.d(TAG, "No zone");
        }

        TaxiOrderDTO orderDTO = new TaxiOrderDTO();
        orderDTO.id = DTO.getStringFromJSONObject(item, "id");
        orderDTO.driverId = newDriverId;
        orderDTO.driverText = newDriverText;
        orderDTO.dateCreated = DTO.getStringFromJSONObject(item,"dateCreated");
        orderDTO.datePickup = DTO.getStringFromJSONObject(item,"datePickup");
        orderDTO.dateCompleted = DTO.getStringFromJSONObject(item,"dateCompleted");
        // The status comes from the status_driver key.
        orderDTO.status = DTO.getStringFromJSONObject(item,"status_driver");
        orderDTO.number = DTO.getStringFromJSONObject(item,"number");
        orderDTO.fromDriver = DTO.getStringFromJSONObject(item,"fromDriver");
        orderDTO.client = DTO.getStringFromJSONObject(item,"client");
        orderDTO.clientEmail = DTO.getStringFromJSONObject(item,"client_email");
        orderDTO.clientPhone = DTO.getStringFromJSONObject(item,"client_phone");
        orderDTO.tags = DTO.getStringFromJSONObject(item,"tagsString");
        orderDTO.driverConfirmedTime = DTO.getStringFromJSONObject(item,"driverConfirmedTime");
        orderDTO.shoppingListData = DTO.getStringFromJSONObject(item,"shoppingList");
        // plannedTime feeds plannedPickupDate, which getDisplayDate and isOrderPlanned compare
        // with dateCreated.
        orderDTO.plannedPickupDate = DTO.getStringFromJSONObject(item,"plannedTime");
        orderDTO.plannedAssignDate = DTO.getStringFromJSONObject(item,"plannedAssignTime");
        orderDTO.timeSinceStart = DTO.getStringFromJSONObject(item,"timeSinceStart");
        orderDTO.timeSincePickup = DTO.getStringFromJSONObject(item,"timeSincePickup");
        orderDTO.customerTaxId = DTO.getStringFromJSONObject(item, "customerTaxId");

        orderDTO.plannedPickupStreet = DTO.getStringFromJSONObject(item,"pickupStreet");
        orderDTO.plannedPickupNumber = DTO.getStringFromJSONObject(item,"pickupNumber");
        orderDTO.plannedPickupCity = DTO.getStringFromJSONObject(item,"pickupCity");
        orderDTO.plannedPickupLat = DTO.getDoubleFromJSONObject(item,"pickupLat");
        orderDTO.plannedPickupLong = DTO.getDoubleFromJSONObject(item,"pickupLong");
        orderDTO.plannedDestStreet = DTO.getStringFromJSONObject(item,"destStreet");
        orderDTO.plannedDestNumber = DTO.getStringFromJSONObject(item,"destNumber");
        orderDTO.plannedDestCity = DTO.getStringFromJSONObject(item,"destCity");
        orderDTO.plannedDestLat = DTO.getDoubleFromJSONObject(item,"destLat");
        orderDTO.plannedDestLong = DTO.getDoubleFromJSONObject(item,"destLong");



        orderDTO.nipOverride = DTO.getStringFromJSONObject(item,"nipOverride");
        orderDTO.confirmPriceRequired = DTO.getBooleanFromJSONObject(item, "confirmRequired");
        orderDTO.clientConfirmedTime = DTO.getStringFromJSONObject(item,"confirmedClient");
        orderDTO.calculatedPrice = DTO.getDoubleFromJSONObject(item, "calculatedPrice");
        orderDTO.calculatedDistance = DTO.getDoubleFromJSONObject(item, "calculatedDistance");
        orderDTO.finalDistance = DTO.getDoubleFromJSONObject(item, "finalDistance");
        orderDTO.finalPrice = DTO.getDoubleFromJSONObject(item, "finalPrice");
        orderDTO.directions = DTO.getStringFromJSONObject(item, "directions");
        orderDTO.paymentType = DTO.getStringFromJSONObject(item, "paymentType");
        orderDTO.paymentTypeString = DTO.getStringFromJSONObject(item, "paymentTypeString");
        orderDTO.zoneGroupId = DTO.getStringFromJSONObject(item, "zoneGroupId");

        orderDTO.orderMarketDTO = marketDTO;
        orderDTO.confirmedPriceCannotClose = DTO.getBooleanFromJSONObject(item, "confirmedPriceCannotClose");

        orderDTO.isAddressEditable = DTO.getBooleanFromJSONObject(item, "isAddressEditable");
        orderDTO.plannedZone = zoneDTO;
        orderDTO.orderComment = DTO.getStringFromJSONObject(item, "orderComment");
        orderDTO.cashless = DTO.getBooleanFromJSONObject(item, "cashless");
        // optJSONObject gives null instead of throwing when the key is missing or not an object,
        // and the details are copied only for a cashless order; otherwise the empty defaults stay.
        JSONObject cashlessClient = item.optJSONObject("cashlessClient");
        if (orderDTO.cashless && cashlessClient != null) {
            orderDTO.cashlessClientId = DTO.getStringFromJSONObject(cashlessClient, "id");
            orderDTO.cashlessClientName = DTO.getStringFromJSONObject(cashlessClient, "name");
            orderDTO.cashlessGroupName = DTO.getStringFromJSONObject(cashlessClient, "groupName");
        }
        orderDTO.cashlessLocked = DTO.getBooleanFromJSONObject(item, "cashlessLocked");
        orderDTO.cashlessPriceRequired = DTO.getBooleanFromJSONObject(item, "cashlessPriceRequired");
        // Falls back to 0 when the key is absent or not a number.
        orderDTO.clientNotesCount = item.optInt("clientNotesCount", 0);

        // Each entry must hold a nested tag object; getJSONObject throws for one that does not,
        // and the whole order is abandoned.
        JSONArray tagArray = item.getJSONArray("plannedTags");
        for (int i = 0; i < tagArray.length(); i++) {
            JSONObject oneTag = tagArray.getJSONObject(i);
            Log.d(TAG, "Existing order tag: " + DTO.getStringFromJSONObject(oneTag.getJSONObject("tag"), "name"));
            orderDTO.tagList.add(TagDTO.fromJSONObject(oneTag.getJSONObject("tag")));
        }

        return orderDTO;
    }
    /**
     * Keeps the first two and last three digits and replaces the run between them, digits and
     * spaces alike, with four asterisks: "600 123 456" becomes "60****456". Strings shorter than
     * nine characters come back unchanged.
     */
    public String maskPhone(String mobile) {
        if (mobile.isEmpty() || mobile.length() < 9) {
            return mobile;
        }

        return mobile.replaceAll("\\b(\\d{2})[\\d ]+(\\d{3})", "$1****$2");

    }

    public String getMaskedPhone() {
        // Prefers the order's number and falls back to clientPhone only when number is empty.
        String phoneNumber = number.isEmpty() ? clientPhone: number;
        return maskPhone(phoneNumber);
    }

    public boolean isMarketOrder() {
        return this.orderMarketDTO != null;
    }

    /**
     * Paid means a market order whose own payment type is prepaid; a non-market order is never
     * paid by this test.
     */
    public boolean isOrderPaid() {
        return isMarketOrder() && orderMarketDTO.paymentType.equals("prepaid");
    }

    /**
     * orderNeedsConfirm excludes such orders unless the no-call-confirm setting is on.
     */
    public boolean isManualCashless() {
        return cashless && !isMarketOrder();
    }

    /**
     * An order counts as open until dateCompleted holds any text.
     */
    public boolean isOpen() {
        return dateCompleted.isEmpty();
    }

    /**
     * Cashless can be assigned only to an open order that is not already cashless and is not
     * prepaid, whether through its market part or its own paymentType.
     */
    public boolean canAssignCashless() {
        return isOpen() && !cashless && !isOrderPaid() && !paymentType.equals("prepaid");
    }

    /**
     * Release needs an open cashless order whose cashlessLocked flag is off.
     */
    public boolean canReleaseCashless() {
        return isOpen() && cashless && !cashlessLocked;
    }

    /**
     * Gives "name (group)" when both are set, otherwise whichever one is set; with both empty the
     * result is an empty string.
     */
    public String getCashlessClientLabel() {
        if (cashlessGroupName.isEmpty()) {
            return cashlessClientName;
        }
        if (cashlessClientName.isEmpty()) {
            return cashlessGroupName;
        }
        return cashlessClientName + " (" + cashlessGroupName + ")";
    }

    /**
     * Returns the market order's payment type only for a market order with a positive amount;
     * every other case yields an empty string.
     */
    public String getPaymentInfo() {

        if (isMarketOrder()) {
            if (getPaymentAmount() > 0) {
                return orderMarketDTO.paymentType;
            }
            return "";
        }

        return "";
    }

    /**
     * A market order returns its own calculatedDistance unscaled; otherwise calculatedDistance is
     * divided by 1000, so 2500 becomes 2.5, and a value of 0 or less gives 0.
     */
    public double getDistance() {
        if (isMarketOrder()) {
            return orderMarketDTO.calculatedDistance;
        }

        if (calculatedDistance > 0) {
            return calculatedDistance/1000;
        }

        return 0;
    }

    public String getDistanceString(boolean showCurrency) {
        if (getDistance() > 0) {
            // Three decimals in a ten-character field with the default locale's separator, so 2.5
            // prints as "     2.500" before the optional km suffix.
            return String.format(Locale.getDefault(), showCurrency ? "%10.3fkm" : "%10.3f", getDistance());
        } else {
            return "";
        }
    }

    /**
     * Takes the first source that applies: a market order uses its calculatedPrice even when that
     * is 0; otherwise calculatedPrice if positive, then finalPrice if positive, else 0. For
     * example calculatedPrice 0 and finalPrice 32.5 give 32.5.
     */
    public double getPaymentAmount() {
        if (isMarketOrder()) {
            return orderMarketDTO.calculatedPrice;
        }

        if (calculatedPrice > 0) {
            return calculatedPrice;
        }

        if (finalPrice > 0) {
            return finalPrice;
        }

        return 0;
    }

    public String getPaymentAmountString(boolean showCurrency) {
        if (getPaymentAmount() > 0) {
            // Two decimals in a ten-character field, so 32.5 gives "     32.50", with zł appended
            // when showCurrency is true.
            return String.format(Locale.getDefault(), showCurrency ? "%10.2fzł" : "%10.2f", getPaymentAmount());
        } else {
            return "";
        }
    }

    /**
     * Uses plannedPickupDate when it is set and differs from dateCreated; otherwise dateCreated.
     */
    public String getDisplayDate() {
        if (!plannedPickupDate.isEmpty() && !plannedPickupDate.equals(dateCreated)) {
            return plannedPickupDate;
        }
        return dateCreated;
    }

    public boolean isOrderPlanned() {
        // Planned means an assign time is present and the pickup time differs from the creation
        // time.
        return !plannedAssignDate.isEmpty() && !plannedPickupDate.equals(dateCreated);
    }

    public boolean orderNeedsArrivalTime() {
        // Only market orders can need an arrival time, and they do while expectedArrival is empty.
        if (orderMarketDTO == null) {
            return false;
        }
        return  orderMarketDTO.expectedArrival.isEmpty();
    }
    public boolean orderNeedsConfirm(Context context) {
        // An order with an assigned driver and no driverConfirmedTime needs confirmation; with the
        // AtosState no-call-confirm setting off, it must also have a client and must not be a
        // manual cashless order.
        boolean noCallConfirm = AtosState.getNoCallConfirm(context);
        if (noCallConfirm) {
            return driverConfirmedTime.isEmpty() && !driverId.isEmpty();
        }
        return driverConfirmedTime.isEmpty() && !client.isEmpty() && !isManualCashless() && !driverId.isEmpty();
    }
    public boolean orderNeedsConfirmPrice() {
        // The driver's price confirmation comes first; once driverConfirmedTime is set,
        // orderNeedsConfirmPriceClient takes over until clientConfirmedTime is set, and both apply
        // only when confirmPriceRequired is true.
        return  driverConfirmedTime.isEmpty() && confirmPriceRequired;
    }

    public boolean orderNeedsConfirmPriceClient() {
        return !driverConfirmedTime.isEmpty() && clientConfirmedTime.isEmpty() && confirmPriceRequired;
    }

    public boolean isOrderCopyable(Context context) {
        // Copyable only with an assigned driver and none of the three confirmation checks pending;
        // the context is passed on for orderNeedsConfirm's setting lookup.
        return !this.driverId.isEmpty() && !orderNeedsConfirm(context) && !orderNeedsConfirmPrice() && !orderNeedsConfirmPriceClient();
    }
}
