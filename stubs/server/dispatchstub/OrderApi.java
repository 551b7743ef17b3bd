/*
 * Part of the dispatch-server stand-in: the driver's orders and their life cycle
 * (waiting → assigned → on my way → picked up → completed or cancelled), the order lists, new
 * orders and copies, blacklisting, the caller's number, callbacks and call recordings.
 */
package dispatchstub;

import static dispatchstub.State.flag;
import static dispatchstub.State.string;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;

final class OrderApi {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Days a standard blacklist entry lasts; a permanent one never ends. */
    private static final int BLACKLIST_DAYS = 30;

    static void register(Router r) {
        State s = r.state;
        r.get("/driver/orders/open", q -> Router.Reply.ok(json(s, s.orders(q.driverId(), OrderStatus.ACTIVE))));
        r.get("/driver/orders/get/{id}", q -> {
            JsonObject order = s.order(q.param(0));
            return order == null ? Router.Reply.fail("Nie znaleziono zlecenia.") : Router.Reply.ok(json(s, order));
        });
        r.get("/driver/orders/onmyway/{id}", q -> move(s, q, OrderStatus.ON_MY_WAY));
        r.get("/driver/orders/pickup/{id}", q -> {
            Router.Reply reply = move(s, q, OrderStatus.PICKED_UP);
            JsonObject order = s.order(q.param(0));
            if (order != null && OrderStatus.PICKED_UP.equals(string(order, "status"))) {
                order.addProperty("datePickup", now());
            }
            return reply;
        });
        // Cashless orders are checked first (CashlessApi); every order then closes the same way.
        r.get("/driver/orders/complete/{id}", q -> {
            Router.Reply refusal = CashlessApi.closeCheck(s, q, false);
            return refusal != null ? refusal : close(s, q, OrderStatus.COMPLETED);
        });
        r.get("/driver/orders/cancel/{id}", q -> close(s, q, OrderStatus.CANCELLED));
        r.post("/driver/orders/complete/{id}/blacklist/{onlyMe}", q -> {
            Router.Reply refusal = CashlessApi.closeCheck(s, q, false);
            return refusal != null ? refusal : blacklist(s, q, OrderStatus.COMPLETED);
        });
        r.post("/driver/orders/cancel/{id}/blacklist/{onlyMe}", q -> blacklist(s, q, OrderStatus.CANCELLED));

        r.get("/driver/orders/all/{from}/{to}", q -> {
            if (!isTime(q.param(0)) || !isTime(q.param(1))) {
                return Router.Reply.fail("invalid_date");
            }
            JsonArray result = new JsonArray();
            for (JsonElement e : s.list("orders")) {
                JsonObject order = e.getAsJsonObject();
                String created = string(order, "dateCreated");
                if (q.driverId().equals(string(order, "driverId")) && created.compareTo(q.param(0)) >= 0
                        && created.compareTo(q.param(1)) <= 0) {
                    result.add(json(s, order));
                }
            }
            return Router.Reply.ok(result);
        });
        r.get("/driver/orders/allopen", q -> {
            if (!flag(s.features(q.driver), "displayAllOpenEnabled")) {
                return Router.Reply.fail("Podgląd wszystkich otwartych zleceń jest niedostępny.");
            }
            return Router.Reply.ok(json(s, s.orders(null, open())));
        });
        r.get("/driver/orders/waiting", q -> Router.Reply.ok(listed(s, s.orders(q.driverId(), OrderStatus.WAITING))));
        r.get("/driver/orders/waitingprice", q -> Router.Reply.ok(listed(s, s.orders(q.driverId(), OrderStatus.WAITING_PRICE))));
        r.get("/driver/orders/forwarded/to", q -> Router.Reply.ok(forwarded(s, q.driverId(), true)));
        r.get("/driver/orders/forwarded/from", q -> Router.Reply.ok(forwarded(s, q.driverId(), false)));

        r.get("/driver/orders/confirm/{id}", q -> {
            JsonObject order = own(s, q);
            if (order == null || !OrderStatus.WAITING.equals(string(order, "status"))) {
                return Router.Reply.fail(order == null ? "not_your_order" : "already_confirmed");
            }
            order.addProperty("status", OrderStatus.ASSIGNED);
            order.addProperty("driverConfirmedTime", now());
            return Router.Reply.ok("ok");
        });
        r.get("/driver/orders/expire/{id}", q -> {
            JsonObject order = own(s, q);
            if (order == null || !OrderStatus.WAITING.equals(string(order, "status"))) {
                return Router.Reply.fail(status(order == null ? "not_your_order" : "already_confirmed"));
            }
            JsonObject next = freeDriver(s, q.driverId(), zoneOf(s, order), false);
            if (next == null) {
                return Router.Reply.fail(status("no_driver_available"));
            }
            order.add("driverId", next.get("id"));
            return Router.Reply.ok(status("ok"));
        });
        r.post("/driver/orders/arrival/{marketId}", q -> {
            JsonObject order = null;
            for (JsonElement e : s.orders(q.driverId(), open())) {
                JsonObject market = e.getAsJsonObject().getAsJsonObject("marketOrder");
                if (market != null && q.param(0).equals(string(market, "id"))) {
                    order = e.getAsJsonObject();
                }
            }
            if (order == null) {
                return Router.Reply.fail("not_your_order");
            }
            if (!isTime(q.field("arrival")) || q.field("arrival").compareTo(now()) < 0) {
                return Router.Reply.fail("invalid_time");
            }
            order.getAsJsonObject("marketOrder").addProperty("expected_arrival", q.field("arrival"));
            return Router.Reply.ok("ok");
        });

        r.get("/driver/orders/create/{phone}", q -> {
            if (!flag(s.features(q.driver), "manualOrderEnabled")) {
                return Router.Reply.fail("function_not_available");
            }
            if (flag(q.driver, "photoExpired")) {
                return Router.Reply.fail("photo_expired");
            }
            if (blacklisted(s, q.param(0), q.driverId())) {
                return Router.Reply.fail("client_blacklisted");
            }
            JsonObject order = newOrder(s, q.driverId(), q.param(0));
            GeoApi.Place place = q.driver.has("lat")
                    ? GeoApi.nearest(s, q.driver.get("lat").getAsDouble(), q.driver.get("lng").getAsDouble()) : null;
            if (place != null) {
                GeoApi.setPoint(order, "pickup", place);
            }
            String error = cashless(s, q, order);
            if (error != null) {
                return Router.Reply.fail(error);
            }
            s.list("orders").add(order);
            return Router.Reply.ok(s.orders(q.driverId(), OrderStatus.ACTIVE).size());
        });
        r.get("/driver/orders/copy/{id}", q -> {
            JsonObject order = own(s, q);
            if (order == null) {
                return Router.Reply.fail("To nie jest Twoje zlecenie.");
            }
            JsonObject copy = copy(s, order, q.driverId());
            s.list("orders").add(copy);
            return Router.Reply.ok(copy.get("id"));
        });
        r.get("/driver/orders/reveal/{id}", q -> {
            JsonObject order = own(s, q);
            if (!flag(s.features(q.driver), "revealCallerIdEnabled")) {
                return Router.Reply.fail("function_not_available");
            }
            return order == null ? Router.Reply.fail("not_your_order") : Router.Reply.ok(order.get("number"));
        });
        r.get("/driver/orders/call/{id}", q -> {
            JsonObject order = own(s, q);
            if (!flag(s.features(q.driver), "callbackEnabled")) {
                return Router.Reply.fail("Oddzwanianie do klienta jest niedostępne.");
            }
            if (order == null) {
                return Router.Reply.fail("To nie jest Twoje zlecenie.");
            }
            String number = string(order, "number");
            if (number == null || !number.matches("\\d{9}") || number.equals("000000000")) {
                return Router.Reply.fail("Zlecenie nie ma numeru klienta.");
            }
            Log.line("Callback: driver " + string(q.driver, "displayText") + " to " + number);
            return Router.Reply.ok("ok");
        });

        r.get("/driver/orders/recordings/{id}", q -> {
            JsonObject order = own(s, q);
            if (order == null) {
                return Router.Reply.fail("not_your_order");
            }
            JsonArray ids = new JsonArray();
            if (order.has("recordings")) {
                for (JsonElement e : order.getAsJsonArray("recordings")) {
                    ids.add(e.getAsJsonObject().get("id"));
                }
            }
            return Router.Reply.ok(ids);
        });
        r.post("/driver/orders/getrecording/{id}", q -> {
            JsonObject order = own(s, q);
            if (order != null && order.has("recordings")) {
                for (JsonElement e : order.getAsJsonArray("recordings")) {
                    JsonObject recording = e.getAsJsonObject();
                    if (recording.get("id").getAsString().equals(q.field("recording"))) {
                        return Router.Reply.bytes("audio/wav", wav(recording.get("seconds").getAsInt(), recording.get("hz").getAsInt()));
                    }
                }
            }
            return Router.Reply.fail(404, "not_found");
        });
        GeoApi.register(r);
        PlanApi.register(r);
        ForwardApi.register(r);
    }

