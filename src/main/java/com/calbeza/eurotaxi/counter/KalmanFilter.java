package com.calbeza.eurotaxi.counter;

/**
 * Linear Kalman filter. predict must run before each update, because update reads gain and
 * predictedState, which predict sets.
 */
public class KalmanFilter {

    //матрица прогноза состояния
    protected LinearAlgebra.Matrix transitionMatrix;
    //матрица управляющих коэффициентов
    protected LinearAlgebra.Matrix controlMatrix;

    protected LinearAlgebra.Matrix processNoise;
    //текущее состояние фильтра
    protected LinearAlgebra.Matrix state;
    //ковариационная ошибка апостериорной оценки
    protected LinearAlgebra.Matrix covariance;
    //ковариационная ошибка предсказания
    protected LinearAlgebra.Matrix gain;
    protected LinearAlgebra.Matrix observationMatrix;
    protected LinearAlgebra.Matrix measurementNoise;
    protected LinearAlgebra.Matrix innovationGain;
    //спрогнозированное состояние
    protected LinearAlgebra.Matrix predictedState;

    public void predict() {
        // gain holds the predicted covariance: F·P·Fᵀ plus processNoise.
        predictedState = transitionMatrix.times(state).plus(controlMatrix.times(measurementNoise));
        gain = transitionMatrix.times(covariance).times(transitionMatrix.transpose()).plus(processNoise);
    }

    /**
     * innovationGain acts as the measurement covariance in S = H·gain·Hᵀ + innovationGain. S must
     * be invertible.
     */
    public void update(LinearAlgebra.Matrix measurement) {
        LinearAlgebra.Matrix innovation = observationMatrix.times(gain).times(observationMatrix.transpose()).plus(innovationGain);
        LinearAlgebra.Matrix kalman = gain.times(observationMatrix.transpose()).times(innovation.inverse());

        // Corrects the prediction by the Kalman gain times the residual between the measurement
        // and H·predictedState.
        state = predictedState.plus(kalman.times(measurement.minus(observationMatrix.times(predictedState))));

        // The identity is sized from gain, which must therefore be square, matching K·H.
        covariance = LinearAlgebra.Matrix.identity(gain.getRowCount(), gain.getColumnCount())
                .minus(kalman.times(observationMatrix)).times(gain);

    }

    public void setState(LinearAlgebra.Matrix state) {
        this.state = state;
    }

    public void setTransitionMatrix(LinearAlgebra.Matrix transitionMatrix) {
        this.transitionMatrix = transitionMatrix;
    }

    public void setControlMatrix(LinearAlgebra.Matrix controlMatrix) {
        this.controlMatrix = controlMatrix;
    }

    public void setMeasurementNoise(LinearAlgebra.Matrix measurementNoise) {
        this.measurementNoise = measurementNoise;
    }

    public void setProcessNoise(LinearAlgebra.Matrix processNoise) {
        this.processNoise = processNoise;
    }

    public void setObservationMatrix(LinearAlgebra.Matrix observationMatrix) {
        this.observationMatrix = observationMatrix;
    }

    public void setInnovationGain(LinearAlgebra.Matrix innovationGain) {
        this.innovationGain = innovationGain;
    }

    public void setCovariance(LinearAlgebra.Matrix covariance) {
        this.covariance = covariance;
    }

}
