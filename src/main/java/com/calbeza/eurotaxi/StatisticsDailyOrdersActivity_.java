/*
 * Adds the wiring that SpendingHistoryActivity needs. onCreate injects string resources, singleton
 * collaborators and the date extra before the superclass runs, then sets the layout, which makes
 * onViewChanged bind the list, the progress bar and the toolbar. loadSpendings runs the superclass
 * loading on a background thread, and showSpendings returns to the UI thread to display the
 * results. The static intent builders start this screen with a StatisticsDate stored under the
 * "date" key.
 */
package com.calbeza.eurotaxi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.calbeza.eurotaxi.connector.AppConnectionWatchdog;
import com.calbeza.eurotaxi.connector.AppServerConnection;
import com.calbeza.eurotaxi.connector.AppUdpConnector;
import com.calbeza.eurotaxi.model.Spending;
import com.calbeza.eurotaxi.model.StatisticsDate;
import com.calbeza.eurotaxi.orderpopups.SingletonOrderPopupManager;
import com.calbeza.taxi838.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass of SpendingHistoryActivity: injects strings, collaborators and the date
 * extra, binds the views, loads the day's spendings in the background and shows them on the UI
 * thread.
 */
public final class StatisticsDailyOrdersActivity_ extends SpendingHistoryActivity implements OnViewChangedListener {

    public static final String DATE_EXTRA = "date";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this activity's notifier so that registerOnViewChangedListener in init_
        // attaches to it; the previous notifier is restored afterwards, so registrations outside
        // this window go back to the previous one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so the injected fields are already filled when the
        // superclass's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after the notifier is restored; the override below still notifies
        // onViewChangedNotifier_ directly, and that is what binds the views.
        setContentView(R.layout.statistics_list_layout);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        Resources resources_ = getResources();
        timeColumnTitle = resources_.getString(R.string.spending_column_time);
        commentColumnTitle = resources_.getString(R.string.spending_column_comment);
        sumColumnTitle = resources_.getString(R.string.statistics_column_sum);
        profitColumnTitle = resources_.getString(R.string.statistics_column_profit);
        loadErrorMessage = resources_.getString(R.string.statistics_load_error);
        spendingsAdapter = ContextSpendingAdapter.create(this);
        serverConnection = AppServerConnection.getInstance(this);
        connectionWatchdog = AppConnectionWatchdog.getInstance(this);
        orderPopupManager = SingletonOrderPopupManager.getInstance(this);
        udpConnector = AppUdpConnector.getInstance(this);
        notificationHelper = ContextNotificationHelper.getInstance(this);
        errorHandler = MainRestErrorHandler.getInstance(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each call to setContentView runs onViewChanged again, which rebinds listView and
        // progressBar and calls setupToolbar again.
        onViewChangedNotifier_.notifyViewChanged(this::findViewById);
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // A new intent replaces selectedDate only if it carries a date extra.
        injectExtras_();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // Without extras, or without this key, selectedDate keeps its previous value.
        if (extras_ != null && extras_.containsKey(DATE_EXTRA)) {
            selectedDate = extras_.getParcelable(DATE_EXTRA);
        }
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        listView = (ListView) hasViews.findViewById(R.id.statisticsListView);
        progressBar = (ProgressBar) hasViews.findViewById(R.id.progressBar);
        setupToolbar();
    }

    @Override
    public void loadSpendings(final String date) {
        // The superclass implementation runs off the UI thread, and the date is passed through
        // unchanged.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    StatisticsDailyOrdersActivity_.super.loadSpendings(date);
                } catch (Throwable e) {
                    // Any Throwable is handed to the default uncaught exception handler, so a
                    // failed load is not silently lost on the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void showSpendings(final Spending[] spendings) {
        // Runs on the UI thread with no delay, so this method can be called from the background
        // load above.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // The screen may have closed while the request ran.
                if (!isFinishing()) {
                    StatisticsDailyOrdersActivity_.super.showSpendings(spendings);
                }
            }
        }, 0L);
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    /**
     * In the fragment overload, the intent is built against the fragment's activity and the result
     * goes back to the fragment.
     */
    public static IntentBuilder_ intent(android.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {
        private android.app.Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, StatisticsDailyOrdersActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), StatisticsDailyOrdersActivity_.class);
            fragment_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The result goes to the fragment if there is one, otherwise to an Activity context. A
            // plain Context cannot receive results, so it only starts the activity and requestCode
            // is ignored.
            if (fragment_ != null) {
                fragment_.startActivityForResult(intent, requestCode, lastOptions);
            } else if (context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

        /**
         * Stores the date as a Parcelable extra under DATE_EXTRA, which injectExtras_ reads back.
         */
        public IntentBuilder_ date(StatisticsDate date) {
            return super.extra(DATE_EXTRA, date);
        }
    }
}
