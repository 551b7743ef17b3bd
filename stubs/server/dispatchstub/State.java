/*
 * Part of the dispatch-server stand-in: the in-memory state, seeded from data.json and read again
 * on reset, with the look-ups every part of the API shares (drivers, tokens, zones, orders).
 */
package dispatchstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class State {
    private final DispatchServer.Seed seed;
    JsonObject data;
    /** Token → driver id. A new login replaces the driver's older token. */
    final Map<String, String> tokens = new HashMap<>();
    /** Phone → SMS code sent for a device that is not confirmed yet. */
    final Map<String, String> smsCodes = new HashMap<>();
    private int nextId = 1000;

    State(DispatchServer.Seed seed) throws Exception {
        this.seed = seed;
        reset();
    }

    void reset() throws Exception {
        data = seed.load();
        tokens.clear();
        smsCodes.clear();
        nextId = 1000;
    }

    String newId() {
        return Integer.toString(nextId++);
    }

    JsonObject company(JsonObject driver) {
        return settings(driver, "company");
    }

    JsonObject features(JsonObject driver) {
        return settings(driver, "features");
    }

    /**
     * The server's settings of one kind ("company", "features", "novitus") as this driver's login
     * gives them: with the values that the driver's seed record names under "own" over them.
     */
    JsonObject settings(JsonObject driver, String kind) {
        JsonObject merged = data.getAsJsonObject(kind).deepCopy();
        JsonObject own = driver.has("own") ? driver.getAsJsonObject("own").getAsJsonObject(kind) : null;
        if (own != null) {
            for (Map.Entry<String, JsonElement> e : own.entrySet()) {
                merged.add(e.getKey(), e.getValue());
            }
        }
        return merged;
    }

    JsonArray list(String name) {
        if (!data.has(name)) {
            data.add(name, new JsonArray());
        }
        return data.getAsJsonArray(name);
    }

    /** The first object of list {@code name} whose {@code key} equals {@code value}, or null. */
    JsonObject find(String name, String key, String value) {
        for (JsonElement e : list(name)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsString().equals(value)) {
                return o;
            }
        }
        return null;
    }

    JsonObject driver(String id) {
        return find("drivers", "id", id);
    }

    String login(JsonObject driver) {
        String id = driver.get("id").getAsString();
        tokens.values().remove(id);
        String token = UUID.randomUUID().toString();
        tokens.put(token, id);
        driver.addProperty("loggedIn", true);
        return token;
    }

    void logout(JsonObject driver) {
        tokens.values().remove(driver.get("id").getAsString());
        driver.addProperty("loggedIn", false);
    }

    JsonObject driverForToken(String token) {
        String id = token == null ? null : tokens.get(token);
        return id == null ? null : driver(id);
    }

    /** The driver as DriverDTO reads it: the stored record without what only the server knows. */
    JsonObject driverJson(JsonObject driver) {
        JsonObject copy = driver.deepCopy();
        copy.remove("pin");
        copy.remove("devices");
        copy.remove("own");
        return copy;
    }

    JsonObject zone(String id) {
        return find("zones", "id", id);
    }

    /** The zone whose polygon holds the point, or null outside every zone. */
    JsonObject zoneAt(double lat, double lng) {
        for (JsonElement e : list("zones")) {
            JsonObject zone = e.getAsJsonObject();
            if (Geo.inside(zone.getAsJsonArray("polygon"), lat, lng)) {
                return zone;
            }
        }
        return null;
    }

    /** The zone as ZoneDTO reads it, with its group and the drivers now in it. */
    JsonObject zoneJson(JsonObject zone) {
        if (zone == null) {
            return null;
        }
        JsonObject json = new JsonObject();
        for (String key : new String[]{"id", "name", "zoneNumber", "zoneColor", "zoneGroupId"}) {
            json.add(key, zone.get(key));
        }
        json.addProperty("zoneGroupName", group(zone.get("zoneGroupId").getAsString()).get("zoneGroupName").getAsString());
        int count = 0;
        for (JsonElement e : list("drivers")) {
            JsonObject d = e.getAsJsonObject();
            if (d.has("loggedIn") && d.get("loggedIn").getAsBoolean() && zone.get("id").getAsString().equals(string(d, "zoneId"))) {
                count++;
            }
        }
        json.addProperty("driversCount", count);
        JsonArray points = new JsonArray();
        for (JsonElement p : zone.getAsJsonArray("polygon")) {
            JsonObject point = new JsonObject();
            point.add("lat", p.getAsJsonArray().get(0));
            point.add("lng", p.getAsJsonArray().get(1));
            points.add(point);
        }
        json.addProperty("polyline", points.toString());
        return json;
    }

    JsonObject group(String id) {
        return find("zoneGroups", "id", id);
    }

    /** Orders of one driver whose status is one of {@code statuses}. */
    JsonArray orders(String driverId, String... statuses) {
        JsonArray result = new JsonArray();
        for (JsonElement e : list("orders")) {
            JsonObject order = e.getAsJsonObject();
            if ((driverId == null || driverId.equals(string(order, "driverId")))
                    && java.util.Arrays.asList(statuses).contains(string(order, "status"))) {
                result.add(order);
            }
        }
        return result;
    }

    JsonObject order(String id) {
        return find("orders", "id", id);
    }

    /**
     * The order as TaxiOrderDTO reads it: the stored record without the server's own fields, with
     * its driver and the driver's status text.
     */
    JsonObject orderJson(JsonObject order) {
        JsonObject json = order.deepCopy();
        json.remove("driverId");
        json.remove("status");
        String driverId = string(order, "driverId");
        if (driverId != null) {
            JsonObject driver = new JsonObject();
            driver.addProperty("id", driverId);
            driver.add("displayText", driver(driverId).get("displayText"));
            json.add("driver", driver);
        }
        json.addProperty("status_driver", OrderStatus.text(string(order, "status")));
        if (!json.has("plannedTags")) {
            json.add("plannedTags", new JsonArray());
        }
        return json;
    }

    static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    static boolean flag(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }
}
