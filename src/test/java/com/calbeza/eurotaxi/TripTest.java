/*
 * Robolectric tests of the current order: a long scenario on the trip screen, the order screen's
 * rules against a recording REST proxy, duration formatting, and TaxiService's choice of the
 * current order. Fields main and h hold the first test's activity and harness for the instance
 * helpers. These read or wait on text, click, register a fake navigator app for an intent, wait
 * for the prompt popup to show one of given texts, and book an order over REST to make it current.
 * The first test also runs a local HTTP server, reached through the JVM proxy properties, that
 * answers geocoding queries with fixed coordinates and records the decoded query. Later tests swap
 * ServerApi for a proxy that records each call's arguments by method name.
 */
package com.calbeza.eurotaxi;

import static org.junit.Assert.*;
import static com.calbeza.eurotaxi.model.OrderStatus.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.*;
import android.content.pm.*;
import android.location.*;
import android.net.Uri;
import android.view.View;
import android.widget.*;

import com.calbeza.eurotaxi.connector.*;
import com.calbeza.eurotaxi.connector.messages.*;
import com.calbeza.eurotaxi.counter.*;
import com.calbeza.eurotaxi.model.*;
import com.calbeza.eurotaxi.service.*;
import com.calbeza.taxi838.R;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.*;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.*;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** Driving the current order, and its rules. The login flow runs first (name order): the app's singletons keep the first test's application. */
@RunWith(AppTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TripTest {
    MainActivity_ main;
    AppHarness h;

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    boolean waitText(int id, String regex) {
        // Waits up to 5 s for the view to exist and its whole text to match the regex (matches,
        // not find).
        return AppHarness.waitFor(() -> main.findViewById(id) != null && text(id).matches(regex), 5000);
    }

    void click(int id) {
        main.findViewById(id).performClick();
    }

    void handler(Intent i) {
        // A ResolveInfo registered for the intent lets the package manager report an activity that
        // handles it; any activity name does.
        ResolveInfo r = new ResolveInfo();
        r.activityInfo = new ActivityInfo();
        r.activityInfo.packageName = i.getPackage();
        r.activityInfo.name = "Nav";
        shadowOf(h.app.getPackageManager()).addResolveInfoForIntent(i, r);
    }

    boolean prompt(String... texts) {
        // promptPopup is read once; popupView is checked in the loop since it is null until the
        // popup shows.
        OverlayPopup p = ContextNotificationHelper.getInstance(h.app).promptPopup;
        return AppHarness.waitFor(() -> p.popupView != null && Arrays.asList(texts).contains(
                ((TextView) p.popupView.findViewById(R.id.messageTextView)).getText().toString()), 5000);
    }

    /** Books a free order over REST (as the swipe does); the main screen takes it as the current order. */
    void makeCurrent(long id) {
        // The booking answer must be non-null; updateCurrentOrder then has the main screen take
        // the order, and the wait checks its id is shown.
        assertNotNull(AppServerConnection.getInstance(h.app).serverApi.bookOrder(id));
        main.updateCurrentOrder();
        assertTrue(waitText(R.id.orderIdTextView, ".*#" + id));
    }

    @Test
    public void aDrivesTheCurrentOrder() throws Exception {
        h = AppHarness.start();
        String[] geocoded = new String[1];
        // Port 0 lets the system pick a free port, read later from getAddress().
        HttpServer maps = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        maps.createContext("/", ex -> {
            // Keeps the decoded query string for the assertion on the geocoding request.
            geocoded[0] = URLDecoder.decode(ex.getRequestURI().getRawQuery(), "UTF-8");
            // A fixed result, lat 49.24 and lng 28.49, that must reappear as the navigator
            // intent's extras.
            byte[] b = "{\"results\":[{\"geometry\":{\"location\":{\"lat\":49.24,\"lng\":28.49}}}]}".getBytes();
            ex.getResponseHeaders().set("Content-Type", "application/json");
            // The content length is sent up front from the byte array.
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        maps.start();
        try {
            main = h.logIn("105", "5555");   // order 6002, no price, due in 7 minutes
            // Overlays are allowed and media gets a stub info provider, so popups can be drawn and
            // sounds played in the test.
            ShadowSettings.setCanDrawOverlays(true);
            ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
            main.goToTab(1);
            assertTrue(waitText(R.id.orderIdTextView, ".*#6002"));
            // m:ss from 1:00 to 7:59, matching an order due in 7 minutes.
            assertTrue(waitText(R.id.timer_text_view, "[1-7]:[0-5]\\d"));   // the countdown
            OrderFragment f = main.orderFragment;

            assertTrue(h.server.awaitOnline("105", 15000));
            h.server.pushOrderUpdate(6002, "{\"comment\":\"gate 3\"}");
            // Updating the comment raises the updated prompt and keeps 6002 as the current order.
            assertTrue(prompt(h.app.getString(R.string.current_order_was_updated)));
            assertTrue(text(R.id.orderIdTextView).endsWith("#6002"));

            // the office tab takes the trip page's view away; timer ticks, an update and the way back keep working
            main.viewPager.setCurrentItem(3, false);
            assertTrue(AppHarness.waitFor(() -> f.getView() == null, 5000));
            h.server.pushOrderUpdate(6002, "{\"comment\":\"gate 4\"}");
            // 1.5 s of timer ticks and the update pass while the fragment has no view.
            AppHarness.idle(1500);
            main.tabLayout.getTabAt(1).select();
            assertTrue(waitText(R.id.timer_text_view, "[1-7]:[0-5]\\d"));

            click(R.id.onPlace);
            assertTrue(AppHarness.waitFor(() -> f.order.status == ARRIVED, 5000));
            assertTrue(h.server.order(6002).contains("\"status\":\"arrived\""));
            // The waiting timer starts near zero, so it reads 0:00 to 0:09.
            assertTrue(waitText(R.id.timer_text_view, "0:0\\d"));   // the waiting timer

            click(R.id.phoneTextView);
            Intent call = AppHarness.nextStarted(main);
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals("tel:+380506667788", call.getDataString());

            ListView route = (ListView) main.findViewById(R.id.routeListView);
            // Spaces in the address become '+' in the navigation query.
            String google = "google.navigation:q=City+Hospital+1,+Vinnytsia+Ukraine";
            handler(new Intent(Intent.ACTION_VIEW, Uri.parse(google)).setPackage("com.google.android.apps.maps"));
            // With a Google maps handler registered, route item 0 opens a google.navigation
            // intent.
            route.performItemClick(null, 0, 0);
            assertEquals(google, AppHarness.nextStarted(main).getDataString());

            // With Google navigation off, route item 1 goes to Yandex, which gets coordinates and
            // so needs a geocoding request.
            new AppPreferences2(h.app).newEditor().useGoogleNavSetting().put(false).apply();
            handler(new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP").setPackage("ru.yandex.yandexnavi"));
            // Plain HTTP requests go through this proxy, so the geocoder's host is answered by the
            // local server; finally clears both properties.
            System.setProperty("http.proxyHost", "127.0.0.1");   // the geocoder's host answered locally
            System.setProperty("http.proxyPort", String.valueOf(maps.getAddress().getPort()));
            Intent[] nav = new Intent[1];
            try {
                route.performItemClick(null, 1, 1);
                // peek, not get, leaves the intent queued; the wait ends once a started intent
                // targets the Yandex package.
                assertTrue(AppHarness.waitFor(() -> (nav[0] = shadowOf(main).peekNextStartedActivity()) != null
                        && "ru.yandex.yandexnavi".equals(nav[0].getPackage()), 5000));
            } finally {
                System.clearProperty("http.proxyHost");
                System.clearProperty("http.proxyPort");
            }
            // The query carries route point 1's address and sensor=true.
            assertEquals("address=Vyshenka St 40, Vinnytsia Ukraine&sensor=true", geocoded[0]);
            assertEquals(49.24, nav[0].getDoubleExtra("lat_to", 0), 0);
            assertEquals(28.49, nav[0].getDoubleExtra("lon_to", 0), 0);

            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(49.2331);
            l.setLongitude(28.4682);
            l.setAccuracy(10);
            l.setTime(System.currentTimeMillis());
            // A simulated GPS fix whose coordinates the SOS must report.
            shadowOf((LocationManager) h.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
            main.findViewById(R.id.logo_on_trip_screen).performLongClick();   // SOS
            assertTrue(AppHarness.waitFor(() -> h.server.sosCount() == 1, 5000));
            assertTrue(h.server.lastSos().contains("\"longitude\":28.4682,\"latitude\":49.2331"));

            click(R.id.startTripAfterLanding);   // no price, counter on: the taximeter
            assertTrue(AppHarness.waitFor(() -> f.order.status == COUNTER_ON, 5000));
            assertTrue(h.server.order(6002).contains("\"status\":\"landed\""));

            // The trip count is read before finishing so the rise by one can be checked.
            int trips = h.server.tripCount("105");
            click(R.id.finishTripInCounter);
            assertTrue(AppHarness.waitFor(() -> h.server.tripCount("105") == trips + 1, 5000));
            assertTrue(AppHarness.waitFor(() -> main.findViewById(R.id.hideOrder).isShown(), 3000));
            click(R.id.hideOrder);

            // the server cancels the current order. The main screen listens before the service and
            // clears the order first, so the service names the order (see the report).
            makeCurrent(5001);
            // Either the generic or the named cancellation text is accepted in the prompt.
            h.server.pushOrderUpdate(5001, "{\"status\":\"cancelled\"}");
            assertTrue(prompt(h.app.getString(R.string.current_order_was_cancelled), h.app.getString(R.string.order)
                    + " Soborna St 23 - Railway Station " + h.app.getString(R.string.was_cancelled)));
            // the prompt shown over the last one still follows rotation
            assertTrue(shadowOf(h.app).getReceiversForIntent(new Intent(Intent.ACTION_CONFIGURATION_CHANGED))
                    .contains(ContextNotificationHelper.getInstance(h.app).promptPopup.configReceiver));
            String none = h.app.getString(R.string.order_is_absent);
            assertTrue(waitText(R.id.orderIdTextView, none));
            // A notification with id 5001 remains for the cancelled order.
            assertNotNull(shadowOf((NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5001));

            makeCurrent(5002);
            // Cancel shows the reasons and the police reason sends the cancellation; the server
            // then has no order 5002.
            click(R.id.cancelOrder);
            click(R.id.canceledByPolice);
            assertTrue(AppHarness.waitFor(() -> h.server.order(5002) == null, 5000));
            assertTrue(prompt(h.app.getString(R.string.successful_cancellation)));
            assertTrue(waitText(R.id.orderIdTextView, none));

            makeCurrent(5003);   // the main screen opened afresh (no saved state) keeps the service's trip
            Order trip = h.service.getCurrentOrder();
            // The fresh MainActivity_ must not replace the service's order object, hence
            // assertSame on identity.
            Robolectric.buildActivity(MainActivity_.class).setup();
            assertSame(trip, h.service.getCurrentOrder());
        } finally {
            // The maps server stops first, with no delay, then the harness.
            maps.stop(0);
            h.stop();
        }
    }

    /**
     * Test order 7 with status CONFIRMED; a null cost means no price.
     */
    static Order order(String cost) {
        Order o = new Order();
        o.orderId = 7;
        o.status = CONFIRMED;
        o.cost = cost == null ? null : new BigDecimal(cost);
        return o;
    }

    static Object[] await(Map<String, Object[]> calls, String name) {
        // Waits up to 3 s for the call, then removes it so a repeat call is seen afresh.
        assertTrue(name, AppHarness.waitFor(() -> calls.containsKey(name), 3000));
        return calls.remove(name);
    }

    @Test
    public void orderScreenRules() {
        AppConfig.host = "127.0.0.1";
        // No harness runs here; every REST call below is answered by the recording proxy.
        ServerConnection server = AppServerConnection.getInstance(RuntimeEnvironment.getApplication());
        ServerApi real = server.serverApi;
        Map<String, Object[]> calls = new ConcurrentHashMap<>();   // REST calls: name -> arguments; all answer null
        server.serverApi = (ServerApi) Proxy.newProxyInstance(ServerApi.class.getClassLoader(), new Class[]{ServerApi.class},
                (p, m, a) -> { calls.put(m.getName(), a == null ? new Object[0] : a); return null; });
        try {
            // The fragment tagged "order" in OrderDetailsActivity_ is the TripFragment_ under
            // test.
            TripFragment_ f = (TripFragment_) Robolectric.buildActivity(OrderDetailsActivity_.class, OrderDetailsActivity_
                    .intent(RuntimeEnvironment.getApplication()).order(order(null)).get()).setup().get().getFragmentManager().findFragmentByTag("order");
            // refresh: views shown per status, one char per id
            int[] ids = {R.id.orderDescription, R.id.orderBooking, R.id.preorderBooking, R.id.orderDrivingToPassenger,
                    R.id.orderPassengerLanding, R.id.waitingTime, R.id.timer_text_view, R.id.orderPassengerTrip,
                    R.id.orderCancellation, R.id.time_choosing_layout, R.id.counter_layout, R.id.counter_info};
            // One digit per id in ids order, e.g. ARRIVED's "100011100000" shows the description,
            // passenger landing, waiting time and timer.
            String[] shown = {"110000000000", "110000000000", "101000000000", "100100100000", "100011100000", "100000010000",
                    "100000001000", "100000001000", "000000000100", "000000000011", "000000000011", "000000000011", "100000000000"};
            OrderStatus[] st = {null, ACCEPTED, ACCEPTED_FOR_PREORDERS, CONFIRMED, ARRIVED, LANDED, INTENDED_TO_CANCEL,
                    UNCHANGED_STATUS, CUSTOM_TIME_CHOOSING, COUNTER_ON, COUNTER_OFF, COUNTER_ORDER_FINISHED, NO_ORDER};
            for (int i = 0; i < st.length; i++) {
                f.order.status = st[i];
                f.refresh();
                StringBuilder b = new StringBuilder();
                for (int id : ids) b.append(f.findViewById(id).getVisibility() == View.VISIBLE ? '1' : '0');
                // The status name labels a failing row.
                assertEquals(String.valueOf(st[i]), shown[i], b.toString());
            }

            // the four cancel buttons, in the order of CancelReason
            int[] buttons = {R.id.canceledBecauseOfBreaking, R.id.canceledByOtherReason, R.id.canceledByPolice, R.id.canceledByUser};
            f.order.status = INTENDED_TO_CANCEL;
            f.refresh();
            for (int i = 0; i < 4; i++) {
                f.findViewById(buttons[i]).performClick();
                // The cancel message is the cancelOrder call's second argument.
                assertEquals(CancelReason.values()[i], ((CancelOrderMessage) await(calls, "cancelOrder")[1]).reason);
            }

            // finish: a nonzero order price, else the taximeter (87.6), rounded; no order: the taximeter's order id
            Option tariff = new Option();
            // Taximeter start price 87.6, which rounds to 88.
            tariff.startPrice = new BigDecimal("87.6");
            f.counterTracker.applyTariff(tariff);
            AppHarness.idle(100);
            // Each case is {order cost, expected id, expected cost}: 70.4 rounds to 70; a zero or
            // null cost uses the taximeter's 88 with order 7; "" passes no order, so the
            // taximeter's id 9 is sent.
            Object[][] cases = {{"70.4", 7L, 70.0}, {"0", 7L, 88.0}, {null, 7L, 88.0}, {"", 9L, 88.0}};
            for (Object[] c : cases) {
                // The taximeter's id is set to 9 each time so the no-order case differs from order
                // 7.
                f.counterTracker.setOrderId(9L);
                f.finishTrip("".equals(c[0]) ? null : order((String) c[0]));
                Object[] a = await(calls, "finishTrip");
                assertEquals(c[1], a[0]);
                // Exact comparison holds because the rounded costs are whole numbers.
                assertEquals((double) c[2], ((TripFinishingMessage) a[1]).cost, 0);
            }

            // start trip: a price -> LANDED; no answer -> unchanged; no price (counter on) -> the taximeter
            Object[][] starts = {{"70", new DummyResponse(), LANDED}, {null, null, LANDED}, {null, new DummyResponse(), COUNTER_ON}};
            for (Object[] c : starts) {
                f.order.cost = c[0] == null ? null : new BigDecimal((String) c[0]);
                f.onStartTripResponse((DummyResponse) c[1]);
                AppHarness.idle(300);
                assertEquals(c[2], f.order.status);
            }
        } finally {
            // The real API goes back even on failure, since the connection singleton outlives the
            // test.
            server.serverApi = real;
        }
    }

    @Test
    public void formatDuration() throws Exception {
        // formatDuration is private, so reflection calls it on a fresh fragment.
        Method m = OrderFragment.class.getDeclaredMethod("formatDuration", long.class);
        m.setAccessible(true);
        // Up to an hour it writes m:ss, so 3600 s is "60:00"; above that hh:mm:ss, e.g. 93725 s =
        // 26 h 2 min 5 s gives "26:02:05".
        String[] out = {"0:00", "2:05", "60:00", "01:00:01", "26:02:05"};
        long[] in = {0, 125, 3600, 3601, 93725};
        for (int i = 0; i < in.length; i++) assertEquals(out[i], m.invoke(new OrderFragment(), in[i]));
    }

    static BasicOrderMessage msg(long id, String status, Integer minutes, String cost) {
        BasicOrderMessage m = new BasicOrderMessage();
        m.orderId = id;
        m.status = status;
        // minutes counts from now and may be negative; null gives no arrival time.
        m.arrivalTime = minutes == null ? null : new Date(System.currentTimeMillis() + minutes * 60000L);
        m.cost = cost == null ? null : new BigDecimal(cost);
        return m;
    }

    static long select(TaxiService s, BasicOrderMessage... m) throws InterruptedException {
        // Joined at once, so the selection is done before the current order is read.
        Thread t = new Thread(() -> s.selectCurrentOrder(m));   // the app calls it in the background
        t.start();
        t.join();
        return s.getCurrentOrder().orderId;
    }

    @Test
    public void selectCurrentOrderTakesTheSoonestWithinTenMinutes() throws Exception {
        // The service is built but not started; its counter is replaced to record which order
        // starts the taximeter.
        TaxiService s = Robolectric.buildService(BackgroundService_.class).get();
        long[] started = {0};
        s.orderCounter = new TaxiCounter() {
            @Override
            public void startForOrder(long id) { started[0] = id; }
        };
        // A null entry is passed over; order 1 has no time, and of 2 (9 min) and 3 (5 min) the
        // sooner wins and becomes CONFIRMED.
        assertEquals(3, select(s, null, msg(1, "accepted", null, "5"), msg(2, "accepted", 9, "5"), msg(3, "accepted", 5, "5")));
        assertEquals(CONFIRMED, s.getCurrentOrder().status);
        // an order under way wins over a sooner one before it; over ten minutes ahead, or none: no change
        assertEquals(5, select(s, msg(4, "accepted", 2, "5"), msg(5, "arrived", 8, "5")));
        assertEquals(5, select(s, msg(6, "accepted", 11, "5"), msg(7, "accepted", null, "5")));
        assertEquals(5, select(s));
        // None of the priced orders started the taximeter.
        assertEquals(0, started[0]);
        // a taximeter trip (landed, no price, counter on) becomes current and its counter starts
        assertEquals(8, select(s, msg(8, "landed", -20, null)));
        assertEquals(COUNTER_ON, s.getCurrentOrder().status);
        assertEquals(8, started[0]);
    }
}
