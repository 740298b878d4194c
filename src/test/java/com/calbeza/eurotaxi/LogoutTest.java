/*
 * Robolectric tests of ending a driver's session against the AppHarness test server: one presses
 * the office tab's finish-work button, the other calls LogoutHandler.handleError directly. The
 * first swaps the connection's ServerApi for a proxy answering null during the first press, then
 * restores it. It waits for the driver to be online and for a pushed order, then presses again and
 * checks the login screen, the dropped server token, the cleared logged-on flag and the stopped
 * BackgroundService_. The second logs in over REST only and checks that a timeout error skips the
 * server logout while SACK_DRIVER performs it.
 */
package com.calbeza.eurotaxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calbeza.eurotaxi.connector.AppConnectionWatchdog;
import com.calbeza.eurotaxi.connector.AppServerConnection;
import com.calbeza.eurotaxi.connector.ServerApi;
import com.calbeza.eurotaxi.connector.ServerConnection;
import com.calbeza.eurotaxi.connector.messages.AnalyticsData;
import com.calbeza.eurotaxi.connector.messages.DriverInfoMessage;
import com.calbeza.eurotaxi.connector.messages.UpdateOrderMessage;
import com.calbeza.eurotaxi.service.BackgroundService_;
import com.calbeza.taxi838.R;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Finishing work on the office tab, and LogoutHandler's forced logout with and without the server call. */
@RunWith(AppTestRunner.class)
public class LogoutTest {

    @Test
    public void finishWorkLogsOut() throws Exception {
        // Each test starts its own harness and stops it in finally, so a failed assertion still
        // shuts the server down.
        AppHarness h = AppHarness.start();
        try {
            MainActivity_ main = h.logIn("101", "1111");
            // Tab 3 is the office tab that holds the finishWork button; OfficeTest opens the same
            // tab with goToTab(3).
            main.tabLayout.getTabAt(3).select();
            AppHarness.idle(300);
            ServerConnection connection = AppServerConnection.getInstance(h.app);
            // The real API is kept so it can replace the proxy again after the first press.
            ServerApi api = connection.serverApi;
            connection.serverApi = (ServerApi) Proxy.newProxyInstance(ServerApi.class.getClassLoader(),
                    new Class[]{ServerApi.class}, (p, m, a) -> null);   // no answer: the work goes on, orders still arrive
            main.findViewById(R.id.finishWork).performClick();
            AppHarness.idle(300);
            // Restored before any wait, so the order push and the second press go through the real
            // server API.
            connection.serverApi = api;
            // The pushed order below needs the driver's server link, so this waits up to 20 s for
            // driver 101 to be online.
            assertTrue(h.server.awaitOnline("101", 20000));
            long id = h.server.pushNewOrder("{\"route\":[\"A\",\"B\"]}");
            // The order reaching AppOrderManager shows that the session survived the first press.
            assertTrue(AppHarness.waitFor(() -> AppOrderManager.getInstance(h.app).findOrderById(id) != null, 8000));
            // Clears earlier started activities, so the next one read is the one this press
            // starts.
            shadowOf(h.app).clearNextStartedActivities();
            main.findViewById(R.id.finishWork).performClick();
            Intent[] next = new Intent[1];
            // The one-element array carries the intent out of the lambda, which may only write
            // into an effectively final variable's element.
            assertTrue(AppHarness.waitFor(() -> (next[0] = shadowOf(h.app).getNextStartedActivity()) != null, 10000));
            assertEquals(LoginActivity_.class.getName(), next[0].getComponent().getClassName());
            // The server no longer holds a token for 101, so the logout reached it.
            assertNull(h.server.token("101"));
            assertFalse(new AppPreferences2(h.app).isLoggedOn().get());
            assertEquals(BackgroundService_.class.getName(), shadowOf(h.app).getNextStoppedService().getComponent().getClassName());
            // the main screen still listens: a cancel arriving now must not reach the unbound service
            main.onOrderUpdate(UpdateOrderMessage.fromJson("{\"orderId\":5001,\"status\":\"cancelled\"}"));
        } finally {
            h.stop();
        }
    }

    @Test
    public void forcedLogoutCallsServerExceptOnTimeout() throws Exception {
        AppHarness h = AppHarness.start();
        try {
            // Host and port are set before configure() so the connection targets the harness's
            // local HTTP server.
            AppConfig.host = "127.0.0.1";
            AppConfig.httpPort = h.httpPort;
            ServerConnection connection = AppServerConnection.getInstance(h.app);
            connection.configure();
            // Authenticates directly rather than through the login screen; setAuthToken keeps the
            // issued token on the shared connection.
            connection.setAuthToken(connection.serverApi.authenticateDriver(new DriverInfoMessage("101", "1111", "1",
                    null, "uk", "taxi838", false, new AnalyticsData(new String[0]))).authToken);
            // Sets the logged-on preference so the test can see handleError clear it.
            new AppPreferences2(h.app).newEditor().loggedOnSetting().put(true).apply();
            AppConnectionWatchdog watchdog = AppConnectionWatchdog.getInstance(h.app);

            // With CONNECTION_TIMED_OUT the server token survives, yet the error code becomes the
            // started activity's action and the logged-on flag is cleared.
            new LogoutHandler(h.app).handleError("CONNECTION_TIMED_OUT", connection, watchdog, null);
            assertNotNull(h.server.token("101"));
            assertEquals("CONNECTION_TIMED_OUT", shadowOf(h.app).getNextStartedActivity().getAction());
            assertFalse(new AppPreferences2(h.app).isLoggedOn().get());

            // SACK_DRIVER goes through the server logout: the token disappears, and the last
            // argument reaches the login intent as the errorMessage extra.
            new LogoutHandler(h.app).handleError("SACK_DRIVER", connection, watchdog, "Sacked");
            assertNull(h.server.token("101"));
            Intent login = shadowOf(h.app).getNextStartedActivity();
            assertEquals(LoginActivity_.class.getName(), login.getComponent().getClassName());
            assertEquals("SACK_DRIVER", login.getAction());
            assertEquals("Sacked", login.getStringExtra("errorMessage"));
            assertEquals(BackgroundService_.class.getName(), shadowOf(h.app).getNextStoppedService().getComponent().getClassName());
        } finally {
            h.stop();
        }
    }
}
