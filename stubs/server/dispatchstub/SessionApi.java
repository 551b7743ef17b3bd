/*
 * Part of the dispatch-server stand-in: the backup check, login with device confirmation, logout,
 * the main screen's status poll, zones, heat map, alarm and position updates.
 */
package dispatchstub;

import static dispatchstub.State.flag;
import static dispatchstub.State.string;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.UUID;

final class SessionApi {
    static final String BACKUP_HOST = "atos.private-host.example";
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(Router r) {
        State s = r.state;
        r.open("POST", "/stub/reset", q -> {
            s.reset();
            return Router.Reply.ok("reset");
        });
        r.open("GET", "/", q -> BACKUP_HOST.equals(q.host)
                ? Router.Reply.json(s.data.getAsJsonObject("backup"))
                : Router.Reply.fail(404, "not_found"));
        r.open("POST", "/driver/login", q -> login(s, q));
        r.open("POST", "/driver/device/confirm", q -> {
            String code = s.smsCodes.get(q.field("phone"));
            JsonObject driver = s.find("drivers", "phone", q.field("phone"));
            if (code == null || driver == null || !code.equals(q.field("confirmCode"))) {
                return Router.Reply.fail("code_incorrect");
            }
            s.smsCodes.remove(q.field("phone"));
            String key = UUID.randomUUID().toString();
            driver.getAsJsonArray("devices").add(key);
            return Router.Reply.ok(key);
        });
        r.get("/driver/logout", q -> {
            if (s.orders(q.driverId(), OrderStatus.ACTIVE).size() > 0) {
                return Router.Reply.fail("open_orders");
            }
            s.logout(q.driver);
            return Router.Reply.ok("ok");
        });
        r.get("/driver/fullstatus", q -> Router.Reply.ok(fullStatus(s, q.driver)));
        r.get("/driver/zones/get", q -> Router.Reply.ok(zones(s)));
        r.get("/driver/zones/get/{details}", q -> Router.Reply.ok(zones(s)));
        r.get("/driver/heatmap", q -> {
            JsonArray points = new JsonArray();
            for (JsonElement e : s.list("orders")) {
                JsonObject order = e.getAsJsonObject();
                if (order.has("pickupLat") && !string(order, "pickupLat").isEmpty()) {
                    JsonObject point = new JsonObject();
                    point.add("lat", order.get("pickupLat"));
                    point.add("lng", order.get("pickupLong"));
                    points.add(point);
                }
            }
            return Router.Reply.ok(points);
        });
        r.get("/driver/alarm/enable", q -> {
            q.driver.addProperty("alarm", true);
            return Router.Reply.ok("alarm_on");
        });
        r.get("/driver/alarm/disable", q -> {
            q.driver.addProperty("alarm", false);
            return Router.Reply.ok("alarm_off");
        });
        r.get("/driver/position/update/{lat}/{lng}", q -> {
            double lat = Double.parseDouble(q.param(0));
            double lng = Double.parseDouble(q.param(1));
            q.driver.addProperty("lat", lat);
            q.driver.addProperty("lng", lng);
            JsonObject zone = s.zoneAt(lat, lng);
            if (zone != null && flag(s.company(q.driver), "auto_zone_switch")) {
                q.driver.addProperty("zoneId", zone.get("id").getAsString());
            }
            return Router.Reply.ok("ok");
        });
    }

    private static Router.Reply login(State s, Router.Request q) {
        JsonObject driver = s.find("drivers", "phone", q.field("phone"));
        if (driver == null || !driver.get("pin").getAsString().equals(q.field("pin"))) {
            return Router.Reply.fail("invalid_phone_or_pin");
        }
        String version = q.field("version");
        if (version != null && compareVersions(version, versionSetting(s, driver, "min_version")) < 0) {
            return Router.Reply.fail("old_version");
        }
        String deviceKey = q.field("deviceKey");
        if (deviceKey == null || !driver.getAsJsonArray("devices").contains(new com.google.gson.JsonPrimitive(deviceKey))) {
            String code = String.format("%04d", RANDOM.nextInt(10000));
            s.smsCodes.put(driver.get("phone").getAsString(), code);
            Log.line("SMS to " + driver.get("phone").getAsString() + ": code " + code);
            return Router.Reply.fail("device_unconfirmed");
        }
        JsonObject message = new JsonObject();
        message.addProperty("token", s.login(driver));
        message.add("company", s.company(driver));
        message.add("driver", driverJson(s, driver));
        message.add("zone", s.zoneJson(s.zone(string(driver, "zoneId"))));
        message.add("features", s.features(driver));
        message.add("price_list", s.data.get("price_list"));
        message.add("holiday_list", s.data.get("holiday_list"));
        JsonObject novitus = s.settings(driver, "novitus");
        message.add("novitus_url", novitus.get("url"));
        message.add("novitus_key", novitus.get("key"));
        message.add("android_update_notify", s.data.get("android_update_notify"));
        message.addProperty("android_ver", versionSetting(s, driver, "android_ver"));
        return Router.Reply.ok(message);
    }

    /**
     * The server's min_version or android_ver, or the driver's own where the seed gives one (a
     * staged roll-out to single drivers).
     */
    private static String versionSetting(State s, JsonObject driver, String key) {
        return driver.has(key) ? string(driver, key) : s.data.get(key).getAsString();
    }

    /** The driver as DriverDTO reads it, without the driver's own version settings. */
    private static JsonObject driverJson(State s, JsonObject driver) {
        JsonObject json = s.driverJson(driver);
        json.remove("min_version");
        json.remove("android_ver");
        return json;
    }

    /** Negative, zero or positive as version a is older than, equal to or newer than b. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0;
            int r = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != r) {
                return Integer.compare(p, r);
            }
        }
        return 0;
    }

    private static JsonArray zones(State s) {
        JsonArray zones = new JsonArray();
        for (JsonElement e : s.list("zones")) {
            zones.add(s.zoneJson(e.getAsJsonObject()));
        }
        return zones;
    }

    private static JsonObject fullStatus(State s, JsonObject driver) {
        String id = driver.get("id").getAsString();
        JsonObject message = new JsonObject();
        message.addProperty("forwarded_cron", s.orders(null, OrderStatus.CRON).size());
        message.addProperty("waiting", s.orders(id, OrderStatus.WAITING).size());
        message.addProperty("waiting_price", s.orders(id, OrderStatus.WAITING_PRICE).size());
        message.add("others", DriverApi.others(s, driver));
        JsonObject status = new JsonObject();
        status.add("driver", driverJson(s, driver));
        JsonObject zone = s.zone(string(driver, "zoneId"));
        if (zone != null) {
            status.add("current_zone", s.zoneJson(zone));
            status.add("current_city", s.group(zone.get("zoneGroupId").getAsString()));
        }
        JsonArray active = s.orders(id, OrderStatus.ACTIVE);
        int withNotes = 0;
        for (JsonElement e : active) {
            if (e.getAsJsonObject().has("clientNotesCount") && e.getAsJsonObject().get("clientNotesCount").getAsInt() > 0) {
                withNotes++;
            }
        }
        status.addProperty("active_orders", active.size());
        status.addProperty("active_orders_with_notes", withNotes);
        message.add("status", status);
        return message;
    }

    private SessionApi() {
    }
}
