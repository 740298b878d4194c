/*
 * Extends MainFragment with lifecycle wiring and thread rules. It fills the inherited strings and
 * collaborators in onCreate, inflates the layout, binds every view field once the view exists, and
 * clears those fields when the view is destroyed. The two server calls, loadBalance and
 * requestLogout, run on BackgroundExecutor. Their response handlers are posted back to the UI
 * thread and skipped if the fragment no longer has an activity. Methods that touch views, the nav
 * dialog or nav settings first call checkUiThread. The order is onCreate, then onCreateView, then
 * onViewCreated, which triggers onViewChanged and finally setupSettings.
 */
package com.calbeza.eurotaxi;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.calbeza.eurotaxi.connector.AppServerConnection;
import com.calbeza.eurotaxi.connector.messages.BalanceResponse;
import com.calbeza.eurotaxi.connector.messages.DummyResponse;
import com.calbeza.eurotaxi.utils.TaxiButton;
import com.calbeza.taxi838.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ThreadSafeMainFragment extends MainFragment
    implements HasViews, OnViewChangedListener {
    /**
     * Set only between onCreateView and onDestroyView, and findViewById relies on it.
     */
    private View rootView;
    /**
     * A notifier private to this instance, so view binding goes through it instead of the global
     * notifier.
     */
    private final OnViewChangedNotifier viewDelegate = new OnViewChangedNotifier();

    @Override
	 public void onCreate(Bundle savedInstanceState) {
        // The global notifier is swapped for viewDelegate only while initDependencies runs, so
        // that method's registerOnViewChangedListener call lands on this instance's notifier. The
        // previous notifier is restored afterwards.
        final OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewDelegate);
        // Runs before super.onCreate, so settings, strings and the connector are set before any
        // inherited code uses them.
        initDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    
    @Override
    public View findViewById(int id) {
        // Returns null when there is no view, so onViewChanged checks each view for null before
        // wiring a listener.
        return (rootView == null)? null : rootView.findViewById(id);
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Fragment's default onCreateView returns null, so this fragment's layout is inflated
        // unless a superclass supplies a view.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.new_office_layout, container, false);
        }
        return rootView;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Every view field bound in onViewChanged is cleared here, so the fragment keeps no
        // reference to the destroyed view hierarchy.
        rootView = null;
        balanceDescriptionView = null;
        balanceView = null;
        progressBar = null;
        authTokenView = null;
        uahView = null;
        remindSwitch = null;
        popupNotificationSwitch = null;
        orderStatisticsView = null;
        callDispatcherButton = null;
        chooseLanguageLayout = null;
        divider = null;
        yandexNavButton = null;
        googleNavButton = null;
        navSwitch = null;
        finishWorkButton = null;
    }
    
    private void initDependencies(final Bundle savedInstanceState) {
        // getActivity is non-null here because this runs from onCreate, after the fragment is
        // attached.
        final Resources res_ = getActivity().getResources();
        settings = new AppPreferences2(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        authTokenLabel = res_.getString(R.string.auth_token);
        installYandexQuestion = res_.getString(R.string.install_yandex_question);
        installYesText = res_.getString(R.string.install_yandex_yes_button);
        installNoText = res_.getString(R.string.install_yandex_no_button);
        starsText = res_.getString(R.string.stars_text);
        errorText = res_.getString(R.string.error_connecting_to_server);
        connector = AppServerConnection.getInstance(getActivity());
        languageConfig = AppEnvironment.getInstance(getActivity());
        permissionChecker = PermissionCheckerFactory.getInstance(getActivity());
    }
    
    @Override
	 public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Dispatches to onViewChanged through viewDelegate, which is where the view fields get
        // bound.
        viewDelegate.notifyViewChanged(this);
    }
    
    @Override
	 public void onViewChanged(final HasViews hasViews) {
        finishWorkButton = ((TaxiButton) hasViews.findViewById(R.id.finishWork));
        balanceDescriptionView = ((TextView) hasViews.findViewById(R.id.balanceDescription));
        balanceView = ((TextView) hasViews.findViewById(R.id.balance));
        progressBar = ((ProgressBar) hasViews.findViewById(R.id.progressBar));
        authTokenView = ((TextView) hasViews.findViewById(R.id.authToken));
        uahView = ((TextView) hasViews.findViewById(R.id.uah));
        remindSwitch = ((Switch) hasViews.findViewById(R.id.remindAboutOrderSwitch));
        popupNotificationSwitch = ((Switch) hasViews.findViewById(R.id.popupNotificationSwitch));
        orderStatisticsView = ((TextView) hasViews.findViewById(R.id.orderStatisticsTextView));
        callDispatcherButton = ((TaxiButton) hasViews.findViewById(R.id.callDispatcher));
        chooseLanguageLayout = ((LinearLayout) hasViews.findViewById(R.id.chooseLanguageLayout));
        divider = ((View) hasViews.findViewById(R.id.divider3));
        yandexNavButton = ((Button) hasViews.findViewById(R.id.yandex_nav_button));
        googleNavButton = ((Button) hasViews.findViewById(R.id.google_nav_button));
        navSwitch = ((Switch) hasViews.findViewById(R.id.nav_switch));
        // statisticsLayout is needed only for its click listener, so it stays a local.
        View statisticsLayout = hasViews.findViewById(R.id.statisticsLayout);
        
        if (callDispatcherButton != null) {
            callDispatcherButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
				 public void onClick(final View view) {
                    ThreadSafeMainFragment.this.callDispatcher();
                }
                
            }
            );
        }
        
        if (finishWorkButton != null) {
            finishWorkButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
				 public void onClick(final View view) {
                    ThreadSafeMainFragment.this.finishWork();
                }
                
            }
            );
        }
        
        if (statisticsLayout != null) {
            statisticsLayout.setOnClickListener(new View.OnClickListener() {
                
                @Override
				 public void onClick(final View view) {
                    ThreadSafeMainFragment.this.openStatistics();
                }
                
            }
            );
        }
        
        if (chooseLanguageLayout != null) {
            chooseLanguageLayout.setOnClickListener(new View.OnClickListener() {
                
                @Override
				 public void onClick(final View view) {
                    ThreadSafeMainFragment.this.chooseLanguage();
                }
                
            }
            );
        }
        
        // Called last, after all fields are bound, because setupSettings reads them and starts the
        // balance load.
        setupSettings();
    }
    
    @Override
    void onBalanceResponse(final BalanceResponse response) {
			// The response can arrive on a background thread, so it is moved to the UI thread. It
			// is dropped when the fragment has lost its activity, since the handler needs views
			// and a context.
			UiThreadExecutor.runTask("", new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						ThreadSafeMainFragment.super.onBalanceResponse(response);
					}
				}

			}, 0L);
    }
    
    @Override
    void onLogoutResponse(final DummyResponse response) {
        // Same hand-off as onBalanceResponse. The base handler casts getActivity to MainActivity2,
        // so it runs only while the fragment is attached.
        UiThreadExecutor.runTask("", new Runnable() {
            
            @Override
			 public void run() {
                if (getActivity() != null) {
                    ThreadSafeMainFragment.super.onLogoutResponse(response);
                }
            }
            
        }, 0L);
    }
    
    @Override
    void loadBalance() {
        // The blocking server call runs off the UI thread, and the base loadBalance then calls the
        // overridden onBalanceResponse, which posts back to the UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
		    
		    @Override
			 public void execute() {
		        try {
		            ThreadSafeMainFragment.super.loadBalance();
		        } catch (Throwable e) {
		            // A throwable from the server call goes to the default uncaught-exception
		            // handler, and onBalanceResponse is not reached.
		            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
		        }
		    }
		    
		}
		);
    }
    
    @Override
    void requestLogout() {
        // Like loadBalance, the base requestLogout runs in the background and reaches the
        // UI-thread onLogoutResponse override.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
		    
		    @Override
			 public void execute() {
		        try {
		            ThreadSafeMainFragment.super.requestLogout();
		        } catch (Throwable e) {
		            // Same as loadBalance: a throwable here skips onLogoutResponse, so the finish
		            // button stays disabled.
		            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
		        }
		    }
		    
		}
		);
    }
    
    @Override
    void setupFonts() {
        // checkUiThread guards each override below in the same way. Calling any of them from the
        // background executor fails at once instead of touching views off the main thread.
        BackgroundExecutor.checkUiThread();
        super.setupFonts();
    }
    
    @Override
    void showLoading() {
        BackgroundExecutor.checkUiThread();
        super.showLoading();
    }
    
    @Override
    void hideLanguageChooser() {
        BackgroundExecutor.checkUiThread();
        super.hideLanguageChooser();
    }
    
    @Override
    void setBalanceText(final String balanceText) {
        BackgroundExecutor.checkUiThread();
        super.setBalanceText(balanceText);
    }
    
    @Override
    void hideLoading() {
        BackgroundExecutor.checkUiThread();
        super.hideLoading();
    }
    
    @Override
    void updateNavButtons() {
        BackgroundExecutor.checkUiThread();
        super.updateNavButtons();
    }
    
    @Override
    void promptInstallYandex() {
        BackgroundExecutor.checkUiThread();
        super.promptInstallYandex();
    }
    
    @Override
    void saveNavMode(final boolean useGoogle) {
        // This method touches no view but is still guarded, so nav-mode saves also happen only on
        // the UI thread.
        BackgroundExecutor.checkUiThread();
        super.saveNavMode(useGoogle);
    }
    
}
