/*
 * Prepares the login screen around the LoginActivity base code. init_ loads the UI strings and
 * looks up the system services and app collaborators before the base onCreate runs. Setting the
 * layout then triggers onViewChanged, which binds the form fields, attaches the login and
 * language-chooser clicks and calls setupLogin. loginWith moves the base login call to a
 * background thread, and completeLogin posts the base completion to the UI thread, so the network
 * work and the view updates each stay on their own thread. intent returns a builder that opens
 * this screen.
 */
package com.calbeza.eurotaxi;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calbeza.eurotaxi.connector.AppServerConnection;
import com.calbeza.eurotaxi.connector.AppUdpConnector;
import com.calbeza.eurotaxi.connector.messages.DriverInfoMessage;
import com.calbeza.eurotaxi.model.AuthenticationInfo;
import com.calbeza.eurotaxi.orderpopups.SingletonOrderPopupManager;
import com.calbeza.eurotaxi.utils.TaxiButton;
import com.calbeza.taxi838.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass of the login screen: injects strings and collaborators, binds the form by id,
 * wires its clicks, runs the login call in the background and its completion on the UI thread.
 */
public final class LoginActivity_ extends LoginActivity implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The own notifier is current only during init_ and the base onCreate, so init_'s listener
        // registration attaches to it. The caller's notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout after onCreate fires onViewChanged; until then every view field is
        // still null.
        setContentView(R.layout.login_layout);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The strings resolved here follow the locale in force when the screen is created, so a
        // language switch shows only in a screen created after it.
        Resources resources_ = getResources();
        updateTitle = resources_.getString(R.string.update_title);
        updateConfirmText = resources_.getString(R.string.update_confirm);
        updateRequiredText = resources_.getString(R.string.update_required);
        wrongCredentialsText = resources_.getString(R.string.wrong_credentials);
        updateMessage = resources_.getString(R.string.update_message);
        updateFailedText = resources_.getString(R.string.update_failed);
        permissionsRequiredText = resources_.getString(R.string.permissions_required);
        sackDriverText = resources_.getString(R.string.sack_driver_message);
        clearImeiText = resources_.getString(R.string.clear_imei_message);
        loginErrorText = resources_.getString(R.string.login_error);
        logoutText = resources_.getString(R.string.logout_message);
        connectionTimeoutText = resources_.getString(R.string.connection_timeout_message);
        permissionsMissingText = resources_.getString(R.string.permissions_missing);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        serverConnection = AppServerConnection.getInstance(this);
        popupManager = SingletonOrderPopupManager.getInstance(this);
        notificationHelper = ContextNotificationHelper.getInstance(this);
        appConfig = AppEnvironment.getInstance(this);
        preferences = AppPreferences.getInstance(this);
        errorHandler = MainRestErrorHandler.getInstance(this);
        permissionChecker = PermissionCheckerFactory.getInstance(this);
        udpConnector = AppUdpConnector.getInstance(this);
        orderManager = AppOrderManager.getInstance(this);
        // Unlike the collaborators above, which come from getInstance, this one is created new for
        // each instance of the screen.
        appPreferences = new AppPreferences2(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The activity itself serves as HasViews, so lookups go through the findViewById override
        // below.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        callSignInput = (EditText) hasViews.findViewById(R.id.callSignInput);
        passwordInput = (EditText) hasViews.findViewById(R.id.passwordInput);
        hostInput = (EditText) hasViews.findViewById(R.id.hostInput);
        httpPortInput = (EditText) hasViews.findViewById(R.id.httpPortInput);
        udpPortInput = (EditText) hasViews.findViewById(R.id.udpPortInput);
        cityInput = (EditText) hasViews.findViewById(R.id.cityInput);
        progressBar = (ProgressBar) hasViews.findViewById(R.id.progressBar);
        loginButton = (TaxiButton) hasViews.findViewById(R.id.loginButton);
        versionLabel = (TextView) hasViews.findViewById(R.id.versionLabel);
        secondaryLayout = (LinearLayout) hasViews.findViewById(R.id.secondaryLayout);
        secondaryView = hasViews.findViewById(R.id.secondaryView);
        // Each listener is attached only when its view exists in the layout, so a layout without
        // that view just skips the click.
        if (loginButton != null) {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoginActivity_.this.attemptLogin();
                }
            });
        }
        if (secondaryLayout != null) {
            secondaryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoginActivity_.this.openLanguageChooser();
                }
            });
        }
        // Called last, after every view field above has been assigned, so setupLogin can rely on
        // the bound views.
        setupLogin();
    }

    /**
     * The server call runs off the UI thread; completeLogin posts its result back.
     */
    @Override
    void loginWith(final DriverInfoMessage info) {
        // Queues the base login call on the background executor with no delay, so the network
        // request never blocks the UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    LoginActivity_.super.loginWith(info);
                } catch (Throwable e) {
                    // Any throwable is handed to the default uncaught exception handler, so it is
                    // reported as a crash rather than lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void completeLogin(final DriverInfoMessage driverInfo, final AuthenticationInfo authenticationInfo) {
        // The base completion always runs on the UI thread, whichever thread calls this, because
        // it updates the views.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                LoginActivity_.super.completeLogin(driverInfo, authenticationInfo);
            }
        }, 0L);
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, LoginActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Only an activity context can receive a result, so any other context starts the
            // screen plainly and the request code is not used.
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }
    }
}
