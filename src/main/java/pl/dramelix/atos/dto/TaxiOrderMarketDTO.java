/*
 * Parses the market part of a taxi order from its JSON object; TaxiOrderDTO.fromJSONObject calls
 * it for the marketOrder key and then reads its price, distance, payment type and expected
 * arrival. Waypoints become AddressDTO entries and shopping_list becomes a list of strings, and a
 * problem with either list does not stop the remaining fields from being read.
 */
package pl.dramelix.atos.dto;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local market order taxi order object
 */

public class TaxiOrderMarketDTO extends DTO {
    public List<AddressDTO> addresses = new ArrayList<>();
    public String id;
    public String dateCreated;
    public String datePlanned;
    public String dateAccepted;
    public String dateClosed;
    public String dateCancelled;
    public String carType;
    double distance;
    public String paymentType;
    public String directions = "";
    /**
     * calculatedPrice and calculatedDistance have package access; TaxiOrderDTO reads them directly
     * for its payment amount and distance, using the distance without scaling.
     */
    double calculatedPrice;
    double calculatedDistance;
    private static final String TAG = "TaxiOrderMarketDTO";
    public String overallStatus;
    public List<String> shoppingList = new ArrayList<>();
    public String shoppingComment = "";
    /**
     * TaxiOrderDTO.orderNeedsArrivalTime treats an empty value here as not yet set.
     */
    public String expectedArrival;

    public static TaxiOrderMarketDTO fromJSONObject(JSONObject item) {
        TaxiOrderMarketDTO marketOrder = new TaxiOrderMarketDTO();

        List<AddressDTO> addresses = new ArrayList<>();
        try {
            // Any failure, a missing waypoints key or a bad entry, is logged and ends the loop
            // while keeping what was parsed before it; a failure at the third waypoint leaves two
            // addresses.
            JSONArray addressJSON = item.getJSONArray("waypoints");
            for (int k = 0; k < addressJSON.length(); k++) {
                addresses.add(AddressDTO.fromJSONObject(addressJSON.getJSONObject(k)));
            }
        } catch (Exception e) {
            Log.e(TAG,"Order list exception: " + e.getMessage());
        }
        List<String> shoppingList = new ArrayList<>();
        try {
            // Same partial behaviour for the shopping list, but failures here are not logged.
            JSONArray shopping = item.getJSONArray("shopping_list");
            for (int k = 0; k < shopping.length(); k++) {
                shoppingList.add(shopping.getString(k));
            }
        } catch (Exception e) {
            // the shopping list is optional
        }

        marketOrder.id = DTO.getStringFromJSONObject(item, "id");
        marketOrder.dateCreated = DTO.getStringFromJSONObject(item,"date_created");
        marketOrder.datePlanned = DTO.getStringFromJSONObject(item,"date_planned");
        marketOrder.dateAccepted = DTO.getStringFromJSONObject(item,"date_accepted");
        marketOrder.carType = DTO.getStringFromJSONObject(item,"car_type");
        marketOrder.distance = DTO.getDoubleFromJSONObject(item, "distance");
        marketOrder.paymentType = DTO.getStringFromJSONObject(item,"payment_type");
        marketOrder.addresses = addresses;
        marketOrder.directions = DTO.getStringFromJSONObject(item, "directions");
        marketOrder.calculatedPrice = DTO.getDoubleFromJSONObject(item, "calculated_price");
        marketOrder.calculatedDistance = DTO.getDoubleFromJSONObject(item, "calculated_distance");
        marketOrder.dateCancelled = DTO.getStringFromJSONObject(item,"date_cancelled");
        marketOrder.dateClosed = DTO.getStringFromJSONObject(item,"date_closed");
        marketOrder.overallStatus = DTO.getStringFromJSONObject(item, "overall_status");
        marketOrder.shoppingList = shoppingList;
        marketOrder.shoppingComment = DTO.getStringFromJSONObject(item,"shopping_list_comment");
        marketOrder.expectedArrival = DTO.getStringFromJSONObject(item,"expected_arrival");

        return marketOrder;
    }

}
