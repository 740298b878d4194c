/*
 * Shows the driver's order statistics as a list under a header row, either the overall history or,
 * when selectedDate is set, one period. setupToolbar titles the bar, shows the progress bar,
 * subscribes to the UDP connector, watchdog and error handler, then loads; the result goes through
 * showStatistics to populateList, which hides the progress bar again. Tapping a row opens the
 * period or daily screen for that entry's date. onResume and onPause flag the shared popup
 * manager, and onDestroy removes the listeners added in setupToolbar.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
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
import com.calbeza.eurotaxi.model.StatisticsDate;
import com.calbeza.eurotaxi.model.StatisticsEntry;
import com.calbeza.eurotaxi.orderpopups.OrderPopupManager;
import com.calbeza.eurotaxi.service.TaxiService;
import com.calbeza.eurotaxi.utils.Logger;
import com.calbeza.taxi838.R;

import org.json.JSONObject;

public class OrderHistoryActivity extends AppCompatActivity implements ConnectionWatchdog.ConnectionTimeoutListener, UdpConnector.MessageListener, RestErrorHandler.ErrorListener {

    public static final String TAG = OrderHistoryActivity.class.getCanonicalName();
    /**
     * Kept so the anonymous click listener can start activities, since this inside it is the
     * listener rather than the activity.
     */
    Context activityContext = this;
    ProgressBar progressBar;
    ListView listView;
    StatisticsAdapter adapter;

    /**
     * Null means the overall history: the toolbar shows the generic title and the request sends an
     * empty date string.
     */
    StatisticsDate selectedDate;
    String loginName;
    String dateColumnTitle;
    String sumColumnTitle;
    String commissionColumnTitle;
    String profitColumnTitle;
    String ordersColumnTitle;
    String savedAccountName;
    String statisticsTitle;
    String loadErrorMessage;
    String notificationTitle;
    String emptyListMessage;
    String noDataMessage;

    AppConfig appConfig;
    ServerConnection serverConnection;
    ConnectionWatchdog connectionWatchdog;
    OrderPopupManager orderPopupManager;
    UdpConnector udpConnector;
    NotificationHelper notificationHelper;
    RestErrorHandler errorHandler;

    /**
     * Reads the views, strings and connector fields, so they must already be assigned; loading
     * comes last, after the listeners are in place.
     */
    public void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setTitle(selectedDate == null ? getString(R.string.order_history) : selectedDate.getLongDateForDisplay());
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        setProgressVisibility(View.VISIBLE);

        // Each registration here is undone in onDestroy, so the connectors stop calling back into
        // this activity once it is destroyed.
        udpConnector.addListener(this);
        connectionWatchdog.addListener(this);
        errorHandler.addListener(this);

        loadStatistics();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The popup manager is only touched while the service exists. Open popups are dismissed on
        // return, and appInFront stays true only while this activity is resumed.
        if(TaxiService.getInstance() != null) {
            orderPopupManager.dismissAll();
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
                // CLEAR_TOP closes the activities that sit above an existing MainActivity in the
                // task, so going home does not leave this screen on the back stack.
                MainActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void loadStatistics() {
        // The request runs on the calling thread, and its result is handed straight to
        // showStatistics. A screen opened for a month asks for that month's entries.
        StatisticsEntry[] statistics = serverConnection.serverApi.getStatistics(selectedDate == null ? "" : selectedDate.getDateForUrl());
        showStatistics(statistics);
    }

    public void showStatistics(StatisticsEntry[] statistics) {
        // Null skips the list and only hides the progress bar, so the screen stays empty with no
        // message from this method.
        if(statistics != null) {
            populateList(statistics);
        }
        else
            setProgressVisibility(View.INVISIBLE);
    }

    public void populateList(StatisticsEntry[] statistics) {
        // Entries go into the adapter before it is attached, so the first layout pass already sees
        // them.
        adapter.setEntries(statistics);
        StatisticsRowView statsRow = StatisticsRowViewInflated.create(this, true);
        statsRow.setHeader(dateColumnTitle, ordersColumnTitle, sumColumnTitle, commissionColumnTitle, profitColumnTitle);
        // The header is added before setAdapter, which older ListView versions require; it takes
        // position 0 in the click positions below.
        listView.addHeaderView(statsRow);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // position 0 is the header row
                if (position != 0) {

                    // Click positions count the header, so the entry index is one lower: position
                    // 3 maps to entry 2.
                    StatisticsDate selectedDate = adapter.getEntry(position - 1).date;
                    // An entry with no day opens the statistics screen for that period; an entry
                    // with a day opens the list of that day's orders.
                    if(selectedDate.day == null) {
                        StatisticsActivity_.intent(activityContext)
                                .date(selectedDate)
                                .start();
                    }
                    else {
                        StatisticsDailyOrdersActivity_.intent(activityContext)
                                .date(selectedDate)
                                .start();
                    }

                }
            }
        });

        setProgressVisibility(View.INVISIBLE);
    }

    public void setProgressVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    @Override
    public void onTemporaryUnavailable(String message) {
        // Shows the fixed loadErrorMessage string; the message passed in is not displayed.
        Toast.makeText(getApplicationContext(), loadErrorMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * This and the following callbacks are empty, so orders, keep-alives, timeouts and the other
     * errors have no effect on this screen.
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
