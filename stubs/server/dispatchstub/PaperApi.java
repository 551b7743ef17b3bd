/*
 * Part of the dispatch-server stand-in: the driver's papers. Fiscal receipts kept per order, served
 * as images and sent by SMS or e-mail (the gateway writes to the log); monthly settlements of
 * cashless and prepaid rides with their notes; invoices; the KSeF certificate. Notes and invoices
 * are served as PDFs written here from the same data.
 */
package dispatchstub;

import static dispatchstub.State.flag;
import static dispatchstub.State.string;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

final class PaperApi {
    static void register(Router r) {
        State s = r.state;
        r.get("/driver/orders/receiptavailable/{id}", q -> {
            if (OrderApi.own(s, q) == null) {
                return Router.Reply.fail("not_your_order");
            }
            return receipt(s, q.param(0)) == null ? Router.Reply.fail("no_receipt") : Router.Reply.ok("available");
        });
        r.get("/driver/orders/downloadreceipt/{id}", q -> {
            JsonObject receipt = OrderApi.own(s, q) == null ? null : receipt(s, q.param(0));
            return receipt == null ? Router.Reply.fail(404, "no_receipt") : Router.Reply.bytes("image/png", image(s, q.driver, receipt));
        });
        r.post("/driver/orders/sendreceipt/{id}", q -> {
            if (OrderApi.own(s, q) == null) {
                return Router.Reply.fail("not_your_order");
            }
            JsonObject receipt = receipt(s, q.param(0));
            String mode = q.field("mode");
            if (receipt == null) {
                return Router.Reply.fail("no_receipt");
            }
            if (!"sms".equals(mode) && !"email".equals(mode)) {
                return Router.Reply.fail("invalid_mode");
            }
            if (!validTarget(q.field("target"), mode)) {
                return Router.Reply.fail("invalid_target");
            }
            send(receipt, q.field("target").trim(), mode);
            return Router.Reply.ok("sent");
        });
        r.get("/driver/ksef/status", q -> {
            JsonObject ksef = s.find("ksef", "driverId", q.driverId());
            if (ksef == null) {
                return Router.Reply.fail("function_not_available");
            }
            String validTo = string(ksef, "validTo");
            long days = validTo == null ? 0 : ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(validTo));
            JsonObject message = new JsonObject();
            message.add("selfBilling", ksef.get("selfBilling"));
            message.add("required", ksef.get("required"));
            message.addProperty("hasCredential", validTo != null);
            message.addProperty("expired", validTo != null && days < 0);
            message.addProperty("daysToExpiry", validTo == null ? null : days);
            message.addProperty("validTo", validTo);
            return Router.Reply.ok(message);
        });
        r.get("/driver/invoices", q -> {
            if (s.find("ksef", "driverId", q.driverId()) == null) {
                return Router.Reply.fail("function_not_available");
            }
            return Router.Reply.ok(invoices(s, q.driverId(), q.field("month")));
        });
        r.get("/driver/invoices/{id}/pdf", q -> {
            JsonObject invoice = s.find("invoices", "id", q.param(0));
            if (invoice == null || !q.driverId().equals(string(invoice, "driverId"))) {
                return Router.Reply.fail(404, "not_found");
            }
            return Router.Reply.bytes("application/pdf", invoicePdf(s, invoice));
        });
        r.get("/driver/settlements", q -> {
            if (!flag(s.features(q.driver), "cashlessEnabled") && s.find("ksef", "driverId", q.driverId()) == null) {
                return Router.Reply.fail("function_not_available");
            }
            String month = q.field("month") != null ? q.field("month") : LocalDate.now().toString().substring(0, 7);
            return Router.Reply.ok(settlementJson(s, q.driverId(), month));
        });
        r.get("/driver/settlements/{month}/note", q -> {
            JsonObject settlement = settlement(s, q.driverId(), q.param(0));
            if (settlement == null || string(settlement, "noteNumber") == null) {
                return Router.Reply.fail(404, "not_found");
            }
            return Router.Reply.bytes("application/pdf", notePdf(s, settlement));
        });
    }

    static JsonObject receipt(State s, String orderId) {
        return s.find("receipts", "orderId", orderId);
    }

    static boolean validTarget(String target, String mode) {
        String t = target == null ? "" : target.trim();
        return "sms".equals(mode) ? t.matches("(\\+48)?\\d{9}") && !t.endsWith("000000000")
                : t.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** Sends the receipt through the SMS or e-mail gateway, which writes it to the log. */
    static void send(JsonObject receipt, String target, String mode) {
        Log.line("Receipt " + string(receipt, "number") + " by " + mode + " to " + target);
        if (!receipt.has("sent")) {
            receipt.add("sent", new JsonArray());
        }
        receipt.getAsJsonArray("sent").add(mode + ":" + target);
    }

    /** The receipt printed as a 384-dot strip: one row of glyph blocks for each character of each line. */
    private static byte[] image(State s, JsonObject driver, JsonObject receipt) throws Exception {
        JsonObject company = s.company(driver);
        List<String> lines = new ArrayList<>(List.of(string(company, "invoice_company"), "NIP " + string(company, "invoice_nip"),
                "PARAGON FISKALNY", string(receipt, "number"), string(receipt, "date"),
                "Kurs taxi " + MoneyApi.money(receipt.get("price").getAsDouble()),
                "Platnosc: " + MoneyApi.paymentText(string(receipt, "paymentType"))));
        if (string(receipt, "taxId") != null && !string(receipt, "taxId").isEmpty()) {
            lines.add("NIP nabywcy " + string(receipt, "taxId"));
        }
        BufferedImage image = new BufferedImage(384, 24 * lines.size() + 24, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            for (int c = 0; c < line.length() && c < 40; c++) {
                if (!Character.isWhitespace(line.charAt(c))) {
                    g.fillRect(12 + c * 9, 16 + i * 24, 7, 12);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static JsonArray invoices(State s, String driverId, String month) {
        JsonArray list = new JsonArray();
        for (JsonElement e : s.list("invoices")) {
            JsonObject invoice = e.getAsJsonObject();
            if (driverId.equals(string(invoice, "driverId")) && (month == null || month.equals(string(invoice, "periodMonth")))) {
                list.add(invoiceJson(s, invoice));
            }
        }
        return list;
    }

    /**
     * The invoice as InvoiceDTO reads it. A self-billing invoice is the driver's for the month's
     * cashless and prepaid rides, issued by the company; a fee invoice is the company's for its fees.
     */
    private static JsonObject invoiceJson(State s, JsonObject invoice) {
        JsonObject driver = s.driver(string(invoice, "driverId"));
        String month = string(invoice, "periodMonth");
        boolean self = "selfbilling".equals(string(invoice, "kind"));
        JsonObject settlement = settlement(s, string(invoice, "driverId"), month);
        JsonObject json = invoice.deepCopy();
        json.remove("driverId");
        json.addProperty("kindString", self ? "Faktura VAT (samofakturowanie)" : "Faktura za opłaty");
        json.addProperty("sellerName", self ? string(driver, "driverCompanyName") : string(s.company(driver), "invoice_company"));
        json.addProperty("buyerName", self ? string(s.company(driver), "invoice_company") : string(driver, "driverCompanyName"));
        json.addProperty("gross", self ? receivable(s, string(invoice, "driverId"), month)
                : settlement == null ? 0 : settlement.get("fees").getAsDouble());
        json.addProperty("statusString", "accepted".equals(string(invoice, "status")) ? "Przyjęta w KSeF" : "Wysłana do KSeF");
        json.addProperty("paymentStatusString", "paid".equals(string(invoice, "paymentStatus")) ? "Zapłacona" : "Niezapłacona");
        return json;
    }

    private static JsonObject settlement(State s, String driverId, String month) {
        for (JsonElement e : s.list("settlements")) {
            JsonObject settlement = e.getAsJsonObject();
            if (driverId.equals(string(settlement, "driverId")) && month.equals(string(settlement, "month"))) {
                return settlement;
            }
        }
        return null;
    }

    /** The driver's completed orders of the month, cashless ones or prepaid ones. */
    private static List<JsonObject> rides(State s, String driverId, String month, boolean prepaid) {
        List<JsonObject> rides = new ArrayList<>();
        for (JsonElement e : s.list("orders")) {
            JsonObject order = e.getAsJsonObject();
            String done = string(order, "dateCompleted");
            if (driverId.equals(string(order, "driverId")) && OrderStatus.COMPLETED.equals(string(order, "status"))
                    && done != null && done.startsWith(month)
                    && (prepaid ? CashlessApi.prepaid(order) : flag(order, "cashless"))) {
                rides.add(order);
            }
        }
        return rides;
    }

    private static double sum(List<JsonObject> rides) {
        double sum = 0;
        for (JsonObject order : rides) {
            sum += order.get("finalPrice").getAsDouble();
        }
        return Math.round(sum * 100) / 100.0;
    }

    /** What the company owes the driver for the month: the cashless and prepaid rides. */
    private static double receivable(State s, String driverId, String month) {
        return sum(rides(s, driverId, month, false)) + sum(rides(s, driverId, month, true));
    }

    private static JsonObject settlementJson(State s, String driverId, String month) {
        JsonObject record = settlement(s, driverId, month);
        JsonObject message = new JsonObject();
        if (record != null) {
            double receivable = receivable(s, driverId, month);
            double fees = record.get("fees").getAsDouble();
            JsonObject settlement = new JsonObject();
            settlement.addProperty("balance", Math.round((receivable - fees) * 100) / 100.0);
            settlement.addProperty("receivable", receivable);
            settlement.addProperty("fees", fees);
            settlement.addProperty("statusString", "settled".equals(string(record, "status")) ? "Rozliczone" : "Do rozliczenia");
            for (String key : new String[]{"settledAt", "noteNumber", "driverInvoiceId", "feeInvoiceId"}) {
                settlement.add(key, record.get(key));
            }
            message.add("settlement", settlement);
        }
        message.addProperty("hasNote", record != null && string(record, "noteNumber") != null);
        List<JsonObject> cashless = rides(s, driverId, month, false);
        JsonArray orders = new JsonArray();
        for (JsonObject order : cashless) {
            JsonObject client = order.getAsJsonObject("cashlessClient");
            JsonObject row = new JsonObject();
            row.add("date", order.get("dateCompleted"));
            row.add("amount", order.get("finalPrice"));
            row.add("client", client.get("name"));
            row.add("group", client.get("groupName"));
            row.addProperty("settlementStatusString", "settled".equals(string(order, "settlementStatus")) ? "Rozliczony" : "Do rozliczenia");
            orders.add(row);
        }
        JsonObject cashlessJson = new JsonObject();
        cashlessJson.addProperty("count", cashless.size());
        cashlessJson.addProperty("sum", sum(cashless));
        cashlessJson.add("orders", orders);
        message.add("cashless", cashlessJson);
        List<JsonObject> prepaid = rides(s, driverId, month, true);
        JsonObject prepaidJson = new JsonObject();
        prepaidJson.addProperty("count", prepaid.size());
        prepaidJson.addProperty("sum", sum(prepaid));
        message.add("prepaid", prepaidJson);
        message.add("invoices", invoices(s, driverId, month));
        return message;
    }

    private static byte[] notePdf(State s, JsonObject settlement) {
        String driverId = string(settlement, "driverId");
        String month = string(settlement, "month");
        JsonObject driver = s.driver(driverId);
        double receivable = receivable(s, driverId, month);
        double fees = settlement.get("fees").getAsDouble();
        List<String> lines = new ArrayList<>(List.of("Nota ksiegowa " + string(settlement, "noteNumber"),
                "Okres: " + month, "Wystawca: " + string(s.company(driver), "invoice_company"),
                "Kierowca: " + string(driver, "firstName") + " " + string(driver, "lastName") + ", " + string(driver, "driverCompanyName"), ""));
        for (JsonObject order : rides(s, driverId, month, false)) {
            lines.add(string(order, "dateCompleted") + "  " + string(order.getAsJsonObject("cashlessClient"), "name")
                    + "  " + MoneyApi.money(order.get("finalPrice").getAsDouble()) + " zl");
        }
        lines.add("Przejazdy przedplacone: " + MoneyApi.money(sum(rides(s, driverId, month, true))) + " zl");
        lines.add("Naleznosc: " + MoneyApi.money(receivable) + " zl, oplaty: " + MoneyApi.money(fees) + " zl");
        lines.add("Saldo: " + MoneyApi.money(receivable - fees) + " zl");
        return pdf(lines);
    }

    private static byte[] invoicePdf(State s, JsonObject invoice) {
        JsonObject json = invoiceJson(s, invoice);
        double gross = json.get("gross").getAsDouble();
        double net = Math.round(gross / 1.08 * 100) / 100.0;
        return pdf(List.of(string(json, "kindString") + " " + string(json, "number"),
                "Data wystawienia: " + string(json, "issueDate") + ", okres: " + string(json, "periodMonth"),
                "Sprzedawca: " + string(json, "sellerName"), "Nabywca: " + string(json, "buyerName"), "",
                "Netto: " + MoneyApi.money(net) + " zl, VAT 8%: " + MoneyApi.money(gross - net) + " zl",
                "Brutto: " + MoneyApi.money(gross) + " zl", "Termin platnosci: " + string(json, "paymentDueDate"),
                "KSeF: " + string(json, "ksefNumber")));
    }

    /** A one-page PDF 1.4 with the lines in Helvetica, written out by hand. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 800 Td 16 TL\n");
        for (String line : lines) {
            String ascii = Normalizer.normalize(line.replace('ł', 'l').replace('Ł', 'L'), Normalizer.Form.NFD)
                    .replaceAll("[^\\x20-\\x7e]", "");
            text.append('(').append(ascii.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
        }
        text.append("ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private PaperApi() {
    }
}
