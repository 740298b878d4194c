/*
 * Lists the spendings for one date under a header row of column titles. setupToolbar titles the
 * bar with that date, shows the progress bar, subscribes to the UDP connector, watchdog and error
 * handler, then loads; the result passes through showSpendings to populateList, which hides the
 * progress bar. The home button returns to StatisticsActivity, onResume and onPause flag the
 * shared popup manager, and onDestroy removes the listeners added in setupToolbar.
 */
package com.calbeza.eurotaxi;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.calbeza.eurotaxi.connector.ConnectionWatchdog;
import com.calbeza.eurotaxi.connector.ServerConnection;
import com.calbeza.eurotaxi.connector.UdpConnector;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.connector.messages.ReceiveKeepAliveMessage;
import com.calbeza.eurotaxi.connector.messages.RemoveOrderMessage;
import com.calbeza.eurotaxi.connector.messages.UpdateOrderMessage;
import com.calbeza.eurotaxi.model.AuthenticationInfo;
import com.calbeza.eurotaxi.model.Spending;
import com.calbeza.eurotaxi.model.StatisticsDate;
import com.calbeza.eurotaxi.orderpopups.OrderPopupManager;
import com.calbeza.eurotaxi.service.TaxiService;
import com.calbeza.eurotaxi.utils.Logger;

import org.json.JSONObject;

public class SpendingHistoryActivity extends AppCompatActivity implements ConnectionWatchdog.ConnectionTimeoutListener, UdpConnector.MessageListener, RestErrorHandler.ErrorListener {

    public static final String TAG = SpendingHistoryActivity.class.getCanonicalName();

    /**
     * Must be set before setupToolbar, which uses it for both the title and the request date.
     */
    StatisticsDate selectedDate;
    ListView listView;
    SpendingAdapter spendingsAdapter;
    ProgressBar progressBar;

    /**
     * Keeps the last non-null result; a null load leaves the previous value in place.
     */
    Spending[] spendings;
    String timeColumnTitle;
    String commentColumnTitle;
    String sumColumnTitle;
    String profitColumnTitle;
    String title;
    String subtitle;
    String currency;
    String endDate;
    String loadErrorMessage;

    AppConfig appConfig;
    ServerConnection serverConnection;
    ConnectionWatchdog connectionWatchdog;
    OrderPopupManager orderPopupManager;
    UdpConnector udpConnector;
    NotificationHelper notificationHelper;
    RestErrorHandler errorHandler;

    public void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setTitle(selectedDate.getLongDateForDisplay());
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        setProgressVisibility(View.VISIBLE);

        // Paired with the removals in onDestroy, so the connectors stop calling this activity once
        // it is destroyed.
        udpConnector.addListener(this);
        connectionWatchdog.addListener(this);
        errorHandler.addListener(this);

        loadSpendings(selectedDate.getDateForUrl());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(TaxiService.getInstance() != null) {
            orderPopupManager.dismissAll();
            // Same popup handling as the other history screens: popups are dismissed on return,
            // and appInFront stays true only while resumed.
            orderPopupManager.appInFront = true;
        }
        Logger.debug(TAG + ".lifecycle", "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the flag set in onResume, so it is false whenever this screen is not resumed.
        if(TaxiService.getInstance() != null)
            orderPopupManager.appInFront = false;
        Logger.debug(TAG + ".lifecycle", "onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        udpConnector.removeListener(this);
        connectionWatchdog.removeListener(this);
        errorHandler.removeListener(this);
        Logger.debug(TAG + ".lifecycle", "onDestroy");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // CLEAR_TOP closes the activities above an existing StatisticsActivity in the
                // task, so going up does not leave this screen on the back stack.
                StatisticsActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void loadSpendings(String date) {
        // The request runs on the calling thread and its result goes straight to showSpendings.
        Spending[] spendings = serverConnection.serverApi.getSpendings(date);
        showSpendings(spendings);
    }

    public void showSpendings(Spending[] spendings) {
        // Null skips the list and only hides the progress bar, leaving the screen empty.
        if(spendings != null) {
            this.spendings = spendings;
            populateList(spendings);
        }
        else
            setProgressVisibility(View.INVISIBLE);
    }

    public void populateList(Spending[] spendings) {
        // Set before setAdapter, since the adapter reads the array as soon as the list asks for
        // its count.
        spendingsAdapter.setSpendings(spendings);
        // Built with true as the header row; the adapter builds data rows with false.
        SpendingRowView headerView = OrderMessageView.build(this, true);
        headerView.setHeader(timeColumnTitle, commentColumnTitle, sumColumnTitle, profitColumnTitle);
        // Added before setAdapter, which older ListView versions require.
        listView.addHeaderView(headerView);
        listView.setAdapter(spendingsAdapter);

        setProgressVisibility(View.INVISIBLE);
    }

    public void setProgressVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    @Override
    public void onTemporaryUnavailable(String message) {
        // Shows the fixed loadErrorMessage; the message passed in is not displayed.
        Toast.makeText(getApplicationContext(), loadErrorMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * This and the remaining callbacks are empty, so orders, keep-alives, timeouts and other
     * errors leave this screen unchanged.
     */
    @Override
    public void onNewOrder(NewOrderMessage message) {

    }

    @Override
    public void onOrderRemoval(RemoveOrderMessage message) {

    }

    @Override
    public void onKeepAlive(ReceiveKeepAliveMessage message) {

    }

    @Override
    public void onOrderUpdate(UpdateOrderMessage message) { }

    @Override
    public void onConnectionTimedOut() { }

    @Override
    public void onActionUnavailable(String errorMessage) {

    }

    @Override
    public void onUnactiveDriver(String errorMessage) {

    }

    @Override
    public void onEmptyImei(String errorMessage) { }

    @Override
    public void onBookingSuccess(JSONObject json) {

    }

    @Override
    public void onUpdateRequired(AuthenticationInfo info) { }

}
