/*
 * Part of the dispatch-server stand-in: cashless (corporate) clients in groups with limits. A
 * limit is used by the client's completed cashless orders not settled yet; search, assign to an
 * order, release to cash or card, and the checks before a cashless order is closed.
 */
package dispatchstub;

import static dispatchstub.State.flag;
import static dispatchstub.State.string;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class CashlessApi {
    static void register(Router r) {
        State s = r.state;
        r.get("/driver/cashless/candidates", q -> {
            if (!flag(s.features(q.driver), "cashlessEnabled")) {
                return refuse("cashless_unavailable", "module_disabled", null, null);
            }
            String order = q.field("order");
            JsonObject own = order == null ? null : s.order(order);
            if (order != null && (own == null || !q.driverId().equals(string(own, "driverId")))) {
                return Router.Reply.fail("not_your_order");
            }
            String card = q.field("card");
            String phone = card != null ? null : q.field("phone");
            if (card == null && phone == null && own != null) {
                phone = string(own, "number");
            }
            if (card == null && (phone == null || phone.isEmpty())) {
                return Router.Reply.fail("missing_criterion");
            }
            JsonArray result = new JsonArray();
            for (JsonElement e : s.list("cashlessClients")) {
                JsonObject client = e.getAsJsonObject();
                if (card != null ? card.equals(string(client, "cardNumber")) : phone.equals(string(client, "phone"))) {
                    result.add(candidate(s, client));
                }
            }
            return Router.Reply.ok(result);
        });
        r.post("/driver/cashless/assign/{id}", q -> {
            if (!flag(s.features(q.driver), "cashlessEnabled")) {
                return refuse("cashless_unavailable", "module_disabled", null, null);
            }
            JsonObject order = OrderApi.own(s, q);
            if (order == null) {
                return Router.Reply.fail("not_your_order");
            }
            if (!MoneyApi.active(order)) {
                return Router.Reply.fail("already_closed");
            }
            if (prepaid(order)) {
                return Router.Reply.fail("order_prepaid");
            }
            if (q.field("clientId") == null || q.field("clientId").isEmpty()) {
                return Router.Reply.fail("cashless_client_required");
            }
            JsonObject client = s.find("cashlessClients", "id", q.field("clientId"));
            if (client == null) {
                return Router.Reply.fail("cashless_client_not_found");
            }
            boolean matches = q.field("card") != null ? q.field("card").equals(string(client, "cardNumber"))
                    : (q.field("phone") != null ? q.field("phone") : string(order, "number")).equals(string(client, "phone"));
            if (!matches) {
                return Router.Reply.fail("cashless_client_mismatch");
            }
            Router.Reply refusal = usable(s, client, 0.01);
            if (refusal != null) {
                return refusal;
            }
            JsonObject label = new JsonObject();
            label.add("id", client.get("id"));
            label.add("name", client.get("name"));
            label.add("groupName", group(s, client).get("name"));
            order.addProperty("cashless", true);
            order.add("cashlessClient", label);
            order.addProperty("paymentType", "cashless");
            order.addProperty("paymentTypeString", MoneyApi.paymentText("cashless"));
            return Router.Reply.ok(s.orderJson(order));
        });
        r.post("/driver/cashless/release/{id}", q -> {
            JsonObject order = OrderApi.own(s, q);
            if (order == null) {
                return Router.Reply.fail("not_your_order");
            }
            if (!MoneyApi.active(order)) {
                return Router.Reply.fail("already_closed");
            }
            if (!flag(order, "cashless")) {
                return Router.Reply.fail("not_cashless");
            }
            String payment = q.field("paymentType");
            if (!"cash".equals(payment) && !"card".equals(payment)) {
                return Router.Reply.fail("Nieprawidłowa forma płatności.");
            }
            order.addProperty("cashless", false);
            order.remove("cashlessClient");
            order.addProperty("paymentType", payment);
            order.addProperty("paymentTypeString", MoneyApi.paymentText(payment));
            return Router.Reply.ok(s.orderJson(order));
        });
    }

    /**
     * The refusal, if any, to closing the driver's open cashless order at the price sent; null for
     * any other order. {@code withReceipt} is true when a fiscal receipt is printed for the close.
     */
    static Router.Reply closeCheck(State s, Router.Request q, boolean withReceipt) {
        JsonObject order = OrderApi.own(s, q);
        if (order == null || !flag(order, "cashless") || !MoneyApi.active(order)) {
            return null;
        }
        JsonObject client = s.find("cashlessClients", "id", string(order.getAsJsonObject("cashlessClient"), "id"));
        if (client == null) {
            return Router.Reply.fail("cashless_client_not_found");
        }
        if (!withReceipt && flag(group(s, client), "receiptRequired")) {
            return Router.Reply.fail("cashless_receipt_required");
        }
        String price = q.field("priceFinal");
        return usable(s, client, price != null ? MoneyApi.amount(price) : order.get("calculatedPrice").getAsDouble());
    }

    /** Refuses an inactive client or group, or an amount above what the limits leave. */
    private static Router.Reply usable(State s, JsonObject client, double amount) {
        JsonObject group = group(s, client);
        if (!flag(client, "active")) {
            return refuse("cashless_unavailable", "client_inactive", null, null);
        }
        if (!flag(group, "active")) {
            return refuse("cashless_unavailable", "group_inactive", null, null);
        }
        Double left = left(s, client, false);
        if (left != null && amount > left + 0.001) {
            return refuse("cashless_limit", "limit", "limitLeft", left);
        }
        Double groupLeft = left(s, client, true);
        if (groupLeft != null && amount > groupLeft + 0.001) {
            return refuse("cashless_limit", "limit_group", "groupLimitLeft", groupLeft);
        }
        return null;
    }

    private static JsonObject candidate(State s, JsonObject client) {
        JsonObject group = group(s, client);
        Double left = left(s, client, false);
        Double groupLeft = left(s, client, true);
        if (left == null || (groupLeft != null && groupLeft < left)) {
            left = groupLeft;
        }
        JsonObject json = new JsonObject();
        json.add("clientId", client.get("id"));
        json.add("name", client.get("name"));
        json.add("phone", client.get("phone"));
        json.add("cardNumber", client.get("cardNumber"));
        json.add("groupId", group.get("id"));
        json.add("groupName", group.get("name"));
        json.add("cashlessPassword", client.get("password"));
        json.addProperty("left", left);
        boolean active = flag(client, "active") && flag(group, "active");
        json.addProperty("active", active && (left == null || left > 0));
        json.addProperty("inactiveReason", !flag(client, "active") ? "client_inactive"
                : !flag(group, "active") ? "group_inactive" : active && left != null && left <= 0 ? "limit" : null);
        return json;
    }

    static JsonObject group(State s, JsonObject client) {
        return s.find("cashlessGroups", "id", string(client, "groupId"));
    }

    /** What the client's (or its group's) limit leaves; null when there is no limit. */
    private static Double left(State s, JsonObject client, boolean ofGroup) {
        JsonObject holder = ofGroup ? group(s, client) : client;
        if (string(holder, "limit") == null) {
            return null;
        }
        double used = 0;
        for (JsonElement e : s.list("orders")) {
            JsonObject order = e.getAsJsonObject();
            JsonObject of = order.has("cashlessClient") ? s.find("cashlessClients", "id",
                    string(order.getAsJsonObject("cashlessClient"), "id")) : null;
            if (of != null && flag(order, "cashless") && OrderStatus.COMPLETED.equals(string(order, "status"))
                    && !"settled".equals(string(order, "settlementStatus"))
                    && (ofGroup ? string(of, "groupId").equals(string(client, "groupId")) : of == client)) {
                used += order.get("finalPrice").getAsDouble();
            }
        }
        return Math.round((holder.get("limit").getAsDouble() - used) * 100) / 100.0;
    }

    static boolean prepaid(JsonObject order) {
        return "prepaid".equals(string(order, "paymentType")) || (order.has("marketOrder")
                && "prepaid".equals(string(order.getAsJsonObject("marketOrder"), "payment_type")));
    }

    /** A refusal with the reason and, for a limit, what is left (null for unlimited). */
    private static Router.Reply refuse(String message, String reason, String leftKey, Double left) {
        JsonObject json = new JsonObject();
        json.addProperty("success", false);
        json.addProperty("message", message);
        json.addProperty("reason", reason);
        if (leftKey != null) {
            json.addProperty(leftKey, left);
        }
        return Router.Reply.json(json);
    }

    private CashlessApi() {
    }
}
