/*
 * Drives the new-order popup flow through the whole app. With the app in front, a pushed order
 * only produces a notification. Once the activity is paused, orders pop up one at a time while the
 * rest wait in pendingOrders. The test takes the first order and sees the queued one appear, then
 * picks "up to 10 min", which hides the popups and starts the time chooser; the server must book
 * that order with a 10-minute arrival. Finally one popup is reused for different orders to check
 * that showOrder resets its views.
 */
package com.calbeza.eurotaxi.orderpopups;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.calbeza.eurotaxi.*;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.taxi838.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class NewOrderPopupTest {

    /**
     * Joins the route point texts, each followed by '|', so collapsed addresses show up as the
     * label plus their count.
     */
    static String points(OrderNotificationBase popup) {
        String s = "";
        for (int i = 0; i < popup.routeContainer.getChildCount(); i++)
            s += ((RoutePointView) popup.routeContainer.getChildAt(i)).pointText.getText() + "|";
        return s;
    }

    @Test
    public void newOrderWhileAwayPopsUpAndOpensTimeChooser() throws Exception {
        AppHarness h = AppHarness.start();
        try {
            MainActivity_ main = h.logIn("101", "1111");
            assertTrue(h.server.awaitOnline("101", 20000));
            SingletonOrderPopupManager popups = SingletonOrderPopupManager.getInstance(h.app);
            NotificationManager nm = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);

            // The returned order id also serves as the notification id.
            long seen = h.server.pushNewOrder("{\"route\":[\"Z0\",\"Z1\"],\"cost\":30}");   // app in front: no popup
            assertTrue(AppHarness.waitFor(() -> shadowOf(nm).getNotification((int) seen) != null, 10000));
            assertTrue(popups.popupViews.isEmpty());

            new Instrumentation().callActivityOnPause(main);   // the app goes to the background
            long first = h.server.pushNewOrder("{\"route\":[\"A1\",\"B2\",\"C3\",\"D4\"],\"comment\":\"gate\",\"cost\":50}");
            long second = h.server.pushNewOrder("{\"route\":[\"F6\",\"G7\",\"H8\"],\"cost\":40}");
            // The first order is shown while the second waits in the queue.
            assertTrue(AppHarness.waitFor(() -> popups.popupViews.containsKey(first) && popups.pendingOrders.size() == 1, 10000));
            assertNotNull(shadowOf(nm).getNotification((int) first));
            OrderNotificationBase popup = (OrderNotificationBase) popups.popupViews.get(first);
            assertTrue(popup.isAttachedToWindow());
            // A four-point route shows the first point with the comment, a label for the 2 middle
            // points, then the last point.
            assertEquals("A1, gate|" + popup.moreAddressesLabel + "2|D4|", points(popup));
            // The order manager keeps the full route even though the popup collapses it.
            assertEquals("A1", AppOrderManager.getInstance(h.app).findOrderById(first).extendedRoute[0]);

            // "take" books over REST, then the waiting order pops up
            popup.findViewById(R.id.orderCancel).performClick();
            assertTrue(AppHarness.waitFor(() -> popups.popupViews.containsKey(second), 10000));
            assertTrue(h.server.acceptedOrderIds("101").contains(first));
            // Booking the first order clears its notification.
            assertNull(shadowOf(nm).getNotification((int) first));
            popup = (OrderNotificationBase) popups.popupViews.get(second);
            // Three points are all shown, with nothing collapsed.
            assertEquals("F6|G7|H8|", points(popup));

            // "up to 10 min" hides the popups and opens the time chooser, which books at once
            popup.findViewById(R.id.lessThen10Minutes).performClick();
            assertTrue(popups.popupViews.isEmpty());
            Intent chooser = shadowOf(h.app).getNextStartedActivity();
            // The chooser intent carries the order id and the chosen option.
            assertEquals(second, chooser.getLongExtra("orderId", 0));
            assertEquals(PreOrderOption.LESS_THEN_10_MINUTES, chooser.getSerializableExtra("preOrderOption"));
            Robolectric.buildActivity(TimeChooserActivity_.class, chooser).setup();
            assertTrue(AppHarness.waitFor(() -> h.server.acceptedOrderIds("101").contains(second), 15000));
            JSONObject o = new JSONObject(h.server.order(second));
            // Arrival minus booking time is 10 minutes in milliseconds.
            assertEquals(10 * 60000, o.getLong("arrivalTime") - o.getLong("bookingTime"));

            // shown again with another order, the popup keeps nothing of the last one's time, tip or buttons
            NewOrderMessage pre = NewOrderMessage.fromJson("{\"route\":[\"P\"],\"preOrderTime\":1}");
            // A preorder is shown first, then an order with a tip in the same popup.
            popup.showOrder(pre, 1);
            popup.showOrder(NewOrderMessage.fromJson("{\"route\":[\"N\"],\"tipAmount\":5}"), 1);
            for (View v : new View[]{popup.bigTimeView, popup.preOrderTimeView, popup.preorderBookingLayout})
                assertEquals(View.GONE, v.getVisibility());
            assertEquals(View.VISIBLE, popup.tipNameText.getVisibility());
            popup.showOrder(pre, 1);
            // A preorder shown after the tip order must hide the normal booking layout.
            assertEquals(View.GONE, popup.orderBookingLayout.getVisibility());
        } finally {
            h.stop();
        }
    }
}