    static String now() {
        return LocalDateTime.now().format(TIME);
    }

    static boolean isTime(String text) {
        try {
            LocalDateTime.parse(text, TIME);
            return true;
        } catch (DateTimeParseException | NullPointerException e) {
            return false;
        }
    }

    /** The statuses of every order not closed yet. */
    static String[] open() {
        String[] open = Arrays.copyOf(OrderStatus.ACTIVE, OrderStatus.ACTIVE.length + 2);
        open[open.length - 2] = OrderStatus.WAITING;
        open[open.length - 1] = OrderStatus.WAITING_PRICE;
        return open;
    }

    /** The order as the screens read it: State.orderJson, with the planned zone and without this file's own fields. */
    static JsonObject json(State s, JsonObject order) {
        JsonObject json = s.orderJson(order);
        String zone = string(order, "plannedZoneId");
        if (zone != null) {
            json.add("plannedZone", s.zoneJson(s.zone(zone)));
        }
        for (String key : new String[]{"plannedZoneId", "cronZoneId", "forwardedBy", "recordings", "cashlessCard"}) {
            json.remove(key);
        }
        return json;
    }

    static JsonArray json(State s, JsonArray orders) {
        JsonArray result = new JsonArray();
        for (JsonElement e : orders) {
            result.add(json(s, e.getAsJsonObject()));
        }
        return result;
    }

