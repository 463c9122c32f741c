/*
 * Checks app start without the test server. The launcher intent builds MainActivity, which with no
 * session starts LoginActivity, and that screen has user and PIN fields and an "Entrar" button.
 */
package com.dorrito.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensLoginWithItsFields() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dorrito.mobile");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The login screen is taken from the intent Main started and then built from it, as the
        // device would.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertNotNull((EditText) login.findViewById(R.id.login_txt_usuario));
        assertNotNull((EditText) login.findViewById(R.id.login_txt_pin));
        assertEquals("Entrar", ((Button) login.findViewById(R.id.login_btn_entrar)).getText().toString());
    }
}
