// Test/dev stand-in for the dispatch server the app talks to (the real one cannot be had). Serves
// the app's REST calls and UDP messages on 127.0.0.1 from state loaded out of dispatch-data.json.
// From a test: DispatchServer s = DispatchServer.start(httpPort, udpPort, null); ... s.stop();
// As a process: java -cp ... dispatch.DispatchServer HTTP_PORT UDP_PORT [data.json], then console
// commands on stdin: new {json} | remove ID | update ID {json} | tariff CALLSIGN NAME |
// unactive CALLSIGN TEXT | imei CALLSIGN TEXT | state | quit
package dispatch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static dispatch.DispatchState.JSON;

public class DispatchServer {
    /** The shipped data file, relative to the project root. */
    public static final String DEFAULT_DATA = "stubs/dispatch/dispatch-data.json";
    private final DispatchState state;
    private final DispatchUdp udp;
    private final DispatchHttp http;

    private DispatchServer(int httpPort, int udpPort, String dataFile) throws IOException {
        state = new DispatchState(new File(dataFile == null ? DEFAULT_DATA : dataFile));
        udp = new DispatchUdp(state, udpPort);
        DispatchHttp h;
        try {
            h = new DispatchHttp(state, udp, httpPort);
        } catch (IOException e) {
            udp.close();
            throw e;
        }
        http = h;
    }

    /** Starts both sides on 127.0.0.1; dataFile null means DEFAULT_DATA. */
    public static DispatchServer start(int httpPort, int udpPort, String dataFile) throws IOException {
        return new DispatchServer(httpPort, udpPort, dataFile);
    }

    public void stop() {
        http.close();
        udp.close();
    }

    /** How often and how many times a message the app must acknowledge is sent (defaults 1000 ms, 5). */
    public void setResend(int millis, int maxSends) {
        udp.resendMillis = millis;
        udp.maxSends = maxSends;
    }

    /** Login answers 403 UpdateApp below minimum, 403 OptionalUpdateApp below optional (unless the app ignored it). */
    public void setAppVersions(String minimum, String optional) {
        synchronized (state) {
            state.minAppVersion = minimum;
            state.optionalAppVersion = optional;
        }
    }

    // ---- pushes (dispatcher side) ----

    /** Adds a free order (BasicOrderMessage fields; "...InMinutes" times are from now) and sends newOrderSending. */
    public long pushNewOrder(String orderJson) throws IOException {
        ObjectNode o = state.addOrder((ObjectNode) JSON.readTree(orderJson), System.currentTimeMillis());
        for (DispatchState.Driver d : state.online()) send(d, "newOrderSending", o);
        return o.get("orderId").asLong();
    }

    /** Withdraws a free order and sends orderRemoval to every driver online. */
    public boolean pushOrderRemoval(long orderId) {
        if (!state.removeFree(orderId)) return false;
        udp.orderGone(orderId, null);
        return true;
    }

    /** Changes an order (e.g. {"status":"cancelled"} or a new comment); orderUpdate goes to its driver, or to all for a free one. */
    public boolean pushOrderUpdate(long orderId, String changesJson) throws IOException {
        ObjectNode o = state.update(orderId, (ObjectNode) JSON.readTree(changesJson));
        if (o == null) return false;
        DispatchState.Driver holder = state.driver(o.path("callSign").asText());
        for (DispatchState.Driver d : state.online())
            if (holder == null || d == holder) send(d, "orderUpdate", o);
        return true;
    }

    /** receiveKeepAlive carrying the named tariff to the driver. */
    public boolean pushKeepAlive(String callSign, String tariffName) {
        DispatchState.Driver d = state.driver(callSign);
        ObjectNode tariff = state.tariff(tariffName);
        if (d == null || d.udp == null || tariff == null) return false;
        udp.send(d, (ObjectNode) udp.message("receiveKeepAlive").set("tariff", tariff), false);
        return true;
    }

    /** The driver is made inactive (login refused from now on) and told so. */
    public boolean pushUnactiveDriver(String callSign, String message) {
        DispatchState.Driver d = state.driver(callSign);
        if (d == null) return false;
        synchronized (state) { d.active = false; }
        udp.send(d, udp.message("unactiveDriver").put("errorMessage", message), false);
        return true;
    }

