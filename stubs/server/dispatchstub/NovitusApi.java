/*
 * Part of the dispatch-server stand-in: the Novitus fiscal printer service at
 * novitus.printer.example, which can't be had here. It checks the API key, prints (registers) a
 * taxi course given as JSON and answers its TransactionID; a course whose ExternalID it has
 * already printed is answered with the same transaction, so no receipt is printed twice. Its
 * earlier address of the course route answers with a permanent redirect to the current one.
 */
package dispatchstub;

import static dispatchstub.State.string;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

final class NovitusApi {
    static final String HOST = "novitus.printer.example";
    private static final String[] REQUIRED = {"DriverID", "CarRegistration", "TaxiSideNumber", "Start", "Finish",
            "Distance", "Price", "ExternalID", "PaymentMethod"};

    static void register(Router r) {
        State s = r.state;
        // The service's earlier address of the course route, moved for good to the current one.
        r.open("POST", "/api/taxi/registerCourse", q -> Router.Reply.moved("https://" + HOST + "/taxi/registerCourse"));
        r.open("POST", "/taxi/registerCourse", q -> {
            if (!HOST.equals(q.host)) {
                return Router.Reply.fail(404, "not_found");
            }
            if (!s.data.getAsJsonObject("novitus").get("key").getAsString().equals(q.header("X-API-KEY"))) {
                return error(401, "invalid_api_key");
            }
            JsonObject course = body(q);
            for (String key : REQUIRED) {
                if (course == null || !course.has(key) || string(course, key).isEmpty()) {
                    return error(400, "missing_" + key);
                }
            }
            if (course.get("Price").getAsInt() <= 0) {
                return error(400, "invalid_price");
            }
            JsonObject printed = s.find("novitusCourses", "ExternalID", string(course, "ExternalID"));
            if (printed == null) {
                printed = course;
                printed.addProperty("TransactionID", String.format("NVT-%06d", s.list("novitusCourses").size() + 1));
                s.list("novitusCourses").add(printed);
                Log.line("Novitus: course " + string(course, "ExternalID") + " printed as " + string(printed, "TransactionID")
                        + ", " + course.get("Price").getAsInt() + " gr, " + string(course, "PaymentMethod"));
            }
            JsonObject reply = new JsonObject();
            reply.add("TransactionID", printed.get("TransactionID"));
            return new Router.Reply(200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    /** The JSON body; Router reads every body as a form, so a JSON object arrives as one field name. */
    private static JsonObject body(Router.Request q) {
        for (String key : q.form.keySet()) {
            if (key.startsWith("{")) {
                JsonElement json = JsonParser.parseString(key);
                return json.isJsonObject() ? json.getAsJsonObject() : null;
            }
        }
        return null;
    }

    private static Router.Reply error(int code, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("Error", message);
        return new Router.Reply(code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private NovitusApi() {
    }
}
