// Test/dev stand-in for the dispatch server: the UDP side. Learns each driver's address from its
// packets (keepAlive), answers orderBooking, pushes order messages and resends them until the app
// acknowledges (bounded). Packets are gzipped JSON, as the app's UdpConnector sends and reads them.
package dispatch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import static dispatch.DispatchState.JSON;

class DispatchUdp {
    /** The app reads at most this many bytes of a datagram. */
    static final int APP_BUFFER = 576;
    int resendMillis = 1000, maxSends = 5;

    private final DispatchState state;
    private final DatagramSocket socket;
    /** Message ids only grow, also across restarts, since the app keeps per-order versions. */
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    private final Map<Long, Object[]> unacknowledged = new ConcurrentHashMap<>();
    private final Map<Long, ObjectNode> bookingAnswers = new ConcurrentHashMap<>(); // orderId -> success sent
    private volatile boolean running = true;

    DispatchUdp(DispatchState state, int port) throws SocketException {
        this.state = state;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        socket.setSoTimeout(200);
        daemon("dispatch-udp-receive", this::receiveLoop);
        daemon("dispatch-udp-resend", this::resendLoop);
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    void close() {
        running = false;
        socket.close();
    }

    int unacknowledged() { return unacknowledged.size(); }

    private void receiveLoop() {
        byte[] buf = new byte[65536];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
                onPacket(decode(p.getData(), p.getLength()), p.getSocketAddress());
            } catch (SocketTimeoutException e) {
                // check running again
            } catch (IOException | RuntimeException e) {
                if (running) System.err.println("dispatch: bad UDP packet: " + e);
            }
        }
    }

    private void resendLoop() {
        while (running) {
            try { Thread.sleep(Math.min(100, resendMillis)); } catch (InterruptedException e) { return; }
            long now = System.currentTimeMillis();
            for (Map.Entry<Long, Object[]> e : unacknowledged.entrySet()) {
                Object[] v = e.getValue(); // {packet, sends left, next send at}
                if ((Long) v[2] > now) continue;
                if ((Integer) v[1] <= 0) { unacknowledged.remove(e.getKey()); continue; }
                v[1] = (Integer) v[1] - 1;
                v[2] = now + resendMillis;
                transmit((DatagramPacket) v[0]);
            }
        }
    }

    static String decode(byte[] data, int length) throws IOException {
        if (length >= 2 && data[0] == (byte) 0x1f && data[1] == (byte) 0x8b)
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data, 0, length))) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        return new String(data, 0, length, StandardCharsets.UTF_8);
    }

    private void onPacket(String text, SocketAddress from) throws IOException {
        JsonNode m = JSON.readTree(text);
        String type = m.path("type").asText();
        if (type.endsWith("Confirmation")) { unacknowledged.remove(m.path("id").asLong()); return; }
        DispatchState.Driver d = state.byToken(m.path("authToken").asText(null));
        if (d == null) return; // not logged in: ignored
        d.udp = from;
        if ("keepAlive".equals(type)) {
            if (m.hasNonNull("point")) d.point = m.get("point");
            state.trackTrip(d, m);
            send(d, message("receiveKeepAlive"), false);
        } else if ("orderBooking".equals(type)) {
            long orderId = m.path("id").asLong();
            String result = state.book(d, orderId, m.hasNonNull("deliveryTime") ? m.get("deliveryTime").asInt() : null);
            if ("success".equals(result) || "again".equals(result)) {
                // A repeated booking gets the same answer (same id): the app drops it if already seen.
                ObjectNode ok = "again".equals(result) ? bookingAnswers.get(orderId) : null;
                if (ok == null) bookingAnswers.put(orderId, ok = message("bookingSuccessNotification").put("orderId", orderId));
                send(d, ok, true);
                if ("success".equals(result)) orderGone(orderId, d);
            } else if ("unavailable".equals(result)) {
                send(d, message("actionUnavailable").put("messageId", ids.incrementAndGet())
                        .put("errorMessage", "Booking is not available for driver " + d.callSign), false);
            } else {
                send(d, message("bookingFailedNotification").put("orderId", orderId), true);
            }
        }
    }

    /** The order is no longer free: every other driver online drops it. */
    void orderGone(long orderId, DispatchState.Driver except) {
        for (DispatchState.Driver o : state.online())
            if (o != except) send(o, message("orderRemoval").put("orderId", orderId), true);
    }

    ObjectNode message(String type) {
        return JSON.createObjectNode().put("type", type).put("id", ids.incrementAndGet());
    }

    /** Sends to the driver's learned address; with ack, resends until confirmed or maxSends reached. */
    void send(DispatchState.Driver d, ObjectNode msg, boolean ack) {
        SocketAddress to = d.udp;
        if (to == null) { System.err.println("dispatch: no UDP address for " + d.callSign + ", dropped " + msg.path("type").asText()); return; }
        byte[] bytes = gzip(msg.toString());
        if (bytes.length > APP_BUFFER) System.err.println("dispatch: " + bytes.length + " bytes exceed the app's UDP buffer");
        DatagramPacket p = new DatagramPacket(bytes, bytes.length, to);
        if (ack) unacknowledged.put(msg.get("id").asLong(), new Object[]{p, maxSends - 1, System.currentTimeMillis() + resendMillis});
        transmit(p);
    }

    private void transmit(DatagramPacket p) {
        try { socket.send(p); } catch (IOException e) { if (running) System.err.println("dispatch: UDP send failed: " + e); }
    }

    static byte[] gzip(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(out)) {
            z.write(s.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
