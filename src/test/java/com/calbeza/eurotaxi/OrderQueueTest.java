/*
 * Robolectric test of the queue tab (tab 2) for driver 101. It waits for the list to hold two
 * items, a date header at position 0 and the order row at 1, and checks their text against
 * DateFormat output built from the order's own arrival time. It hides the price through the
 * adapter, then taps the row with TaxiService's static backgroundService cleared. The started
 * OrderDetailsActivity_ is built from that intent, checked, recreated, and must finish when the
 * server pushes a cancellation.
 */
package com.calbeza.eurotaxi;

import static android.text.format.DateFormat.format;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.service.TaxiService;
import com.calbeza.taxi838.R;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The queue tab lists the driver's accepted orders and preorders under their dates; a tap opens the order. */
@RunWith(AppTestRunner.class)
public class OrderQueueTest {

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void queueListsAcceptedOrdersAndOpensOne() throws Exception {
        AppHarness h = AppHarness.start();
        try {
            MainActivity_ main = h.logIn("101", "1111");   // holds preorder 6001, in 3 hours
            main.goToTab(2);
            ListView list = (ListView) main.findViewById(R.id.listView);
            // The adapter is null until the tab has loaded; two items are the header and the
            // single preorder.
            assertTrue(AppHarness.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 5000));

            Order order = (Order) list.getAdapter().getItem(1);
            assertEquals(6001, order.orderId);
            Date at = order.timeOfArrival;
            // Comparing only the day of month picks today or tomorrow; with arrival 3 hours ahead,
            // a run after 21:00 expects tomorrow.
            boolean today = format("dd", at).equals(format("dd", new Date()));
            // Expected header, e.g. "<today> - 07 MARCH 2024": label, day, upper-cased month name,
            // year.
            assertEquals(h.app.getString(today ? R.string.today : R.string.tomorrow) + " - " + format("dd", at) + " "
                    + format("MMMM", at).toString().toUpperCase() + " " + format("yyyy", at),
                    text(list.getAdapter().getView(0, null, list), R.id.mainTextView));
            View row = list.getAdapter().getView(1, null, list);
            assertEquals(format("HH:mm", at), text(row, R.id.timeTextView));
            assertTrue(text(row, R.id.pointDescription).startsWith("Teatralna St 15"));
            ((OrderQueueAdapter) list.getAdapter()).setShowPrice(false);   // the price flag off hides the price
            assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.priceTextView).getVisibility());

            // backgroundService is a private static field of TaxiService reached by reflection;
            // its value is saved to be put back after the tap.
            Field running = TaxiService.class.getDeclaredField("backgroundService");
            running.setAccessible(true);
            Object service = running.get(null);
            running.set(null, null);   // the tap opens the order also while the service is not running
            // Position and id are both 1, the order row.
            list.performItemClick(row, 1, 1);
            // Restored at once so later steps again see the running service.
            running.set(null, service);
            Intent open = AppHarness.nextStarted(main);
            assertEquals(OrderDetailsActivity_.class.getName(), open.getComponent().getClassName());
            // setup() takes the activity through create, start and resume with the intent the tap
            // produced.
            ActivityController<OrderDetailsActivity_> d = Robolectric.buildActivity(OrderDetailsActivity_.class, open).setup();
            View details = d.get().getWindow().getDecorView();
            assertTrue(text(details, R.id.orderIdTextView).endsWith("#6001"));
            // The time line gets the tomorrow_small suffix in parentheses only when the day
            // differs from today.
            assertEquals(h.app.getString(R.string.order_time) + ": " + format("HH:mm", at)
                    + (today ? "" : " (" + h.app.getString(R.string.tomorrow_small) + ")"), text(details, R.id.preOrderTimeTextView));

            d.recreate();   // rotated: the kept order fragment still hears the server and closes on a cancel
            // The push needs the driver's server link, so this waits up to 20 s for it.
            assertTrue(h.server.awaitOnline("101", 20000));
            h.server.pushOrderUpdate(6001, "{\"status\":\"cancelled\"}");
            // isFinishing turns true when the recreated activity closes on the cancel.
            assertTrue(AppHarness.waitFor(() -> d.get().isFinishing(), 5000));
        } finally {
            h.stop();
        }
    }
}
