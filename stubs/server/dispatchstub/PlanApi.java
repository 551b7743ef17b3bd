/* Part of the dispatch-server stand-in: planned orders, their edit and cancel, and orders copied as planned. */
package dispatchstub;

import static dispatchstub.State.string;

import com.google.gson.JsonObject;

import java.util.Arrays;

final class PlanApi {
    static void register(Router r) {
        State s = r.state;
        r.get("/driver/orders/planned", q -> Router.Reply.ok(OrderApi.json(s, s.orders(q.driverId(), OrderStatus.PLANNED))));
        r.get("/driver/orders/getplanned/{id}", q -> {
            JsonObject order = OrderApi.own(s, q);
            if (order == null || !OrderStatus.PLANNED.equals(string(order, "status"))) {
                return Router.Reply.fail(order == null ? "not_your_order" : "not_planned");
            }
            return Router.Reply.ok(OrderApi.json(s, order));
        });
        r.post("/driver/orders/plan/{id}/at/{time}", q -> {
            JsonObject order = OrderApi.own(s, q);
            if (order == null || !Arrays.asList(OrderStatus.ACTIVE).contains(string(order, "status"))) {
                return Router.Reply.fail("not_your_order");
            }
            return plan(s, q, order, q.param(1));
        });
        r.post("/driver/orders/edit/{id}", q -> {
            JsonObject order = OrderApi.own(s, q);
            if (order == null || !OrderStatus.PLANNED.equals(string(order, "status"))) {
                return Router.Reply.fail(order == null ? "not_your_order" : "not_planned");
            }
            return plan(s, q, order, q.field("plannedTime"));
        });
        r.get("/driver/orders/cancelplanned/{id}", q -> {
            JsonObject order = OrderApi.own(s, q);
            if (order == null || !OrderStatus.PLANNED.equals(string(order, "status"))) {
                return Router.Reply.fail(order == null ? "not_your_order" : "not_planned");
            }
            order.addProperty("status", OrderStatus.CANCELLED);
            order.addProperty("dateCompleted", OrderApi.now());
            return Router.Reply.ok("ok");
        });
        r.post("/driver/orders/copy/{id}", q -> {
            JsonObject order = OrderApi.own(s, q);
            if (order == null) {
                return Router.Reply.fail("not_your_order");
            }
            String error = times(q.field("plannedTime"), q.field("notifyTime"));
            if (error != null) {
                return Router.Reply.fail(error);
            }
            JsonObject copy = OrderApi.copy(s, order, q.driverId());
            copy.addProperty("status", OrderStatus.PLANNED);
            copy.addProperty("driverConfirmedTime", "");
            copy.addProperty("plannedTime", q.field("plannedTime"));
            copy.addProperty("plannedAssignTime", q.field("notifyTime"));
            String zone = OrderApi.zoneOf(s, copy);
            if (zone != null) {
                copy.addProperty("plannedZoneId", zone);
            }
            s.list("orders").add(copy);
            return Router.Reply.ok(copy.get("id"));
        });
    }

    /** Plans the order from the wizard's fields: time, notify time, zone, street and tags. */
    private static Router.Reply plan(State s, Router.Request q, JsonObject order, String time) {
        String error = times(time, q.field("notifyTime"));
        if (error != null) {
            return Router.Reply.fail(error);
        }
        if (s.zone(q.field("plannedZone")) == null) {
            return Router.Reply.fail("zone_not_found");
        }
        order.addProperty("status", OrderStatus.PLANNED);
        order.addProperty("plannedTime", time);
        order.addProperty("plannedAssignTime", q.field("notifyTime"));
        order.addProperty("plannedZoneId", q.field("plannedZone"));
        String street = q.field("street").trim();
        if (!street.isEmpty() && !street.equals(string(order, "pickupStreet"))) {
            GeoApi.Place place = GeoApi.geocode(s, street);
            if (place == null) {
                return Router.Reply.fail("invalid_pickup");
            }
            GeoApi.setPoint(order, "pickup", place);
        }
        ForwardApi.setTags(s, order, q.field("tags"), true);
        return Router.Reply.ok("ok");
    }

    /** Both times "yyyy-MM-dd HH:mm:ss", the planned one ahead, notified before it: the error, or null. */
    private static String times(String planned, String notify) {
        if (!OrderApi.isTime(planned) || !OrderApi.isTime(notify)) {
            return "invalid_time";
        }
        if (planned.compareTo(OrderApi.now()) <= 0 || notify.compareTo(planned) >= 0) {
            return "time_not_valid";
        }
        return null;
    }

    private PlanApi() {
    }
}
