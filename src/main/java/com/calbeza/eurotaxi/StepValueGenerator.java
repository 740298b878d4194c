/*
 * Builds the list of selectable times, stepping in small increments up to one limit and in big
 * increments after it, up to the maximum.
 */
package com.calbeza.eurotaxi;

import java.util.ArrayList;

class StepValueGenerator {

    Preferences settings;

    ArrayList<String> buildStepValues() {
        int min = settings.getTimeChooserStartTime();
        int current = min;
        ArrayList<String> result = new ArrayList<String>();
        // Example: start 5, small limit 20, small step 5, big step 10, max 40 gives 5, 10, 15, 20,
        // 30, 40; the step sizes must be positive for the loop to end.
        while (current <= settings.getTimeChooserMaxTime()) {
            result.add("" + current);
            if (current < settings.getTimeChooserMaxTimeWithSmallDifference()) {
                current += settings.getTimeChooserSmallDifference();
            } else {
                current += settings.getTimeChooserBigDifference();
            }
        }
        return result;
    }
}
