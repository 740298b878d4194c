/*
 * Concrete OrderQueueFragment that supplies resources, collaborators and views, and moves work
 * onto the right threads. onCreate binds strings and singletons while this fragment's notifier is
 * installed, and onCreateView inflates order_queue_layout. onViewCreated then triggers
 * onViewChanged, which finds the list and progress bar, sets the click handler and calls
 * initViews. reloadOrders runs on a background executor so the server call happens off the UI
 * thread. Display, list and progress updates are posted back to the UI thread and skipped once the
 * fragment has no activity.
 */
package com.calbeza.eurotaxi;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.calbeza.eurotaxi.connector.AppServerConnection;
import com.calbeza.eurotaxi.connector.AppUdpConnector;
import com.calbeza.eurotaxi.connector.messages.BasicOrderMessage;
import com.calbeza.eurotaxi.orderpopups.SingletonOrderPopupManager;
import com.calbeza.taxi838.R;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.BackgroundExecutor;

public final class OrderQueueUiFragment extends OrderQueueFragment implements
        HasViews, OnViewChangedListener {
    private View rootView;
    private final OnViewChangedNotifier viewHelper = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With this fragment's notifier installed, registerOnViewChangedListener in bindResources
        // attaches to it. The previous notifier is restored after super.onCreate.
        OnViewChangedNotifier previousViewHelper = OnViewChangedNotifier.replaceNotifier(this.viewHelper);
        this.bindResources(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousViewHelper);
    }

    @Override
    public View findViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so a lookup at those times
        // finds no views.
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.order_queue_layout, container, false);
        }
        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the references to the destroyed view hierarchy after the parent has removed the
        // UDP listener.
        rootView = null;
        listView = null;
        progressBar = null;
    }

    private void bindResources(Bundle savedInstanceState) {
        // Needs an attached activity, which a fragment has by the time onCreate runs.
        Resources localResources = getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.errorMessage = localResources
                .getString(R.string.error_while_loading_orders);
        this.todayLabel = localResources.getString(R.string.today);
        this.tomorrowLabel = localResources.getString(R.string.tomorrow);
        this.currentOrderMessage = localResources.getString(R.string.its_current_order);
        this.orderManager = AppOrderManager.getInstance(getActivity());
        this.adapter = ContextOrderQueueAdapter.create(getActivity());
        this.udpConnector = AppUdpConnector.getInstance(getActivity());
        this.serverConnection = AppServerConnection.getInstance(getActivity());
        this.popupManager = SingletonOrderPopupManager
                .getInstance(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.viewHelper.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews views) {
        listView = (ListView) views
                .findViewById(R.id.listView);
        progressBar = (ProgressBar) views.findViewById(R.id.progressBar);
        // The click handler is attached only when the list exists, but initViews is still called.
        if (listView != null) {
            listView
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            onOrderClicked(position);
                        }
                    });
        }
        initViews();
    }

    @Override
    void displayOrders(BasicOrderMessage[] orders) {
        // Posted to the UI thread with no delay. The activity check skips rendering once the
        // fragment has detached.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    OrderQueueUiFragment.super.displayOrders(orders);
                }
            }
        }, 0L);
    }

    @Override
    void setQueueItems(Object[] queueItems) {
        // Like the other posted updates, this runs on the UI thread and is dropped once the
        // fragment has no activity.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    OrderQueueUiFragment.super.setQueueItems(queueItems);
                }
            }
        }, 0L);
    }

    @Override
    void showProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    OrderQueueUiFragment.super.showProgress();
                }
            }
        }, 0L);
    }

    @Override
    void hideProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    OrderQueueUiFragment.super.hideProgress();
                }
            }
        }, 0L);
    }

    @Override
    void reloadOrders() {
        // Runs the clear, the server fetch and the conversion off the UI thread. Anything thrown
        // goes to the default uncaught-exception handler instead of being lost inside the
        // executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    OrderQueueUiFragment.super.reloadOrders();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void showError(String message) {
        // Throws unless called on the UI thread. It is reached from displayOrders, which runs
        // there.
        BackgroundExecutor.checkUiThread();
        OrderQueueUiFragment.super.showError(message);
    }
}
