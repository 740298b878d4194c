/*
 * Checks that a row picked in the language chooser becomes the default locale and changes the
 * screens' texts, first on the login screen and then, after logging in, from the office tab, where
 * the main screen is rebuilt.
 */
package com.calbeza.eurotaxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.calbeza.taxi838.R;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The language chooser, from the login screen and from the office tab. */
@RunWith(AppTestRunner.class)
public class LanguageTest {

    /** Taps a row of the chooser the intent opens; the row's language becomes the app's. */
    static void choose(Intent chooser, int row) {
        ChooseLanguageActivity_ c = Robolectric.buildActivity(ChooseLanguageActivity_.class, chooser).setup().get();
        ListView list = (ListView) c.findViewById(R.id.languageListView);
        // One row per AppConfig.LANGUAGES entry in the same order, so the row index picks the
        // array entry.
        assertEquals(AppConfig.LANGUAGES.length, list.getCount());
        list.performItemClick(list.getChildAt(row), row, row);
        assertTrue(c.isFinishing());
        assertEquals(AppConfig.LANGUAGES[row].languageCode, Locale.getDefault().getLanguage());
    }

    @Test
    public void languageChangesTheScreens() throws Exception {
        AppHarness h = AppHarness.start();
        try {
            ActivityController<LoginActivity_> login = Robolectric.buildActivity(LoginActivity_.class).setup();
            // Row 1, then row 0, so the button label changes each time and a screen that kept its
            // old text would fail.
            for (int row : new int[]{1, 0}) {
                login.get().findViewById(R.id.secondaryLayout).performClick();
                Intent chooser = shadowOf(login.get()).getNextStartedActivityForResult().intent;
                choose(chooser, row);
                // The result comes back as cancelled, and the label is still expected to follow
                // the new language.
                shadowOf(login.get()).receiveResult(chooser, Activity.RESULT_CANCELED, null);
                AppHarness.idle(100);
                assertEquals(row == 1 ? "Войти" : "Увійти",
                        ((TextView) login.get().findViewById(R.id.loginButton)).getText().toString());
            }

            MainActivity_ main = h.logIn("101", "1111");
            OfficeTest.click(OfficeTest.office(main), R.id.chooseLanguageLayout);
            choose(AppHarness.nextStarted(main), 1);
            AppHarness.idle(300);
            // After the change the service's keepAliveHandler holds a different MainActivity2,
            // whose office tab shows the call sign line in the chosen language.
            MainActivity2 rebuilt = h.service.keepAliveHandler;
            assertNotSame(main, rebuilt);
            assertEquals("Позывной: 101", OfficeTest.text(OfficeTest.office(rebuilt), R.id.authToken));
        } finally {
            h.stop();
        }
    }
}
