// Test/dev stand-in for the dispatch server: the REST side the app's TaxiApiClient calls. Every
// call but login carries the driver's token in X-Auth-Token; errors come back as JSON with the
// "code" and "message" the app's RestErrorHandler reads.
package dispatch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static dispatch.DispatchState.JSON;

class DispatchHttp {
    private static final Pattern ORDER = Pattern.compile("/orders/(\\d+)(?:/(\\w+))?/?");
    private static final Pattern MONTH = Pattern.compile("/orders/account/(\\d{4})[/-](\\d{1,2})/?");
    private final DispatchState state;
    private final DispatchUdp udp;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "dispatch-http");
        t.setDaemon(true);
        return t;
    });

    DispatchHttp(DispatchState state, DispatchUdp udp, int port) throws IOException {
        this.state = state;
        this.udp = udp;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    void close() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            byte[] raw = ex.getRequestBody().readAllBytes();
            JsonNode body = raw.length == 0 ? JSON.createObjectNode() : JSON.readTree(raw);
            if (method.equals("POST") && path.equals("/drivers/login")) {
                Object[] err = state.login(body);
                if (err != null) reply(ex, (Integer) err[0], error((String) err[1], (String) err[2]).put("url", state.updateUrl));
                else reply(ex, 200, JSON.createObjectNode().put("authToken", state.driver(body.path("callSign").asText()).token));
                return;
            }
            DispatchState.Driver d = state.byToken(ex.getRequestHeaders().getFirst("X-Auth-Token"));
            if (d == null) { reply(ex, 401, error("Unauthorized", "Not logged in")); return; }
            Matcher order = ORDER.matcher(path), month = MONTH.matcher(path);
            if (method.equals("POST") && path.equals("/drivers/logout")) { state.logout(d); ok(ex, true); }
            else if (method.equals("GET") && path.equals("/drivers/acceptedOrders")) reply(ex, 200, state.acceptedOrders(d));
            else if (method.equals("GET") && path.equals("/drivers/getBalance"))
                reply(ex, 200, JSON.createObjectNode().put("balance", d.balance.toPlainString()));
            else if (method.equals("GET") && path.equals("/orders/free")) reply(ex, 200, state.freeOrders(d));
            else if (method.equals("POST") && path.matches("/orders/?"))
                reply(ex, 200, JSON.createObjectNode().put("id", state.createCounterOrder(d)));
            else if (method.equals("POST") && path.equals("/orders/createSos")) { state.sos(d, body); ok(ex, true); }
            else if (method.equals("GET") && path.matches("/orders/account/?")) reply(ex, 200, state.account(d, null, null));
            else if (method.equals("GET") && month.matches())
                reply(ex, 200, state.account(d, Integer.valueOf(month.group(1)), Integer.valueOf(month.group(2))));
            else if (method.equals("GET") && path.startsWith("/orders/dayHistory/"))
                reply(ex, 200, state.dayHistory(d, path.substring("/orders/dayHistory/".length())));
            else if (order.matches()) orderCall(ex, method, d, Long.parseLong(order.group(1)), order.group(2), body);
            else reply(ex, 404, error("NotFound", method + " " + path));
        } catch (Exception e) {
            reply(ex, 500, error("ServerError", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void orderCall(HttpExchange ex, String method, DispatchState.Driver d, long id, String action, JsonNode body) throws IOException {
        if (action == null && method.equals("GET")) {
            String q = ex.getRequestURI().getQuery();
            Double lat = param(q, "latitude"), lon = param(q, "longitude");
            reply(ex, 200, lat != null && lon != null ? state.tariffAt(id, lat, lon) : state.tariffForOrder(id));
            return;
        }
        if (!method.equals("POST") || action == null) { reply(ex, 405, error("NotAllowed", method)); return; }
        switch (action) {
            case "reject": ok(ex, state.reject(d, id)); break;
            case "arrivalOnPlace": ok(ex, state.arrive(d, id)); break;
            case "landPassenger": ok(ex, state.land(d, id)); break;
            case "finishTrip":
                ok(ex, state.finish(d, id, new BigDecimal(body.path("cost").asText("0")), body.path("distance").asDouble()));
                break;
            case "cancel": ok(ex, state.cancel(d, id, body.path("reason").asText(null))); break;
            case "book": {
                ObjectNode o = state.order(id);
                Integer minutes = o != null && o.hasNonNull("preOrderTime") ? null : state.defaultBookingMinutes;
                String result = state.book(d, id, minutes);
                if (result.equals("unavailable")) reply(ex, 403, error("ActionTemporaryUnavailable", "Booking is not available now"));
                else if (result.equals("failed")) reply(ex, 403, error("OrderTaken", "The order is already taken or gone"));
                else {
                    if (result.equals("success")) udp.orderGone(id, d);
                    ok(ex, true);
                }
                break;
            }
            default: reply(ex, 404, error("NotFound", action));
        }
    }

    private static Double param(String query, String name) {
        if (query == null) return null;
        for (String kv : query.split("&"))
            if (kv.startsWith(name + "=")) return Double.valueOf(kv.substring(name.length() + 1));
        return null;
    }

    /** The action's answer: a dummy body when the state allowed it, else a 403 with the reason. */
    private void ok(HttpExchange ex, boolean done) throws IOException {
        if (done) reply(ex, 200, JSON.createObjectNode().put("result", "ok"));
        else reply(ex, 403, error("ActionUnavailable", "This action is not possible for the order in its present state"));
    }

    private static ObjectNode error(String code, String message) {
        return JSON.createObjectNode().put("code", code).put("message", message);
    }

    /** A null body is sent as an empty 200, which the client reads as "no data". */
    private static void reply(HttpExchange ex, int status, JsonNode body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : JSON.writeValueAsString(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
