/*
 * Tests the taximeter from end to end down to its arithmetic. The first test drives the whole app
 * through AppHarness: it logs in, simulates GPS fixes and starts the counter from the trip tab. It
 * then checks fares on screen, switches tariff through a server keep-alive, rebuilds the singleton
 * counter to show the stored totals resume, and finishes the trip. costRules runs TaxiCounter
 * directly with a fixed tariff and hand-fed locations. The remaining tests check TripTracker's
 * accuracy and speed filter, one Kalman filter step worked by hand, and the
 * geographic-to-cartesian conversion. loc varies only latitude, so every step is a north–south
 * distance.
 */
package com.calbeza.eurotaxi.counter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.calbeza.eurotaxi.AppHarness;
import com.calbeza.eurotaxi.AppPreferences;
import com.calbeza.eurotaxi.AppPreferences2;
import com.calbeza.eurotaxi.AppTestRunner;
import com.calbeza.eurotaxi.MainActivity_;
import com.calbeza.eurotaxi.connector.AppServerConnection;
import com.calbeza.eurotaxi.model.Spending;
import com.calbeza.taxi838.R;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class TaximeterTest {
    static final double LAT = 49.2331, LON = 28.4682, STEP = 0.0018; // STEP of latitude: 200.2 m
    /**
     * Fixed epoch base in milliseconds, so fix times and the speeds derived from them are
     * deterministic.
     */
    static final long T0 = 1_700_000_000_000L;

    static Location loc(double lat, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(LON);
        // An accuracy of 10 m stays inside the 50 m limit that
        // tripTrackerAccuracyAndSpeedThreshold shows.
        l.setAccuracy(10);
        l.setTime(time);
        return l;
    }

    /**
     * Reads the displayed text of a TextView under root.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Trip tab without order -> start counter, fixes, pushed tariff, restart, finish. */
    @Test
    public void taximeterCountsPushedTariffSurvivesRestartAndFinishes() throws Exception {
        AppHarness h = AppHarness.start();
        try {
            MainActivity_ main = h.logIn("101", "1111");
            LocationManager lm = (LocationManager) h.app.getSystemService(Context.LOCATION_SERVICE);
            // The first fix is given before the tab opens, so the counter has a position when it
            // starts.
            shadowOf(lm).simulateLocation(loc(LAT, T0));
            main.goToTab(1);
            View trip = main.orderFragment.getView();
            // Lets the fragment settle before its button is clicked.
            AppHarness.idle(300);
            trip.findViewById(R.id.startCounter).performClick();
            AppTaxiCounter c = AppTaxiCounter.getInstance(h.app);
            // The tariff is chosen by the place of the current fix.
            assertTrue(AppHarness.waitFor(() -> "City".equals(c.getTariffName()), 5000)); // tariff of the place
            long orderId = c.orderId;
            // Starting the counter without an order creates one on the server, accepted for this
            // driver.
            assertTrue(h.server.acceptedOrderIds("101").contains(orderId));
            // 200 m in 10 s (72 km/h): distance at 8/km; then 60 s standing: waiting at 20 per 10 min
            shadowOf(lm).simulateLocation(loc(LAT + STEP, T0 + 10000));
            // Above 0.2 km, because STEP is 200.2 m.
            assertTrue(AppHarness.waitFor(() -> c.getRouteLength() > 0.2, 3000));
            shadowOf(lm).simulateLocation(loc(LAT + STEP, T0 + 70000));
            assertTrue(AppHarness.waitFor(() -> text(trip, R.id.counterTextView).equals("33.60"), 4000)); // 30 + 1.60 + 2.00
            assertEquals("0.20 " + h.app.getString(R.string.km), text(trip, R.id.distanceTextView));
            assertEquals("1.60 " + h.app.getString(R.string.currency_name), text(trip, R.id.distancePrice));

            // The keep-alive can only be pushed once the driver is online.
            assertTrue(h.server.awaitOnline("101", 15000));
            assertTrue(h.server.pushKeepAlive("101", "Suburb")); // 10/km x 1.2, start 40, min 60
            assertTrue(AppHarness.waitFor(() -> "Suburb".equals(c.getTariffName()), 3000));
            // The new per-km price is 10 × 1.2 = 12.
            assertEquals(0, c.getPricePerKm().compareTo(new BigDecimal("12")));
            assertEquals(1.60, c.getDistanceCost().doubleValue(), 0.01); // earned, kept
            // Total minus distance and waiting leaves the start price, still 30 rather than
            // Suburb's 40.
            assertEquals(0, c.getTotalCost().subtract(c.getDistanceCost()).subtract(c.getWaitingCost()).compareTo(new BigDecimal("30"))); // start price kept
            shadowOf(lm).simulateLocation(loc(LAT + 2 * STEP, T0 + 80000));
            // The next 200 m at 12 per km adds 2.40, so 1.60 + 2.40 = 4.00.
            assertTrue(AppHarness.waitFor(() -> Math.abs(c.getDistanceCost().doubleValue() - 4.00) < 0.01, 3000));

            // restart: a new counter resumes the stored totals of the same order
            AppPreferences2 stored = new AppPreferences2(h.app);
            // Waits until storage holds at least the 4.00 reached above before the counter is
            // rebuilt.
            assertTrue(AppHarness.waitFor(() -> stored.getTotalPrice().get() > 3.99, 3000));
            // The counter goes partially on, then the singleton is cleared by reflection, so
            // getInstance must build a fresh counter that reloads from storage.
            c.setPartiallyOn();
            Field instance = AppTaxiCounter.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            AppTaxiCounter again = AppTaxiCounter.getInstance(h.app);
            assertTrue(AppHarness.waitFor(() -> again.getTariffName() != null, 5000));
            // The rebuilt counter resumes the same order, route and distance cost.
            assertEquals(orderId, again.orderId.longValue());
            assertEquals(c.getRouteLength(), again.getRouteLength(), 1e-4);
            assertEquals(4.00, again.getDistanceCost().doubleValue(), 0.01);
            again.setPartiallyOn();

            // finish: total 30 + 4.00 + 2.40 is under the minimum 60, so 60 is sent and shown
            trip.findViewById(R.id.finishTripInCounter).performClick();
            // Finishing removes the order from the server.
            assertTrue(AppHarness.waitFor(() -> h.server.order(orderId) == null, 5000));
            assertTrue(AppHarness.waitFor(() -> text(trip, R.id.counterTextView).equals("60.00"), 3000));
            // After finishing, the hideOrder control is shown.
            assertEquals(View.VISIBLE, trip.findViewById(R.id.hideOrder).getVisibility());
            // Today's spendings, formatted as yyyy-MM-dd; the last entry must be the 60 charged.
            Spending[] day = AppServerConnection.getInstance(h.app).serverApi.getSpendings(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            assertEquals(60.0, day[day.length - 1].sum, 0.001);
        } finally {
            h.stop();
        }
    }

    /** Distance above the staying speed, waiting below it, start price, minimum only when partially on, pushed prices. */
    @Test
    public void costRules() {
        Context app = RuntimeEnvironment.getApplication();
        Option tariff = new Option();
        tariff.priceForKm = new BigDecimal("8");
        tariff.priceForWaiting = new BigDecimal("20");
        // A multiplier of 1.5 makes the effective prices 12 per km and 30 per 10 min, that is 3
        // per minute.
        tariff.multiplier = new BigDecimal("1.5");
        tariff.startPrice = new BigDecimal("30");
        tariff.minPrice = new BigDecimal("50");
        Location[] now = {loc(LAT, T0)};
        // loadTariff applies the in-memory tariff and startTimer does nothing, so only the
        // explicit processLocation calls advance the meter.
        TaxiCounter t = new TaxiCounter() {
            @Override void loadTariff() { applyTariff(tariff); }
            @Override public void startTimer() { }
        };
        t.counterStorage = new AppPreferences2(app);
        t.coordinateSettings = AppPreferences.getInstance(app); // staying speed 5 km/h
        t.coordinateProcessor = new TripTracker();
        t.coordinateProcessor.config = t.coordinateSettings;
        t.locationProvider = new LocationTracker() {
            // Returns whatever now[0] holds, so the test sets each fix and its time by hand.
            @Override public Location getRecentLocation() { return now[0]; }
        };
        t.orderId = 7L;
        t.turnOn();
        // The first fix only sets the starting point.
        t.processLocation();
        now[0] = loc(LAT + STEP, T0 + 100000); // 200 m in 100 s = 7.2 km/h: distance
        t.processLocation();
        now[0] = loc(LAT + STEP + 0.0001, T0 + 200000); // 11 m in 100 s = 0.4 km/h: waiting
        t.processLocation();
        // Only the moving step counts, 200.2 m = 0.2002 km.
        assertEquals(0.2002, t.getRouteLength(), 1e-4);
        // 0.2002 × 12 ≈ 2.40.
        assertEquals(0.2002 * 12, t.getDistanceCost().doubleValue(), 1e-3);
        // The second 100 s step falls below the staying speed and counts as waiting.
        assertEquals(100, t.getWaitingSeconds());
        assertEquals(0, t.getWaitingCost().compareTo(new BigDecimal("5.01"))); // 1.67 min x 3 per min
        assertEquals(37.41, t.getTotalCost().doubleValue(), 1e-2); // ON: under the minimum, not raised
        t.setPartiallyOn();
        // Partially on, the 37.41 is raised to the minimum of 50.
        assertEquals(0, t.getTotalCost().compareTo(new BigDecimal("50")));
        tariff.minPrice = new BigDecimal("20");
        // With the minimum lowered to 20, the total is back to the unraised 37.41.
        t.updateTariff(tariff, false);
        assertEquals(37.41, t.getTotalCost().doubleValue(), 1e-2);
        tariff.priceForWaiting = new BigDecimal("40"); // pushed new price: the waiting so far stays at 3 per min
        t.updateTariff(tariff, false);
        assertEquals(0, t.getWaitingCost().compareTo(new BigDecimal("5.01")));
        assertTrue(t.getTotalTime() >= 100);

        t.turnOff(); // switched on with no fix: the distance counts from the first fix after
        now[0] = null;
        t.turnOn();
        now[0] = loc(LAT, T0 + 300000);
        // This fix is the new starting point, since there was no fix at turn-on.
        t.processLocation();
        now[0] = loc(LAT + STEP, T0 + 400000);
        t.processLocation();
        assertEquals(0.2002, t.getRouteLength(), 1e-4);
    }

    /** Fixes worse than the allowed accuracy are dropped; filtered speed decides staying or moving. */
    @Test
    public void tripTrackerAccuracyAndSpeedThreshold() throws Exception {
        TripTracker tracker = new TripTracker();
        tracker.config = AppPreferences.getInstance(RuntimeEnvironment.getApplication()); // 50 m, 5
        // Accuracy 51 m is over the 50 m limit and rejected, while exactly 50 m passes, so the
        // bound is inclusive.
        assertFalse(tracker.addPoint(new GeographicalPoint3D(LON, LAT, 0, 51, 0)));
        assertTrue(tracker.addPoint(new GeographicalPoint3D(LON, LAT, 0, 50, 0)));
        // Same spot 1 s later gives zero speed, so nothing is added.
        assertTrue(tracker.addPoint(new GeographicalPoint3D(LON, LAT, 0, 5, 1)));
        assertEquals(0, field(tracker, "totalDistance"), 1e-9); // standing still: nothing counted
        // 200 m in 1 s counts, but only the filtered step, so more than 50 m is asserted rather
        // than 200 m.
        assertTrue(tracker.addPoint(new GeographicalPoint3D(LON, LAT + STEP, 0, 5, 2)));
        assertTrue(field(tracker, "totalDistance") > 50); // fast: the (filtered) step is counted
        // Nothing is left pending after a moving step.
        assertEquals(0, field(tracker, "pendingDistance"), 1e-9);
        // STEP / 10 ≈ 20.02 m over 0.5 s is 40.03 m/s × 3.6 = 144.1, so speedBetween returns km/h.
        assertEquals(144.1, tracker.speedBetween(loc(LAT, T0), loc(LAT + STEP / 10, T0 + 500)), 0.1); // 20 m in 0.5 s
    }

    /**
     * Reads a private double field of TripTracker by reflection.
     */
    static double field(Object o, String name) throws Exception {
        Field f = TripTracker.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getDouble(o);
    }

    /** One predict/update step of a constant-velocity filter, worked out by hand. */
    @Test
    public void kalmanFilterKnownStep() {
        // The state starts at position 0 and velocity 1 with identity covariance. There is no
        // control input and no process noise, and both the observation and its noise are identity.
        KalmanFilter k = new KalmanFilter();
        k.setState(new LinearAlgebra.Matrix(new double[][]{{0}, {1}}));
        k.setCovariance(LinearAlgebra.Matrix.identity(2, 2));
        k.setTransitionMatrix(new LinearAlgebra.Matrix(new double[][]{{1, 1}, {0, 1}}));
        k.setControlMatrix(new LinearAlgebra.Matrix(new double[][]{{0}, {0}}));
        k.setControlInput(new LinearAlgebra.Matrix(new double[][]{{0}}));
        k.setProcessNoise(new LinearAlgebra.Matrix(new double[2][2]));
        k.setObservationMatrix(LinearAlgebra.Matrix.identity(2, 2));
        k.setMeasurementCovariance(LinearAlgebra.Matrix.identity(2, 2));
        // Predict: x = F·x = [1, 1] and P = F·I·Fᵀ = [[2, 1], [1, 1]].
        k.predict();
        // Update with z = [2, 1]: the innovation is [1, 0] and S = P + I = [[3, 1], [1, 2]] with
        // determinant 5. The gain is K = P·S⁻¹ = [[0.6, 0.2], [0.2, 0.4]], so x = [1.6, 1.2] and
        // (I − K)·P gives the covariance below.
        k.update(new LinearAlgebra.Matrix(new double[][]{{2}, {1}}));
        assertEquals(1.6, k.state.get(0, 0), 1e-9);
        assertEquals(1.2, k.state.get(1, 0), 1e-9);
        double[][] p = {{0.6, 0.2}, {0.2, 0.4}};
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 2; j++)
                assertEquals(p[i][j], k.covariance.get(i, j), 1e-9);
    }

    @Test
    public void geographicalToCartesian() {
        // Earth radius in metres used by the conversion.
        double r = 6371302;
        CartesianPoint3D a = new GeographicalPoint3D(0, 0, 0, 0, 0).toCartesianPoint3D();
        // Longitude 90 on the equator maps to the y axis, and the north pole maps to z.
        CartesianPoint3D b = new GeographicalPoint3D(90, 0, 0, 0, 0).toCartesianPoint3D();
        CartesianPoint3D n = new GeographicalPoint3D(0, 90, 0, 0, 0).toCartesianPoint3D();
        assertArrayEquals(new double[]{r, 0, 0}, new double[]{a.cartesianX, a.cartesianY, a.cartesianZ}, 1e-6);
        assertArrayEquals(new double[]{0, r, 0}, new double[]{b.cartesianX, b.cartesianY, b.cartesianZ}, 1e-6);
        assertArrayEquals(new double[]{0, 0, r}, new double[]{n.cartesianX, n.cartesianY, n.cartesianZ}, 1e-6);
        // A point built from a Location keeps its time.
        GeographicalPoint3D p = new GeographicalPoint3D(loc(LAT, T0));
        assertEquals(T0, p.time, 0);
        // The straight-line distance between fixes one STEP apart is 200.16 m.
        assertEquals(200.16, p.toCartesianPoint3D().distanceTo(new GeographicalPoint3D(loc(LAT + STEP, T0)).toCartesianPoint3D()), 0.01);
    }
}
