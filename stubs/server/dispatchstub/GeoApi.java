/* Part of the dispatch-server stand-in: geocoding on the street list, suggestions, routes with distance and price, priced orders. */
package dispatchstub;

import static dispatchstub.State.flag;
import static dispatchstub.State.string;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class GeoApi {
    /** A reverse geocode looks no further than this from the point. */
    private static final double NEAREST_METRES = 3000;
    private static final int SUGGESTIONS = 10;

    /** A geocoded address: the street with its number, the city and the point. */
    record Place(String street, String city, double lat, double lng) {
        String text() {
            return street + ", " + city;
        }
    }

    static void register(Router r) {
        State s = r.state;
        r.post("/driver/geocode/forward", q -> {
            Place place = geocode(s, q.field("address"));
            if (place == null) {
                return Router.Reply.fail("not_found");
            }
            JsonObject point = new JsonObject();
            point.addProperty("lat", place.lat());
            point.addProperty("lng", place.lng());
            return Router.Reply.ok(point);
        });
        r.post("/driver/geocode/reverse", q -> {
            Place place = nearest(s, Double.parseDouble(q.field("lat")), Double.parseDouble(q.field("long")));
            return place == null ? Router.Reply.fail("not_found") : Router.Reply.ok(place.text());
        });
        r.post("/driver/recentsuggestions", q -> Router.Reply.ok(suggestions(s, q)));

        r.post("/driver/orders/getroute", q -> {
            JsonObject route = new JsonObject();
            String error = route(s, route, q.field("pickupAddress"), q.field("destinationAddress"));
            if (error != null) {
                return Router.Reply.fail(error);
            }
            route.addProperty("calculatedPrice", price(s, q.driver, route));
            route.add("plannedTags", new JsonArray());
            return Router.Reply.ok(route);
        });
        r.post("/driver/orders/updateroute/{id}", q -> {
            JsonObject order = priced(s, q);
            if (order == null) {
                return Router.Reply.fail("not_your_order");
            }
            String error = route(s, order, q.field("pickupAddress"), q.field("destinationAddress"));
            if (error != null) {
                return Router.Reply.fail(error);
            }
            order.addProperty("calculatedPrice", price(s, q.driver, order));
            return Router.Reply.ok(OrderApi.json(s, order));
        });
        r.post("/driver/orders/updateprice/{id}", q -> {
            JsonObject order = priced(s, q);
            if (order == null) {
                return Router.Reply.fail("not_your_order");
            }
            double price = Double.parseDouble(q.field("price"));
            if (price <= 0) {
                return Router.Reply.fail("invalid_price");
            }
            order.addProperty("calculatedPrice", price);
            return Router.Reply.ok(OrderApi.json(s, order));
        });
        r.get("/driver/orders/confirmprice/{id}", q -> {
            JsonObject order = OrderApi.own(s, q);
            if (order == null || !OrderStatus.WAITING_PRICE.equals(string(order, "status"))) {
                return Router.Reply.fail(order == null ? "not_your_order" : "already_confirmed");
            }
            if (order.get("pickupLat").getAsDouble() == 0 || order.get("destLat").getAsDouble() == 0
                    || order.get("calculatedPrice").getAsDouble() <= 0) {
                return Router.Reply.fail("route_or_price_missing");
            }
            order.addProperty("status", OrderStatus.ASSIGNED);
            order.addProperty("driverConfirmedTime", OrderApi.now());
            return Router.Reply.ok("ok");
        });
        r.post("/driver/orders/createprice", q -> {
            if (!q.field("phone").matches("\\d{9}")) {
                return Router.Reply.fail("invalid_phone");
            }
            if (OrderApi.blacklisted(s, q.field("phone"), q.driverId())) {
                return Router.Reply.fail("client_blacklisted");
            }
            JsonObject order = OrderApi.newOrder(s, q.driverId(), q.field("phone"));
            String error = setPriced(s, q, order);
            if (error == null) {
                error = OrderApi.cashless(s, q, order);
            }
            if (error != null) {
                return Router.Reply.fail(error);
            }
            s.list("orders").add(order);
            return Router.Reply.ok(order.get("id"));
        });
        r.post("/driver/orders/updateorderprice/{id}", q -> {
            JsonObject order = OrderApi.own(s, q);
            if (order == null || !Arrays.asList(OrderStatus.ACTIVE).contains(string(order, "status"))) {
                return Router.Reply.fail("not_your_order");
            }
            if (order.has("calculatedPrice") && order.get("calculatedPrice").getAsDouble() > 0) {
                return Router.Reply.fail("price_already_set");
            }
            String error = setPriced(s, q, order);
            return error == null ? Router.Reply.ok("ok") : Router.Reply.fail(error);
        });
        r.post("/driver/orders/editaddress/{id}", q -> {
            JsonObject order = OrderApi.own(s, q);
            if (order == null || !Arrays.asList(OrderStatus.ACTIVE).contains(string(order, "status"))
                    || !flag(order, "isAddressEditable")) {
                return Router.Reply.fail("Nie można zmienić adresu tego zlecenia.");
            }
            Place pickup = geocode(s, q.field("pickupAddress"));
            String dest = q.field("destinationAddress").trim();
            Place destination = dest.isEmpty() ? null : geocode(s, dest);
            if (pickup == null || (!dest.isEmpty() && destination == null)) {
                return Router.Reply.fail(pickup == null ? "Nie znaleziono adresu odbioru." : "Nie znaleziono adresu docelowego.");
            }
            setPoint(order, "pickup", pickup);
            if (destination == null) {
                clearPoint(order, "dest");
                order.addProperty("directions", "");
            } else {
                route(s, order, pickup.text(), destination.text());
            }
            order.addProperty("orderComment", q.field("comment"));
            return Router.Reply.ok("ok");
        });
    }

    /** The address as typed: a seeded street (its name at the start, or the start of its name), then an optional number and city. */
    static Place geocode(State s, String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String first = text.split(",")[0].trim().toLowerCase(Locale.ROOT);
        JsonObject found = null;
        for (JsonElement e : s.list("streets")) {
            JsonObject street = e.getAsJsonObject();
            String name = street.get("name").getAsString().toLowerCase(Locale.ROOT);
            boolean named = first.equals(name) || first.startsWith(name + " ");
            if ((named && (found == null || name.length() > string(found, "name").length()))
                    || (found == null && name.startsWith(first))) {
                found = street;
            }
        }
        if (found == null) {
            return null;
        }
        String name = string(found, "name");
        String rest = first.length() > name.length() ? text.split(",")[0].trim().substring(name.length()).trim() : "";
        return new Place(rest.isEmpty() ? name : name + " " + rest, string(found, "city"),
                found.get("lat").getAsDouble(), found.get("lng").getAsDouble());
    }

    /** The seeded street nearest to the point, within NEAREST_METRES, or null. */
    static Place nearest(State s, double lat, double lng) {
        JsonObject best = null;
        double bestMetres = NEAREST_METRES;
        for (JsonElement e : s.list("streets")) {
            JsonObject street = e.getAsJsonObject();
            double metres = Geo.metres(lat, lng, street.get("lat").getAsDouble(), street.get("lng").getAsDouble());
            if (metres <= bestMetres) {
                best = street;
                bestMetres = metres;
            }
        }
        return best == null ? null : new Place(string(best, "name"), string(best, "city"),
                best.get("lat").getAsDouble(), best.get("lng").getAsDouble());
    }

    /** Sets the order's pickup or dest ("dest") street, number, city and point. */
    static void setPoint(JsonObject order, String end, Place place) {
        order.addProperty(end + "Street", place.street());
        order.addProperty(end + "Number", "");
        order.addProperty(end + "City", place.city());
        order.addProperty(end + "Lat", place.lat());
        order.addProperty(end + "Long", place.lng());
    }

    private static void clearPoint(JsonObject order, String end) {
        for (String key : new String[]{"Street", "Number", "City"}) {
            order.addProperty(end + key, "");
        }
        order.addProperty(end + "Lat", 0);
        order.addProperty(end + "Long", 0);
    }

    /**
     * Geocodes both ends and sets the route on the order: the points, the distance in metres
     * along the streets (north-south, then east-west), the zone group of the pickup and the
     * route as a Base64 encoded polyline. The error, or null.
     */
    static String route(State s, JsonObject order, String from, String to) {
        Place pickup = geocode(s, from);
        if (pickup == null) {
            return "invalid_pickup";
        }
        Place dest = geocode(s, to);
        if (dest == null) {
            return "invalid_destination";
        }
        double[][] points = {{pickup.lat(), pickup.lng()}, {dest.lat(), pickup.lng()}, {dest.lat(), dest.lng()}};
        long metres = Math.round(Geo.metres(pickup.lat(), pickup.lng(), dest.lat(), pickup.lng())
                + Geo.metres(dest.lat(), pickup.lng(), dest.lat(), dest.lng()));
        setPoint(order, "pickup", pickup);
        setPoint(order, "dest", dest);
        order.addProperty("calculatedDistance", metres);
        order.addProperty("finalDistance", metres);
        JsonObject zone = s.zoneAt(pickup.lat(), pickup.lng());
        order.addProperty("zoneGroupId", zone == null ? "" : zone.get("zoneGroupId").getAsString());
        order.addProperty("directions", Base64.getEncoder().encodeToString(polyline(points).getBytes(StandardCharsets.UTF_8)));
        return null;
    }

    /**
     * The price of the order's route from the company's price list, for the driver's car type:
     * the initial charge plus the tariff per km (T1 in the city by day, T2 at night, on Sundays
     * and holidays; T3 and T4 when an end lies outside every zone).
     */
    static double price(State s, JsonObject driver, JsonObject order) {
        JsonObject list = s.data.getAsJsonObject("price_list");
        String car = string(driver, "carType");
        LocalDateTime now = LocalDateTime.now();
        boolean night = now.getHour() >= 22 || now.getHour() < 6 || now.getDayOfWeek() == DayOfWeek.SUNDAY
                || s.list("holiday_list").contains(new com.google.gson.JsonPrimitive(now.toLocalDate().toString()));
        boolean city = s.zoneAt(order.get("pickupLat").getAsDouble(), order.get("pickupLong").getAsDouble()) != null
                && s.zoneAt(order.get("destLat").getAsDouble(), order.get("destLong").getAsDouble()) != null;
        String tariff = car + "T" + (city ? (night ? 2 : 1) : (night ? 4 : 3));
        double price = list.get(car + "Initial").getAsDouble()
                + list.get(tariff).getAsDouble() * order.get("finalDistance").getAsDouble() / 1000;
        return Math.round(price * 100) / 100.0;
    }

    /** Google's encoded-polyline format: each coordinate as the zigzag-coded change, in 5-bit groups from '?'. */
    static String polyline(double[][] points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5);
            long lng = Math.round(point[1] * 1e5);
            encode(lat - lastLat, out);
            encode(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encode(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    /** The driver's order still being priced or open, or null. */
    private static JsonObject priced(State s, Router.Request q) {
        JsonObject order = OrderApi.own(s, q);
        String status = order == null ? null : string(order, "status");
        return OrderStatus.WAITING_PRICE.equals(status) || Arrays.asList(OrderStatus.ACTIVE).contains(status) ? order : null;
    }

    /** Sets a priced order from what the price screen sent: the addresses, points, route, price and comment. */
    private static String setPriced(State s, Router.Request q, JsonObject order) {
        double price = Double.parseDouble(q.field("price"));
        if (price <= 0) {
            return "invalid_price";
        }
        Place pickup = geocode(s, q.field("pickupAddress"));
        Place dest = geocode(s, q.field("destinationAddress"));
        if (pickup == null || dest == null) {
            return pickup == null ? "invalid_pickup" : "invalid_destination";
        }
        setPoint(order, "pickup", new Place(pickup.street(), pickup.city(), Double.parseDouble(q.field("pickupAddressLat")),
                Double.parseDouble(q.field("pickupAddressLong"))));
        setPoint(order, "dest", new Place(dest.street(), dest.city(), Double.parseDouble(q.field("destinationAddressLat")),
                Double.parseDouble(q.field("destinationAddressLong"))));
        long metres = Math.round(Double.parseDouble(q.field("distance")));
        order.addProperty("calculatedPrice", price);
        order.addProperty("calculatedDistance", metres);
        order.addProperty("finalDistance", metres);
        order.addProperty("zoneGroupId", q.field("zoneGroupId"));
        order.addProperty("directions", q.field("directions"));
        order.addProperty("orderComment", q.field("comment"));
        return null;
    }

    /**
     * Suggestions for the typed text: the client's recent addresses (by phone or client, newest
     * first, pickups or destinations by mode), then the matching streets, nearest first.
     */
    private static JsonArray suggestions(State s, Router.Request q) {
        String text = q.field("text").trim().toLowerCase(Locale.ROOT);
        String end = "dest".equals(q.field("mode")) ? "dest" : "pickup";
        String phone = q.field("phone");
        String client = q.field("client");
        List<JsonObject> orders = new ArrayList<>();
        for (JsonElement e : s.list("orders")) {
            JsonObject order = e.getAsJsonObject();
            boolean samePhone = phone != null && phone.matches("\\d{9}") && !phone.equals("000000000") && phone.equals(string(order, "number"));
            boolean sameClient = client != null && !client.isEmpty() && client.equals(string(order, "client"));
            if (samePhone || sameClient) {
                orders.add(order);
            }
        }
        orders.sort(Comparator.comparing((JsonObject o) -> string(o, "dateCreated")).reversed());
        JsonArray result = new JsonArray();
        List<String> texts = new ArrayList<>();
        for (JsonObject order : orders) {
            String street = string(order, end + "Street");
            if (street == null || street.isEmpty()) {
                continue;
            }
            String number = string(order, end + "Number");
            String address = street + (number == null || number.isEmpty() ? "" : " " + number) + ", " + string(order, end + "City");
            if (address.toLowerCase(Locale.ROOT).contains(text) && !texts.contains(address) && texts.size() < SUGGESTIONS) {
                texts.add(address);
                result.add(suggestion("recent-" + string(order, "id"), address, "recent"));
            }
        }
        double lat = Double.parseDouble(q.field("lat"));
        double lng = Double.parseDouble(q.field("long"));
        List<JsonObject> streets = new ArrayList<>();
        for (JsonElement e : s.list("streets")) {
            if (e.getAsJsonObject().get("name").getAsString().toLowerCase(Locale.ROOT).contains(text)) {
                streets.add(e.getAsJsonObject());
            }
        }
        streets.sort(Comparator.comparingDouble(o -> Geo.metres(lat, lng, o.get("lat").getAsDouble(), o.get("lng").getAsDouble())));
        for (JsonObject street : streets) {
            String address = string(street, "name") + ", " + string(street, "city");
            if (!texts.contains(address) && texts.size() < SUGGESTIONS) {
                texts.add(address);
                result.add(suggestion(string(street, "id"), address, "street"));
            }
        }
        return result;
    }

    private static JsonObject suggestion(String id, String text, String type) {
        JsonObject suggestion = new JsonObject();
        suggestion.addProperty("id", id);
        suggestion.addProperty("text", text);
        suggestion.addProperty("type", type);
        return suggestion;
    }

    private GeoApi() {
    }
}
