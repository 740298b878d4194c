/*
 * Turns accepted location points into travelled distance and standing time. Each point is smoothed
 * with a nine-state Kalman filter, and distances are measured between filtered positions. addPoint
 * rejects inaccurate points, seeds the filter on the first point, and on each later point
 * predicts, updates and classifies the point as standing or moving by filtered speed. Distance
 * covered while standing waits in pendingDistance until a moving point commits it. standing starts
 * true, so getActiveTime counts from construction.
 */
package com.calbeza.eurotaxi.counter;

import android.location.Location;

import com.calbeza.eurotaxi.AppConfig;
import com.calbeza.eurotaxi.Preferences;

import java.util.ArrayList;
import java.util.Date;

import static java.lang.Math.pow;

public class TripTracker {
    AppConfig appConfig;
    Preferences config;
    /**
     * Created on the first accepted point and reused while cartesianPoints is non-empty.
     */
    private KalmanFilter filter;
    /**
     * Every accepted raw point; the last one supplies the previous time for timeDelta.
     */
    private ArrayList<GeographicalPoint3D> points;
    /**
     * Anchors: the first raw position, then each filtered position classified as moving.
     */
    private ArrayList<CartesianPoint3D> cartesianPoints;
    private double totalDistance;
    private double activeTime;
    private double pendingDistance;
    private boolean standing;
    private long lastTimestamp;

    public TripTracker() {
        filter = null;
        points = new ArrayList<>();
        cartesianPoints = new ArrayList<>();

        totalDistance = 0;
        activeTime = 0;
        pendingDistance = 0;
        standing = true;
        lastTimestamp = new Date().getTime() / 1000;
    }

