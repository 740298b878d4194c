/*
 * Login screen. setupLogin resets notifications and the auth token, shows any logout reason
 * carried by the launching intent, fills saved credentials and requests permissions. attemptLogin
 * checks permissions, may override server host and ports from hidden inputs, builds a
 * DriverInfoMessage and authenticates synchronously through serverConnection.serverApi.
 * completeLogin spreads the token to ServerConnection and UdpConnector, persists the settings and
 * closes the screen through exitLogin. As a RestErrorHandler listener it receives update-required
 * and temporarily-unavailable callbacks, and an update dialog that survives recreation is re-armed
 * in onCreate.
 */
package com.calbeza.eurotaxi;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calbeza.eurotaxi.connector.ServerConnection;
import com.calbeza.eurotaxi.connector.UdpConnector;
import com.calbeza.eurotaxi.connector.messages.AnalyticsData;
import com.calbeza.eurotaxi.connector.messages.DriverInfoMessage;
import com.calbeza.eurotaxi.model.AuthenticationInfo;
import com.calbeza.eurotaxi.orderpopups.OrderPopupManager;
import com.calbeza.eurotaxi.service.TaxiService;
import com.calbeza.eurotaxi.utils.Logger;
import com.calbeza.eurotaxi.utils.TaxiButton;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;

import io.fabric.sdk.android.Fabric;

import java.text.SimpleDateFormat;

public class LoginActivity extends Activity implements RestErrorHandler.ErrorListener {
    public static final String TAG = LoginActivity.class.getCanonicalName();

    View secondaryView;
    EditText hostInput;
    EditText httpPortInput;
    EditText udpPortInput;
    EditText cityInput;

    TelephonyManager telephonyManager;

    ServerConnection serverConnection;

    OrderPopupManager popupManager;

    NotificationManager notificationManager;

    NotificationHelper notificationHelper;

    AppConfig appConfig;

    Preferences preferences;

    RestErrorHandler errorHandler;

    PermissionChecker permissionChecker;

    UdpConnector udpConnector;

    OrderManager orderManager;

    AppPreferences2 appPreferences;

    String updateTitle;
    String updateConfirmText;
    String updateRequiredText;
    String wrongCredentialsText;
    String updateMessage;
    String updateFailedText;
    String permissionsRequiredText;
    String sackDriverText;
    String clearImeiText;
    String loginErrorText;
    String logoutText;
    String connectionTimeoutText;
    String permissionsMissingText;

    ProgressBar progressBar;
    EditText callSignInput;
    EditText passwordInput;
    LinearLayout secondaryLayout;
    TaxiButton loginButton;
    String callSign;
    String password;
    PackageInfo packageInfo;
    String appVersion = null;
    String deviceId = null;

    TextView versionLabel;

    String updateUrl;

    ActionDialogFragment updateDialog;

    /**
     * Shows or hides the four server-override inputs together; setupLogin passes GONE.
     */
    public void setFieldsVisibility(int visibility) {
        hostInput.setVisibility(visibility);
        httpPortInput.setVisibility(visibility);
        udpPortInput.setVisibility(visibility);
        cityInput.setVisibility(visibility);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looks for a dialog under the "updating" tag, the tag onUpdateRequired uses, and gives it
        // fresh confirm and dismiss actions. Unlike onUpdateRequired, dismissing it here always
        // reports failure and never retries the login.
        updateDialog = (ActionDialogFragment) this.getFragmentManager().findFragmentByTag("updating");
        if (updateDialog != null) {
            updateDialog.setOnConfirm(new OpenUrlRunnable());
            updateDialog.setOnDismiss(new Runnable() {
                @Override
                public void run() {
                    showToast(updateFailedText);
                }
            });
        }
    }

    void setupLogin() {
        Fabric.with(this, new Crashlytics());

        setFieldsVisibility(View.GONE);

        notificationManager.cancelAll();
        serverConnection.clearAuthToken();
        // The action is read and then cleared on the intent, so a later read of getIntent in this
        // activity does not show the same logout message a second time.
        Intent intent = this.getIntent();
        String action = intent.getAction();
        intent.setAction(null);
        handleAction(action);

        errorHandler.addListener(this);

        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // A version already set is kept; the package versionName is used only as a fallback.
            if (appVersion == null)
                appVersion = packageInfo.versionName;
            // Label reads "release taxi838 <version>", a line break, then the build timestamp in
            // the pattern yyyy-MM-dd HH:mm.
            versionLabel.setText("release taxi838 " + appVersion + "\r\n" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(Constants.BUILD_TIMESTAMP));
        } catch (Exception e) {
            Logger.debug(LoginActivity.TAG, "Failed to receive info about package", e);
        }
        serverConnection.applyTimeouts();
        fillSavedCredentials();

