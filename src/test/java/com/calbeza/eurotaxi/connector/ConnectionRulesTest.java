/*
 * Checks three connection behaviours: gzip packing and detection of server payloads, the
 * inactivity watchdog's reaction to silence from the server, and the keep-alive packets the
 * coordinates sender pushes over UDP. The watchdog test starts three watchdogs that share one
 * recording notifier. After starting each one it moves that watchdog's last activity time back,
 * then waits for the periodic check to react. The keep-alive test uses a real loopback UDP socket
 * as the server, ticks the sender once per call and decodes what arrives. The background service
 * is created first because the current order is set through it, and the static AppConfig host and
 * port are assigned before any sending.
 */
package com.calbeza.eurotaxi.connector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calbeza.eurotaxi.AppConfig;
import com.calbeza.eurotaxi.AppPreferences;
import com.calbeza.eurotaxi.AppTestRunner;
import com.calbeza.eurotaxi.MainActivity_;
import com.calbeza.eurotaxi.NotificationHelper;
import com.calbeza.eurotaxi.counter.GeographicalPoint3D;
import com.calbeza.eurotaxi.counter.LocationTracker;
import com.calbeza.eurotaxi.counter.TaxiCounter;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.orderpopups.OrderPopupManager;
import com.calbeza.eurotaxi.service.BackgroundService_;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static com.calbeza.eurotaxi.AppHarness.waitFor;

@RunWith(AppTestRunner.class)
public class ConnectionRulesTest {

    /**
     * Robolectric application, shared as the context of every watchdog and of the sender.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void gzipRoundTripAndDetection() throws Exception {
        String json = "{\"type\":\"orderUpdate\",\"route\":[\"Soborna St 23\"]}";
        // Round trip: the compressed bytes must be recognised as gzip and inflate back to exactly
        // the same string.
        byte[] packed = GzipUtils.compress(json);
        assertTrue(GzipUtils.isGzipped(packed));
        assertEquals(json, GzipUtils.decompress(packed));
        // the receive loop hands over its whole 576-byte buffer, not just the datagram
        assertEquals(json, GzipUtils.decompress(Arrays.copyOf(packed, 576)));
        // Plain JSON text, a single 0x1f byte (only the first half of the gzip magic) and null
        // must all be rejected, so detection needs both header bytes and must tolerate null.
        assertFalse(GzipUtils.isGzipped(json.getBytes()));
        assertFalse(GzipUtils.isGzipped(new byte[]{(byte) 0x1f}));
        assertFalse(GzipUtils.isGzipped(null));
    }

    /** Both branches at once: the last server packet is moved 11 minutes back (5 for calm). */
    @Test
    public void watchdogLogsOutInFrontAndNotifiesWhenHidden() {
        // Single-element arrays let the anonymous notifier and the lambdas write results out,
        // since captured locals must be effectively final.
        PendingIntent[] shown = new PendingIntent[1];
        String[] text = new String[2];
        // Only showOrderNotification is overridden; it records the title, content and intent so
        // the test can inspect what the watchdog posted.
        NotificationHelper notifier = new NotificationHelper() {
            @Override
            public void showOrderNotification(Context c, String title, int icon, String content, PendingIntent intent, int id) {
                text[0] = title;
                text[1] = content;
                shown[0] = intent;
            }
        };
        // One timeout counter per watchdog: index 0 for front, 1 for hidden, 2 for calm.
        int[] timeouts = new int[3];
        // Front and calm report the app in the foreground and hidden reports it in the background;
        // all three post through the same notifier.
        ConnectionWatchdog front = watchdog(true, notifier), hidden = watchdog(false, notifier), calm = watchdog(true, notifier);
        front.addListener(() -> timeouts[0]++);
        hidden.addListener(() -> timeouts[1]++);
        calm.addListener(() -> timeouts[2]++);
        long now = new Date().getTime();
        try {
            for (ConnectionWatchdog w : new ConnectionWatchdog[]{front, hidden, calm}) {
                w.startChecking();
                // Front and hidden look silent for 11 minutes and calm for 5. The assertions below
                // expect a timeout at 11 minutes and none at 5, so the threshold lies between the
                // two.
                w.setLastActivityTime(now - (w == calm ? 5 : 11) * 60 * 1000);
            }
            // a check runs at start (before or after the move) and then every minute
            assertTrue(waitFor(() -> timeouts[0] == 1 && front.timer == null && shown[0] != null, 90000));
            // The hidden watchdog fires no listener and keeps its timer, so it goes on checking
            // after it notifies.
            assertEquals(0, timeouts[1]);
            assertNotNull(hidden.timer);
            assertEquals("title", text[0]);
            assertEquals("lost", text[1]);
            // The Robolectric shadow exposes the intent inside the PendingIntent; it must open the
            // main activity with the CONNECTION_TIMED_OUT action.
            Intent open = shadowOf(shown[0]).getSavedIntent();
            assertEquals(MainActivity_.class.getName(), open.getComponent().getClassName());
            assertEquals("CONNECTION_TIMED_OUT", open.getAction());
            // Calm, silent for only 5 minutes, must never have timed out.
            assertEquals(0, timeouts[2]);
        } finally {
            // Front already cleared its own timer, so only the other two are stopped; otherwise
            // their timers would keep running after the test.
            hidden.stopChecking();
            calm.stopChecking();
        }
    }

