/*
 * Concrete OrderListFragment that fills its fields and adds thread handling through
 * AndroidAnnotations helpers. In onCreate it loads strings and service instances and registers
 * itself for view-change notification. After onViewCreated it fires that notification, which looks
 * up the RecyclerView and ProgressBar under rootView and calls setUpRecyclerView. Booking runs on
 * BackgroundExecutor. onOrderBooked and the progress methods are posted to the UI thread and
 * skipped once the fragment has no activity.
 */
package com.calbeza.eurotaxi.orders;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.calbeza.eurotaxi.AppOrderManager;
import com.calbeza.eurotaxi.AppPreferences;
import com.calbeza.eurotaxi.connector.AppServerConnection;
import com.calbeza.eurotaxi.connector.AppUdpConnector;
import com.calbeza.eurotaxi.connector.messages.DummyResponse;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.taxi838.R;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.BackgroundExecutor;

/**
 * Injects resources, services and views into OrderListFragment and runs its
 * methods on the UI thread or in the background.
 */
public final class OrderListFragmentBinder
    extends OrderListFragment
    implements HasViews, OnViewChangedListener {

    /**
     * Set in onCreateView and cleared in onDestroyView; findViewById searches only inside it.
     */
    private View rootView;

    /**
     * Owned by this fragment; its only listener is this instance, added while it is the current
     * notifier.
     */
    private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Resources and services are assigned before super.onCreate. The second replaceNotifier call gets
        // back what the first returned.
        OnViewChangedNotifier scopeGuard = OnViewChangedNotifier.replaceNotifier(viewInjector);
        // registerOnViewChangedListener inside initResources attaches to whichever notifier is
        // current, which at this point is viewInjector.
        initResources(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(scopeGuard);
    }

    @Override
    public View findViewById(int id) {
        // Before onCreateView and after onDestroyView no view exists, so lookups return null.
        if (rootView == null) {
            return null;
        }
        return rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after super.onDestroyView has removed the listeners that could still reach these
        // views.
        rootView = null;
        recyclerView = null;
        progressBar = null;
    }

    private void initResources(Bundle savedInstanceState) {
        Resources resources = getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        inTheCityText = resources.getString(R.string.in_the_city);
        acceptedMessage = resources.getString(R.string.you_accepted_order);
        unavailableMessage = resources.getString(R.string.order_is_unavailable);

        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        // Built with the activity, so host is set only when it is a MainActivity2; the adapter
        // loads orders now, before any view exists.
        adapter = InjectedOrderListAdapter.create(getActivity());
        orderStore = AppOrderManager.getInstance(getActivity());
        serverConnection = AppServerConnection.getInstance(getActivity());
        preferences = AppPreferences.getInstance(getActivity());
        // Must be set here, because onViewCreated adds this fragment as a listener on it.
        udpConnector = AppUdpConnector.getInstance(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super.onViewCreated has registered the listeners; notifyViewChanged calls
        // onViewChanged below.
        viewInjector.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Runs for each new view, so every recreated view gets fresh references and a full
        // setUpRecyclerView.
        recyclerView = ((RecyclerView) (hasViews.findViewById(R.id.orderRecyclerView)));
        progressBar = ((ProgressBar) (hasViews.findViewById(R.id.progressBar)));
        setUpRecyclerView();
    }

    @Override
    public void onOrderBooked(final Order order, final DummyResponse response) {
        // Moves the call to the UI thread; the getActivity check skips it if the fragment was
        // detached while the server call ran.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                if (getActivity() != null) {
                    OrderListFragmentBinder.super.onOrderBooked(order, response);
                }
            }
        }, 0L);
    }

    @Override
    public void hideProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                if (getActivity() != null) {
                    OrderListFragmentBinder.super.hideProgress();
                }
            }
        }, 0L);
    }

    @Override
    public void showProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                if (getActivity() != null) {
                    OrderListFragmentBinder.super.showProgress();
                }
            }
        }, 0L);
    }

    @Override
    void bookOrder(final Order order) {
        // Runs the server call on BackgroundExecutor; onOrderBooked then returns to the UI thread
        // through the override above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, ""){

            @Override
            public void execute() {
                try {
                    OrderListFragmentBinder.super.bookOrder(order);
                } catch (Throwable throwable) {
                    // Hands any error to the thread's default uncaught-exception handler instead
                    // of letting it vanish inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    void setupSwipeToDismiss() {
        // checkUiThread fails at once when called off the UI thread, since the setup touches the
        // RecyclerView.
        BackgroundExecutor.checkUiThread();
        super.setupSwipeToDismiss();
    }


    @Override
    public void openOrder(Order order) {
        BackgroundExecutor.checkUiThread();
        super.openOrder(order);
    }


    @Override
    void scrollToTopIfAtTop() {
        BackgroundExecutor.checkUiThread();
        super.scrollToTopIfAtTop();
    }
}
