/*
 * Taximeter that prices a trip from location fixes. startForOrder sets the order id, listens for
 * connector messages and turns the counter on. turnOn loads a tariff, preferring one for the
 * current position. applyTariff sets the prices, resumes totals saved for the same order and
 * starts a one-second timer. Each tick, processLocation feeds the newest fix to the trip tracker,
 * saves the totals and splits the new leg into charged distance or waiting seconds by speed.
 * Keep-alive messages can carry a new tariff. The ON/PARTIALLY_ON/OFF state is kept in
 * preferences, and getTotalCost reads it to apply the minimum price.
 */
package com.calbeza.eurotaxi.counter;

import android.content.Context;
import android.location.Location;
import android.widget.Toast;

import com.calbeza.eurotaxi.AppConfig;
import com.calbeza.eurotaxi.AppPreferences2;
import com.calbeza.eurotaxi.Preferences;
import com.calbeza.eurotaxi.connector.ServerConnection;
import com.calbeza.eurotaxi.connector.UdpConnector;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.connector.messages.ReceiveKeepAliveMessage;
import com.calbeza.eurotaxi.connector.messages.RemoveOrderMessage;
import com.calbeza.eurotaxi.connector.messages.UpdateOrderMessage;
import com.calbeza.eurotaxi.utils.Logger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class TaxiCounter implements UdpConnector.MessageListener {
    private static final String TAG = TaxiCounter.class.getCanonicalName();
    /**
     * Seconds spent below the staying-speed limit since the last tariff change; getWaitingCost
     * prices them at the current per-minute rate.
     */
    public long waitingSeconds = 0;
    /**
     * Read by getTotalTime as milliseconds.
     */
    public double waitingTime;
    /**
     * Grows by 1000 on each tick whose point the trip tracker rejects, and goes back to 0 when a
     * point is accepted or the warning is shown.
     */
    int noUpdateMillis = 0;
    String unknownLocationMessage;
    Context context;
    LocationTracker locationProvider;
    ServerConnection tariffSource;
    TripTracker coordinateProcessor;
    AppPreferences2 counterStorage;
    AppConfig appConfig;
    Preferences coordinateSettings;
    UdpConnector connector;
    private String tariffName;
    private String districtName;
    private Timer timer;
    private boolean timerTicked;
    private Location lastLocation;
    /**
     * Waiting cost frozen at earlier tariff rates when the prices changed mid-trip.
     */
    private BigDecimal waitingCost = new BigDecimal(0);
    private BigDecimal pricePerKm = new BigDecimal(0);
    private BigDecimal pricePerWaitingMinute = new BigDecimal(0);
    private BigDecimal startPrice = new BigDecimal(0);
    private BigDecimal minPrice = new BigDecimal(0);
    /**
     * Summed leg by leg at the price in force for each leg, so a price change does not reprice
     * distance already driven.
     */
    private BigDecimal distanceCost = new BigDecimal(0);
    private double routeLength = 0;
    /**
     * Distance of the most recent slow leg. Each slow leg replaces it, and the next fast leg adds
     * it to routeLength.
     */
    private double slowDistance = 0D;
    public Long orderId = null;

    public TaxiCounter() {
        routeLength = 0;
        if (coordinateProcessor != null) {
            coordinateProcessor.reset();
        }
    }

    /**
     * Resumes only for a stored positive order id; 0 (reset) and -1 (never written, or cleared
     * after a finish) mean no order.
     */
    void restoreState() {
        Long storedOrderId = counterStorage.getCounterOrderId().get();
        if (storedOrderId != null && storedOrderId > 0)
            startForOrder(storedOrderId);
    }

    public void resetCoordinates() {
        coordinateProcessor.reset();
    }

    private void setState(CounterState state) {
        counterStorage.getCounterState().put(state.ordinal());
    }

    /**
     * A stored value outside 0..2 makes the array lookup throw.
     */
    private CounterState getState() {
        int stateOrdinal = counterStorage.getCounterState().get();
        return CounterState.values()[stateOrdinal];
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
        // Registering makes onKeepAlive deliver pushed tariff changes to this counter.
        connector.addListener(this);
    }

    public void startForOrder(long orderId) {
        setOrderId(orderId);
        turnOn();
    }

    public void setPartiallyOn() {
        // Stopping the timer ends accrual but keeps the totals. PARTIALLY_ON then lets
        // getTotalCost apply the minimum price.
        stopTimer();
        setState(CounterState.PARTIALLY_ON);
    }

    public void turnOff() {
        stopTimer();
        Logger.info(TAG, "Counter was turned off");
        setState(CounterState.OFF);
        orderId = null;
        routeLength = 0;
        slowDistance = 0D;
        waitingSeconds = 0;
        waitingCost = BigDecimal.ZERO;
        waitingTime = 0.0;
        distanceCost = BigDecimal.ZERO;
        coordinateProcessor.reset();
        startPrice = BigDecimal.ZERO;
        minPrice = BigDecimal.ZERO;

        resetCoordinates();
    }

    public void turnOn() {
        Logger.info(TAG, "Counter was turned on");
        setState(CounterState.ON);

        // Distance is measured from the fix known at switch-on, else from the first fix after it.
        lastLocation = locationProvider.getRecentLocation();
        loadTariff();
    }

    /**
     * A tariff for the current position wins. Otherwise the order's own tariff is used. If both
     * are null, applyTariff leaves all prices at zero and starts no timer.
     */
    void loadTariff() {
        Option tariff = null;
        if (locationProvider.getRecentLocation() != null)
            tariff = tariffSource.serverApi.getOptionsAt(orderId, locationProvider.getRecentLocation().getLatitude(), locationProvider.getRecentLocation().getLongitude());
        if (tariff == null) {
            tariff = tariffSource.serverApi.getOption(orderId);
        }
        applyTariff(tariff);
    }

    public void applyTariff(Option tariff) {
        // Prices and waiting totals are cleared first, so a null tariff leaves a zero-price
        // counter.
        pricePerKm = new BigDecimal(0);
        pricePerWaitingMinute = new BigDecimal(0);
        minPrice = new BigDecimal(0);
        waitingTime = 0;
        waitingCost = BigDecimal.ZERO;

        if (tariff != null) {
            Logger.info(TAG, "Received tariff for order. orderId = " + orderId + ", tariff = " + tariff.toString());
            updateTariff(tariff, true);
            // Resume after a restart: totals saved for this same order are merged in. routeLength
            // takes the larger value, e.g. tariff 2.0 and stored 5.3 give 5.3, while distanceCost
            // is replaced by the stored total price.
            if (counterStorage.getCounterOrderId().exists()) {
                long prevOrderId = counterStorage.getCounterOrderId().get();
                if (orderId != null && prevOrderId == orderId.longValue()) {
                    System.out.println(111);
                    waitingTime = Math.max(waitingTime, counterStorage.getTotalWaitingTime().get());
                    routeLength = Math.max(routeLength, counterStorage.getTotalDistance().get());
                    waitingSeconds = Math.max(waitingSeconds, (int) waitingTime);
                    distanceCost = new BigDecimal(counterStorage.getTotalPrice().get());
                }
            }

            // HALF_UP at scale 2 turns 1.235 into 1.24 and 1.234 into 1.23.
            pricePerKm = pricePerKm.setScale(2, RoundingMode.HALF_UP);
            pricePerWaitingMinute = pricePerWaitingMinute.setScale(2, RoundingMode.HALF_UP);
            startPrice = startPrice.setScale(2, RoundingMode.HALF_UP);
            minPrice = minPrice.setScale(2, RoundingMode.HALF_UP);
            // The timer only starts once a tariff exists.
            startTimer();
        }
    }

    public void updateTariff(Option tariff, boolean forceUpdate) {

        // Per-minute waiting price is priceForWaiting / 10 × multiplier, e.g. 50 and 1.2 give 6.0.
        // Division by 10 always terminates, so the unscaled divide cannot throw.
        BigDecimal newPricePerKm = tariff.priceForKm.multiply(tariff.multiplier);
        BigDecimal newPricePerWaitingMinute = tariff.priceForWaiting.divide(BigDecimal.valueOf(10)).multiply(tariff.multiplier);

        // The order matters here. getWaitingCost and getTotalTime must read the old waitingSeconds
        // and old waiting price before they are zeroed or replaced below. That freezes the waiting
        // money earned so far, and later seconds are charged at the new rate.
        if (!forceUpdate) { // processing case if server has pushed new tariff for order
            if (pricePerKm.compareTo(newPricePerKm) != 0 || pricePerWaitingMinute.compareTo(newPricePerWaitingMinute) != 0) { // tariff has been changed
                waitingCost = getWaitingCost();
                waitingTime = getTotalTime() * 1000;
                waitingSeconds = 0;
                routeLength = getRouteLength();
                coordinateProcessor.resetTotals();
            }
        }
        pricePerKm = newPricePerKm;
        pricePerWaitingMinute = newPricePerWaitingMinute;
        minPrice = tariff.minPrice;
        // Only a forced (initial) load takes the start price and the trip totals from the tariff;
        // pushed updates keep the running totals.
        if (forceUpdate) {
            startPrice = tariff.startPrice;
            waitingTime = tariff.stayTime;
            routeLength = tariff.routeLength;
        }
        tariffName = tariff.name;
        districtName = tariff.districtName;
    }

    public void startTimer() {
        // Stopping first ensures only one timer ticks. The first tick runs immediately, then one
        // runs every second.
        stopTimer();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                timerTicked = true;
                processLocation();
            }
        }, 0, 1000);
    }

    private void stopTimer() {
        // Cleared so processLocation saves no totals until the next timer tick.
        timerTicked = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void processLocation() {
        Location location = locationProvider.getRecentLocation();
        // Fixes older than the last measured one are ignored.
        if (location != null && (lastLocation == null || location.getTime() >= lastLocation.getTime())) {
            GeographicalPoint3D geoPoint = new GeographicalPoint3D(location);

            if (!coordinateProcessor.addPoint(geoPoint)) {
                noUpdateMillis += 1000;
                // This assumes one call per second, so 60 rejected ticks in a row, about a minute,
                // show the warning and restart the count.
                if (noUpdateMillis >= 1000 * 60 * 1) {
                    noUpdateMillis = 0;
                    Toast.makeText(context, unknownLocationMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                Logger.debug(TAG, "Added coordinate to coordinateProcessor: " + geoPoint);
                noUpdateMillis = 0;
                // Totals are saved only while an order is set and the timer has ticked.
                if (orderId != null && timerTicked)
                    counterStorage.newEditor().counterOrderIdSetting().put(orderId)
                            .totalWaitingTimeSetting().put(getTotalTime())
                            .totalDistanceSetting().put((float) routeLength)
                            .totalPriceSetting().put(distanceCost.floatValue())
                            .apply();
            }

            // Requires a previous fix and a strictly newer one, so the same fix is never counted
            // twice. With no fix at switch-on, the first one becomes the previous fix.
            if (lastLocation == null)
                lastLocation = location;
            // The strict time check means a fix with the same timestamp is never counted as a
            // second leg.
            if (location != null && lastLocation != null && location.getTime() - lastLocation.getTime() > 0D) {
                accumulateDistance(lastLocation, location);
                lastLocation = location;
            }

        }
    }

    public void finishCoordinateProcessing() {
        coordinateProcessor.commitPendingDistance();
    }

    public double getRouteLength() {
        return routeLength;
    }

    public long getTotalTime() {
        // Seconds, truncated: active time + waitingSeconds + waitingTime / 1000, e.g. 30 + 45 +
        // 12000 / 1000 = 87.
        return (long) (coordinateProcessor.getActiveTime() + waitingSeconds + waitingTime / 1000.0);
    }

    public BigDecimal getWaitingCost() {
        // Minutes are rounded to two places, e.g. 90 s gives 1.50. At 6.00 per minute that adds
        // 9.0000 to the frozen waitingCost.
        final BigDecimal waitingMinutes = (new BigDecimal(waitingSeconds)).divide(new BigDecimal(60), 2, RoundingMode.HALF_UP);
        return waitingCost.add(waitingMinutes.multiply(pricePerWaitingMinute));
    }

    public BigDecimal getDistanceCost() {
        return distanceCost;
    }

    public BigDecimal getTotalCost() {
        final BigDecimal totalCost = getWaitingCost().add(getDistanceCost()).add(startPrice);
        // The minimum price applies only while PARTIALLY_ON. A total of 4.20 with a 5.00 minimum
        // shows 5.00 then, but 4.20 while ON.
        return getState().equals(CounterState.PARTIALLY_ON) && totalCost.compareTo(minPrice) < 0 ? minPrice : totalCost;
    }

    @Override
    public void onNewOrder(NewOrderMessage newOrderMessage) {

    }

    @Override
    public void onOrderUpdate(UpdateOrderMessage updateOrderMessage) {

    }

    @Override
    public void onOrderRemoval(RemoveOrderMessage removeOrderMessage) {

    }

    @Override
    public void onActionUnavailable(String s) {

    }

    @Override
    public void onBookingSuccess(JSONObject jsonObject) {

    }

    @Override
    public void onUnactiveDriver(String s) {

    }

    @Override
    public void onKeepAlive(ReceiveKeepAliveMessage message) {
        // Pushed tariffs go through the non-forced path, so totals already accrued keep their
        // earlier prices.
        Option tariff = message.tariff;
        if (tariff != null) {
            updateTariff(tariff, false);
        }
    }

    @Override
    public void onEmptyImei(String s) {

    }

    public String getTariffName() {
        return tariffName;
    }

    public String getDistrictName() {
        return districtName;
    }

    public BigDecimal getPricePerKm() {
        return pricePerKm;
    }

    private void accumulateDistance(Location A, Location B) {
        // The tracker's distance is divided by 1000, and speed is compared with the km/h staying
        // limit.
        double distance = coordinateProcessor.distanceBetween(A, B) / 1000D;
        double speed = coordinateProcessor.speedBetween(A, B);
        if (speed < coordinateSettings.getMaximumStayingSpeedKmH()) {
            slowDistance = distance;
            // Integer division of the timestamp gap, so a 1.9 s leg adds 1 second.
            waitingSeconds += (B.getTime() - A.getTime()) / 1000L;
        } else {
            routeLength += distance;
            if (slowDistance > 0D) {
                routeLength += slowDistance;
                slowDistance = 0D;
            }
            // Only this leg is charged. The held slow distance lengthens the route but costs
            // nothing: a 0.02 km slow leg, then a 0.05 km fast leg at 10 per km, adds 0.07 km and
            // 0.50.
            distanceCost = distanceCost.add(new BigDecimal(distance).multiply(pricePerKm));
        }
    }

    public long getWaitingSeconds() {
        return waitingSeconds;
    }

}
