package com.calbeza.eurotaxi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The run command (README, "Run"); surefire skips it unless named with -Dtest=AppRun. Starts the dispatch
 * stand-in, then the app from its launcher, logs in through the login form with -Drun.callSign and
 * -Drun.password, and for each screen it reaches prints the texts shown and saves a PNG under target/screens/.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppRun {
    private final File out = new File(System.getProperty("run.out", "target/screens"));
    private int screens;

    @Test
    public void run() throws Exception {
        AppHarness h = AppHarness.start();
        try {
            LoginActivity_ login = h.openLogin();
            show("login", login);
            h.submitLogin(login, System.getProperty("run.callSign", ""), System.getProperty("run.password", ""));
            AppHarness.waitFor(() -> login.loginButton.isEnabled(), 20000);
            if (!login.isFinishing()) {
                System.out.println("Not logged in: " + ShadowToast.getTextOfLatestToast());
                show("login", login);
                return;
            }
            MainActivity_ main = h.launcher; // shown again once the login screen has finished
            for (int i = 0; i < main.tabLayout.getTabCount(); i++) {
                main.tabLayout.getTabAt(i).select();
                show("main-tab" + i, main);
            }
        } finally {
            h.stop();
        }
    }

    private void show(String name, Activity activity) throws Exception {
        AppHarness.idle(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // lets the tab change scroll to its end
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap)); // first: drawing moves the pager to where its scroll ended
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + name + ")");
        print(root);
        out.mkdirs();
        File file = new File(out, String.format("%02d-%s.png", ++screens, name));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("   -> " + file);
    }

    /** The texts of the views on screen, as drawn (password dots, hints of empty fields). */
    private static void print(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() == 0 ? text.getHint()
                    : text.getTransformationMethod() == null ? text.getText()
                    : text.getTransformationMethod().getTransformation(text.getText(), text);
            if (shown != null && shown.length() > 0)
                System.out.println("   " + shown.toString().replace("\r", "").replace("\n", " / "));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
