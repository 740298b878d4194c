/*
 * Point in Cartesian space, used as a filtered position whose straight-line distance to another
 * point is measured.
 */
package com.calbeza.eurotaxi.counter;

public class CartesianPoint3D {
    double cartesianX, cartesianY, cartesianZ;
    /**
     * Euclidean distance: points 3 and 4 apart on two axes are 5 apart.
     */
    double distanceTo(CartesianPoint3D other){
        return Math.sqrt(Math.pow(other.cartesianX - cartesianX, 2) + Math.pow(other.cartesianY - cartesianY, 2) + Math.pow(other.cartesianZ - cartesianZ, 2));
    }
    public CartesianPoint3D(double x, double y, double z){
        cartesianX = x;
        this.cartesianY = y;
        cartesianZ = z;
    }
}
