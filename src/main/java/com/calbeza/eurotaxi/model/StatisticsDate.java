/*
 * Statistics date where a missing day means a whole month. It is read from JSON by Jackson,
 * parcelled as three nullable Integers, and formatted for request paths and for display with the
 * default locale's month names.
 */
package com.calbeza.eurotaxi.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.DateFormatSymbols;
import java.util.Locale;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StatisticsDate implements Parcelable {
    /**
     * Raw Creator: each Parcel is rebuilt through the constructor that reads the three values
     * back.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public StatisticsDate createFromParcel(Parcel parcel) {
            return parseParcel(parcel);
        }

        public StatisticsDate[] newArray(int i) {
            return createArray(i);
        }

        public StatisticsDate parseParcel(Parcel parcel) {
            return new StatisticsDate(parcel);
        }

        public StatisticsDate[] createArray(int i) {
            return new StatisticsDate[i];
        }
    };
    @JsonProperty("day")
    public Integer day;
    @JsonProperty("month")
    public Integer month;
    @JsonProperty("year")
    public Integer year;

    public StatisticsDate() {
    }

    /**
     * The read order day, month, year must match writeToParcel.
     */
    public StatisticsDate(Parcel parcel) {
        this.day = (Integer) parcel.readValue(Integer.class.getClassLoader());
        this.month = (Integer) parcel.readValue(Integer.class.getClassLoader());

        this.year = (Integer) parcel.readValue(Integer.class.getClassLoader());
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeValue(this.day);
        parcel.writeValue(this.month);
        parcel.writeValue(this.year);
    }

    public String getDateForUrl() {
        String month = "" + this.month;
        // Pads to two digits, so month 3 and day 7 give "03" and "07". With a day this returns
        // year-03-07, and without one, year/03.
        if (month.length() < 2) month = "0" + month;
        String day = "" + this.day;
        if (day.length() < 2) day = "0" + day;
        return this.day == null ? year + "/" + month : year + "-" + month + "-" + day;
    }

    public String getShortDateForDisplay() {
        DateFormatSymbols dfs = getDateFormatSymbols();
        // Months 1..12 map to the zero-based name arrays, so month must be set and in range.
        String month = dfs.getShortMonths()[this.month - 1];
        return this.day == null ? month + " " + year : this.day + " " + month;
    }

    public String getLongDateForDisplay() {
        DateFormatSymbols dfs = getDateFormatSymbols();
        String month = dfs.getMonths()[this.month - 1];
        // The long form keeps the year when a day is present, while the short form drops it.
        return this.day == null ? month + " " + year : this.day + " " + month + " " + year;
    }

    DateFormatSymbols getDateFormatSymbols() {
        return new DateFormatSymbols(Locale.getDefault());
    }
}
