/*
 * Checks the time chooser's four actions against the dispatch server in a logged-in run, and
 * OrderManager's per-id rules without the app. The helpers open the chooser for one order, run an
 * action on it and wait until it closes, then read the booked minutes from the server's copy of
 * the order. Orders 5001 to 5004 come from the server's data and must be in the app's store first.
 */
package com.calbeza.eurotaxi;

import static org.junit.Assert.*;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.service.TaxiService;
import com.calbeza.taxi838.R;

import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class BookingTest {

    /** Opens the time chooser for the order, does the action and waits until the chooser closes. */
    static void choose(AppHarness h, long orderId, Consumer<TimeChooserActivity_> action) {
        // The order id travels in the intent, so the chooser acts on that order.
        ActivityController<TimeChooserActivity_> c = Robolectric.buildActivity(TimeChooserActivity_.class,
                TimeChooserActivity_.intent(h.app).orderId(orderId).get()).setup();
        action.accept(c.get());
        // Fails the test if the chooser is still open after 15 s.
        assertTrue(AppHarness.waitFor(() -> c.get().isFinishing(), 15000));
        // Runs the chooser through the rest of its lifecycle before the next choose call.
        c.pause().stop().destroy();
    }

    /** Minutes from booking to arrival of the order as the stand-in holds it. */
    static long bookedMinutes(AppHarness h, long orderId) throws Exception {
        JSONObject o = new JSONObject(h.server.order(orderId));
        // Both times are in milliseconds, so dividing the gap by 60000 gives whole minutes: a
        // 1200000 ms gap gives 20.
        return (o.getLong("arrivalTime") - o.getLong("bookingTime")) / 60000;
    }

    @Test
    public void timeChooserBooksOverUdpAndRejectsOverRest() throws Exception {
        AppHarness h = AppHarness.start();
        try {
            MainActivity_ main = h.logIn("101", "1111");
            OrderManager store = AppOrderManager.getInstance(h.app);
            // The store must hold the orders and the server must see 101 online before the chooser
            // can act on them.
            assertTrue(AppHarness.waitFor(() -> store.findOrderById(5004) != null, 10000));
            assertTrue(h.server.awaitOnline("101", 20000));

            // Booking within five minutes books 5, makes 5001 the current order and moves the
            // pager to page 1, the trip tab, whose order view ends with the id.
            choose(h, 5001, c -> c.findViewById(R.id.lessThen5Minutes).performClick());
            assertEquals(5, bookedMinutes(h, 5001));
            assertEquals(5001, TaxiService.getInstance().getCurrentOrder().orderId);
            assertEquals(1, main.viewPager.getCurrentItem());
            assertTrue(((TextView) main.orderFragment.getView().findViewById(R.id.orderIdTextView)).getText().toString().endsWith("#5001"));

            choose(h, 5003, c -> {
                c.findViewById(R.id.myTime).performClick();
                ListView times = (ListView) c.findViewById(R.id.choosingListView);
                ListAdapter a = times.getAdapter();
                String rows = "";
                // Row 0 is skipped; rows from 1 are the offered minutes, so position 2 picks 20,
                // with 15 at position 1.
                for (int i = 1; i < a.getCount(); i++)
                    rows += a.getItem(i) + " ";
                assertEquals("15 20 25 30 40 50 60 70 80 90 ", rows);
                times.performItemClick(null, 2, 2);
            });
            assertEquals(20, bookedMinutes(h, 5003));

            choose(h, 5004, c -> c.findViewById(R.id.preOrderOk).performClick());
            JSONObject preorder = new JSONObject(h.server.order(5004));
            // Accepting a pre-order sets its arrival to the pre-order time.
            assertEquals(preorder.getLong("preOrderTime"), preorder.getLong("arrivalTime"));

            choose(h, 5002, c -> c.findViewById(R.id.orderCancel).performClick());
            assertNull(store.findOrderById(5002));   // removed only on the server's answer
        } finally {
            h.stop();
        }
    }

    /**
     * Adding the same message twice keeps the first Order object, removing an unknown id returns
     * null, and removing an Order that only shares the id still empties the store.
     */
    @Test
    public void orderManagerKeepsOneOrderPerId() {
        OrderManager m = new OrderManager();
        NewOrderMessage msg = NewOrderMessage.fromJson("{\"orderId\":7,\"route\":[\"A\",\"B\"],\"comment\":\"c\"}");
        assertTrue(m.addOrderFromMessage(msg));
        Order stored = m.findOrderById(7);
        // The route joins the first stop and the comment, then a blank line, then the second stop:
        // stops A, B with comment c give "A c\n\nB".
        assertEquals("A c\n\nB", stored.route);
        assertFalse(m.addOrderFromMessage(msg));
        assertSame(stored, m.findOrderById(7));
        Order sameId = new Order();
        sameId.orderId = 7;
        assertNull(m.removeOrderById(8));
        m.removeOrder(sameId);
        assertTrue(m.getOrders().isEmpty());
    }
}
