/* Part of the dispatch-server stand-in: forwarding orders (to a zone, quick, cron queue and claim), tags, positions. */
package dispatchstub;

import static dispatchstub.State.flag;
import static dispatchstub.State.string;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class ForwardApi {
    private static final List<String> MODES = Arrays.asList("normal", "quick", "cron_quick", "cron_zones", "force_address");
    /** The refusal when the order is not the driver's open order; the forward screens show it as it is. */
    private static final String NOT_OPEN = "Nie masz takiego otwartego zlecenia.";

    static void register(Router r) {
        State s = r.state;
        r.get("/driver/tags/get", q -> Router.Reply.ok(s.list("tags")));
        r.get("/driver/orders/validforward/{id}/mode/{mode}", q -> {
            String mode = q.param(1);
            JsonObject order = open(s, q);
            if (order == null || !MODES.contains(mode)) {
                return Router.Reply.fail(order == null ? NOT_OPEN : "Nieznany sposób przekazania zlecenia.");
            }
            if (!flag(s.features(q.driver), mode.startsWith("cron") ? "cronForwardEnabled" : "forwardEnabled")) {
                return Router.Reply.fail("Przekazywanie zleceń jest niedostępne.");
            }
            String street = string(order, "pickupStreet");
            return Router.Reply.ok(!mode.equals("force_address") || (street != null && !street.trim().isEmpty()));
        });
        r.post("/driver/orders/updateaddress/{id}", q -> {
            JsonObject order = open(s, q);
            if (order == null) {
                return Router.Reply.fail(NOT_OPEN);
            }
            String city = q.field("city");
            GeoApi.Place place = GeoApi.geocode(s, q.field("street") + " " + q.field("number")
                    + (city == null || city.isEmpty() ? "" : ", " + city));
            if (place == null) {
                return Router.Reply.fail("Nie znaleziono adresu.");
            }
            GeoApi.setPoint(order, "pickup", place);
            return Router.Reply.ok("ok");
        });
        r.post("/driver/orders/forwardasterisk/{id}/zone/{zoneId}", q -> {
            JsonObject order = open(s, q);
            if (order == null || s.zone(q.param(1)) == null) {
                return Router.Reply.fail(order == null ? NOT_OPEN : "Nie znaleziono strefy.");
            }
            JsonObject driver = OrderApi.freeDriver(s, q.driverId(), q.param(1), true);
            if (driver == null) {
                return Router.Reply.fail("Brak wolnego kierowcy w tej strefie.");
            }
            setTags(s, order, q.field("tags"), "1".equals(q.field("replaceTags")));
            forward(order, q.driver, driver);
            return Router.Reply.ok(driver.get("displayText"));
        });
        r.get("/driver/orders/simpleforwardasterisk/{id}", q -> {
            JsonObject order = open(s, q);
            if (order == null) {
                return Router.Reply.fail(NOT_OPEN);
            }
            String zone = OrderApi.zoneOf(s, order);
            JsonObject driver = OrderApi.freeDriver(s, q.driverId(), zone != null ? zone : string(q.driver, "zoneId"), false);
            if (driver == null) {
                return Router.Reply.fail("Brak wolnego kierowcy.");
            }
            forward(order, q.driver, driver);
            return Router.Reply.ok(driver.get("displayText"));
        });
        r.get("/driver/orders/forwardcron/{id}", q -> cron(s, q, null));
        r.post("/driver/orders/forwardcron/{id}", q -> {
            if (s.zone(q.field("zone")) == null) {
                return Router.Reply.fail("Nie znaleziono strefy.");
            }
            return cron(s, q, q.field("zone"));
        });
        r.get("/driver/orders/forwardedcron", q -> Router.Reply.ok(OrderApi.json(s, s.orders(null, OrderStatus.CRON))));
        r.get("/driver/orders/claim/{id}", q -> {
            JsonObject order = s.order(q.param(0));
            if (order == null || !OrderStatus.CRON.equals(string(order, "status"))) {
                return Router.Reply.fail("already_claimed");
            }
            String zone = string(order, "cronZoneId");
            if (zone != null && !zone.equals(string(q.driver, "zoneId"))) {
                return Router.Reply.fail("other_zone");
            }
            order.add("driverId", q.driver.get("id"));
            order.addProperty("status", OrderStatus.ASSIGNED);
            order.addProperty("driverConfirmedTime", OrderApi.now());
            order.remove("cronZoneId");
            return Router.Reply.ok("ok");
        });
    }

    /** The driver's order not closed yet (and not waiting for confirmation), or null. */
    private static JsonObject open(State s, Router.Request q) {
        JsonObject order = OrderApi.own(s, q);
        return order != null && Arrays.asList(OrderStatus.ACTIVE).contains(string(order, "status")) ? order : null;
    }

    /** Hands the order to the other driver, who has to confirm it. */
    private static void forward(JsonObject order, JsonObject from, JsonObject to) {
        order.add("driverId", to.get("id"));
        order.addProperty("status", OrderStatus.WAITING);
        order.addProperty("driverConfirmedTime", "");
        order.add("forwardedBy", from.get("id"));
        order.add("fromDriver", from.get("displayText"));
    }

    /** Puts the order in the cron queue, for any driver or for the drivers of one zone. */
    private static Router.Reply cron(State s, Router.Request q, String zoneId) {
        JsonObject order = open(s, q);
        if (order == null) {
            return Router.Reply.fail(NOT_OPEN);
        }
        if (zoneId != null) {
            order.addProperty("cronZoneId", zoneId);
            setTags(s, order, q.field("tags"), "1".equals(q.field("replaceTags")));
        }
        order.addProperty("status", OrderStatus.CRON);
        order.addProperty("driverId", (String) null);
        order.add("forwardedBy", q.driver.get("id"));
        order.add("fromDriver", q.driver.get("displayText"));
        return Router.Reply.ok("ok");
    }

    /** Sets the order's tags from the JSON array of tag ids the app sent; without replace, adds them. */
    static void setTags(State s, JsonObject order, String ids, boolean replace) {
        JsonArray tags = replace || !order.has("plannedTags") ? new JsonArray() : order.getAsJsonArray("plannedTags");
        for (JsonElement id : JsonParser.parseString(ids == null || ids.equals("null") ? "[]" : ids).getAsJsonArray()) {
            JsonObject tag = s.find("tags", "id", id.getAsString());
            if (tag != null && !tags.toString().contains(tag.toString())) {
                JsonObject entry = new JsonObject();
                entry.add("tag", tag.deepCopy());
                tags.add(entry);
            }
        }
        List<String> names = new ArrayList<>();
        for (JsonElement e : tags) {
            names.add(e.getAsJsonObject().getAsJsonObject("tag").get("name").getAsString());
        }
        order.add("plannedTags", tags);
        order.addProperty("tagsString", String.join(", ", names));
    }

    private ForwardApi() {
    }
}
