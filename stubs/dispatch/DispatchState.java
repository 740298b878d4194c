// Test/dev stand-in for the dispatch server: its state (drivers, orders, history, tariffs) and the
// rules that change it. Loaded from dispatch-data.json; every answer is built from this state.
package dispatch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.*;

public class DispatchState {
    static final ObjectMapper JSON = new ObjectMapper();
    /** Kept on the order node for the server only; never sent to the app. */
    private static final List<String> INTERNAL = Arrays.asList("tariff", "stayTime", "routeLength", "rejectedBy");

    public static class Driver {
        public String callSign, password, token, imei;
        public BigDecimal balance;
        public boolean active;
        public volatile SocketAddress udp;
        /** Last position the app reported in a keepAlive ({longitude, latitude, ...}). */
        public volatile JsonNode point;
    }

    final Map<String, Driver> drivers = new LinkedHashMap<>();
    final Map<Long, ObjectNode> orders = new LinkedHashMap<>();
    final List<ObjectNode> history = new ArrayList<>();
    final List<ObjectNode> sosCalls = new ArrayList<>();
    final Map<String, ObjectNode> tariffs = new LinkedHashMap<>();
    String minAppVersion, optionalAppVersion, updateUrl;
    BigDecimal commissionRate;
    /** Arrival minutes for a booking over REST (the swipe), which carries no time. */
    Integer defaultBookingMinutes;
    long nextOrderId = 1;

