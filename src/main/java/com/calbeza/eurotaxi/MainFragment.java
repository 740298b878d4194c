/*
 * Drives the driver's main screen. It shows the balance and call sign, lets the user end the work
 * session, call the dispatcher, open statistics or language choice, and pick one of two navigation
 * modes. Views, strings and collaborators are fields assigned from outside this class, so each
 * method assumes they are set before it runs. Balance and logout follow one pattern: showLoading
 * disables the finish button, a server call runs, and its response handler updates the view and
 * calls hideLoading. The navigation mode lives in navChecked, which is loaded from settings on
 * resume and written back through saveNavMode.
 */
package com.calbeza.eurotaxi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.calbeza.eurotaxi.connector.ServerConnection;
import com.calbeza.eurotaxi.connector.messages.BalanceResponse;
import com.calbeza.eurotaxi.connector.messages.DummyResponse;
import com.calbeza.eurotaxi.utils.FontLoader;
import com.calbeza.eurotaxi.utils.Logger;
import com.calbeza.eurotaxi.utils.TaxiButton;

import java.util.List;

public class MainFragment extends Fragment implements Refreshable {

	static final String className = MainFragment.class.getCanonicalName();
	/**
	 * True selects the mode read from isUseGoogleNav. The nav switch, both nav buttons and the
	 * saved setting are kept in step with it.
	 */
	private boolean navChecked;

	TaxiButton finishWorkButton;

	TextView balanceDescriptionView;
	
	TextView balanceView;

	ProgressBar progressBar;

	TextView authTokenView;

	TextView uahView;
	
	Switch remindSwitch;

	Switch popupNotificationSwitch;
	
	TextView orderStatisticsView;
	
	TaxiButton callDispatcherButton;
	
	LinearLayout chooseLanguageLayout;
	
	View divider;

	Button yandexNavButton;

	Button googleNavButton;

	Switch navSwitch;

	String authTokenLabel;

	String installYandexQuestion;
	String installYesText;

	String installNoText;
	
	String starsText;

	String errorText;

	/** communication units */
	
	ServerConnection connector;
	
	AppEnvironment languageConfig;
	
	AppPreferences2 settings;
	
	PermissionChecker permissionChecker;

