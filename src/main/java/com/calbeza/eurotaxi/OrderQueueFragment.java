/*
 * Shows the accepted orders as a list grouped under day headers, and opens order details on tap. A
 * subclass fills the resources, collaborators and view fields before initViews runs. initViews
 * attaches the adapter, registers for UDP messages and triggers the first load, and onResume loads
 * again. Loading clears the list, fetches the accepted orders from the server API, converts and
 * sorts them, and inserts a header string before the first order and wherever the day changes. The
 * only UDP message acted on is an order update, which reloads the whole list.
 */
package com.calbeza.eurotaxi;

import android.app.Fragment;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.calbeza.eurotaxi.connector.ServerConnection;
import com.calbeza.eurotaxi.connector.UdpConnector;
import com.calbeza.eurotaxi.connector.messages.BasicOrderMessage;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.connector.messages.ReceiveKeepAliveMessage;
import com.calbeza.eurotaxi.connector.messages.RemoveOrderMessage;
import com.calbeza.eurotaxi.connector.messages.UpdateOrderMessage;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.orderpopups.OrderPopupManager;
import com.calbeza.eurotaxi.service.TaxiService;
import com.calbeza.eurotaxi.utils.Logger;
import com.calbeza.taxi838.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONObject;

public class OrderQueueFragment extends Fragment implements
        UdpConnector.MessageListener, Refreshable{
    private static final String TAG = OrderQueueFragment.class.getCanonicalName();
    ListView listView;
    OrderManager orderManager;
    OrderQueueAdapter adapter;
    ProgressBar progressBar;
    UdpConnector udpConnector;
    String errorMessage;
    String todayLabel;
    String tomorrowLabel;
    String currentOrderMessage;
    ServerConnection serverConnection;
    OrderPopupManager popupManager;
    TaxiService orderService;
    /**
     * Parallel to the adapter's item array, since click positions index into it. It must always be
     * replaced together with the adapter's items.
     */
    private Object[] queueItems;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(TAG + ".lifecycle", "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(TAG + ".lifecycle", "onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.log(TAG + ".lifecycle", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log(TAG + ".lifecycle", "onResume");
        reloadOrders();

    }

    /**
     * Open order popups are dismissed only when the taxi service instance exists.
     */
    void initViews() {
        adapter.setShowPrice(true);
        listView.setAdapter(adapter);
        if (TaxiService.getInstance() != null) {
            popupManager.dismissAll();
        }
        // The listener is removed again in onDestroyView and onDetach.
        udpConnector.addListener(this);
        reloadOrders();
    }

    /**
     * Taps on header rows do nothing. Tapping the order the service currently holds shows only a
     * toast; any other order opens the details screen.
     */
    public void onOrderClicked(int position) {
        if (queueItems[position] instanceof Order) {
            orderService = TaxiService.getInstance();
            Order selectedOrder = (Order) queueItems[position];
            Order currentOrder = orderService != null ? orderService.getCurrentOrder() : null;

            if (currentOrder != null && selectedOrder.orderId == currentOrder.orderId) {
                Toast.makeText(EurotaxiApplication.getAppContext(),
                        currentOrderMessage,
                        Toast.LENGTH_SHORT).show();
            } else {
                OrderDetailsActivity_.intent(getActivity())
                        .order((Order) queueItems[position])
                        .start();
            }
        }
    }


    /**
     * Compares the dd:MM:yy strings of an order and its predecessor, so position must be at least
     * 1. Two orders without an arrival time both format to the no-data text and therefore count as
     * the same day.
     */
    boolean isSameDayAsPrevious(ArrayList<Order> orders, int position) {
        String day = formatDay(orders.get(position).timeOfArrival);
        String previousDay = formatDay(orders.get(position - 1).timeOfArrival);
        if (day != null && previousDay != null) {
            return day.equals(previousDay);
        } else {
            return day == null && previousDay == null;
        }
    }

    // clears the queue, then loads the current orders from the server
    void reloadOrders() {
        showProgress();
        // Empties the list first, so old rows are not shown while the request is pending.
        setQueueItems(new ArrayList<Object>().toArray());
        // The server call runs on the calling thread; the UI subclass runs this whole method on a
        // background executor.
        displayOrders(serverConnection.serverApi.getAcceptedOrders());
    }

    /**
     * A null array leaves the list empty after the earlier clear. A null element shows the error
     * toast and stops without displaying anything. While the fragment has no activity, orders are
     * skipped, so an empty list is shown.
     */
    void displayOrders(BasicOrderMessage[] orders) {
        hideProgress();
        ArrayList<Object> queueItems = new ArrayList<Object>();

        if (orders != null) {
            ArrayList<Order> allOrders = new ArrayList<Order>();
            for (int i = 0; i < orders.length; i++) {
                BasicOrderMessage m = orders[i];
                if (m == null) {
                    showError(errorMessage);
                    return;
                }
                if (getActivity() != null) {
                    allOrders.add(Order.fromMessage(orders[i], getActivity()));
                }
            }

            // Relies on Order's natural ordering. The header logic groups correctly only if that
            // ordering keeps orders of one day next to each other.
            Collections.sort(allOrders);

            for (int i = 0; i < allOrders.size(); i++) {
                // The first order gets a header and later ones only when their day changes; an
                // order without an arrival time gets none. A header reads "label - dd MONTH yyyy",
                // with the month name upper-cased and the label used only for today or tomorrow.
                if (i == 0) {
                    Date timeOfArrival = allOrders.get(i).timeOfArrival;
                    if(timeOfArrival != null) {
                        final String DateDD = (String) DateFormat.format("dd", timeOfArrival);
                        final String DateMMMM = (String) DateFormat.format("MMMM", timeOfArrival);
                        final String UpCaseDateMMMM = DateMMMM.toUpperCase();
                        final String DateYYYY = (String) DateFormat.format("yyyy", timeOfArrival);
                        if (isToday(allOrders.get(i))) {
                            queueItems.add(todayLabel + " - " + DateDD + " " + UpCaseDateMMMM + " " + DateYYYY);
                        } else if (isTomorrow(allOrders.get(i))) {
                            queueItems.add(tomorrowLabel + " - " + DateDD + " " + UpCaseDateMMMM + " " + DateYYYY);
                        } else {
                            queueItems.add(DateDD + " " + UpCaseDateMMMM + " " + DateYYYY);
                        }
                    }
                } else {
                    if (!isSameDayAsPrevious(allOrders, i)) {
                        Date timeOfArrival = allOrders.get(i).timeOfArrival;
                        if(timeOfArrival != null) {
                            final String DateDD = (String) DateFormat.format("dd", timeOfArrival);
                            final String DateMMMM = (String) DateFormat.format("MMMM", timeOfArrival);
                            final String UpCaseDateMMMM = DateMMMM.toUpperCase();
                            final String DateYYYY = (String) DateFormat.format("yyyy", timeOfArrival);
                            if (isToday(allOrders.get(i))) {
                                queueItems.add(todayLabel + " - " + DateDD + " " + UpCaseDateMMMM + " " + DateYYYY);
                            } else if (isTomorrow(allOrders.get(i))) {
                                queueItems.add(tomorrowLabel + " - " + DateDD + " " + UpCaseDateMMMM + " " + DateYYYY);
                            } else {
                                queueItems.add(DateDD + " " + UpCaseDateMMMM + " " + DateYYYY);
                            }
                        }
                    }
                }
                // Each order follows its header, if any, so strings and orders interleave in
                // display order as the adapter expects.
                queueItems.add(allOrders.get(i));
            }
            setQueueItems(queueItems.toArray());
        }
    }

    /**
     * Setting the adapter again makes the ListView rebuild its rows from the new array.
     */
    void setQueueItems(Object[] queueItems)
    {
        this.queueItems = queueItems;
        adapter.setItems(this.queueItems);
        listView.setAdapter(adapter);
        hideProgress();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with addListener in initViews: an update must not reload a list whose view is gone.
        udpConnector.removeListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removal is repeated on detach, matching the registration in initViews.
        udpConnector.removeListener(this);
        Logger.log(TAG + ".lifecycle", "onDetach");
    }

    void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    void hideProgress() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    void showError(String message) {
        Toast.makeText(EurotaxiApplication.getAppContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * A null date returns the localised no-data text instead of a date. Comparisons against a real
     * formatted date therefore fail for orders without an arrival time.
     */
    public String formatDay(Date date) {
        if (date != null) {
            final String dateFormat = "dd:MM:yy";
            final SimpleDateFormat format = new SimpleDateFormat(dateFormat);
            return format.format(date);
        } else {
            return getString(R.string.no_data);
        }
    }

    public boolean isToday(Order orderItem) {
        String todayDate_string = formatDay(new Date());
        String timeOfArrival_string = formatDay(orderItem.timeOfArrival);
        return todayDate_string.equals(timeOfArrival_string);
    }

    public boolean isTomorrow(Order orderItem) {
        Date date = new Date();
        // Tomorrow is now plus exactly 24 hours, the same rule the order rows use for their day
        // marker.
        String tomorrowDate_string = formatDay(new Date(date.getTime() + 1 * 24 * 60 * 60 * 1000));
        String timeOfArrival_string = formatDay(orderItem.timeOfArrival);
        return tomorrowDate_string.equals(timeOfArrival_string);
    }

    /**
     * New orders and removals are ignored here; the list changes only when it reloads.
     */
    @Override
    public void onNewOrder(NewOrderMessage newOrderMessage) {
    }

    @Override
    public void onOrderRemoval(RemoveOrderMessage orderRemovedMessage) {
    }

    @Override
    public void onKeepAlive(ReceiveKeepAliveMessage keepAliveMessage) {
    }

    /**
     * Any order update triggers a full reload from the server rather than a change to a single
     * row.
     */
    @Override
    public void onOrderUpdate(UpdateOrderMessage orderUpdateMessage) {
        udpConnector.addListener(this);
        reloadOrders();
    }

    @Override
    public void onBookingSuccess(JSONObject json) {
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onActionUnavailable(String reason) {
    }

    @Override
    public void onUnactiveDriver(String reason) {
    }

    @Override
    public void onEmptyImei(String message) {
    }
}
