/*
 * Drives the login form against the dispatch server through three outcomes: a wrong password, a
 * required update, and a success that shares one token with both connectors, starts the background
 * service and keeps the form's values. Also checks how RestErrorHandler turns an HTTP status and
 * JSON body into a toast or a listener call.
 */
package com.calbeza.eurotaxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.calbeza.eurotaxi.connector.AppServerConnection;
import com.calbeza.eurotaxi.connector.AppUdpConnector;
import com.calbeza.eurotaxi.model.AuthenticationInfo;
import com.calbeza.eurotaxi.service.BackgroundService_;
import com.calbeza.taxi838.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;

/** Logging in through the login form against the dispatch stand-in, and RestErrorHandler's rules. */
@RunWith(AppTestRunner.class)
public class LoginTest {

    @Test
    public void logInThroughTheForm() throws Exception {
        AppHarness h = AppHarness.start();
        try {
            LoginActivity_ login = h.openLogin();
            h.submitLogin(login, "101", "9999");
            // Password 9999 is refused; the toast text is the default English string.
            assertTrue(AppHarness.waitFor(() -> "Wrong call sign or password".equals(ShadowToast.getTextOfLatestToast()), 10000));

            // With the server offering version 99.0, the valid login shows the fragment tagged
            // updating.
            h.server.setAppVersions("99.0", "0");
            h.submitLogin(login, "101", "1111");
            assertTrue(AppHarness.waitFor(() -> login.getFragmentManager().findFragmentByTag("updating") != null, 10000));

            // Versions reset to "0" so nothing needs updating and logIn reaches the main screen.
            h.server.setAppVersions("0", "0");
            MainActivity_ main = h.logIn("101", "1111");
            String token = h.server.token("101");
            assertNotNull(token);
            // The token the server issued to 101 is held by both the REST and the UDP connector.
            assertEquals(token, AppServerConnection.getInstance(h.app).authToken);
            assertEquals(token, AppUdpConnector.getInstance(h.app).authToken);
            assertEquals(BackgroundService_.class.getName(), shadowOf(h.app).getNextStartedService().getComponent().getClassName());
            // The main screen is bound to the same service object the harness bound.
            assertSame(h.service, main.taxiService);
            assertEquals(4, main.tabLayout.getTabCount());

            // A fresh login screen is filled with the last call sign and password that logged in.
            LoginActivity_ again = Robolectric.buildActivity(LoginActivity_.class).setup().get();
            assertEquals("101", ((EditText) again.findViewById(R.id.callSignInput)).getText().toString());
            assertEquals("1111", ((EditText) again.findViewById(R.id.passwordInput)).getText().toString());
        } finally {
            h.stop();
        }
    }

    @Test
    public void restErrorHandlerChoosesByStatusAndCode() {
        RestErrorHandler handler = new RestErrorHandler();
        // Built directly, so the context is assigned by hand; it supplies the toast strings.
        handler.context = RuntimeEnvironment.getApplication();
        List<String> calls = new ArrayList<>();
        handler.addListener(new RestErrorHandler.ErrorListener() {
            public void onUpdateRequired(AuthenticationInfo info) { calls.add("update " + info.url); }
            public void onTemporaryUnavailable(String message) { calls.add("unavailable " + message); }
        });
        String connection = handler.context.getString(R.string.error_connecting_to_server);
        // Each row gives status, body and the expected latest toast, null for none. A 401 shows
        // the body's message or, with no body, incorrect_imei; 406 shows driver_is_fired; a 403
        // with code OrderTaken shows its message; a 403 without body and a 500 even with a message
        // show the connection error; OptionalUpdateApp and ActionTemporaryUnavailable reach the
        // listener and show nothing.
        Object[][] cases = {
                {HttpStatus.UNAUTHORIZED, "{\"message\":\"Wrong\"}", "Wrong"},
                {HttpStatus.UNAUTHORIZED, "", handler.context.getString(R.string.incorrect_imei)},
                {HttpStatus.NOT_ACCEPTABLE, "", handler.context.getString(R.string.driver_is_fired)},
                {HttpStatus.FORBIDDEN, "{\"code\":\"OrderTaken\",\"message\":\"Taken\"}", "Taken"},
                {HttpStatus.FORBIDDEN, "", connection},
                {HttpStatus.INTERNAL_SERVER_ERROR, "{\"message\":\"x\"}", connection},
                {HttpStatus.FORBIDDEN, "{\"code\":\"OptionalUpdateApp\",\"url\":\"u\"}", null},
                {HttpStatus.FORBIDDEN, "{\"code\":\"ActionTemporaryUnavailable\",\"message\":\"Later\"}", null},
        };
        for (Object[] c : cases) {
            // Cleared so each check sees only this case's toast, and a null expectation means none
            // was shown.
            ShadowToast.reset();
            handler.onRestClientExceptionThrown(HttpClientErrorException.create((HttpStatus) c[0], "", null,
                    ((String) c[1]).getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8));
            // The body is the assertion message, naming the failing case.
            assertEquals(c[1].toString(), c[2], ShadowToast.getTextOfLatestToast());
        }
        // Each listener method fires once, in the order of the cases, with the url u and the
        // message Later.
        assertEquals(List.of("update u", "unavailable Later"), calls);
        // A failure with no HTTP response shows the connection error as well.
        handler.onRestClientExceptionThrown(new ResourceAccessException("down"));
        assertEquals(connection, ShadowToast.getTextOfLatestToast());
    }
}
