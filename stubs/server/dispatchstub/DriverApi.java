/*
 * Part of the dispatch-server stand-in: the driver menu's calls (breaks, priority, finishing up,
 * driver class, go to zone, destination zone, the queues, messages, cars, profile, photo, KSeF
 * status, calendar), the manual and calendar pages and the call recording the debug screen plays.
 */
package dispatchstub;

import static dispatchstub.State.flag;
import static dispatchstub.State.string;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

final class DriverApi {
    static final String BREAK = "BREAK";
    static final String FREE = "FREE";
    static final String OUT_CITY = "OUT_CITY";
    static final String TAXI_STOP = "TAXI_STOP";

    static void register(Router r) {
        State s = r.state;
        r.get("/driver/break", q -> plainBreak(s, q.driver));
        r.get("/driver/break/outcity", q -> typedBreak(s, q.driver, OUT_CITY));
        r.get("/driver/break/taxistop", q -> typedBreak(s, q.driver, TAXI_STOP));
        r.get("/driver/photo/forcebreak", q -> {
            if (!flag(q.driver, "photoExpired")) {
                return Router.Reply.fail("photo_valid");
            }
            if (!BREAK.equals(string(q.driver, "state"))) {
                startBreak(s, q.driver, "", "Przerwa");
            }
            return Router.Reply.ok("break_on");
        });
        r.get("/driver/priority", q -> {
            JsonObject shift = shift(s, q.driver);
            if (flag(shift, "priorityUsed")) {
                return Router.Reply.fail("Priorytet został już wykorzystany.");
            }
            shift.addProperty("priorityUsed", true);
            shift.addProperty("priority", true);
            shift.addProperty("queueReason", "Priorytet");
            return Router.Reply.ok("ok");
        });
        r.get("/driver/finishingup", q -> {
            q.driver.addProperty("finishingUp", !flag(q.driver, "finishingUp"));
            return Router.Reply.ok("ok");
        });
        r.get("/driver/class/{class}", q -> {
            if (!flag(s.company(q.driver), "driver_switch_class")) {
                return Router.Reply.fail("Zmiana klasy kierowcy jest niedostępna.");
            }
            if (!q.param(0).equals("0") && !q.param(0).equals("1")) {
                return Router.Reply.fail("Nieznana klasa kierowcy.");
            }
            q.driver.addProperty("driverClass", Integer.parseInt(q.param(0)));
            return Router.Reply.ok("ok");
        });
        r.get("/driver/zones/go/{zoneId}", q -> {
            JsonObject zone = s.zone(q.param(0));
            if (zone == null) {
                return Router.Reply.fail("zone_not_found");
            }
            q.driver.addProperty("zoneId", zone.get("id").getAsString());
            joinQueue(shift(s, q.driver));
            return Router.Reply.ok(s.zoneJson(zone));
        });
        r.get("/driver/position/get/allothers", q -> Router.Reply.ok(others(s, q.driver)));
        r.get("/driver/destzone/getzones", q -> {
            JsonArray zones = new JsonArray();
            for (JsonElement e : s.list("zones")) {
                zones.add(s.zoneJson(e.getAsJsonObject()));
            }
            return Router.Reply.ok(zones);
        });
        r.get("/driver/destzone/setzone/{zoneId}", q -> {
            JsonObject zone = s.zone(q.param(0));
            if (zone == null) {
                return Router.Reply.fail("Nie znaleziono strefy.");
            }
            q.driver.addProperty("destZone", zone.get("id").getAsString());
            q.driver.addProperty("destZoneName", zone.get("name").getAsString());
            return Router.Reply.ok("ok");
        });
        r.get("/driver/destzone/clear", q -> {
            q.driver.addProperty("destZone", "");
            q.driver.addProperty("destZoneName", "");
            return Router.Reply.ok("ok");
        });
        r.get("/driver/queue/get", q -> queue(s, q.driver));
        r.get("/driver/outsidequeue/get", q -> Router.Reply.ok(outsideQueue(s)));
        r.get("/driver/message/get/received", q -> {
            List<JsonObject> received = new ArrayList<>();
            for (JsonElement e : s.list("messages")) {
                JsonObject message = e.getAsJsonObject();
                if (q.driverId().equals(string(message, "toDriver"))) {
                    if (string(message, "dateDelivered").isEmpty()) {
                        message.addProperty("dateDelivered", OrderApi.now());
                    }
                    received.add(message);
                }
            }
            received.sort(Comparator.comparing((JsonObject m) -> string(m, "dateCreated")).reversed());
            JsonArray result = new JsonArray();
            received.forEach(result::add);
            return Router.Reply.ok(result);
        });
        r.post("/driver/message/send", q -> {
            String content = q.field("content");
            if (content == null || content.isEmpty()) {
                return Router.Reply.fail("empty_message");
            }
            JsonObject message = new JsonObject();
            message.addProperty("id", s.newId());
            message.add("fromDriver", q.driver.get("displayText"));
            message.addProperty("toDriver", q.field("target"));
            message.addProperty("dateCreated", OrderApi.now());
            message.addProperty("dateDelivered", "");
            message.addProperty("content", content);
            s.list("messages").add(message);
            return Router.Reply.ok("sent");
        });
        r.get("/driver/cars", q -> {
            JsonArray cars = new JsonArray();
            for (JsonElement e : s.list("cars")) {
                if (q.driverId().equals(string(e.getAsJsonObject(), "driverId"))) {
                    JsonObject car = e.getAsJsonObject().deepCopy();
                    car.remove("driverId");
                    cars.add(car);
                }
            }
            return Router.Reply.ok(cars);
        });
        r.get("/driver/cars/set/{id}", q -> {
            JsonObject car = s.find("cars", "id", q.param(0));
            if (car == null || !q.driverId().equals(string(car, "driverId"))) {
                return Router.Reply.fail("car_not_found");
            }
            for (String key : new String[]{"carType", "carMakeModel", "carColor", "sideNumber"}) {
                q.driver.add(key, car.get(key));
            }
            q.driver.add("carRegNumber", car.get("carLicensePlate"));
            q.driver.add("displayText", car.get("sideNumber"));
            JsonObject message = new JsonObject();
            message.add("driver", s.driverJson(q.driver));
            message.add("price_list", s.data.get("price_list"));
            return Router.Reply.ok(message);
        });
        r.get("/driver/profile", q -> Router.Reply.ok(s.driverJson(q.driver)));
        r.get("/driver/photo/get", q -> {
            JsonObject photo = s.find("driverPhotos", "driverId", q.driverId());
            return photo == null ? Router.Reply.fail(404, "no_photo") : Router.Reply.ok(photoUrl(q, photo));
        });
        r.post("/driver/photo/set", q -> {
            String text = q.field("photo");
            byte[] image = Base64.getMimeDecoder().decode(text == null ? "" : text);
            if (ImageIO.read(new ByteArrayInputStream(image)) == null) {
                return Router.Reply.fail("invalid_photo");
            }
            JsonObject old = s.find("driverPhotos", "driverId", q.driverId());
            if (old != null) {
                s.list("driverPhotos").remove(old);
            }
            JsonObject photo = new JsonObject();
            photo.addProperty("id", s.newId());
            photo.addProperty("driverId", q.driverId());
            photo.addProperty("image", Base64.getEncoder().encodeToString(image));
            s.list("driverPhotos").add(photo);
            q.driver.addProperty("photoExpired", false);
            return Router.Reply.ok(photoUrl(q, photo));
        });
        r.get("/driver/photo/show/{id}", q -> {
            JsonObject photo = s.find("driverPhotos", "id", q.param(0));
            if (photo == null) {
                return Router.Reply.fail(404, "not_found");
            }
            byte[] image = Base64.getDecoder().decode(string(photo, "image"));
            String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(image));
            return Router.Reply.bytes(type == null ? "image/jpeg" : type, image);
        });
        r.get("/driver/calendar/url", q -> flag(s.company(q.driver), "calendar_available")
                ? Router.Reply.ok(string(s.company(q.driver), "calendar_url") + "/" + q.driverId())
                : Router.Reply.fail("calendar_unavailable"));
        r.open("GET", "/manual/kierowca", q -> manualPage(s, q));
        r.open("GET", "/calendar/{driverId}", q -> calendarPage(s, q.param(0)));
        r.get("/driver/orders/recording/{id}", q -> {
            JsonObject recording = s.find("callRecordings", "orderId", q.param(0));
            return recording == null ? Router.Reply.fail(404, "no_recording")
                    : Router.Reply.bytes("audio/wav", wav(recording.get("toneHz").getAsInt(), recording.get("millis").getAsInt()));
        });
    }

    /** The driver's shift record: place in the queue, breaks taken today, last status change. */
    private static JsonObject shift(State s, JsonObject driver) {
        JsonObject shift = s.find("shifts", "driverId", driver.get("id").getAsString());
        if (shift == null) {
            shift = new JsonObject();
            shift.add("driverId", driver.get("id"));
            shift.addProperty("breaksToday", 0);
            shift.addProperty("lastBreakEnd", "");
            shift.addProperty("lastStatusChange", OrderApi.now());
            joinQueue(shift);
            s.list("shifts").add(shift);
        }
        return shift;
    }

    /** Puts the driver at the end of the queue, without priority. */
    private static void joinQueue(JsonObject shift) {
        shift.addProperty("queueTime", OrderApi.now());
        shift.addProperty("priority", false);
        shift.add("queueReason", JsonNull.INSTANCE);
    }

    private static void startBreak(State s, JsonObject driver, String type, String text) {
        JsonObject zone = s.zone(string(driver, "zoneId"));
        driver.addProperty("state", BREAK);
        driver.addProperty("breakType", type);
        driver.addProperty("breakTypeText", text);
        driver.addProperty("breakZoneText", type.isEmpty() || zone == null ? "" : zone.get("name").getAsString());
        shift(s, driver).addProperty("lastStatusChange", OrderApi.now());
    }

    private static void endBreak(State s, JsonObject driver) {
        JsonObject shift = shift(s, driver);
        if (string(driver, "breakType").isEmpty()) {
            shift.addProperty("lastBreakEnd", OrderApi.now());
        }
        driver.addProperty("state", FREE);
        driver.addProperty("breakType", "");
        driver.addProperty("breakTypeText", "");
        driver.addProperty("breakZoneText", "");
        shift.addProperty("lastStatusChange", OrderApi.now());
        joinQueue(shift);
    }

    /**
     * The plain break: on or off. Refused with open orders, after the company's daily break limit,
     * and before the company's minimum of orders completed since the last break.
     */
    private static Router.Reply plainBreak(State s, JsonObject driver) {
        String id = driver.get("id").getAsString();
        if (BREAK.equals(string(driver, "state"))) {
            if (!string(driver, "breakType").isEmpty()) {
                return Router.Reply.ok("incorrect_break_type");
            }
            endBreak(s, driver);
            return Router.Reply.ok("break_off");
        }
        if (s.orders(id, OrderStatus.ACTIVE).size() > 0) {
            return Router.Reply.ok("open_orders");
        }
        JsonObject shift = shift(s, driver);
        if (shift.get("breaksToday").getAsInt() >= s.company(driver).get("break_limit").getAsInt()) {
            return Router.Reply.fail("break_limit");
        }
        int completed = 0;
        for (JsonElement e : s.orders(id, OrderStatus.COMPLETED)) {
            if (string(e.getAsJsonObject(), "dateCompleted").compareTo(string(shift, "lastBreakEnd")) > 0) {
                completed++;
            }
        }
        if (completed < s.company(driver).get("break_min_orders").getAsInt()) {
            return Router.Reply.fail("break_minimum_orders");
        }
        shift.addProperty("breaksToday", shift.get("breaksToday").getAsInt() + 1);
        startBreak(s, driver, "", "Przerwa");
        return Router.Reply.ok("break_on");
    }

    /**
     * The out-of-city break (taken with a client on board, so it needs an open order) and the
     * taxi-stop break (refused with open orders): on or off.
     */
    private static Router.Reply typedBreak(State s, JsonObject driver, String type) {
        if (BREAK.equals(string(driver, "state"))) {
            if (!type.equals(string(driver, "breakType"))) {
                return Router.Reply.ok("incorrect_break_type");
            }
            endBreak(s, driver);
            return Router.Reply.ok("break_off");
        }
        boolean open = s.orders(driver.get("id").getAsString(), OrderStatus.ACTIVE).size() > 0;
        if (type.equals(OUT_CITY) && !open) {
            return Router.Reply.ok("no_open_orders");
        }
        if (type.equals(TAXI_STOP) && open) {
            return Router.Reply.ok("open_orders");
        }
        startBreak(s, driver, type, type.equals(OUT_CITY) ? "Poza miastem" : "Postój");
        return Router.Reply.ok("break_on");
    }

    /** The other logged-in drivers' positions and states, as the map markers read them. */
    static JsonArray others(State s, JsonObject driver) {
        JsonArray rows = new JsonArray();
        for (JsonElement e : s.list("drivers")) {
            JsonObject other = e.getAsJsonObject();
            if (other == driver || !flag(other, "loggedIn") || !other.has("lat")) {
                continue;
            }
            boolean onBreak = BREAK.equals(string(other, "state"));
            String breakType = string(other, "breakType");
            JsonObject row = new JsonObject();
            row.add("id", other.get("id"));
            row.add("locationLat", other.get("lat"));
            row.add("locationLong", other.get("lng"));
            row.add("displayText", other.get("displayText"));
            row.add("sideNumber", other.get("sideNumber"));
            row.add("destZoneName", other.get("destZoneName"));
            row.addProperty("busy", s.orders(string(other, "id"), OrderStatus.ACTIVE).size() > 0);
            row.addProperty("finishing_up", flag(other, "finishingUp"));
            row.addProperty("break", onBreak);
            row.addProperty("has_break_type", onBreak && !breakType.isEmpty());
            row.addProperty("break_out_city", onBreak && OUT_CITY.equals(breakType));
            row.addProperty("break_taxi_stop", onBreak && TAXI_STOP.equals(breakType));
            rows.add(row);
        }
        return rows;
    }

    /**
     * The logged-in drivers not on a break, by zone number, then priority, then time in the queue;
     * with the asking driver's orders waiting for confirmation at the top level.
     */
    private static Router.Reply queue(State s, JsonObject driver) {
        List<JsonObject> drivers = new ArrayList<>();
        for (JsonElement e : s.list("drivers")) {
            JsonObject d = e.getAsJsonObject();
            if (flag(d, "loggedIn") && !BREAK.equals(string(d, "state")) && s.zone(string(d, "zoneId")) != null) {
                drivers.add(d);
            }
        }
        drivers.sort(Comparator.comparing((JsonObject d) -> s.zone(string(d, "zoneId")).get("zoneNumber").getAsInt())
                .thenComparing(d -> !flag(shift(s, d), "priority"))
                .thenComparing(d -> string(shift(s, d), "queueTime")));
        JsonArray entries = new JsonArray();
        for (JsonObject d : drivers) {
            JsonObject shift = shift(s, d);
            JsonObject who = new JsonObject();
            for (String key : new String[]{"firstName", "lastName", "displayText", "displayTextAux", "phone", "driverClass"}) {
                who.add(key, d.get(key));
            }
            JsonObject entry = new JsonObject();
            entry.add("driver", who);
            entry.add("zone", s.zoneJson(s.zone(string(d, "zoneId"))));
            entry.add("insert_time", shift.get("queueTime"));
            entry.add("reason", shift.get("queueReason"));
            entry.addProperty("isBusy", s.orders(string(d, "id"), OrderStatus.ACTIVE).size() > 0);
            entry.addProperty("isFinishingUp", flag(d, "finishingUp"));
            entries.add(entry);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.add("message", entries);
        reply.addProperty("waiting", s.orders(string(driver, "id"), OrderStatus.WAITING).size());
        reply.addProperty("waiting_price", s.orders(string(driver, "id"), OrderStatus.WAITING_PRICE).size());
        // A driver without a reason has "reason": null, which the envelope's Gson would drop.
        return new Router.Reply(200, "application/json; charset=utf-8", new GsonBuilder().serializeNulls().create().toJson(reply)
                .getBytes(StandardCharsets.UTF_8));
    }

    /** The logged-in drivers on an out-of-city or taxi-stop break, longest first. */
    private static JsonArray outsideQueue(State s) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : s.list("drivers")) {
            JsonObject d = e.getAsJsonObject();
            String type = string(d, "breakType");
            if (flag(d, "loggedIn") && BREAK.equals(string(d, "state")) && (OUT_CITY.equals(type) || TAXI_STOP.equals(type))) {
                JsonObject row = s.driverJson(d);
                row.add("destZoneId", d.get("destZone"));
                row.add("lastStatusChange", shift(s, d).get("lastStatusChange"));
                rows.add(row);
            }
        }
        rows.sort(Comparator.comparing(row -> string(row, "lastStatusChange")));
        JsonArray result = new JsonArray();
        rows.forEach(result::add);
        return result;
    }

    private static String photoUrl(Router.Request q, JsonObject photo) {
        return "https://" + q.host + "/driver/photo/show/" + string(photo, "id");
    }

    /** A manual page, for the driver whose manual key is both in the query and in the header. */
    private static Router.Reply manualPage(State s, Router.Request q) {
        String key = q.field("key");
        JsonObject driver = key == null || key.isEmpty() ? null : s.find("drivers", "manualKey", key);
        if (driver == null || !key.equals(q.header("X-AUTH-TOKEN"))) {
            return html(403, "Brak dostępu", "<p>Nieprawidłowy klucz instrukcji.</p>");
        }
        JsonObject page = s.find("manualPages", "page", q.field("page") == null ? "start" : q.field("page"));
        if (page == null) {
            return html(404, "Nie znaleziono", "<p>Nie ma takiej strony instrukcji.</p>");
        }
        return html(200, string(page, "title"), string(page, "html"));
    }

    /** The calendar page the calendar URL points at: the driver's planned orders, by their time. */
    private static Router.Reply calendarPage(State s, String driverId) {
        if (s.driver(driverId) == null) {
            return html(404, "Nie znaleziono", "<p>Nie ma takiego kierowcy.</p>");
        }
        List<JsonObject> planned = new ArrayList<>();
        for (JsonElement e : s.orders(driverId, OrderStatus.PLANNED)) {
            planned.add(e.getAsJsonObject());
        }
        planned.sort(Comparator.comparing(o -> string(o, "plannedTime")));
        StringBuilder rows = new StringBuilder();
        for (JsonObject order : planned) {
            rows.append("<li>").append(string(order, "plannedTime"), 0, 16).append(" – ").append(string(order, "pickupStreet"))
                    .append(' ').append(string(order, "pickupNumber")).append(", ").append(string(order, "pickupCity")).append("</li>");
        }
        return html(200, "Kalendarz", rows.length() == 0 ? "<p>Brak zaplanowanych kursów.</p>" : "<ul>" + rows + "</ul>");
    }

    private static Router.Reply html(int code, String title, String body) {
        String text = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
        return new Router.Reply(code, "text/html; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** A sine tone as 8 kHz mono 16-bit PCM in a WAV file. */
    static byte[] wav(int hz, int millis) {
        int rate = 8000;
        int samples = rate * millis / 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000));
        }
        return b.array();
    }

    private DriverApi() {
    }
}
