/*
 * Part of the dispatch-server stand-in: closing an order with money (the driver data a fiscal
 * receipt needs, the phone edit, the printer's transaction id, the close with a receipt, the
 * cashless checks before a plain close, the close with a blacklist entry); registers the other
 * money parts (cashless clients, client data, documents, the fiscal printer).
 */
package dispatchstub;

import static dispatchstub.State.string;

import com.google.gson.JsonObject;

import java.util.Arrays;

final class MoneyApi {
    static void register(Router r) {
        State s = r.state;
        NovitusApi.register(r);
        CashlessApi.register(r);
        ClientApi.register(r);
        PaperApi.register(r);
        r.get("/driver/status", q -> {
            JsonObject driver = new JsonObject();
            driver.add("id", q.driver.get("id"));
            driver.add("nip", q.driver.get("driverCompanyNIP"));
            driver.add("carRegNumber", q.driver.get("carRegNumber"));
            driver.add("sideNumber", q.driver.get("sideNumber"));
            JsonObject message = new JsonObject();
            message.add("driver", driver);
            return Router.Reply.ok(message);
        });
        r.post("/driver/remotelog", q -> {
            Log.line("Remote log from driver " + q.driverId() + ": " + q.field("logContent"));
            return Router.Reply.ok("logged");
        });
        r.get("/driver/orders/updatephone/{id}/phone/{phone}", q -> {
            JsonObject order = OrderApi.own(s, q);
            if (order == null) {
                return Router.Reply.fail("not_your_order");
            }
            if (!q.param(1).matches("\\+?\\d{9,12}") || q.param(1).equals("000000000")) {
                return Router.Reply.fail("invalid_phone");
            }
            order.addProperty("number", q.param(1));
            return Router.Reply.ok(q.param(1));
        });
        r.get("/driver/novitus/{id}/savetransactionid/{tx}", q -> {
            JsonObject order = OrderApi.own(s, q);
            if (order == null) {
                return Router.Reply.fail("not_your_order");
            }
            order.addProperty("transactionId", q.param(1));
            return Router.Reply.ok("saved");
        });
        r.post("/driver/orders/completeparagon/{id}", q -> {
            JsonObject order = OrderApi.own(s, q);
            if (order == null) {
                return Router.Reply.fail("not_your_order");
            }
            if (!active(order)) {
                return Router.Reply.fail("already_closed");
            }
            Router.Reply refusal = CashlessApi.closeCheck(s, q, true);
            if (refusal != null) {
                return refusal;
            }
            Router.Reply reply = OrderApi.close(s, q, OrderStatus.COMPLETED);
            if (!OrderStatus.COMPLETED.equals(string(order, "status"))) {
                return reply;
            }
            String phone = q.field("updatePhone");
            if (phone != null && !phone.isEmpty()) {
                order.addProperty("number", phone);
            }
            String distance = q.field("distanceFinal");
            if (distance != null && !distance.isBlank()) {
                order.addProperty("finalDistance", Math.round(amount(distance) * 1000));
            }
            order.addProperty("customerTaxId", q.field("customerTaxId"));
            String payment = q.field("paymentType");
            if (payment != null && !payment.isEmpty()) {
                order.addProperty("paymentType", payment);
                order.addProperty("paymentTypeString", paymentText(payment));
            }
            JsonObject receipt = new JsonObject();
            receipt.add("orderId", order.get("id"));
            receipt.addProperty("number", q.field("receiptNumber"));
            receipt.addProperty("date", string(order, "dateCompleted"));
            receipt.add("price", order.get("finalPrice"));
            receipt.addProperty("paymentType", string(order, "paymentType"));
            receipt.addProperty("taxId", q.field("customerTaxId"));
            s.list("receipts").add(receipt);
            if ("0".equals(q.field("noSmsReceipt")) && PaperApi.validTarget(string(order, "number"), "sms")) {
                PaperApi.send(receipt, string(order, "number"), "sms");
            }
            return Router.Reply.ok("ok");
        });
    }

    static boolean active(JsonObject order) {
        return Arrays.asList(OrderStatus.ACTIVE).contains(string(order, "status"));
    }

    /** An amount as the app sends it: "12,50", "12.50" or padded "     3,200"; 0 when absent. */
    static double amount(String text) {
        if (text == null || text.isBlank()) {
            return 0;
        }
        return Double.parseDouble(text.trim().replace(',', '.'));
    }

    /** An amount as the screens and documents show it: 12.5 → "12,50". */
    static String money(double value) {
        return String.format(java.util.Locale.ROOT, "%.2f", value).replace('.', ',');
    }

    static String paymentText(String type) {
        switch (type) {
            case "card": return "Karta";
            case "cashless": return "Bezgotówkowo";
            default: return "Gotówka";
        }
    }

    private MoneyApi() {
    }
}
