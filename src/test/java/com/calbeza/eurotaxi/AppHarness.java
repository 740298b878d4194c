package com.calbeza.eurotaxi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.calbeza.eurotaxi.service.BackgroundService_;
import com.calbeza.taxi838.R;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import dispatch.DispatchServer;

/**
 * Test harness: the dispatch stand-in on free loopback ports, and the app driven from its launcher
 * through the real login form, with the real background service bound.
 */
public final class AppHarness {

    public final DispatchServer server;
    public final int httpPort;
    public final int udpPort;
    public final Application app = RuntimeEnvironment.getApplication();
    public BackgroundService_ service;
    /** The launcher's main screen, under the login screen: shown again when the login screen finishes. */
    public MainActivity_ launcher;

    private AppHarness(DispatchServer server, int httpPort, int udpPort) {
        this.server = server;
        this.httpPort = httpPort;
        this.udpPort = udpPort;
    }

    /** Starts the stand-in with the shipped data and grants the permissions the app asks for. */
    public static AppHarness start() throws Exception {
        int http, udp;
        try (ServerSocket s = new ServerSocket(0); DatagramSocket d = new DatagramSocket(0)) {
            http = s.getLocalPort();
            udp = d.getLocalPort();
        }
        AppHarness harness = new AppHarness(DispatchServer.start(http, udp, null), http, udp);
        shadowOf(harness.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE);
        return harness;
    }

    public void stop() {
        server.stop();
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public static void idle(long millis) {
        waitFor(() -> false, millis);
    }

    /** The activity the given one started last, or null. */
    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the app from its launcher while logged out and returns the login screen it opens. */
    public LoginActivity_ openLogin() {
        launcher = Robolectric.buildActivity(MainActivity_.class).setup().get();
        return Robolectric.buildActivity(LoginActivity_.class, nextStarted(launcher)).setup().get();
    }

    /** Binds the real background service, so activities that bind it get its binder. */
    public void bindService() {
        if (service != null)
            return;
        // The binder is registered before create(), which idles the main looper: a login answer already
        // queued there makes MainActivity2 bind at once.
        ServiceController<BackgroundService_> controller = Robolectric.buildService(BackgroundService_.class);
        service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundService_.class), service.onBind(null));
        controller.create();
    }

    /** Fills the login form (host and ports pointing at the stand-in) and presses the button. */
    public void submitLogin(LoginActivity_ login, String callSign, String password) {
        ((EditText) login.findViewById(R.id.callSignInput)).setText(callSign);
        ((EditText) login.findViewById(R.id.passwordInput)).setText(password);
        ((EditText) login.findViewById(R.id.hostInput)).setText("127.0.0.1");
        ((EditText) login.findViewById(R.id.httpPortInput)).setText(String.valueOf(httpPort));
        ((EditText) login.findViewById(R.id.udpPortInput)).setText(String.valueOf(udpPort));
        login.findViewById(R.id.loginButton).performClick();
        // Created once the click has pointed AppConfig at the stand-in (the login answer comes back
        // on the main looper, later), as in the app, where the service starts after login: else
        // its receive loop resolves the default host and waits 15 s before it retries.
        bindService();
    }

    /** Logs in through the login form and returns the main screen it opens. */
    public MainActivity_ logIn(String callSign, String password) {
        LoginActivity_ login = openLogin();
        submitLogin(login, callSign, password);
        if (!waitFor(login::isFinishing, 10000))
            throw new AssertionError("login did not open the main screen");
        idle(500);
        return launcher;
    }
}
