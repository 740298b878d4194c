/*
 * Fixed app settings: the fleet id and country as instance constants, the languages offered by the
 * chooser, and static city and server endpoint values that other code can reassign at runtime.
 */
package com.calbeza.eurotaxi;

/**
 * This class contains constants that are pre-set configurations.
 */
public class AppConfig {

    public final String fleetId = "838";
    public final String country = "Ukraine";

    /**
     * Order matters: the chooser shows these by index and maps a tapped position straight back
     * into this array.
     */
    public static final LanguageOption[] LANGUAGES = new LanguageOption[]{
            new LanguageOption("Українська", "uk"),
            new LanguageOption("Русский", "ru")
    };

/*
    ==============================================================================================
    Here is settings for cities
    ==============================================================================================
*/
    public static String city = "Vinnytsia";
    public static final String NO_VALUE = null;
    public static String host = "city.dispatch.example";
    public static int httpPort = 41337;
    public static int udpPort = 3000;
}