    /** A list as the waiting screens read it: {"orders": [...]}. */
    private static JsonObject listed(State s, JsonArray orders) {
        JsonObject message = new JsonObject();
        message.add("orders", json(s, orders));
        return message;
    }

    /** Orders forwarded to the driver by another driver, or forwarded by the driver. */
    private static JsonArray forwarded(State s, String driverId, boolean toMe) {
        JsonArray result = new JsonArray();
        for (JsonElement e : s.list("orders")) {
            JsonObject order = e.getAsJsonObject();
            String by = string(order, "forwardedBy");
            if (by != null && (toMe ? driverId.equals(string(order, "driverId")) : driverId.equals(by))) {
                result.add(json(s, order));
            }
        }
        return result;
    }

    /** The reply of the expire call: {"message": status} whether it succeeds or not. */
    private static JsonObject status(String status) {
        JsonObject message = new JsonObject();
        message.addProperty("message", status);
        return message;
    }

    /** The driver's own order, or null. */
    static JsonObject own(State s, Router.Request q) {
        JsonObject order = s.order(q.param(0));
        return order != null && q.driverId().equals(string(order, "driverId")) ? order : null;
    }

    /** The id of the zone holding the order's pickup, or null. */
    static String zoneOf(State s, JsonObject order) {
        if (!order.has("pickupLat")) {
            return null;
        }
        JsonObject zone = s.zoneAt(order.get("pickupLat").getAsDouble(), order.get("pickupLong").getAsDouble());
        return zone == null ? null : zone.get("id").getAsString();
    }

    /**
     * A logged-in driver who is not on a break, other than {@code except}: in the zone when one is
     * given (only there when {@code inZone}, otherwise there first), or null.
     */
    static JsonObject freeDriver(State s, String except, String zoneId, boolean inZone) {
        JsonObject other = null;
        for (JsonElement e : s.list("drivers")) {
            JsonObject driver = e.getAsJsonObject();
            if (!flag(driver, "loggedIn") || !DriverApi.FREE.equals(string(driver, "state")) || driver.get("id").getAsString().equals(except)) {
                continue;
            }
            if (zoneId == null || zoneId.equals(string(driver, "zoneId"))) {
                return driver;
            }
            if (other == null && !inZone) {
                other = driver;
            }
        }
        return other;
    }

    /** A new order of the driver for the client's phone, assigned and confirmed. */
    static JsonObject newOrder(State s, String driverId, String phone) {
        JsonObject order = new JsonObject();
        order.addProperty("id", s.newId());
        order.addProperty("status", OrderStatus.ASSIGNED);
        order.addProperty("driverId", driverId);
        order.addProperty("number", phone);
        order.addProperty("dateCreated", now());
        order.addProperty("driverConfirmedTime", now());
        order.addProperty("paymentType", string(s.company(s.driver(driverId)), "default_payment_method"));
        order.addProperty("isAddressEditable", true);
        order.add("plannedTags", new JsonArray());
        return order;
    }

    /** A copy of the order for the same client and addresses, a new order of the driver. */
    static JsonObject copy(State s, JsonObject order, String driverId) {
        JsonObject copy = order.deepCopy();
        for (String key : new String[]{"datePickup", "dateCompleted", "marketOrder", "recordings", "forwardedBy", "fromDriver",
                "plannedTime", "plannedAssignTime", "plannedZoneId", "finalPrice"}) {
            copy.remove(key);
        }
        copy.addProperty("id", s.newId());
        copy.addProperty("status", OrderStatus.ASSIGNED);
        copy.addProperty("driverId", driverId);
        copy.addProperty("dateCreated", now());
        copy.addProperty("driverConfirmedTime", now());
        return copy;
    }

