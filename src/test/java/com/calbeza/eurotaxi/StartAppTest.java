package com.calbeza.eurotaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.calbeza.taxi838.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class StartAppTest {

    @Test
    public void launcherOpensLoginScreenWhenLoggedOut() {
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity_.class.getName(), next.getComponent().getClassName());

        LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class, next).setup().get();
        EditText callSign = (EditText) login.findViewById(R.id.callSignInput);
        EditText password = (EditText) login.findViewById(R.id.passwordInput);
        assertNotNull(callSign);
        assertNotNull(password);
    }
}
