/*
 * Plain holder of the driver's login details, filled once by the constructor; all fields are
 * public so that a JSON serialiser can read them.
 */
package com.calbeza.eurotaxi.connector.messages;

/**
 * JSON body of POST /drivers/login.
 */
public class DriverInfoMessage {
    public String callSign;
    public String password;
    public String deviceId;
    public String appVersion;
    public String language;
    public String application;
    public boolean updateIgnored;
    public AnalyticsData analyticsData;

    /**
     * Arguments are stored as given, and nothing is checked for null.
     */
    public DriverInfoMessage(String callSign, String password, String deviceId, String appVersion, String language, String application, boolean updateIgnored, AnalyticsData analyticsData) {
        this.callSign = callSign;
        this.password = password;
        this.deviceId = deviceId;
        this.appVersion = appVersion;
        this.language = language;
        this.application = application;
        this.updateIgnored = updateIgnored;
        this.analyticsData = analyticsData;
    }
}
