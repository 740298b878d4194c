/*
 * Robolectric test of the launcher in two states. With no session, building MainActivity_ starts
 * LoginActivity_, which is built from that intent to check the call sign and password fields. For
 * a stored session, the test authenticates against the harness's server and writes the call sign,
 * token and logged-on flag to AppPreferences2, then binds the service. A new MainActivity_ must
 * then start nothing, hand the token to both the HTTP connection and the UDP connector, and fill
 * its order list.
 */
package com.calbeza.eurotaxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.calbeza.eurotaxi.connector.AppServerConnection;
import com.calbeza.eurotaxi.connector.AppUdpConnector;
import com.calbeza.eurotaxi.connector.ServerConnection;
import com.calbeza.eurotaxi.connector.messages.AnalyticsData;
import com.calbeza.eurotaxi.connector.messages.DriverInfoMessage;
import com.calbeza.taxi838.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The launcher opens the login form when logged out, and restores the session when logged in. */
@RunWith(AppTestRunner.class)
public class StartAppTest {

    @Test
    public void launcherOpensLoginOrRestoresSession() throws Exception {
        // Runs before any session is stored in the preferences, so the launcher goes to login.
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity_.class.getName(), next.getComponent().getClassName());
        LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class, next).setup().get();
        assertNotNull(login.findViewById(R.id.callSignInput));
        assertNotNull(login.findViewById(R.id.passwordInput));

        AppHarness h = AppHarness.start();
        try {
            // The session of an earlier run: a token the server issued, kept in the preferences.
            AppConfig.host = "127.0.0.1";
            AppConfig.httpPort = h.httpPort;
            // The UDP port is set as well because the restored token is checked on AppUdpConnector
            // too.
            AppConfig.udpPort = h.udpPort;
            ServerConnection connection = AppServerConnection.getInstance(h.app);
            connection.configure();
            String token = connection.serverApi.authenticateDriver(new DriverInfoMessage("101", "1111", "1",
                    null, "uk", "taxi838", false, new AnalyticsData(new String[0]))).authToken;
            new AppPreferences2(h.app).newEditor().callSignSetting().put("101")
                    .lastAuthTokenSetting().put(token).loggedOnSetting().put(true).apply();

            // The service is bound before the activity is built; clearing started activities lets
            // the null check below see only what the restored activity starts.
            h.bindService();
            shadowOf(h.app).clearNextStartedActivities();
            MainActivity_ restored = Robolectric.buildActivity(MainActivity_.class).setup().get();
            assertNull(shadowOf(restored).getNextStartedActivity());
            assertEquals(token, connection.authToken);
            assertEquals(token, AppUdpConnector.getInstance(h.app).authToken);
            assertEquals(4, restored.tabLayout.getTabCount());
            RecyclerView orders = (RecyclerView) restored.findViewById(R.id.orderRecyclerView);
            // The list fills after the restore, so its item count is polled for up to 10 s.
            assertTrue(AppHarness.waitFor(() -> orders.getAdapter().getItemCount() == 4, 10000));
        } finally {
            h.stop();
        }
    }
}
