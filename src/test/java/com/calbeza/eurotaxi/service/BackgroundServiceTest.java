/*
 * Runs the background service through one logged-in session against the harness's server. A fixed
 * last-known network location must reach the server. A pushed cancellation of order 5002 must show
 * an overlay message, be acknowledged and post notification 5002. Firing the next scheduled alarm
 * must start BackgroundService_ again. A pushed unactiveDriver must then end the session: a
 * SACK_DRIVER activity start, logged-off preferences, foreground stopped, wake lock released, no
 * alarms and no watchdog timer. The login screen must then show the sack message, which prompt
 * reads from Robolectric's window manager.
 */
package com.calbeza.eurotaxi.service;

import static com.calbeza.eurotaxi.AppHarness.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.calbeza.eurotaxi.AppHarness;
import com.calbeza.eurotaxi.AppPreferences2;
import com.calbeza.eurotaxi.AppTestRunner;
import com.calbeza.eurotaxi.LoginActivity_;
import com.calbeza.eurotaxi.Preferences;
import com.calbeza.eurotaxi.connector.AppConnectionWatchdog;
import com.calbeza.taxi838.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(AppTestRunner.class)
public class BackgroundServiceTest {

    @Test
    public void serviceKeepsAliveShowsServerMessagesAndLogsOutWhenSacked() throws Exception {
        AppHarness h = AppHarness.start();
        Application app = h.app;
        try {
            Location here = new Location(LocationManager.NETWORK_PROVIDER);
            here.setLongitude(28.4682);
            here.setLatitude(49.2331);
            // Set before login, so the location is already there when the service first reports.
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
            h.logIn("101", "1111");
            // Overlay permission is granted so the service can put up the message window that
            // prompt reads.
            ShadowSettings.setCanDrawOverlays(true);
            assertNotNull(shadowOf(h.service).getLastForegroundNotification());
            // the keepAlive brings the location and teaches the stand-in the app's address
            assertTrue(waitFor(() -> h.server.position("101") != null, 30000));
            JSONObject point = new JSONObject(h.server.position("101"));
            // A delta of 0 means the coordinates must arrive exactly as set.
            assertEquals(28.4682, point.getDouble("longitude"), 0);
            assertEquals(49.2331, point.getDouble("latitude"), 0);

            // Order 5002 must exist in the server's data; the expected text below joins its route
            // addresses.
            h.server.pushOrderUpdate(5002, "{\"status\":\"cancelled\"}");
            String cancelled = app.getString(R.string.order) + " Keletska St 60 - Pyrohova St 109 - Airport "
                    + app.getString(R.string.was_cancelled);
            // Both must hold: the overlay shows the text and the server has no unacknowledged
            // message left, so the app acknowledged the update.
            assertTrue(waitFor(() -> cancelled.equals(prompt(app)) && h.server.unacknowledged() == 0, 10000));
            // The notification is looked up by the order id.
            Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5002);
            assertEquals(app.getString(R.string.some_order_was_deleted), n.extras.getString(Notification.EXTRA_TITLE));

            AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            // Clearing first means the next started service read below is the one the alarm
            // started.
            shadowOf(app).clearStartedServices(); // Robolectric lists the bindings there too
            // Fires the earliest scheduled alarm at once instead of waiting for its time.
            shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
            AppHarness.idle(100);
            assertEquals(BackgroundService_.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

            // While logged in, the service must hold a wake lock before the preferences are
            // replaced.
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
            h.service.preferences = new Preferences() { // remote config turns the wake lock off while logged in
                @Override public boolean isAcquireWakelockEnabled() { return false; }
            };
            h.server.pushUnactiveDriver("101", "Dismissed");
            // A one-element array lets the lambda keep the intent it found for the checks after
            // waitFor.
            Intent[] login = new Intent[1];
            // Each poll pops one started activity, so earlier starts are passed over until one
            // with action SACK_DRIVER comes.
            assertTrue(waitFor(() -> (login[0] = shadowOf(app).getNextStartedActivity()) != null
                    && "SACK_DRIVER".equals(login[0].getAction()), 10000));
            assertFalse(new AppPreferences2(app).isLoggedOn().get());
            assertTrue(shadowOf(h.service).isForegroundStopped());
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
            // No alarm may stay scheduled after the sack.
            assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
            // The watchdog singleton's timer must have been cleared to null.
            assertNull(AppConnectionWatchdog.getInstance(app).timer);
            // Opens the login screen with the intent the service started, as the system would.
            Robolectric.buildActivity(LoginActivity_.class, login[0]).setup();
            AppHarness.idle(100);
            assertEquals(app.getString(R.string.sack_driver_message), prompt(app));
        } finally {
            h.stop();
        }
    }

    /** The text of the overlay message window on screen, or null. */
    static String prompt(Application app) {
        String text = null;
        // Walks every view Robolectric's window manager holds; when several have messageTextView,
        // the last one's text is returned.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            TextView t = v.findViewById(R.id.messageTextView);
            if (t != null)
                text = t.getText().toString();
        }
        // Null when no view holds a messageTextView.
        return text;
    }
}