    /** The driver's registered phone is cleared (the next login binds a new one) and the app told. */
    public boolean pushEmptyImei(String callSign, String message) {
        DispatchState.Driver d = state.driver(callSign);
        if (d == null) return false;
        synchronized (state) { d.imei = null; }
        udp.send(d, udp.message("emptyImei").put("errorMessage", message), false);
        return true;
    }

    private void send(DispatchState.Driver d, String type, ObjectNode order) {
        ObjectNode m = DispatchState.forApp(order);
        m.setAll(udp.message(type));
        if (type.equals("newOrderSending") && order.hasNonNull("arrivalTime")) // the text form NewOrderMessage reads
            m.put("timeOfArrival", new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss z", Locale.US).format(new Date(order.get("arrivalTime").asLong())));
        udp.send(d, m, true);
    }

    // ---- state, for tests ----

    /** Waits (bounded) until the driver is logged in and its UDP address is known from a keepAlive. */
    public boolean awaitOnline(String callSign, long timeoutMillis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + timeoutMillis; System.currentTimeMillis() < end; Thread.sleep(50))
            if (state.online().contains(state.driver(callSign))) return true;
        return false;
    }

    public String token(String callSign) { synchronized (state) { return state.driver(callSign).token; } }

    public BigDecimal balance(String callSign) { synchronized (state) { return state.driver(callSign).balance; } }

    public List<Long> freeOrderIds() { return ids(null); }

    public List<Long> acceptedOrderIds(String callSign) { return ids(callSign); }

    private List<Long> ids(String callSign) {
        List<Long> l = new ArrayList<>();
        synchronized (state) {
            for (ObjectNode o : state.orders.values())
                if (callSign == null ? "free".equals(o.path("status").asText()) : DispatchState.holds(state.driver(callSign), o))
                    l.add(o.get("orderId").asLong());
        }
        return l;
    }

    /** The order as the app gets it, or null once finished, cancelled or removed. */
    public String order(long orderId) {
        ObjectNode o = state.order(orderId);
        synchronized (state) { return o == null ? null : DispatchState.forApp(o).toString(); }
    }

    public int tripCount(String callSign) {
        synchronized (state) {
            int n = 0;
            for (ObjectNode h : state.history) if (callSign.equals(h.path("callSign").asText())) n++;
            return n;
        }
    }

    public int sosCount() { synchronized (state) { return state.sosCalls.size(); } }

    /** The last SOS call as stored (its body plus callSign and time), or null. */
    public String lastSos() { synchronized (state) { return state.sosCalls.isEmpty() ? null : state.sosCalls.get(state.sosCalls.size() - 1).toString(); } }

    /** The driver's last reported position as JSON ({"longitude":..,"latitude":..,...}), or null. */
    public String position(String callSign) {
        JsonNode p = state.driver(callSign).point;
        return p == null ? null : p.toString();
    }

    /** Messages sent that the app has not acknowledged yet (and still being resent). */
    public int unacknowledged() { return udp.unacknowledged(); }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: dispatch.DispatchServer HTTP_PORT UDP_PORT [data.json]");
            System.exit(2);
        }
        DispatchServer s = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args.length > 2 ? args[2] : null);
        System.out.println("dispatch stand-in on 127.0.0.1 http " + args[0] + " udp " + args[1]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "new": System.out.println("order " + s.pushNewOrder(line.trim().substring(3))); break;
                    case "remove": System.out.println(s.pushOrderRemoval(Long.parseLong(w[1]))); break;
                    case "update": System.out.println(s.pushOrderUpdate(Long.parseLong(w[1]), w[2])); break;
                    case "tariff": System.out.println(s.pushKeepAlive(w[1], w[2])); break;
                    case "unactive": System.out.println(s.pushUnactiveDriver(w[1], w.length > 2 ? w[2] : "")); break;
                    case "imei": System.out.println(s.pushEmptyImei(w[1], w.length > 2 ? w[2] : "")); break;
                    case "state":
                        for (DispatchState.Driver d : s.state.drivers.values())
                            System.out.println(d.callSign + " balance " + d.balance + " online " + (d.udp != null) + " accepted " + s.acceptedOrderIds(d.callSign));
                        System.out.println("free " + s.freeOrderIds());
                        break;
                    case "quit": s.stop(); return;
                    case "": break;
                    default: System.out.println("commands: new {json} | remove ID | update ID {json} | tariff CALLSIGN NAME | unactive CALLSIGN TEXT | imei CALLSIGN TEXT | state | quit");
                }
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        Thread.currentThread().join(); // stdin closed: keep serving until the process is killed
    }
}
