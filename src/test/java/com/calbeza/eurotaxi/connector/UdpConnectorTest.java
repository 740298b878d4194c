/*
 * Tests the UDP connector's message handling without a network. Probe subclasses the connector and
 * overrides sendMessage to record bookings and count every other send. It also registers itself as
 * the connector's listener, so dispatched messages end up as strings in one list. One test feeds
 * raw JSON through onUdpMessage to check deduplication by id and by order version. The other
 * drives bookOrder against a short retry budget with scripted replies. Probe answers synchronously
 * inside sendMessage, so each booking's reply has already been dispatched when the send returns.
 */
package com.calbeza.eurotaxi.connector;

import static org.junit.Assert.*;

import android.content.Context;

import com.calbeza.eurotaxi.*;
import com.calbeza.eurotaxi.connector.messages.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class UdpConnectorTest {

    /** A connector without a socket: keeps what it sends and answers each booking with {@code answer}. */
    static class Probe extends UdpConnector implements UdpConnector.MessageListener {
        /**
         * Every BookOrderMessage the connector tried to send, in order.
         */
        final List<BookOrderMessage> bookings = new ArrayList<>();
        /**
         * Count of all non-booking sends, which are the acknowledgements of incoming messages.
         */
        int acks;
        /**
         * Listener callbacks and prompts recorded as strings, in arrival order.
         */
        final List<String> got = new ArrayList<>();
        /**
         * Raw reply fed back for each booking; null means the server stays silent.
         */
        String answer;

        Probe() {
            // A token is required here: the last booking test shows that with a null token nothing
            // is sent.
            keepAliveTracker = new ConnectionWatchdog();
            serverInfo = new ServerConnection();
            serverInfo.authToken = "token";
            orderManager = new OrderManager();
            notifier = new NotificationHelper() {
                public void showPrompt(Context context, String message, boolean highlighted) { got.add("prompt"); }
            };
            retryConfig = new Preferences() {   // waits 100 ms, then twice as long each time, 1000 ms in all
                public int getUdpMinMessageWaitingTimeMs() { return 100; }
                public int getUdpMaxMessageTotalWaitingTimeMs() { return 1000; }
                public double getUdpWaitingRattlingCoefficient() { return 0; }
                public double getUdpWaitingMultiplier() { return 2; }
            };
            // Registering itself routes parsed messages to the on* methods below.
            addListener(this);
        }

        @Override
        void sendMessage(JSONConvertible message) {
            // Non-booking sends are counted. A booking is recorded and, if an answer is set, that
            // answer is fed straight back as if it had been received.
            if (!(message instanceof BookOrderMessage))
                acks++;
            else if (bookings.add((BookOrderMessage) message) && answer != null)
                onUdpMessage(answer);
        }

        public void onNewOrder(NewOrderMessage m) { got.add("new " + m.orderId); }
        public void onOrderRemoval(RemoveOrderMessage m) { got.add("removal " + m.orderId); }
        public void onOrderUpdate(UpdateOrderMessage m) { got.add("update " + m.orderId); }
        public void onBookingSuccess(JSONObject json) { got.add("success"); }
        public void onActionUnavailable(String errorMessage) { got.add(errorMessage); }
        public void onKeepAlive(ReceiveKeepAliveMessage m) { }
        public void onUnactiveDriver(String errorMessage) { }
        public void onEmptyImei(String errorMessage) { }
    }

    /**
     * Minimal server message with only type, id and orderId.
     */
    static String message(String type, long id, long orderId) {
        return "{\"type\":\"" + type + "\",\"id\":" + id + ",\"orderId\":" + orderId + "}";
    }

    @Test
    public void everyCopyIsAcknowledgedButRepeatsAndOldVersionsAreDropped() {
        Probe p = new Probe();
        // Version 10 of order 7 is delivered.
        p.onUdpMessage(message("newOrderSending", 10, 7));
        // The same id arrives again and must not reach the listener a second time.
        p.onUdpMessage(message("newOrderSending", 10, 7));   // resent copy
        p.onUdpMessage(message("orderRemoval", 9, 7));       // older than the order's version
        p.onUdpMessage(message("orderUpdate", 8, 7));        // updates pass whatever their version
        p.onUdpMessage(message("orderRemoval", 11, 7));
        assertEquals(Arrays.asList("new 7", "update 7", "removal 7"), p.got);
        // Five messages came in and five acknowledgements went out, including for the three that
        // were dropped.
        assertEquals(5, p.acks);
        // Reset forgets the ids already seen, so the same new order is delivered again; got keeps
        // its three earlier entries, which puts the new one at index 3.
        p.reset();
        p.onUdpMessage(message("newOrderSending", 10, 7));
        assertEquals("new 7", p.got.get(3));
    }

    @Test
    public void bookingEndsOnTheServersAnswerOrWhenTheRetryBudgetIsSpent() throws Exception {
        Probe p = new Probe();
        // With no answer, bookOrder keeps resending until the 1000 ms budget is spent.
        assertEquals(BookingResult.LOST_CONNECTION, p.bookOrder(5, 10));
        assertEquals(3, p.bookings.size());   // at 0, 200 and 600 ms of the budget; the next would be at 1400
        // A non-zero time is carried as the delivery time.
        assertEquals(Integer.valueOf(10), p.bookings.get(0).deliveryTime);

        p.bookings.clear();
        // The success reply concerns order 5, the order being booked.
        p.answer = message("bookingSuccessNotification", 20, 5);
        assertEquals(BookingResult.SUCCESSFULL_BOOKING, p.bookOrder(5, 0));
        assertEquals(1, p.bookings.size());
        assertNull(p.bookings.get(0).deliveryTime);   // a preorder carries no time
        // A failed booking, as the expected list shows, removes order 6 and shows a prompt.
        p.answer = message("bookingFailedNotification", 21, 6);
        assertEquals(BookingResult.UNSUCCESSFULL_BOOKING, p.bookOrder(6, 5));
        // actionUnavailable carries messageId and errorMessage, and the error text reaches the
        // listener.
        p.answer = "{\"type\":\"actionUnavailable\",\"messageId\":22,\"errorMessage\":\"no money\"}";
        assertEquals(BookingResult.ACTION_UNAVAILABLE, p.bookOrder(7, 5));
        // Listener calls from the three answered bookings, in order.
        assertEquals(Arrays.asList("success", "removal 6", "prompt", "no money"), p.got);

        p.bookings.clear();
        p.serverInfo.authToken = null;   // logged out: nothing is sent
        assertEquals(BookingResult.LOST_CONNECTION, p.bookOrder(8, 5));
        // The retry loop must not send even once without a token.
        assertTrue(p.bookings.isEmpty());
    }
}
