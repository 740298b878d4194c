/*
 * Lets the driver pick the interface language from AppConfig.LANGUAGES. Resume and pause flag
 * whether the app is in front so order popups are handled accordingly, but only while a
 * TaxiService instance exists. setupLanguageList fills the list in array order and, on a tap,
 * switches the language through the application, rebuilds the service's keep-alive handler and
 * closes the screen.
 */
package com.calbeza.eurotaxi;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calbeza.eurotaxi.orderpopups.OrderPopupManager;
import com.calbeza.eurotaxi.service.TaxiService;
import com.calbeza.eurotaxi.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;

public class LanguageChooserActivity extends Activity {

    static final String TAG = LanguageChooserActivity.class.getCanonicalName();
    ListView listView;
    RestErrorHandler restErrorHandler;
    OrderPopupManager orderPopupController;
    final Context context = this;

    @Override
    protected void onResume() {
        super.onResume();
        // Popups are dismissed because the app is now in front; without a running service there is
        // nothing to touch.
        if (TaxiService.getInstance() != null) {
            orderPopupController.dismissAll();
            orderPopupController.appInFront = true;
        }
        Logger.info(TAG + ".lifecycle", "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (TaxiService.getInstance() != null) {
            orderPopupController.appInFront = false;
        }
        Logger.info(TAG + ".lifecycle", "onPause");
    }

    /**
     * Keeps the array order, so list position i is always AppConfig.LANGUAGES[i].
     */
    private String[] getLanguageNames() {
        String[] result = new String[AppConfig.LANGUAGES.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = AppConfig.LANGUAGES[i].displayName;
        }
        return result;
    }

    void setupLanguageList() {
        LanguageListAdapter adapter = new LanguageListAdapter();
        adapter.setItems(new ArrayList<String>(Arrays.asList(getLanguageNames())));
        adapter.setContext(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((EurotaxiApplication) getApplicationContext()).changeLanguage(AppConfig.LANGUAGES[position].languageCode);
                // Any failure here, including a missing service instance, is only logged so the
                // language change still completes and the screen still closes.
                try {
                    TaxiService.getInstance().keepAliveHandler.recreate();
                } catch (Exception e) {
                    Logger.error(TAG, "Failed to recreate activity during language choosing", e);
                }
                // Returns to the previous screen once the language has been applied.
                onBackPressed();
            }
        });
    }
}