        updateSecondaryViews();
        permissionChecker.requestMissingPermissions(this);
        preferences.fetchConfig();
    }

    /**
     * Falls back to the legacy SharedPreferences file named after TAG when either value is
     * missing. Both fields are then taken from that file, so a stored call sign "A12" with an
     * empty password is replaced by whatever the legacy file holds, possibly "".
     */
    void fillSavedCredentials() {
        String callSign = appPreferences.getCallSign().get();
        String password = appPreferences.getPassword().get();
        if (callSign == null || callSign.length() == 0 || password == null || password.length() == 0) {
            //Trying to read old values
            SharedPreferences old = getSharedPreferences(TAG, Context.MODE_PRIVATE);
            callSign = old.getString("callSign", "");
            password = old.getString("password", "");
        }
        callSignInput.setText(callSign);
        passwordInput.setText(password);
    }

    private void updateSecondaryViews() {
        // With zero or one configured language there is nothing to choose, so the language
        // controls are hidden; two or more show them.
        if (this.appConfig.LANGUAGES.length < 2) {
            secondaryLayout.setVisibility(View.GONE);
            secondaryView.setVisibility(View.GONE);
        } else {
            secondaryLayout.setVisibility(View.VISIBLE);
            secondaryView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // appInFront is set true here and false in onPause, in both cases only while a
        // TaxiService instance exists.
        if (TaxiService.getInstance() != null) {
            popupManager.dismissAll();
            popupManager.appInFront = true;
        }
        Logger.debug(TAG + ".lifecycle", "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (TaxiService.getInstance() != null)
            popupManager.appInFront = false;
        Logger.debug(TAG + ".lifecycle", "onPause");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one openLanguageChooser uses. The activity is recreated whatever
        // the result code, so the screen picks up a new language.
        if (requestCode == 1) {
            // in this case we come from ChooseLanguageActivity
            this.recreate();
        }
        Logger.debug(TAG + ".lifecycle", "onActivityResult");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.debug(TAG + ".lifecycle", "onSaveInstanceState");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.errorHandler.removeListener(this);
        Logger.debug(TAG + ".lifecycle", "onDestroy");
    }

    /**
     * A null or unknown action shows nothing. The three values are distinct, so at most one
     * message is shown, although the debug line is logged for every call.
     */
    void handleAction(String action) {
        Logger.debug(TAG, "Showing logout message. Action = " + action);
        if ("SACK_DRIVER".equals(action))
            notifyAndLogout(sackDriverText);
        if ("CLEAR_IMEI".equals(action))
            notifyAndLogout(clearImeiText);
        if ("CONNECTION_TIMED_OUT".equals(action))
            notifyAndLogout(connectionTimeoutText);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.debug(TAG + ".lifecycle", "onNewIntent");
        super.onNewIntent(intent);
        String action = intent.getAction();
        handleAction(action);
    }

    /**
     * The spinner is hidden with INVISIBLE, so it keeps its layout space; disableForm leaves the
     * spinner to doLogin.
     */
    void enableForm() {
        progressBar.setVisibility(View.INVISIBLE);
        loginButton.setEnabled(true);
        callSignInput.setEnabled(true);
        passwordInput.setEnabled(true);
    }

    void disableForm() {
        loginButton.setEnabled(false);
        callSignInput.setEnabled(false);
        passwordInput.setEnabled(false);
    }

    public void attemptLogin() {
        doLogin(false);
    }

    /**
     * updateIgnored is forwarded in the DriverInfoMessage. It is true only on the retry after an
     * optional update dialog was dismissed.
     */
    private void doLogin(boolean updateIgnored) {
        if (permissionChecker.getMissingPermissions().length != 0) {
            this.showToast(this.permissionsMissingText);
            permissionChecker.requestMissingPermissions(this);
            return;
        }
        disableForm();
        // The server settings are overridden only when host, HTTP port and UDP port are all
        // non-empty. For example, a host with an empty UDP port leaves appConfig unchanged, and
        // configure is not called.
        if (hostInput.getText().toString().length() > 0
                && httpPortInput.getText().toString().length() > 0
                && udpPortInput.getText().toString().length() > 0) {
            appConfig.host = hostInput.getText().toString();
            appConfig.httpPort = Integer.parseInt(httpPortInput.getText().toString());
            appConfig.udpPort = Integer.parseInt(udpPortInput.getText().toString());
            serverConnection.configure();
        }

        progressBar.setVisibility(View.VISIBLE);
        this.callSign = callSignInput.getText().toString();
        this.password = passwordInput.getText().toString();
        // The device id is resolved once per activity instance and reused by later attempts.
        if (this.deviceId == null) {
            this.deviceId = telephonyManager.getDeviceId();
            // Fall back to ANDROID_ID when no IMEI is available
            if (this.deviceId == null)
                this.deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        AnalyticsData analyticsData = buildAnalyticsData();
        // The language sent is the locale's language code, for example "de".
        DriverInfoMessage info = new DriverInfoMessage(callSign, password, deviceId, appVersion, getBaseContext().getResources().getConfiguration().locale.getLanguage(), "taxi838", updateIgnored, analyticsData);
        loginWith(info);

        // The overlay permission is checked after the login call returns; requestPermissions
        // checks it again before opening the settings.
        if (!permissionChecker.canDrawOverlays())
            requestPermissions();
    }

    private AnalyticsData buildAnalyticsData() {
        return new AnalyticsData(new String[0]);
    }

    /**
     * Calls the inherited back handling because this class's own onBackPressed does nothing;
     * Activity's default finishes the screen. An exception there is logged and shown as
     * loginErrorText.
     */
    void exitLogin() {
        try {
            super.onBackPressed();
        } catch (Exception e) {
            Logger.error(TAG, "Exception when login", e);
            showToast(loginErrorText);
        }
    }

    /**
     * Back is ignored, so this screen closes only through exitLogin after a successful login.
     */
    @Override
    public void onBackPressed() {
        // noop
    }

    /**
     * Authentication is a blocking call on the calling thread, and completeLogin runs on that same
     * thread.
     */
    void loginWith(DriverInfoMessage info) {
        AuthenticationInfo authenticationInfo = serverConnection.serverApi.authenticateDriver(info);
        completeLogin(info, authenticationInfo);
    }

    /**
     * A null authenticationInfo means the login failed. The form is re-enabled and Answers records
     * the outcome in both cases, but settings are saved and the screen closed only on success.
     */
    void completeLogin(DriverInfoMessage driverInfo, AuthenticationInfo authenticationInfo) {

        if (authenticationInfo != null) {
            Logger.debug(LoginActivity.TAG, "Logging in");
            // The token is given to the REST connection and the UDP connector; the
            // connection-changed notice goes to ServerConnection listeners.
            serverConnection.setAuthToken(authenticationInfo.authToken);
            serverConnection.notifyConnectionChanged(true);
            udpConnector.authToken = authenticationInfo.authToken;

            // Crash reports are tagged with the call sign read in doLogin, which is the same value
            // sent in driverInfo.
            Crashlytics.getInstance().core.setUserIdentifier("callSign:" + this.callSign);

            appPreferences.newEditor().callSignSetting()
                    .put(driverInfo.callSign)
                    .passwordSetting().put(driverInfo.password)
                    .hostSetting().put(String.valueOf(hostInput.getText()))
                    .httpPortSetting().put(String.valueOf(httpPortInput.getText()))
                    .udpPortSetting().put(String.valueOf(udpPortInput.getText()))
                    .cityForNavigationSetting().put(String.valueOf(cityInput.getText()))
                    .lastAuthTokenSetting().put(authenticationInfo.authToken)
                    .loggedOnSetting().put(true)
                    .apply();
            // The legacy store is emptied after the new preferences are written, so
            // fillSavedCredentials uses it only while the new store lacks the values.
            getSharedPreferences(LoginActivity.TAG, Context.MODE_PRIVATE).edit().clear().commit();

            preferences.setAnalyticsUserProperties(driverInfo.callSign, "com.calbeza.taxi838");

            exitLogin();
        }
        enableForm();

        Answers.getInstance().logLogin(new LoginEvent().putSuccess(authenticationInfo != null));
    }

    public void openLanguageChooser() {
        ChooseLanguageActivity_.intent(this).startForResult(1);
    }

    @Override
    public void onUpdateRequired(final AuthenticationInfo authenticationInfo) {
        // The URL is kept in a field because OpenUrlRunnable reads updateUrl when it runs, not
        // when it is created.
        this.updateUrl = authenticationInfo.url;
        ConfirmDialogFragment.newBuilder()
                .title(updateTitle)
                .confirmText(updateConfirmText)
                .message(updateMessage)
                .build()
                .setOnConfirm(new OpenUrlRunnable())
                .setOnDismiss(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissing a mandatory update only reports failure. Dismissing an
                        // optional one retries the login with updateIgnored set to true.
                        if (authenticationInfo.isUpdateMandatory())
                            showToast(updateFailedText);
                        else
                            doLogin(true);
                    }
                }).show(getFragmentManager(), "updating");
    }

    /**
     * Performs the same reset as setupLogin, then shows the prompt with highlighted false.
     */
    private void notifyAndLogout(String message) {
        notificationManager.cancelAll();
        serverConnection.clearAuthToken();
        notificationHelper.showPrompt(this, message, false);
    }

    /**
     * The server's message is ignored, and the wrong-credentials text is shown instead.
     */
    @Override
    public void onTemporaryUnavailable(String message) {
        showToast(wrongCredentialsText);
    }

    /**
     * Shows the explanation and opens the overlay settings only while the overlay permission is
     * still missing.
     */
    private void requestPermissions() {
        if (!permissionChecker.canDrawOverlays()) {
            showToast(permissionsRequiredText);
            permissionChecker.openOverlayPermissionSettings();
        }
    }

    void showToast(String text) {
        // The application context is used, so the toast does not depend on this activity still
        // being alive.
        Toast.makeText(EurotaxiApplication.getAppContext(), text, Toast.LENGTH_LONG).show();
    }

    public class OpenUrlRunnable implements Runnable {
        @Override
        public void run() {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
            startActivity(intent);
        }

    }
}