    /**
     * Wires the fields by hand. The appInFront flag on popupVisibility is what selects the branch
     * the watchdog takes.
     */
    private ConnectionWatchdog watchdog(boolean appInFront, NotificationHelper notifier) {
        ConnectionWatchdog w = new ConnectionWatchdog();
        w.context = app;
        w.warningTitle = "title";
        w.timeoutMessage = "lost";
        w.notificationHelper = notifier;
        w.popupVisibility = new OrderPopupManager();
        w.popupVisibility.appInFront = appInFront;
        return w;
    }

    @Test
    public void keepAliveCarriesOrderAndTotalsOnlyWithCurrentOrder() throws Exception {
        AppConfig.host = "127.0.0.1"; // the service's receive loop resolves it
        // Built through Robolectric so the service's creation lifecycle runs before
        // setCurrentOrder is called on it below.
        BackgroundService_ service = Robolectric.buildService(BackgroundService_.class).create().get();
        // Port 0 binds a free loopback port, which is then published through AppConfig.udpPort.
        // The 10 s receive timeout keeps the test from hanging if no packet arrives.
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            AppConfig.udpPort = server.getLocalPort();
            // The sender gets its own connector with an unbound socket aimed at loopback, and the
            // same token on both the connector and the server connection.
            CoordinatesSender sender = new CoordinatesSender();
            sender.connection = new UdpConnector();
            sender.connection.socket = new DatagramSocket();
            sender.connection.serverAddress = InetAddress.getLoopbackAddress();
            sender.connection.authToken = "token-101";
            sender.serverConnection = new ServerConnection();
            sender.serverConnection.authToken = "token-101";
            sender.config = AppPreferences.getInstance(app);
            sender.context = app;
            // Fixed totals of 95 and 3.5 let the busy packet's stayTime and routeLength be matched
            // exactly.
            sender.tripCounter = new TaxiCounter() {
                @Override public long getTotalTime() { return 95; }
                @Override public double getRouteLength() { return 3.5; }
            };
            sender.locationTracker = new LocationTracker() {
                @Override public void startUpdates() { }
                @Override public void stopUpdates() { }
                // Longitude comes first and latitude second, as the point assertions below
                // confirm.
                @Override public GeographicalPoint3D getCurrentPoint() { return new GeographicalPoint3D(28.47, 49.23, 0, 5, 0); }
            };

            JSONObject free = keepAlive(sender, server);
            assertEquals("keepAlive", free.getString("type"));
            assertEquals("token-101", free.getString("authToken"));
            assertEquals("en", free.getString("locale"));
            assertEquals(28.47, free.getJSONObject("point").getDouble("longitude"), 0);
            assertEquals(49.23, free.getJSONObject("point").getDouble("latitude"), 0);
            // With no current order, none of the trip fields may be present.
            assertFalse(free.has("orderId") || free.has("stayTime") || free.has("routeLength"));

            Order order = new Order();
            order.orderId = 6001;
            // The order is set on the service; the sender's next tick must pick it up.
            service.setCurrentOrder(order);
            JSONObject busy = keepAlive(sender, server);
            // The message id grows by one per packet sent.
            assertEquals(free.getInt("id") + 1, busy.getInt("id"));
            assertEquals(6001, busy.getLong("orderId"));
            assertEquals(95, busy.getLong("stayTime"));
            assertEquals(3.5, busy.getDouble("routeLength"), 0);
            // Closed explicitly because the try-with-resources covers only the server socket.
            sender.connection.socket.close();
        }
    }

    /** One tick of the sender (the first runs at once), as the server receives it. */
    private static JSONObject keepAlive(CoordinatesSender sender, DatagramSocket server) throws Exception {
        // Each call restarts the sender with init and stops it after one packet is received, so
        // successive calls yield consecutive packets.
        sender.init();
        DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
        server.receive(p);
        sender.stopSending();
        // The datagram is trimmed to its received length before decompressing and parsing.
        return new JSONObject(GzipUtils.decompress(Arrays.copyOf(p.getData(), p.getLength())));
    }
}
