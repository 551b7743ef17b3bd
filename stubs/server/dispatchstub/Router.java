/*
 * Part of the dispatch-server stand-in: matches "METHOD /path/{param}" routes, reads the form body,
 * checks the token and writes the reply. One request at a time works on the state.
 */
package dispatchstub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Router implements HttpHandler {
    private static final Gson GSON = new Gson();

    /** Answers one request; the driver is set for routes that need a token. */
    interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private record Route(String method, Pattern path, boolean auth, Handler handler) {
    }

    final State state;
    private final List<Route> routes = new ArrayList<>();

    Router(State state) {
        this.state = state;
    }

    /** A route that needs the driver's token, e.g. get("/driver/orders/complete/{id}", ...). */
    void get(String path, Handler handler) {
        add("GET", path, true, handler);
    }

    void post(String path, Handler handler) {
        add("POST", path, true, handler);
    }

    /** A route answered without a token. */
    void open(String method, String path, Handler handler) {
        add(method, path, false, handler);
    }

    private void add(String method, String path, boolean auth, Handler handler) {
        String regex = path.replaceAll("\\{[^/]+}", "([^/]+)");
        routes.add(new Route(method, Pattern.compile(regex), auth, handler));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange);
        } catch (Exception e) {
            Log.line("error: " + e);
            reply = Reply.status(500);
        }
        byte[] body = reply.body();
        exchange.getResponseHeaders().set("Content-Type", reply.contentType());
        if (reply.location() != null) {
            exchange.getResponseHeaders().set("Location", reply.location());
        }
        exchange.sendResponseHeaders(reply.code(), body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Reply route(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String host = exchange.getRequestHeaders().getFirst("Host");
        Log.line(method + " " + host + path);
        Map<String, String> form = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), form);
        parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
        for (Route route : routes) {
            Matcher m = route.path.matcher(path);
            if (!route.method.equals(method) || !m.matches()) {
                continue;
            }
            List<String> params = new ArrayList<>();
            for (int i = 1; i <= m.groupCount(); i++) {
                params.add(URLDecoder.decode(m.group(i), StandardCharsets.UTF_8));
            }
            Request request = new Request(host == null ? "" : host.replaceAll(":\\d+$", ""), params, form,
                    exchange.getRequestHeaders());
            synchronized (state) {
                if (route.auth) {
                    request.driver = state.driverForToken(request.header("X-AUTH-TOKEN"));
                    if (request.driver == null) {
                        return Reply.fail(401, "unauthorized");
                    }
                }
                return route.handler.handle(request);
            }
        }
        return Reply.fail(404, "not_found");
    }

    private static void parseForm(String text, Map<String, String> form) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** One request: the host it was sent to, the path parameters, the form and query fields. */
    static final class Request {
        final String host;
        final List<String> params;
        final Map<String, String> form;
        private final com.sun.net.httpserver.Headers headers;
        JsonObject driver;

        Request(String host, List<String> params, Map<String, String> form, com.sun.net.httpserver.Headers headers) {
            this.host = host;
            this.params = params;
            this.form = form;
            this.headers = headers;
        }

        String param(int index) {
            return params.get(index);
        }

        String field(String name) {
            return form.get(name);
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        String driverId() {
            return driver.get("id").getAsString();
        }
    }

    /** A reply: an HTTP status, a content type, a body and, for a redirect, where to. */
    record Reply(int code, String contentType, byte[] body, String location) {
        Reply(int code, String contentType, byte[] body) {
            this(code, contentType, body, null);
        }

        static Reply ok(Object message) {
            return envelope(200, true, message);
        }

        static Reply fail(Object message) {
            return envelope(200, false, message);
        }

        static Reply fail(int code, Object message) {
            return envelope(code, false, message);
        }

        static Reply json(JsonObject object) {
            return new Reply(200, "application/json; charset=utf-8", GSON.toJson(object).getBytes(StandardCharsets.UTF_8));
        }

        static Reply bytes(String contentType, byte[] body) {
            return new Reply(200, contentType, body);
        }

        static Reply status(int code) {
            return new Reply(code, "text/plain", new byte[0]);
        }

        /** A permanent redirect (308), which keeps the method and the body. */
        static Reply moved(String location) {
            return new Reply(308, "text/plain", new byte[0], location);
        }

        private static Reply envelope(int code, boolean success, Object message) {
            JsonObject object = new JsonObject();
            object.addProperty("success", success);
            object.add("message", message instanceof JsonElement ? (JsonElement) message : GSON.toJsonTree(message));
            return new Reply(code, "application/json; charset=utf-8", GSON.toJson(object).getBytes(StandardCharsets.UTF_8));
        }
    }
}
