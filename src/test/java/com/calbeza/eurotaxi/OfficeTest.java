/*
 * Robolectric test of the driver's office tab: the balance, calling the dispatcher, the popup and
 * navigator preferences, and links to the statistics and language screens. Static helpers open the
 * tab and wait for it, read text views, click and let the looper run, and name the next started
 * activity; StatisticsTest reuses office and click. The single test walks these in turn on one
 * logged-in session. At the end it stops the harness mid-test to see the rebuilt tab show stars
 * and an error toast without a server.
 */
package com.calbeza.eurotaxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Switch;
import android.widget.TextView;

import com.calbeza.eurotaxi.connector.messages.BalanceResponse;
import com.calbeza.taxi838.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The office tab. One login per class: the app's singletons outlive a test. */
@RunWith(AppTestRunner.class)
public class OfficeTest {

    /** Opens the office tab and waits until its balance request has been answered. */
    static MainFragment office(MainActivity2 main) {
        main.goToTab(3);
        // The view is checked first since it is null until the tab is laid out; the enabled
        // finish-work button marks the answer, and the wait fails after 10 s.
        assertTrue(AppHarness.waitFor(() -> main.mainFragment.getView() != null
                && main.mainFragment.finishWorkButton.isEnabled(), 10000));
        return main.mainFragment;
    }

    static String text(MainFragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    static void click(MainFragment f, int id) {
        f.getView().findViewById(id).performClick();
        // idle(100) lets the click's posted work run before callers inspect preferences, dialogs
        // or started intents.
        AppHarness.idle(100);
    }

    static String started(MainActivity2 main) {
        Intent i = AppHarness.nextStarted(main);
        // An explicit intent yields its target class name, an implicit one its action and data
        // joined by a space, e.g. "android.intent.action.CALL tel:555"; null when nothing started.
        return i == null ? null : i.getComponent() != null ? i.getComponent().getClassName() : i.getAction() + " " + i.getData();
    }

    /** Flips the navigator switch to Yandex (not installed here) and answers the install prompt. */
    static void chooseYandex(MainFragment f, int answer) {
        click(f, R.id.nav_switch);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog returns the newest dialog; matching its message against
        // installYandexQuestion makes sure it is the install prompt and not an older one.
        assertEquals(f.installYandexQuestion, shadowOf(prompt).getMessage().toString());
        // answer is a DialogInterface button constant such as BUTTON_POSITIVE or BUTTON_NEGATIVE.
        prompt.getButton(answer).performClick();
        AppHarness.idle(100);
    }

    @Test
    public void officeTab() throws Exception {
        AppHarness h = AppHarness.start();
        AppPreferences2 prefs = new AppPreferences2(h.app);
        try {
            MainActivity_ main = h.logIn("101", "1111");
            MainFragment f = office(main);
            assertEquals("Позивний: 101", text(f, R.id.authToken));
            // The shown balance must equal the server's value as toPlainString writes it, without
            // an exponent.
            assertEquals(h.server.balance("101").toPlainString(), text(f, R.id.balance));

            click(f, R.id.callDispatcher);
            assertEquals(Intent.ACTION_CALL + " tel:555", started(main));
            // Once CALL_PHONE is denied, the same click must request the permission instead; that
            // intent has no data, hence the " null" suffix.
            shadowOf(h.app).denyPermissions(Manifest.permission.CALL_PHONE);
            click(f, R.id.callDispatcher);
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS + " null", started(main)); // no call
            assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE},
                    shadowOf(main).getLastRequestedPermission().requestedPermissions);

            click(f, R.id.popupNotificationSwitch);
            assertFalse(prefs.isPopupNotificationsTurnedOn().get());

            chooseYandex(f, DialogInterface.BUTTON_NEGATIVE); // "no, Google"
            assertTrue(prefs.isUseGoogleNav().get());
            assertTrue(((Switch) f.getView().findViewById(R.id.nav_switch)).isChecked());
            // The positive answer opens the store page of the Yandex navigator package and turns
            // Google navigation off.
            chooseYandex(f, DialogInterface.BUTTON_POSITIVE); // install
            assertEquals(Intent.ACTION_VIEW + " market://details?id=ru.yandex.yandexnavi", started(main));
            assertFalse(prefs.isUseGoogleNav().get());

            click(f, R.id.statisticsLayout);
            assertEquals(StatisticsActivity_.class.getName(), started(main));
            click(f, R.id.chooseLanguageLayout);
            assertEquals(ChooseLanguageActivity_.class.getName(), started(main));

            // An answer without a balance, then no server at all: stars and the error toast.
            ShadowToast.reset();
            // An empty BalanceResponse is fed straight to the callback; stars replace the amount
            // and exactly one error toast appears.
            f.onBalanceResponse(new BalanceResponse());
            AppHarness.idle(100);
            assertEquals(f.starsText, text(f, R.id.balance));
            assertEquals(1, ShadowToast.shownToastCount());
            assertEquals(f.errorText, ShadowToast.getTextOfLatestToast());
            // Stopping the harness removes the server; finally calls stop again on the way out.
            h.stop();
            main.goToTab(0); // the tab's view goes; coming back rebuilds it and asks again
            // A null view proves the fragment's view was torn down, so office() below rebuilds it
            // and its new request fails.
            assertTrue(AppHarness.waitFor(() -> main.mainFragment.getView() == null, 5000));
            f = office(main);
            assertEquals(f.starsText, text(f, R.id.balance));
            // showedToast, unlike the count above, passes whatever other toasts appeared since
            // reset.
            assertTrue(ShadowToast.showedToast(f.errorText));
        } finally {
            h.stop();
        }
    }
}
