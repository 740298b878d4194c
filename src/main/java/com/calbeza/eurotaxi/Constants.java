/*
 * Holds BUILD_TIMESTAMP as a boxed Long build constant.
 */
package com.calbeza.eurotaxi;

public final class Constants {

    public static final Long BUILD_TIMESTAMP = 1521376821436L;

}
