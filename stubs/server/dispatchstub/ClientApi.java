/*
 * Part of the dispatch-server stand-in: what the company keeps about a client, who is known by
 * the phone number of the order: discounts (each client's discount and loyalty card), the summary
 * of the client's rides, and the drivers' notes about the client.
 */
package dispatchstub;

import static dispatchstub.State.flag;
import static dispatchstub.State.string;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDateTime;

final class ClientApi {
    static void register(Router r) {
        State s = r.state;
        r.get("/driver/getdiscounts", q -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : s.list("discounts")) {
                list.add(discountJson(e.getAsJsonObject()));
            }
            return Router.Reply.ok(list);
        });
        r.get("/driver/discount/{id}", q -> {
            JsonObject order = OrderApi.own(s, q);
            if (order == null) {
                return Router.Reply.fail("not_your_order");
            }
            JsonObject entry = s.find("clientDiscounts", "phone", phone(order));
            return entry == null ? Router.Reply.fail("no_discount") : Router.Reply.ok(discountOf(s, entry, string(entry, "cardNumber")));
        });
        r.get("/driver/discount/{id}/card/{card}", q -> {
            JsonObject entry = OrderApi.own(s, q) == null ? null : s.find("clientDiscounts", "cardNumber", q.param(1));
            return entry == null ? Router.Reply.fail("card_not_found") : Router.Reply.ok(discountOf(s, entry, q.param(1)));
        });
        r.get("/driver/existingcard/{id}/{card}", q -> s.find("clientDiscounts", "cardNumber", q.param(1)) != null
                ? Router.Reply.ok("card_exists") : Router.Reply.fail("card_not_found"));
        Router.Handler set = q -> {
            JsonObject order = OrderApi.own(s, q);
            if (order == null || phone(order) == null) {
                return Router.Reply.fail("no_phone_or_client");
            }
            if (s.find("discounts", "id", q.param(1)) == null) {
                return Router.Reply.fail("invalid_discount");
            }
            JsonObject entry = s.find("clientDiscounts", "phone", phone(order));
            if (entry == null) {
                entry = new JsonObject();
                entry.addProperty("phone", phone(order));
                entry.addProperty("cardNumber", "");
                s.list("clientDiscounts").add(entry);
            }
            entry.addProperty("discountId", q.param(1));
            entry.addProperty("discountDesc", q.field("discountDesc") == null ? "" : q.field("discountDesc"));
            if (q.params.size() > 2) {
                JsonObject holder = s.find("clientDiscounts", "cardNumber", q.param(2));
                if (holder != null) {
                    holder.addProperty("cardNumber", "");
                }
                entry.addProperty("cardNumber", q.param(2));
            }
            return Router.Reply.ok("ok");
        };
        r.get("/driver/setdiscount/{id}/{discount}", set);
        r.post("/driver/setdiscount/{id}/{discount}", set);
        r.get("/driver/setdiscount/{id}/{discount}/{card}", set);
        r.post("/driver/setdiscount/{id}/{discount}/{card}", set);
        Router.Handler remove = q -> {
            JsonObject order = OrderApi.own(s, q);
            if (order == null || phone(order) == null) {
                return Router.Reply.fail("no_phone_or_client");
            }
            JsonObject entry = q.params.size() > 1 ? s.find("clientDiscounts", "cardNumber", q.param(1))
                    : s.find("clientDiscounts", "phone", phone(order));
            if (entry == null) {
                return Router.Reply.fail("no_discount");
            }
            s.list("clientDiscounts").remove(entry);
            return Router.Reply.ok("ok");
        };
        r.get("/driver/removediscount/{id}", remove);
        r.get("/driver/removediscount/{id}/{card}", remove);
        r.get("/driver/summary/{id}", q -> {
            JsonObject order = OrderApi.own(s, q);
            if (order == null || phone(order) == null) {
                return Router.Reply.fail("not_your_order");
            }
            return Router.Reply.ok(summary(s, order));
        });
        registerNotes(r);
    }

    /**
     * The client's completed rides in the week, month (30 days) and year before this order was
     * made: counts and values, in total, by phone and in the app (market orders).
     */
    private static JsonObject summary(State s, JsonObject order) {
        LocalDateTime until = LocalDateTime.parse(string(order, "dateCreated"), OrderApi.TIME);
        int[] days = {7, 30, 365};
        String[] periods = {"Week", "Month", "Year"};
        int[][] counts = new int[3][3];
        double[][] values = new double[3][3];
        for (JsonElement e : s.list("orders")) {
            JsonObject o = e.getAsJsonObject();
            if (!OrderStatus.COMPLETED.equals(string(o, "status")) || !phone(order).equals(phone(o))) {
                continue;
            }
            LocalDateTime done = LocalDateTime.parse(string(o, "dateCompleted"), OrderApi.TIME);
            int kind = o.has("marketOrder") ? 2 : 1;
            for (int p = 0; p < 3; p++) {
                if (!done.isAfter(until) && Duration.between(done, until).toDays() < days[p]) {
                    for (int k : new int[]{0, kind}) {
                        counts[k][p]++;
                        values[k][p] += o.get("finalPrice").getAsDouble();
                    }
                }
            }
        }
        JsonObject json = new JsonObject();
        String[] kinds = {"", "Phone", "App"};
        for (int k = 0; k < 3; k++) {
            for (int p = 0; p < 3; p++) {
                json.addProperty("sum" + kinds[k] + periods[p], counts[k][p]);
                json.addProperty("value" + kinds[k] + periods[p], Math.round(values[k][p] * 100) / 100.0);
            }
        }
        JsonObject entry = s.find("clientDiscounts", "phone", phone(order));
        if (entry != null) {
            json.add("discount", discountJson(s.find("discounts", "id", string(entry, "discountId"))));
            json.add("discountDesc", entry.get("discountDesc"));
        }
        return json;
    }

    private static void registerNotes(Router r) {
        State s = r.state;
        r.get("/driver/clientnotes/order/{id}", q -> {
            Router.Reply refusal = notesRefusal(s, q);
            if (refusal != null) {
                return refusal;
            }
            String phone = phone(OrderApi.own(s, q));
            JsonArray notes = new JsonArray();
            for (JsonElement e : s.list("clientNotes")) {
                JsonObject note = e.getAsJsonObject();
                if (phone.equals(string(note, "phone"))) {
                    notes.add(noteJson(s, note, q.driverId()));
                }
            }
            JsonObject message = new JsonObject();
            message.add("maxLength", s.data.get("clientNotesMaxLength"));
            message.add("notes", notes);
            return Router.Reply.ok(message);
        });
        r.post("/driver/clientnotes/order/{id}", q -> {
            Router.Reply refusal = notesRefusal(s, q);
            if (refusal == null) {
                refusal = contentRefusal(s, q);
            }
            if (refusal != null) {
                return refusal;
            }
            JsonObject note = new JsonObject();
            note.addProperty("id", s.newId());
            note.addProperty("phone", phone(OrderApi.own(s, q)));
            note.addProperty("driverId", q.driverId());
            note.addProperty("content", q.field("content").trim());
            note.addProperty("dateCreated", OrderApi.now());
            note.add("dateUpdated", JsonNull.INSTANCE);
            s.list("clientNotes").add(note);
            countNotes(s, string(note, "phone"));
            return Router.Reply.ok(note.get("id"));
        });
        r.post("/driver/clientnotes/update/{id}", q -> {
            Router.Reply refusal = noteRefusal(s, q);
            if (refusal == null) {
                refusal = contentRefusal(s, q);
            }
            if (refusal != null) {
                return refusal;
            }
            JsonObject note = s.find("clientNotes", "id", q.param(0));
            note.addProperty("content", q.field("content").trim());
            note.addProperty("dateUpdated", OrderApi.now());
            return Router.Reply.ok(note.get("id"));
        });
        r.post("/driver/clientnotes/delete/{id}", q -> {
            Router.Reply refusal = noteRefusal(s, q);
            if (refusal != null) {
                return refusal;
            }
            JsonObject note = s.find("clientNotes", "id", q.param(0));
            s.list("clientNotes").remove(note);
            countNotes(s, string(note, "phone"));
            return Router.Reply.ok(note.get("id"));
        });
    }

    private static Router.Reply notesRefusal(State s, Router.Request q) {
        if (!flag(s.features(q.driver), "clientNotesEnabled")) {
            return Router.Reply.fail("function_not_available");
        }
        JsonObject order = OrderApi.own(s, q);
        if (order == null) {
            return Router.Reply.fail("not_your_order");
        }
        return phone(order) == null ? Router.Reply.fail("client_unidentified") : null;
    }

    private static Router.Reply noteRefusal(State s, Router.Request q) {
        if (!flag(s.features(q.driver), "clientNotesEnabled")) {
            return Router.Reply.fail("function_not_available");
        }
        JsonObject note = s.find("clientNotes", "id", q.param(0));
        if (note == null) {
            return Router.Reply.fail("note_not_found");
        }
        return q.driverId().equals(string(note, "driverId")) ? null : Router.Reply.fail("not_your_note");
    }

    private static Router.Reply contentRefusal(State s, Router.Request q) {
        String content = q.field("content") == null ? "" : q.field("content").trim();
        if (content.isEmpty()) {
            return Router.Reply.fail("note_empty");
        }
        return content.length() > s.data.get("clientNotesMaxLength").getAsInt() ? Router.Reply.fail("note_too_long") : null;
    }

    private static JsonObject noteJson(State s, JsonObject note, String driverId) {
        JsonObject author = s.driver(string(note, "driverId"));
        boolean mine = driverId.equals(string(note, "driverId"));
        JsonObject json = new JsonObject();
        json.add("id", note.get("id"));
        json.add("content", note.get("content"));
        json.addProperty("author", author == null ? "" : string(author, "firstName") + " " + string(author, "lastName"));
        json.addProperty("authorDeleted", author == null);
        json.addProperty("mine", mine);
        json.add("dateCreated", note.get("dateCreated"));
        json.add("dateUpdated", note.get("dateUpdated"));
        json.addProperty("canEdit", mine);
        json.addProperty("canDelete", mine);
        return json;
    }

    /** Keeps the notes count that every order of the client carries. */
    private static void countNotes(State s, String phone) {
        int count = 0;
        for (JsonElement e : s.list("clientNotes")) {
            if (phone.equals(string(e.getAsJsonObject(), "phone"))) {
                count++;
            }
        }
        for (JsonElement e : s.list("orders")) {
            if (phone.equals(phone(e.getAsJsonObject()))) {
                e.getAsJsonObject().addProperty("clientNotesCount", count);
            }
        }
    }

    /** The client's phone: the order's number, or null when the order has none. */
    static String phone(JsonObject order) {
        String number = string(order, "number");
        return number == null || number.isEmpty() || number.equals("000000000") ? null : number;
    }

    private static JsonObject discountOf(State s, JsonObject entry, String card) {
        JsonObject message = new JsonObject();
        message.addProperty("cardNumber", card);
        message.add("discountDesc", entry.get("discountDesc"));
        message.add("discount", discountJson(s.find("discounts", "id", string(entry, "discountId"))));
        return message;
    }

    /** The discount as DiscountDTO reads it, with its text, e.g. "10% (od 20,00 zł)". */
    private static JsonObject discountJson(JsonObject discount) {
        JsonObject json = discount.deepCopy();
        double amount = MoneyApi.amount(string(discount, "amount"));
        double minimum = MoneyApi.amount(string(discount, "minimumAmount"));
        String text = "percent".equals(string(discount, "type")) ? string(discount, "amount") + "%" : MoneyApi.money(amount) + " zł";
        json.addProperty("string", minimum > 0 ? text + " (od " + MoneyApi.money(minimum) + " zł)" : text);
        return json;
    }

    private ClientApi() {
    }
}
