/*
 * Drives the free-order list end to end against the harness's server. After login the list must
 * hold exactly the server's free orders, a pushed order must appear at the top, a tap must open
 * TimeChooserActivity_ with its id, and a removal push must drop it. A synthetic right swipe on
 * the first row must then book that order for driver 101 and remove its row. Once the server is
 * stopped, a swipe gets no answer, so the row must slide back and the order stay. The helpers read
 * the adapter, and lay out and touch the RecyclerView while advancing Robolectric's main looper.
 */
package com.calbeza.eurotaxi.orders;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.calbeza.eurotaxi.*;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class FreeOrdersTest {

    /**
     * Gathers every adapter row's order id into a set, so comparisons ignore row order and
     * duplicates.
     */
    static Set<Long> ids(OrderListFragment list) {
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < list.adapter.getItemCount(); i++)
            ids.add(list.adapter.getOrder(i).orderId);
        return ids;
    }

    /** Lays the list out and lets its item animations end, so its first row can be touched. */
    static View firstRow(RecyclerView rv) {
        // Measuring and laying out give the list a size so rows get bound; without a layout there
        // would be no view holder at position 0.
        rv.measure(1080, 1920);
        rv.layout(0, 0, 1080, 1920);
        // Advances the main looper one second so queued layout work and item animations finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Throws if the list has no row at position 0, so callers need at least one order shown.
        return rv.findViewHolderForAdapterPosition(0).itemView;
    }

    static void swipeFirst(RecyclerView rv) {
        View row = firstRow(rv);
        // Touches the row's vertical centre; getTop is relative to the RecyclerView, which
        // receives the events.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Twelve events 10 ms apart. i=0 is ACTION_DOWN at x=10, i=1..10 are moves 100 px apart,
        // and i=11 is ACTION_UP at x=1110, a 1100 px drag to the right in 110 ms.
        for (int i = 0; i <= 11; i++)
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 10 + 100 * i, y, 0));
        // Twenty 100 ms steps give two seconds of looper time for the swipe to settle and its
        // booking to run.
        for (int i = 0; i < 20; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void freeOrdersFollowTheServerAndOpenOrBookOnTouch() throws Exception {
        AppHarness h = AppHarness.start();
        try {
            OrderListFragment list = h.logIn("101", "1111").orderListFragment;
            RecyclerView rv = list.recyclerView;
            assertTrue(AppHarness.waitFor(() -> ids(list).equals(new HashSet<>(h.server.freeOrderIds())), 10000));
            // The push below is only useful once the server holds the driver as online.
            assertTrue(h.server.awaitOnline("101", 20000));

            long pushed = h.server.pushNewOrder("{\"route\":[\"Kyivska 1\",\"Soborna 2\"],\"cost\":50}");
            assertTrue(AppHarness.waitFor(() -> ids(list).contains(pushed), 10000));
            assertEquals(pushed, list.adapter.getOrder(0).orderId);   // newest first
            firstRow(rv).performClick();
            // Takes the intent Robolectric recorded when the click started an activity.
            Intent tap = shadowOf(h.app).getNextStartedActivity();
            assertEquals(TimeChooserActivity_.class.getName(), tap.getComponent().getClassName());
            assertEquals(pushed, tap.getLongExtra("orderId", 0));
            h.server.pushOrderRemoval(pushed);
            assertTrue(AppHarness.waitFor(() -> !ids(list).contains(pushed), 10000));

            // The id is read before swiping because a successful booking removes the row.
            long swiped = list.adapter.getOrder(0).orderId;   // a real swipe to the right books it over REST
            swipeFirst(rv);
            assertTrue(AppHarness.waitFor(() -> h.server.acceptedOrderIds("101").contains(swiped) && !ids(list).contains(swiped), 10000));

            h.server.stop();   // the booking gets no answer: the order stays and its row comes back
            // Captured so the check after the unanswered booking can prove the same order is still
            // first.
            long kept = list.adapter.getOrder(0).orderId;
            swipeFirst(rv);
            rv.draw(new Canvas());   // drawn as on screen, where the swiped row is moved out
            // Each poll calls firstRow again, which re-lays out and idles the list, until the
            // row's translationX is back to 0.
            assertTrue(AppHarness.waitFor(() -> firstRow(rv).getTranslationX() == 0, 10000));
            assertEquals(kept, list.adapter.getOrder(0).orderId);
        } finally {
            // In finally, so the harness is torn down even when an assertion fails.
            h.stop();
        }
    }
}