	/**
	 * Android recreates fragments through a public no-argument constructor, so this must stay.
	 */
	public MainFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log(className + ".lifecycle", "onCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.log(className + ".lifecycle", "onDestroy");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Logger.log(className + ".lifecycle", "onResume");

		// The saved mode is re-read on every resume. The listener is attached before
		// updateNavButtons sets the switch, so a switch change made by that call goes through the
		// same save-and-refresh path.
		navChecked = settings.isUseGoogleNav().get();
		navSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				navChecked = isChecked;
				saveNavMode(navChecked);
				updateNavButtons();
			}
		});
		updateNavButtons();
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.log(className + ".lifecycle", "onPause");
	}
	
	void setupFonts () {
		Typeface regularTypeface = FontLoader.getTypeface ("fonts/Scada-Regular.ttf", getActivity ());
		Typeface boldTypeface = FontLoader.getTypeface("fonts/Scada-Bold.ttf", getActivity ());
		balanceView.setTypeface (boldTypeface);
		authTokenView.setTypeface(boldTypeface);
		balanceDescriptionView.setTypeface(boldTypeface);
		remindSwitch.setTypeface(regularTypeface);
		orderStatisticsView.setTypeface(regularTypeface);
		uahView.setTypeface(regularTypeface);
	}
	
	public void callDispatcher () {
		// Without CALL_PHONE the permission is only requested and no call is placed, so
		// callDispatcher has to be triggered again after the permission is granted.
		if (permissionChecker.hasPermission(Manifest.permission.CALL_PHONE)) {
			
			Logger.log(className, "Calling dispatcher");

			String dispatcherNumber = "555";
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + dispatcherNumber));
			startActivity(intent);
		} else {
			permissionChecker.requestPermission(Manifest.permission.CALL_PHONE, getActivity());
		}	
	}
	
	void showLoading () {
		progressBar.setVisibility (View.VISIBLE);
		finishWorkButton.setEnabled(false);
	}
	
	void setupSettings () {
		remindSwitch.toggle();
		remindSwitch.setTextOn("On");
		remindSwitch.setTextOff("Off");
		
		// The switch starts from the stored value and writes every later change straight back to
		// settings.
		popupNotificationSwitch.setChecked(settings.isPopupNotificationsTurnedOn ().get());
		popupNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settings.isPopupNotificationsTurnedOn().put(popupNotificationSwitch.isChecked());
			}
		});
		
		setupFonts ();

		
		String callSign = settings.getCallSign().get();
		authTokenView.setText(authTokenLabel + " " + callSign);
		// showLoading runs before loadBalance, so the finish button stays disabled until
		// onBalanceResponse calls hideLoading.
		showLoading ();
		hideLanguageChooser ();
		loadBalance ();
	}

	void hideLanguageChooser () {
		// With only one configured language there is nothing to choose, so the chooser row and its
		// divider are removed from the layout.
		if (AppEnvironment.LANGUAGES.length < 2) {
			chooseLanguageLayout.setVisibility (View.GONE);
			divider.setVisibility(View.GONE);
		}
	}

	void setBalanceText(String balanceText) {
		// The view can be null once the fragment's views are released, and then the text is
		// dropped.
		if (balanceView != null)
			balanceView.setText(balanceText);
	}
	
	void loadBalance () {
		BalanceResponse response = connector.serverApi.getBalance ();
		onBalanceResponse(response);
	}
	
	void onBalanceResponse (BalanceResponse response) {
		// A null response and a response without a balance both count as failure: the balance
		// shows starsText and errorText is toasted. On either path hideLoading re-enables the
		// finish button.
		if (response != null && response.balance != null)
			setBalanceText(response.balance);
		else {
			setBalanceText(starsText);
			Toast.makeText(EurotaxiApplication.getAppContext(), errorText, Toast.LENGTH_LONG).show();
		}
		hideLoading ();
	}
	
	void hideLoading () {
		// As in setBalanceText: a late response (finish work switches to tab 0 first) can come
		// after onDestroyView released the views.
		if (progressBar == null)
			return;
		progressBar.setVisibility (View.INVISIBLE);
		finishWorkButton.setEnabled(true);
	}
	
	public void finishWork () {
		showLoading ();
		((MainActivity2)getActivity()).stopServiceListening();
		requestLogout();
	}
	
	public void openStatistics () {
		Logger.log(className, "Showing statistics");
		StatisticsActivity_.intent(this).start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 is handled here, by recreating the host activity. Other codes get
		// only the superclass handling.
		if (requestCode == 1) {
			getActivity().recreate ();
		}
	}
	
	public void chooseLanguage () {
		ChooseLanguageActivity_.intent(this).start();
	}

	@Override
	public void refresh() {
		
	}

	void requestLogout () {
		DummyResponse response = connector.serverApi.logout ();
		onLogoutResponse (response);
	}
	
	/**
	 * A null response means the server call failed. The work session is then left running: the
	 * receiver that finishWork stopped starts again, and the loading state is cleared.
	 */
	void onLogoutResponse (DummyResponse response) {
		if (response != null) {
			// On success the activity logs off, then its connector stops receiving and is reset,
			// in that order.
			MainActivity2 activity = (MainActivity2) getActivity();
			activity.logOff();
			activity.connector.stopReceiving();
			activity.connector.reset();
		} else {
			((MainActivity2) getActivity()).connector.startReceiving();
		}
		hideLoading();
	}

	void updateNavButtons() {
		// The install prompt runs only for the unchecked mode, because that is the mode whose app
		// it checks for.
		if (!navChecked) {
			promptInstallYandex();
		}
		navSwitch.setChecked(navChecked);

		// Only the button of the active mode is enabled, and the other is dimmed. Example:
		// navChecked false gives yandexNavButton alpha 1.0 and googleNavButton 0.25.
		yandexNavButton.setEnabled(!navChecked);
		yandexNavButton.setAlpha(!navChecked ? 1.0f : 0.25f);
		googleNavButton.setEnabled(navChecked);
		googleNavButton.setAlpha(!navChecked ? 0.25f : 1f);
	}

	void promptInstallYandex() {
		Intent intent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
		intent.setPackage("ru.yandex.yandexnavi");
		// A null or empty list of matching activities means no installed app handles the route
		// action, and only then is the dialog shown.
		List<ResolveInfo> resInfos = EurotaxiApplication.getAppContext().getPackageManager().queryIntentActivities(intent, 0);
		if (resInfos == null || resInfos.size() == 0) {
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							// Yes keeps the unchecked mode and opens the store page. No sets the
							// switch to checked, and its listener then sets navChecked to true,
							// saves it and refreshes the buttons.
							navSwitch.setChecked(false);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://details?id=ru.yandex.yandexnavi"));
							startActivity(intent);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							navSwitch.setChecked(true);
							break;
					}
					// navChecked is saved after either button. After no it is already true from
					// the switch listener, so the same value is written twice.
					saveNavMode(navChecked);
				}
			}; new AlertDialog.Builder(MainFragment.this.getActivity()).
					setMessage(installYandexQuestion).
					setPositiveButton(installYesText, clickListener).
					setNegativeButton(installNoText, clickListener).
					show();
		}
	}

	void saveNavMode(boolean useGoogle) {
		settings
				.newEditor()
				.useGoogleNavSetting()
				.put(useGoogle)
				.apply();
	}
}