    /**
     * Returns false and changes nothing when accuracy exceeds the limit; accuracy equal to the
     * limit is accepted.
     */
    public boolean addPoint(GeographicalPoint3D point){
        if (point.accuracy > config.getMaximumGoodAccuracy()) {
            return false;
        }
        CartesianPoint3D cartesianPoint = point.toCartesianPoint3D();
        // An empty anchor list means a new track, seeded with this position and zero velocity and
        // acceleration on each axis.
        if (cartesianPoints.isEmpty()){
            // Every later point replaces the transition matrix and process noise before predict,
            // so the 10 and the squared accuracy are overwritten before use.
            filter = TripTracker.createFilter(10, point.accuracy * point.accuracy);
            filter.setState((new LinearAlgebra.Matrix(new double [][]
                    {{cartesianPoint.cartesianX, 0 , 0 ,
                                cartesianPoint.cartesianY , 0 , 0,
                                cartesianPoint.cartesianZ , 0 , 0 }})).transpose());
            cartesianPoints.add(cartesianPoint);
        } else { // have at least one point
            // Measurement noise is the squared accuracy on each axis: 5 m gives 25.
            filter.setMeasurementCovariance(LinearAlgebra.Matrix.identity(3, 3).times(point.accuracy * point.accuracy));
            // points is non-empty here, because the first point goes into both lists. Points from
            // LocationTracker.toPoint carry seconds, so conversions 2 s apart give 2.
            double timeDelta = point.time - points.get(points.size() - 1).time;
            // Rebuilt for every point because each step depends on the actual gap between points.
            filter.setTransitionMatrix(new LinearAlgebra.Matrix(new double [][]
                    {{1 , timeDelta , timeDelta * timeDelta / 2, 0 , 0 , 0 , 0 , 0 , 0},
                            {0 , 1 , timeDelta , 0 , 0 , 0 , 0 , 0 , 0},
                            {0 , 0 , 1 , 0 , 0 , 0 , 0 , 0 , 0},
                            {0 , 0 , 0 , 1 , timeDelta , timeDelta * timeDelta / 2 , 0 , 0 , 0},
                            {0 , 0 , 0 , 0 , 1 , timeDelta , 0 , 0 , 0},
                            {0 , 0 , 0 , 0 , 0 , 1 , 0 , 0 , 0},
                            {0 , 0 , 0 , 0 , 0 , 0 , 1 , timeDelta , timeDelta * timeDelta / 2},
                            {0 , 0 , 0 , 0 , 0 , 0 , 0 , 1 , timeDelta},
                            {0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 1}}));
            // For a delta of 2, each axis block has diagonal 32, 8, 2 before being passed to
            // times(2.5).
            filter.setProcessNoise((new LinearAlgebra.Matrix(
                    new double [][]{
                            {pow(timeDelta, 5), pow(timeDelta, 4), pow(timeDelta, 3), 0, 0, 0, 0, 0, 0},
                            {pow(timeDelta, 4), pow(timeDelta, 3), pow(timeDelta, 2), 0, 0, 0, 0, 0, 0},
                            {pow(timeDelta, 3), pow(timeDelta, 2), pow(timeDelta, 1), 0, 0, 0, 0, 0, 0},
                            {0, 0, 0, pow(timeDelta, 5), pow(timeDelta, 4), pow(timeDelta, 3), 0, 0, 0},
                            {0, 0, 0, pow(timeDelta, 4), pow(timeDelta, 3), pow(timeDelta, 2), 0, 0, 0},
                            {0, 0, 0, pow(timeDelta, 3), pow(timeDelta, 2), pow(timeDelta, 1), 0, 0, 0},
                            {0, 0, 0, 0, 0, 0, pow(timeDelta, 5), pow(timeDelta, 4), pow(timeDelta, 3)},
                            {0, 0, 0, 0, 0, 0, pow(timeDelta, 4), pow(timeDelta, 3), pow(timeDelta, 2)},
                            {0, 0, 0, 0, 0, 0, pow(timeDelta, 3), pow(timeDelta, 2), pow(timeDelta, 1)}}
            )).times(2.5));
            filter.predict();
            filter.update(new LinearAlgebra.Matrix(new double [][]{{cartesianPoint.cartesianX, cartesianPoint.cartesianY, cartesianPoint.cartesianZ}}).transpose());
            // State indices 0, 3 and 6 hold positions, and 1, 4 and 7 hold velocities.
            CartesianPoint3D currentPoint = new CartesianPoint3D(filter.state.get(0, 0), filter.state.get(3, 0), filter.state.get(6, 0));
            double currentVelocityX = filter.state.get(1, 0);
            double currentVelocityY = filter.state.get(4, 0);
            double currentVelocityZ = filter.state.get(7, 0);
            // Speed is the length of the velocity vector: components 3, 4 and 0 give 5. The
            // comparison with the limit is inclusive.
            if (Math.sqrt(currentVelocityX * currentVelocityX + currentVelocityY * currentVelocityY + currentVelocityZ * currentVelocityZ) <= config.getMaximumStayingSpeedKmH()) {
                standing = true;
                // The anchor stays fixed while standing, so this is measured from the last anchor.
                pendingDistance += currentPoint.distanceTo(cartesianPoints.get(cartesianPoints.size() - 1));
                // getActiveTime therefore counts only seconds after the latest standing point.
                lastTimestamp = new Date().getTime() / 1000;
            } else {
                standing = false;
                // Adds this step and any held standing distance to the total, then makes this
                // position the new anchor.
                totalDistance += currentPoint.distanceTo(cartesianPoints.get(cartesianPoints.size() - 1));
                commitPendingDistance();
                cartesianPoints.add(currentPoint);
            }
        }
        points.add(point);
        return true;
    }
    public void commitPendingDistance() {
        totalDistance += pendingDistance;
        pendingDistance = 0;
    }