    DispatchState(File dataFile) throws IOException {
        JsonNode root = JSON.readTree(dataFile);
        minAppVersion = root.path("minAppVersion").asText("0");
        optionalAppVersion = root.path("optionalAppVersion").asText("0");
        updateUrl = root.path("updateUrl").asText("");
        commissionRate = root.path("commissionRate").decimalValue();
        defaultBookingMinutes = root.path("defaultBookingMinutes").asInt(10);
        for (JsonNode d : root.path("drivers")) {
            Driver driver = new Driver();
            driver.callSign = d.path("callSign").asText();
            driver.password = d.path("password").asText();
            driver.imei = d.hasNonNull("imei") ? d.get("imei").asText() : null;
            driver.balance = d.path("balance").decimalValue();
            driver.active = d.path("active").asBoolean(true);
            drivers.put(driver.callSign, driver);
        }
        for (JsonNode t : root.path("tariffs")) tariffs.put(t.path("name").asText(), (ObjectNode) t);
        long now = System.currentTimeMillis();
        for (JsonNode o : root.path("orders")) addOrder((ObjectNode) o.deepCopy(), now);
        for (JsonNode h : root.path("history")) { // a finished trip: daysAgo, at (HH:mm), cost, commission, route
            Calendar c = Calendar.getInstance();
            String[] at = h.path("at").asText("12:00").split(":");
            c.add(Calendar.DAY_OF_MONTH, -h.path("daysAgo").asInt());
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(at[0]));
            c.set(Calendar.MINUTE, Integer.parseInt(at[1]));
            history.add(((ObjectNode) h.deepCopy()).put("time", c.getTimeInMillis()));
        }
    }

    /** Relative times of the data file ("...InMinutes" from now) become epoch millis. */
    synchronized ObjectNode addOrder(ObjectNode o, long now) {
        for (String f : new String[]{"arrivalTime", "preOrderTime", "bookingTime"})
            if (o.has(f + "InMinutes")) o.put(f, now + o.remove(f + "InMinutes").asLong() * 60000L);
        if (!o.hasNonNull("orderId")) o.put("orderId", nextOrderId);
        nextOrderId = Math.max(nextOrderId, o.get("orderId").asLong() + 1);
        if (!o.hasNonNull("status")) o.put("status", "free");
        if (!o.has("isSos")) o.put("isSos", false);
        orders.put(o.get("orderId").asLong(), o);
        return o;
    }

    // ---- drivers ----

    synchronized Driver byToken(String token) {
        for (Driver d : drivers.values()) if (token != null && token.equals(d.token)) return d;
        return null;
    }

    synchronized Driver driver(String callSign) { return drivers.get(callSign); }

    /** Returns null on success (driver.token set), else {status, code, message}. */
    synchronized Object[] login(JsonNode msg) {
        Driver d = drivers.get(msg.path("callSign").asText());
        if (d == null || !d.password.equals(msg.path("password").asText()))
            return new Object[]{401, "WrongCredentials", "Wrong call sign or password"};
        String version = msg.path("appVersion").asText(null);
        if (version != null && compareVersions(version, minAppVersion) < 0)
            return new Object[]{403, "UpdateApp", "Please update the application"};
        if (version != null && compareVersions(version, optionalAppVersion) < 0 && !msg.path("updateIgnored").asBoolean())
            return new Object[]{403, "OptionalUpdateApp", "A new version of the application is available"};
        if (!d.active) return new Object[]{406, "DriverInactive", "Driver " + d.callSign + " is not active"};
        String imei = msg.path("deviceId").asText(null);
        if (d.imei != null && !d.imei.equals(imei)) return new Object[]{401, "WrongImei", "This phone is not registered for driver " + d.callSign};
        if (d.imei == null) d.imei = imei;
        d.token = UUID.randomUUID().toString();
        return null;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0, q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    synchronized void logout(Driver d) { d.token = null; d.udp = null; }

    // ---- orders ----

    static ObjectNode forApp(ObjectNode o) {
        ObjectNode out = o.deepCopy();
        out.remove(INTERNAL);
        out.put("id", o.get("orderId").asLong());
        return out;
    }

    synchronized ObjectNode order(long orderId) { return orders.get(orderId); }

    synchronized ArrayNode freeOrders(Driver d) {
        ArrayNode a = JSON.createArrayNode();
        for (ObjectNode o : orders.values())
            if ("free".equals(o.path("status").asText()) && !rejectedBy(o, d)) a.add(forApp(o));
        return a;
    }

    synchronized ArrayNode acceptedOrders(Driver d) {
        ArrayNode a = JSON.createArrayNode();
        for (ObjectNode o : orders.values()) if (holds(d, o)) a.add(forApp(o));
        return a;
    }

    static boolean holds(Driver d, ObjectNode o) {
        return o != null && !"free".equals(o.path("status").asText()) && d.callSign.equals(o.path("callSign").asText());
    }

    private static boolean rejectedBy(ObjectNode o, Driver d) {
        for (JsonNode c : o.path("rejectedBy")) if (c.asText().equals(d.callSign)) return true;
        return false;
    }

    /**
     * Booking result: "success" (the order is now the driver's), "again" (it already was), "failed"
     * (gone or taken) or "unavailable" (inactive driver or negative balance). Minutes null: a
     * preorder, which arrives at its preOrderTime.
     */
    synchronized String book(Driver d, long orderId, Integer minutes) {
        ObjectNode o = orders.get(orderId);
        if (holds(d, o)) return "again";
        if (o == null || !"free".equals(o.path("status").asText())) return "failed";
        if (!d.active || d.balance.signum() < 0) return "unavailable";
        long now = System.currentTimeMillis();
        o.put("status", "accepted").put("callSign", d.callSign).put("bookingTime", now);
        if (minutes != null) o.put("arrivalTime", now + minutes * 60000L);
        else if (o.hasNonNull("preOrderTime")) o.put("arrivalTime", o.get("preOrderTime").asLong());
        return "success";
    }

    /** Reject of a free order hides it from this driver; reject of the driver's own order frees it. */
    synchronized boolean reject(Driver d, long orderId) {
        ObjectNode o = orders.get(orderId);
        if (o == null) return false;
        if (holds(d, o)) {
            o.put("status", "free");
            for (String f : new String[]{"callSign", "bookingTime", "onPlaceTime"}) o.remove(f);
        } else if (!rejectedBy(o, d)) o.withArray("rejectedBy").add(d.callSign);
        return true;
    }

    synchronized boolean arrive(Driver d, long orderId) {
        ObjectNode o = orders.get(orderId);
        if (!holds(d, o) || !"accepted".equals(o.path("status").asText())) return false;
        o.put("status", "arrived").put("onPlaceTime", System.currentTimeMillis());
        return true;
    }

    synchronized boolean land(Driver d, long orderId) {
        ObjectNode o = orders.get(orderId);
        if (!holds(d, o) || "landed".equals(o.path("status").asText())) return false;
        o.put("status", "landed");
        return true;
    }

    /** The trip goes to the day history; the commission is taken from the balance. */
    synchronized boolean finish(Driver d, long orderId, BigDecimal cost, double distance) {
        ObjectNode o = orders.get(orderId);
        if (!holds(d, o) || !"landed".equals(o.path("status").asText())) return false;
        orders.remove(orderId);
        BigDecimal commission = o.hasNonNull("commissionAmount") ? o.get("commissionAmount").decimalValue()
                : cost.multiply(commissionRate).setScale(2, RoundingMode.HALF_UP);
        d.balance = d.balance.subtract(commission);
        ObjectNode h = JSON.createObjectNode().put("callSign", d.callSign).put("orderId", orderId)
                .put("time", System.currentTimeMillis()).put("cost", cost).put("commission", commission).put("distance", distance);
        h.set("route", o.get("route"));
        h.set("comment", o.get("comment"));
        history.add(h);
        return true;
    }

    synchronized boolean cancel(Driver d, long orderId, String reason) {
        ObjectNode o = orders.get(orderId);
        if (!holds(d, o)) return false;
        orders.remove(orderId);
        o.put("status", "cancelled").put("cancelReason", reason);
        return true;
    }

    /** Dispatcher side: a free order is withdrawn. False when the order is not free. */
    synchronized boolean removeFree(long orderId) {
        ObjectNode o = orders.get(orderId);
        if (o == null || !"free".equals(o.path("status").asText())) return false;
        orders.remove(orderId);
        return true;
    }

    /** Dispatcher side: fields of an order change; status "cancelled" takes it off the books. */
    synchronized ObjectNode update(long orderId, ObjectNode changes) {
        ObjectNode o = orders.get(orderId);
        if (o == null) return null;
        o.setAll(changes);
        if ("cancelled".equals(o.path("status").asText())) orders.remove(orderId);
        return o;
    }

    synchronized void sos(Driver d, JsonNode msg) {
        ObjectNode s = msg.isObject() ? (ObjectNode) msg.deepCopy() : JSON.createObjectNode();
        sosCalls.add(s.put("callSign", d.callSign).put("time", System.currentTimeMillis()));
    }

    /** Drivers logged in whose UDP address is known. */
    synchronized List<Driver> online() {
        List<Driver> l = new ArrayList<>();
        for (Driver d : drivers.values()) if (d.token != null && d.udp != null) l.add(d);
        return l;
    }

    /** A taximeter order: the driver's own, already landed, no fixed price. */
    synchronized long createCounterOrder(Driver d) {
        long now = System.currentTimeMillis();
        ObjectNode o = JSON.createObjectNode().put("status", "landed").put("callSign", d.callSign)
                .put("bookingTime", now).put("arrivalTime", now).put("onPlaceTime", now);
        o.putArray("route");
        return addOrder(o, now).get("orderId").asLong();
    }

    /** From a keepAlive: the totals the app counted so far for its current order. */
    synchronized void trackTrip(Driver d, JsonNode keepAlive) {
        ObjectNode o = orders.get(keepAlive.path("orderId").asLong(-1));
        if (!holds(d, o)) return;
        if (keepAlive.hasNonNull("stayTime")) o.put("stayTime", keepAlive.get("stayTime").asLong());
        if (keepAlive.hasNonNull("routeLength")) o.put("routeLength", keepAlive.get("routeLength").asDouble());
    }

    // ---- tariffs ----

    /** Tariff of the order (its "tariff" name, else the first one), with the trip's totals so far. */
    synchronized ObjectNode tariffForOrder(long orderId) {
        ObjectNode o = orders.get(orderId);
        if (o == null) return null;
        ObjectNode t = tariffs.get(o.path("tariff").asText());
        if (t == null && !tariffs.isEmpty()) t = tariffs.values().iterator().next();
        return withTotals(t, o);
    }

    /** Tariff of the nearest place whose radius holds the point; null outside all places. */
    synchronized ObjectNode tariffAt(long orderId, double lat, double lon) {
        ObjectNode best = null;
        double bestKm = Double.MAX_VALUE;
        for (ObjectNode t : tariffs.values()) {
            double km = distanceKm(lat, lon, t.path("latitude").asDouble(), t.path("longitude").asDouble());
            if (km <= t.path("radiusKm").asDouble() && km < bestKm) { best = t; bestKm = km; }
        }
        return withTotals(best, orders.get(orderId));
    }

    synchronized ObjectNode tariff(String name) { return withTotals(tariffs.get(name), null); }

    private static ObjectNode withTotals(ObjectNode t, ObjectNode order) {
        if (t == null) return null;
        ObjectNode out = t.deepCopy();
        out.remove(Arrays.asList("latitude", "longitude", "radiusKm"));
        out.put("stayTime", order == null ? 0 : order.path("stayTime").asLong());
        out.put("routeLength", order == null ? 0 : order.path("routeLength").asDouble());
        return out;
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371.0 * 2 * Math.asin(Math.sqrt(a));
    }

    // ---- statistics ----

    /**
     * Account entries of the driver: with month null, the days of the current month and one entry
     * per earlier month; with year/month given, the days of that month. Newest first.
     */
    synchronized ArrayNode account(Driver d, Integer year, Integer month) {
        Calendar now = Calendar.getInstance();
        TreeMap<String, ObjectNode> entries = new TreeMap<>(Collections.reverseOrder());
        for (ObjectNode h : history) {
            if (!d.callSign.equals(h.path("callSign").asText())) continue;
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(h.get("time").asLong());
            int y = c.get(Calendar.YEAR), m = c.get(Calendar.MONTH) + 1, day = c.get(Calendar.DAY_OF_MONTH);
            boolean byDay = year == null ? y == now.get(Calendar.YEAR) && m == now.get(Calendar.MONTH) + 1 : y == year && m == month;
            if (year != null && !byDay) continue;
            String key = String.format("%04d-%02d-%02d", y, m, byDay ? day : 0);
            ObjectNode e = entries.get(key);
            if (e == null) {
                e = JSON.createObjectNode().put("ordersCount", 0).put("sum", BigDecimal.ZERO).put("commission", BigDecimal.ZERO);
                ObjectNode date = e.putObject("date").put("month", m).put("year", y);
                if (byDay) date.put("day", day); else date.putNull("day");
                entries.put(key, e);
            }
            e.put("ordersCount", e.get("ordersCount").asInt() + 1);
            e.put("sum", e.get("sum").decimalValue().add(h.get("cost").decimalValue()));
            e.put("commission", e.get("commission").decimalValue().add(h.get("commission").decimalValue()));
            e.put("profit", e.get("sum").decimalValue().subtract(e.get("commission").decimalValue()));
        }
        return JSON.createArrayNode().addAll(entries.values());
    }

    /** The driver's trips of one day (date as yyyy-MM-dd), in time order. */
    synchronized ArrayNode dayHistory(Driver d, String date) {
        ArrayNode a = JSON.createArrayNode();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd"), time = new SimpleDateFormat("HH:mm");
        for (ObjectNode h : history) {
            Date t = new Date(h.get("time").asLong());
            if (!d.callSign.equals(h.path("callSign").asText()) || !day.format(t).equals(date)) continue;
            BigDecimal cost = h.get("cost").decimalValue(), commission = h.get("commission").decimalValue();
            ObjectNode s = a.addObject().put("orderId", h.get("orderId").asLong()).put("time", time.format(t))
                    .put("sum", cost).put("commission", commission).put("profit", cost.subtract(commission));
            List<String> route = new ArrayList<>();
            for (JsonNode r : h.path("route")) route.add(r.asText());
            s.put("comment", route.isEmpty() ? h.path("comment").asText("") : String.join(" - ", route));
        }
        return a;
    }
}
