/*
 * Provides a small dense matrix type with transpose, scaling, multiplication, addition,
 * subtraction and inversion. Each operation writes into a zero-filled result from the private
 * sized constructor and checks dimensions first, throwing IllegalArgumentException on a mismatch;
 * inverse throws ArithmeticException instead. The public constructor copies its input row by row.
 */
package com.calbeza.eurotaxi.counter;

/**
 * Dense matrices of doubles for KalmanFilter and TripTracker. Every operation returns a new
 * matrix and leaves its operands unchanged.
 */
public final class LinearAlgebra {

    private LinearAlgebra() {
    }

    public static final class Matrix {
        private final double[][] data;
        private final int rows;
        private final int columns;

        /**
         * Copies the rows, which must all have the same length.
         */
        public Matrix(double[][] values) {
            rows = values.length;
            // An empty outer array gives a 0x0 matrix; otherwise the first row sets the width that
            // every other row must match, so {{1,2},{3}} fails on row 1.
            columns = rows == 0 ? 0 : values[0].length;
            data = new double[rows][columns];
            for (int i = 0; i < rows; i++) {
                if (values[i].length != columns) {
                    throw new IllegalArgumentException("Row " + i + " has " + values[i].length + " columns, not " + columns);
                }
                // Each row is copied, so later edits to the caller's array do not reach this
                // matrix.
                System.arraycopy(values[i], 0, data[i], 0, columns);
            }
        }

        private Matrix(int rows, int columns) {
            this.rows = rows;
            this.columns = columns;
            data = new double[rows][columns];
        }

        /**
         * Ones on the main diagonal, zeros elsewhere.
         */
        public static Matrix identity(int rows, int columns) {
            Matrix result = new Matrix(rows, columns);
            // Non-square sizes are allowed: identity(2,3) gives [[1,0,0],[0,1,0]].
            for (int i = 0; i < Math.min(rows, columns); i++) {
                result.data[i][i] = 1;
            }
            return result;
        }

        public int getRowCount() {
            return rows;
        }

        public int getColumnCount() {
            return columns;
        }

        public double get(int row, int column) {
            return data[row][column];
        }

        public Matrix transpose() {
            Matrix result = new Matrix(columns, rows);
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < columns; j++) {
                    result.data[j][i] = data[i][j];
                }
            }
            return result;
        }

        public Matrix times(double scalar) {
            Matrix result = new Matrix(rows, columns);
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < columns; j++) {
                    result.data[i][j] = data[i][j] * scalar;
                }
            }
            return result;
        }

        public Matrix times(Matrix other) {
            if (columns != other.rows) {
                throw new IllegalArgumentException("Cannot multiply " + rows + "x" + columns + " by " + other.rows + "x" + other.columns);
            }
            Matrix result = new Matrix(rows, other.columns);
            for (int i = 0; i < rows; i++) {
                // The i-k-j loop order reads other's rows sequentially. The result starts at zero,
                // so each cell sums data[i][k]*other[k][j] over k; for example, [[1,2]] times
                // [[3],[4]] gives [[11]].
                for (int k = 0; k < columns; k++) {
                    double value = data[i][k];
                    for (int j = 0; j < other.columns; j++) {
                        result.data[i][j] += value * other.data[k][j];
                    }
                }
            }
            return result;
        }

        public Matrix plus(Matrix other) {
            return add(other, 1);
        }

        public Matrix minus(Matrix other) {
            return add(other, -1);
        }

        /**
         * sign is 1 for plus and -1 for minus, so minus computes this minus other.
         */
        private Matrix add(Matrix other, double sign) {
            if (rows != other.rows || columns != other.columns) {
                throw new IllegalArgumentException("Sizes differ: " + rows + "x" + columns + " and " + other.rows + "x" + other.columns);
            }
            Matrix result = new Matrix(rows, columns);
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < columns; j++) {
                    result.data[i][j] = data[i][j] + sign * other.data[i][j];
                }
            }
            return result;
        }

        /**
         * Gauss-Jordan elimination with partial pivoting. The matrix must be square and
         * non-singular, else ArithmeticException.
         */
        public Matrix inverse() {
            if (rows != columns) {
                throw new ArithmeticException("Only a square matrix has an inverse");
            }
            int n = rows;
            // Works on a copy made through the public constructor, so elimination leaves this
            // matrix unchanged; result starts as the identity and receives the same row
            // operations.
            double[][] a = new Matrix(data).data;
            Matrix result = identity(n, n);
            double[][] inv = result.data;
            for (int col = 0; col < n; col++) {
                int pivot = col;
                // Partial pivoting picks the row at or below col with the largest absolute value
                // in this column, so the division below avoids a tiny divisor where it can.
                for (int i = col + 1; i < n; i++) {
                    if (Math.abs(a[i][col]) > Math.abs(a[pivot][col])) {
                        pivot = i;
                    }
                }
                // Only an exact zero counts as singular; a nearly singular matrix passes and may
                // yield very large entries.
                if (a[pivot][col] == 0) {
                    throw new ArithmeticException("Matrix is singular");
                }
                // Each swap is applied to both arrays, so inv follows every row operation
                // performed on a.
                double[] swap = a[col]; a[col] = a[pivot]; a[pivot] = swap;
                swap = inv[col]; inv[col] = inv[pivot]; inv[pivot] = swap;
                double scale = a[col][col];
                for (int j = 0; j < n; j++) {
                    a[col][j] /= scale;
                    inv[col][j] /= scale;
                }
                // Clears this column from every other row, above and below, so after the last
                // column a is the identity and inv holds the inverse; for example, [[2,0],[0,4]]
                // inverts to [[0.5,0],[0,0.25]].
                for (int i = 0; i < n; i++) {
                    double factor = a[i][col];
                    if (i != col && factor != 0) {
                        for (int j = 0; j < n; j++) {
                            a[i][j] -= factor * a[col][j];
                            inv[i][j] -= factor * inv[col][j];
                        }
                    }
                }
            }
            return result;
        }
    }
}