    // State vector: position, velocity and acceleration for each of the x, y and z axes.
    public static KalmanFilter createFilter(double deltaTime, double accuracy) {
        // With deltaTime 1 every power is 1, so each nonzero process-noise entry equals accuracy,
        // for example 16.
        KalmanFilter filter = new KalmanFilter();
        filter.setCovariance(LinearAlgebra.Matrix.identity(9, 9));
        filter.setTransitionMatrix(new LinearAlgebra.Matrix(new double [][]
                {{1 , deltaTime , deltaTime * deltaTime / 2, 0 , 0 , 0 , 0 , 0 , 0},
                        {0 , 1 , deltaTime , 0 , 0 , 0 , 0 , 0 , 0},
                        {0 , 0 , 1 , 0 , 0 , 0 , 0 , 0 , 0},
                        {0 , 0 , 0 , 1 , deltaTime , deltaTime * deltaTime / 2 , 0 , 0 , 0},
                        {0 , 0 , 0 , 0 , 1 , deltaTime , 0 , 0 , 0},
                        {0 , 0 , 0 , 0 , 0 , 1 , 0 , 0 , 0},
                        {0 , 0 , 0 , 0 , 0 , 0 , 1 , deltaTime , deltaTime * deltaTime / 2},
                        {0 , 0 , 0 , 0 , 0 , 0 , 0 , 1 , deltaTime},
                        {0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 1}}));
        // The control matrix is all zeros and the input is 0, so their product is zero.
        filter.setControlMatrix((new LinearAlgebra.Matrix(new double [][]{{0, 0, 0, 0, 0, 0, 0, 0, 0}})).transpose());
        filter.setControlInput(new LinearAlgebra.Matrix(new double [][] {{0}}));
        filter.setProcessNoise((new LinearAlgebra.Matrix(
                new double [][]{
                        {pow(deltaTime, 5), pow(deltaTime, 4), pow(deltaTime, 3), 0, 0, 0, 0, 0, 0},
                        {pow(deltaTime, 4), pow(deltaTime, 3), pow(deltaTime, 2), 0, 0, 0, 0, 0, 0},
                        {pow(deltaTime, 3), pow(deltaTime, 2), pow(deltaTime, 1), 0, 0, 0, 0, 0, 0},
                        {0, 0, 0, pow(deltaTime, 5), pow(deltaTime, 4), pow(deltaTime, 3), 0, 0, 0},
                        {0, 0, 0, pow(deltaTime, 4), pow(deltaTime, 3), pow(deltaTime, 2), 0, 0, 0},
                        {0, 0, 0, pow(deltaTime, 3), pow(deltaTime, 2), pow(deltaTime, 1), 0, 0, 0},
                        {0, 0, 0, 0, 0, 0, pow(deltaTime, 5), pow(deltaTime, 4), pow(deltaTime, 3)},
                        {0, 0, 0, 0, 0, 0, pow(deltaTime, 4), pow(deltaTime, 3), pow(deltaTime, 2)},
                        {0, 0, 0, 0, 0, 0, pow(deltaTime, 3), pow(deltaTime, 2), pow(deltaTime, 1)}}
        )).times(accuracy));
        // Observations pick only the positions at indices 0, 3 and 6.
        filter.setObservationMatrix(new LinearAlgebra.Matrix(new double [][]{{1, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 1, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 1, 0, 0}}));
        return filter;
    }
    /**
     * Keeps pendingDistance, the anchors and the filter, so the next moving point still commits
     * held distance.
     */
    public void resetTotals(){
        totalDistance = 0;
        activeTime = 0;
    }

    /**
     * Emptying both lists makes the next accepted addPoint build a new filter.
     */
    public void reset(){
        totalDistance = 0;
        activeTime = 0;
        pendingDistance = 0;
        standing = true;
        lastTimestamp = new Date().getTime() / 1000;
        cartesianPoints = new ArrayList<CartesianPoint3D>();

        points = new ArrayList<GeographicalPoint3D>();
    }

    /**
     * Reading has a side effect: while standing, each call adds the seconds since lastTimestamp.
     * With lastTimestamp 100 and now 130, 30 is added.
     */
    public double getActiveTime() {
        if (standing) {
            long currentTime = (new Date().getTime()) / 1000;
            activeTime += currentTime - lastTimestamp;
            lastTimestamp = currentTime;

        }
        return activeTime;
    }

    public double distanceBetween(Location location1, Location location2) {
        // Location.distanceTo gives metres as a float, widened to double.
        return location1.distanceTo(location2);
    }

    /**
     * Returns km/h as m/s times 3.6. 100 m over 10000 ms gives 100 / 10 * 3.6 = 36.
     */
    public double speedBetween(Location location1, Location location2) {
        // Equal fix times divide by zero, giving infinity, or NaN when the distance is also zero.
        return distanceBetween(location1, location2) / ((location2.getTime() - location1.getTime()) / 1000D) * 3.6;
    }
}
