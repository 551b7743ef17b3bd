/*
 * Part of the dispatch-server stand-in: the driver's orders and their life cycle
 * (assigned → on my way → picked up → completed or cancelled).
 */
package dispatchstub;

import static dispatchstub.State.string;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

final class OrderApi {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static void register(Router r) {
        State s = r.state;
        r.get("/driver/orders/open", q -> Router.Reply.ok(json(s, s.orders(q.driverId(), OrderStatus.ACTIVE))));
        r.get("/driver/orders/get/{id}", q -> {
            JsonObject order = s.order(q.param(0));
            return order == null ? Router.Reply.fail("order_not_found") : Router.Reply.ok(s.orderJson(order));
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
        r.get("/driver/orders/complete/{id}", q -> close(s, q, OrderStatus.COMPLETED));
        r.get("/driver/orders/cancel/{id}", q -> close(s, q, OrderStatus.CANCELLED));
    }

    static String now() {
        return LocalDateTime.now().format(TIME);
    }

    static JsonArray json(State s, JsonArray orders) {
        JsonArray result = new JsonArray();
        for (JsonElement e : orders) {
            result.add(s.orderJson(e.getAsJsonObject()));
        }
        return result;
    }

    /** The driver's own order, or null. */
    static JsonObject own(State s, Router.Request q) {
        JsonObject order = s.order(q.param(0));
        return order != null && q.driverId().equals(string(order, "driverId")) ? order : null;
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
                    : order.get("calculatedPrice").getAsDouble());
        }
        return Router.Reply.ok("ok");
    }

    private OrderApi() {
    }
}
