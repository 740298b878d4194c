/*
 * Robolectric tests of the statistics screens and of StatisticsDate formatting. Helpers wait for a
 * screen's list adapter, read a cell's text, find the first month or day entry after the header,
 * and tap a row to get the next started intent. The first test goes from the office tab to the top
 * statistics, into a month and into a day, and checks that totals carry over. It then navigates
 * up, destroys the screens and checks that a later REST error reaches only the main screen. The
 * second test checks URL and display forms of dates under the US locale.
 */
package com.calbeza.eurotaxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calbeza.eurotaxi.model.Spending;
import com.calbeza.eurotaxi.model.StatisticsDate;
import com.calbeza.eurotaxi.model.StatisticsEntry;
import com.calbeza.taxi838.R;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

/** Statistics and the day history. */
@RunWith(AppTestRunner.class)
public class StatisticsTest {

    /** The loaded list of a statistics screen (its header row is item 0). */
    static ListAdapter list(android.app.Activity screen) {
        ListView v = (ListView) screen.findViewById(R.id.statisticsListView);
        // The adapter stays null until the screen sets it; the wait fails after 10 s.
        assertTrue(AppHarness.waitFor(() -> v.getAdapter() != null, 10000));
        return v.getAdapter();
    }

    static String cell(ListAdapter a, int row, int id) {
        // Builds a fresh row view with no parent, so the text comes from the adapter's data, not
        // from what is on screen.
        return ((TextView) a.getView(row, null, null).findViewById(id)).getText().toString();
    }

    /**
     * Starts at 1 to skip the header; month true matches entries whose date has a null day, false
     * those with a day; throws if none matches.
     */
    static int first(ListAdapter a, boolean month) {
        for (int i = 1; i < a.getCount(); i++)
            if ((((StatisticsEntry) a.getItem(i)).date.day == null) == month)
                return i;
        throw new AssertionError("no " + (month ? "month" : "day") + " entry");
    }

    static Intent tap(StatisticsActivity_ s, int row) {
        ((ListView) s.findViewById(R.id.statisticsListView)).performItemClick(null, row, row);
        return AppHarness.nextStarted(s);
    }

    @Test
    public void statisticsOpenMonthAndDay() throws Exception {
        AppHarness h = AppHarness.start();
        try {
            MainActivity_ main = h.logIn("101", "1111");
            OfficeTest.click(OfficeTest.office(main), R.id.statisticsLayout);
            StatisticsActivity_ top = Robolectric.buildActivity(StatisticsActivity_.class, AppHarness.nextStarted(main)).setup().get();
            ListAdapter entries = list(top);
            // Row 0 is the header, so its profit cell shows the column title.
            assertEquals(top.getString(R.string.statistics_column_profit), cell(entries, 0, R.id.statisticsProfit));

            int m = first(entries, true);
            StatisticsDate month = ((StatisticsEntry) entries.getItem(m)).date;
            // Built from the intent the tap started, so this screen lists the tapped month's days.
            StatisticsActivity_ monthScreen = Robolectric.buildActivity(StatisticsActivity_.class, tap(top, m)).setup().get();
            ListAdapter days = list(monthScreen);
            assertEquals(month.getLongDateForDisplay(), monthScreen.getSupportActionBar().getTitle());
            assertEquals(((StatisticsEntry) entries.getItem(m)).ordersCount, ((StatisticsEntry) days.getItem(1)).ordersCount);
            assertEquals(month.month, ((StatisticsEntry) days.getItem(1)).date.month);

            int d = first(entries, false);
            StatisticsEntry day = (StatisticsEntry) entries.getItem(d);
            StatisticsDailyOrdersActivity_ dayScreen = Robolectric.buildActivity(StatisticsDailyOrdersActivity_.class, tap(top, d)).setup().get();
            ListAdapter trips = list(dayScreen);
            // One row per order plus the header, so a day with 3 orders gives 4 rows.
            assertEquals(day.ordersCount + 1, trips.getCount());
            double sum = 0;
            for (int i = 1; i < trips.getCount(); i++)
                sum += ((Spending) trips.getItem(i)).sum;
            // The summed trip amounts must match the day's total to within 0.001.
            assertEquals(day.sum, sum, 0.001);
            // Profit is written with two decimals under Locale.US, e.g. 12.5 shows as "12.50".
            assertEquals(String.format(Locale.US, "%.2f", ((Spending) trips.getItem(1)).profit), cell(trips, 1, R.id.profit));

            // Up on the day screen starts the statistics screen; up on the top screen starts the
            // main screen.
            shadowOf(dayScreen).clickMenuItem(android.R.id.home);
            assertEquals(StatisticsActivity_.class.getName(), AppHarness.nextStarted(dayScreen).getComponent().getClassName());
            shadowOf(top).clickMenuItem(android.R.id.home);
            assertEquals(MainActivity_.class.getName(), AppHarness.nextStarted(top).getComponent().getClassName());

            // closed screens stop listening: a later "try later" answer shows none of their load errors
            for (android.app.Activity s : new android.app.Activity[]{dayScreen, monthScreen, top})
                new Instrumentation().callActivityOnDestroy(s);
            // A 403 whose body carries the ActionTemporaryUnavailable code goes to the shared
            // error handler after the screens are destroyed.
            MainRestErrorHandler.getInstance(h.app).onRestClientExceptionThrown(HttpClientErrorException.create(HttpStatus.FORBIDDEN,
                    "", null, "{\"code\":\"ActionTemporaryUnavailable\"}".getBytes(), null));
            AppHarness.idle(100);
            assertTrue(ShadowToast.showedToast(main.getString(R.string.action_temporary_unavailable)));   // the main screen still hears
            // A statistics load-error toast here would mean a destroyed screen still got the
            // error.
            assertFalse(ShadowToast.showedToast(top.getString(R.string.statistics_load_error)));
        } finally {
            h.stop();
        }
    }

    /**
     * A null day builds a month-only date.
     */
    static StatisticsDate date(Integer day, int month, int year) {
        StatisticsDate d = new StatisticsDate();
        d.day = day;
        d.month = month;
        d.year = year;
        return d;
    }

    @Test
    public void dateFormsForUrlAndDisplay() {
        Locale before = Locale.getDefault();
        // The US locale fixes the English month names; finally restores the old default for other
        // tests.
        Locale.setDefault(Locale.US);
        try {
            // Day and month are zero-padded to two digits; a month-only date uses a slash and no
            // day.
            assertEquals("2024-03-07", date(7, 3, 2024).getDateForUrl());
            assertEquals("2024-11-23", date(23, 11, 2024).getDateForUrl());
            assertEquals("2024/03", date(null, 3, 2024).getDateForUrl());
            // Short forms drop the year of a day date and use the short month name; long forms use
            // the full month name.
            assertEquals("7 Mar", date(7, 3, 2024).getShortDateForDisplay());
            assertEquals("Dec 2024", date(null, 12, 2024).getShortDateForDisplay());
            assertEquals("7 March 2024", date(7, 3, 2024).getLongDateForDisplay());
            assertEquals("January 2024", date(null, 1, 2024).getLongDateForDisplay());
        } finally {
            Locale.setDefault(before);
        }
    }
}
