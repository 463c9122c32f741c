package com.dorrito.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.Preference;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Preferences, "Cambiar PIN": the server takes the new PIN and the next login uses it. */
public class ChangePinTest extends AppTestBase {

    @Test
    public void changedPinIsTheOneTheNextLoginTakes() {
        MainActivity main = login("123456", "1234");
        shadowOf(main).clickMenuItem(R.id.main_mnu_preferencias);
        PrefsActivity prefs = open(main, PrefsActivity.class);
        Preference cambiar = prefs.findPreference(prefs.getString(R.string.pref_pin_cambiar));
        cambiar.getOnPreferenceClickListener().onPreferenceClick(cambiar);
        CambiarPinActivity pin = open(prefs, CambiarPinActivity.class);

        // an old PIN that is not the session's sends nothing
        type(pin, "4321", "5678", "5678");
        ShadowLooper.idleMainLooper();
        assertEquals(0, server.received("pinCambiar").size());

        type(pin, "1234", "5678", "5678");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Cambiar contraseña".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Contraseña cambiada correctamente", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(pin.isFinishing());

        app().mSesion.mSesionActiva = false;
        login("123456", "5678");
        assertTrue(app().mSesion.mSesionActiva);
        assertTrue(app().mSesion.mOnline);
    }

    private static void type(CambiarPinActivity pin, String old, String new1, String new2) {
        ((EditText) pin.findViewById(R.id.cambiar_pin_txt_old)).setText(old);
        ((EditText) pin.findViewById(R.id.cambiar_pin_txt_new1)).setText(new1);
        ((EditText) pin.findViewById(R.id.cambiar_pin_txt_new2)).setText(new2);
        pin.findViewById(R.id.cambiar_pin_btn_cambiar).performClick();
    }
}