    /** Makes the order cashless for the client the app sent, if any; the error, or null. */
    static String cashless(State s, Router.Request q, JsonObject order) {
        String clientId = q.field("cashlessClientId");
        if (clientId == null || clientId.isEmpty()) {
            return null;
        }
        JsonObject client = s.find("cashlessClients", "id", clientId);
        if (client == null) {
            return "cashless_client_not_found";
        }
        JsonObject cashlessClient = new JsonObject();
        cashlessClient.add("id", client.get("id"));
        cashlessClient.add("name", client.get("name"));
        cashlessClient.add("groupName", s.find("cashlessGroups", "id", string(client, "groupId")).get("name"));
        order.addProperty("cashless", true);
        order.add("cashlessClient", cashlessClient);
        if (q.field("card") != null) {
            order.addProperty("cashlessCard", q.field("card"));
        }
        return null;
    }

    /** Whether the client's phone is on a blacklist that covers the driver. */
    static boolean blacklisted(State s, String phone, String driverId) {
        for (JsonElement e : s.list("blacklist")) {
            JsonObject entry = e.getAsJsonObject();
            String until = string(entry, "until");
            if (entry.get("phone").getAsString().equals(phone) && (until == null || until.compareTo(now()) > 0)
                    && (string(entry, "driverId") == null || driverId.equals(string(entry, "driverId")))) {
                return true;
            }
        }
        return false;
    }

    private static Router.Reply move(State s, Router.Request q, String status) {
        JsonObject order = own(s, q);
        if (order == null) {
            return Router.Reply.fail("not_your_order");
        }
        if (!Arrays.asList(OrderStatus.ACTIVE).contains(string(order, "status"))) {
            return Router.Reply.fail("already_closed");
        }
        order.addProperty("status", status);
        return Router.Reply.ok("ok");
    }

    /** Completes or cancels the order, then blacklists its client for the driver ("1") or for all drivers ("0"). */
    private static Router.Reply blacklist(State s, Router.Request q, String status) {
        JsonObject order = own(s, q);
        String before = order == null ? null : string(order, "status");
        Router.Reply reply = close(s, q, status);
        if (order == null || status.equals(before) || !status.equals(string(order, "status"))) {
            return reply;
        }
        boolean onlyMe = q.param(1).equals("1");
        boolean permanent = "1".equals(q.field("permanent"));
        JsonObject entry = new JsonObject();
        entry.add("phone", order.get("number"));
        entry.addProperty("driverId", onlyMe ? q.driverId() : null);
        entry.addProperty("until", permanent ? null : LocalDateTime.now().plusDays(BLACKLIST_DAYS).format(TIME));
        s.list("blacklist").add(entry);
        Log.line("Blacklist: " + string(order, "number") + (onlyMe ? " for driver " + string(q.driver, "displayText") : " for all drivers")
                + (permanent ? ", permanent" : ", until " + string(entry, "until")));
        return reply;
    }

    /** Completes or cancels the driver's open order; priceFinal, when sent, is the final price. */
    static Router.Reply close(State s, Router.Request q, String status) {
        JsonObject order = own(s, q);
        if (order == null) {
            return Router.Reply.fail("not_your_order");
        }
        String current = string(order, "status");
        if (OrderStatus.WAITING.equals(current) || OrderStatus.WAITING_PRICE.equals(current)) {
            return Router.Reply.fail("cannot_close_unconfirmed");
        }
        if (!Arrays.asList(OrderStatus.ACTIVE).contains(current)) {
            return Router.Reply.fail("already_closed");
        }
        order.addProperty("status", status);
        order.addProperty("dateCompleted", now());
        String price = q.field("priceFinal");
        if (status.equals(OrderStatus.COMPLETED)) {
            order.addProperty("finalPrice", price != null ? Double.parseDouble(price.replace(',', '.'))
                    : order.has("calculatedPrice") ? order.get("calculatedPrice").getAsDouble() : 0);
        }
        return Router.Reply.ok("ok");
    }

    /** A mono 16-bit PCM WAV file of a sine tone: a recording as MediaPlayer plays it. */
    static byte[] wav(int seconds, int hz) {
        int rate = 8000;
        int samples = rate * seconds;
        ByteBuffer data = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            data.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000));
        }
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        header.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(header.array());
        out.writeBytes(data.array());
        return out.toByteArray();
    }

    private OrderApi() {
    }
}
