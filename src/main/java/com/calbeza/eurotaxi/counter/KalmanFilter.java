package com.calbeza.eurotaxi.counter;

/**
 * Linear Kalman filter. predict must run before each update, because update reads predictedCovariance and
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
    protected LinearAlgebra.Matrix predictedCovariance;
    protected LinearAlgebra.Matrix observationMatrix;
    protected LinearAlgebra.Matrix controlInput;
    protected LinearAlgebra.Matrix measurementCovariance;
    //спрогнозированное состояние
    protected LinearAlgebra.Matrix predictedState;

    public void predict() {
        // predictedCovariance is F·P·Fᵀ plus processNoise.
        predictedState = transitionMatrix.times(state).plus(controlMatrix.times(controlInput));
        predictedCovariance = transitionMatrix.times(covariance).times(transitionMatrix.transpose()).plus(processNoise);
    }

    /**
     * The innovation covariance S = H·predictedCovariance·Hᵀ + measurementCovariance must
     * be invertible.
     */
    public void update(LinearAlgebra.Matrix measurement) {
        LinearAlgebra.Matrix innovationCovariance = observationMatrix.times(predictedCovariance).times(observationMatrix.transpose()).plus(measurementCovariance);
        LinearAlgebra.Matrix kalmanGain = predictedCovariance.times(observationMatrix.transpose()).times(innovationCovariance.inverse());

        // Corrects the prediction by the Kalman gain times the residual between the measurement
        // and H·predictedState.
        state = predictedState.plus(kalmanGain.times(measurement.minus(observationMatrix.times(predictedState))));

        // The identity is sized from predictedCovariance, which must therefore be square, matching K·H.
        covariance = LinearAlgebra.Matrix.identity(predictedCovariance.getRowCount(), predictedCovariance.getColumnCount())
                .minus(kalmanGain.times(observationMatrix)).times(predictedCovariance);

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

    public void setControlInput(LinearAlgebra.Matrix controlInput) {
        this.controlInput = controlInput;
    }

    public void setProcessNoise(LinearAlgebra.Matrix processNoise) {
        this.processNoise = processNoise;
    }

    public void setObservationMatrix(LinearAlgebra.Matrix observationMatrix) {
        this.observationMatrix = observationMatrix;
    }

    public void setMeasurementCovariance(LinearAlgebra.Matrix measurementCovariance) {
        this.measurementCovariance = measurementCovariance;
    }

    public void setCovariance(LinearAlgebra.Matrix covariance) {
        this.covariance = covariance;
    }

}
