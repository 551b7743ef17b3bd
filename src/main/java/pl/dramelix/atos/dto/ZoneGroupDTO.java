/*
 * Holds a zone group's id, name and map centre, read from JSON by fromJSONObject, which returns
 * null if id or zoneGroupName is missing.
 */
package pl.dramelix.atos.dto;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Zone group DTO
 */
public class ZoneGroupDTO {
    public final String zoneGroupId;
    public final String zoneGroupName;
    public final double mapCenterLat;
    public final double mapCenterLong;

    private ZoneGroupDTO(String zoneGroupId, String zoneGroupName, double mapCenterLat, double mapCenterLong) {
        this.zoneGroupId = zoneGroupId;
        this.zoneGroupName = zoneGroupName;
        this.mapCenterLat = mapCenterLat;
        this.mapCenterLong = mapCenterLong;
    }

    public static ZoneGroupDTO fromJSONObject(JSONObject zoneGroupItem) {
        double mapCenterLat = 0;
        double mapCenterLong = 0;
        // Both coordinates are reset to 0 if either read fails, so a group with only mapCenterLat
        // gets a centre of 0, 0 rather than half a point.
        try {
            mapCenterLat = zoneGroupItem.getDouble("mapCenterLat");
            mapCenterLong = zoneGroupItem.getDouble("mapCenterLong");
        } catch (JSONException e) {
            Log.d("ATOS/ZoneGroupDTO", "Invalid map center");
            mapCenterLat = 0;
            mapCenterLong = 0;
        }
        try {
            return new ZoneGroupDTO(zoneGroupItem.getString("id"),
                    zoneGroupItem.getString("zoneGroupName"),
                    mapCenterLat,
                    mapCenterLong);
        } catch (JSONException e) {
            Log.d("ATOS/ZoneGroupDTO", "JSONException: " + e.getMessage());
        }
        return null;
    }

}
