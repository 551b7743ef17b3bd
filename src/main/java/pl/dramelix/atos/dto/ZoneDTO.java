/*
 * Holds one map zone parsed from JSON: its id, name, number, colour, driver count and the zone
 * group it belongs to. fromJSONObject builds it, falling back to white for a missing or unreadable
 * colour but returning null when any other field is missing. polylinePoints starts empty and
 * currentZone starts false; both can change after construction.
 */
package pl.dramelix.atos.dto;

import android.graphics.Color;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Zone DTO
 */
public class ZoneDTO {

    public final String zoneId;
    public final int zoneColor;
    public final String zoneName;
    public final String zoneNumber;
    public final int driversCount;
    public final List<LatLng> polylinePoints;
    public final String zoneGroupId;
    public final String zoneGroupName;

    public boolean currentZone = false;

    private ZoneDTO(String zoneId, int zoneColor, String zoneName, String zoneNumber, int driversCount, String zoneGroupId, String zoneGroupName) {
        this.zoneId = zoneId;
        this.zoneColor = zoneColor;
        this.zoneName = zoneName;
        this.zoneNumber = zoneNumber;
        this.driversCount = driversCount;
        this.polylinePoints = new ArrayList<>();
        this.zoneGroupId = zoneGroupId;
        this.zoneGroupName = zoneGroupName;
    }


    @Override
    public String toString() {
        // Gives "name/group" when the group name is set and otherwise just the name; a missing
        // name with a group set yields "/group".
        String name = "";
        if (StringUtils.isNotEmpty(zoneName)) {
            name = zoneName;
        }
        if (StringUtils.isNotEmpty(zoneGroupName)) {
            return String.format("%s/%s", name, zoneGroupName);
        }
        return name;
    }

    public static ZoneDTO fromJSONObject(JSONObject zoneItem) {
        String color = "";
        int zoneColor = Color.WHITE;
        // Color.parseColor throws IllegalArgumentException for text it cannot read, so catching
        // Exception covers both a missing key and a bad value.
        try {
            color = zoneItem.getString("zoneColor");
            zoneColor = Color.parseColor(color);
        } catch (Exception e) {
            Log.d("ATOS/ZoneDTO", "Empty zone color");
            zoneColor = Color.WHITE;
        }
        try {
            // All six values are required and driversCount must be readable as an integer.
            return new ZoneDTO(zoneItem.getString("id"),
                    zoneColor,
                    zoneItem.getString("name"),
                    zoneItem.getString("zoneNumber"),
                    zoneItem.getInt("driversCount"),
                    zoneItem.getString("zoneGroupId"),
                    zoneItem.getString("zoneGroupName"));
        } catch (JSONException e) {
            Log.d("ATOS/ZoneDTO", "JSONException: " + e.getMessage());
        }

        return null;
    }
}
