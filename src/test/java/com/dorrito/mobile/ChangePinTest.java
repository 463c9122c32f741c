/*
 * Drives the change-PIN screen under Robolectric. pinScreen logs in and walks from the main menu
 * through preferences to the screen. type fills the three fields and presses the change button,
 * and focusAfter reports which field the screen moved focus to. The tests then check what the fake
 * server received under pinCambiar, which confirmation alert appeared, and whether a later login
 * accepts the new PIN or the session keeps the old one.
 */
package com.dorrito.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.Preference;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** Preferences, "Cambiar PIN": the server takes the new PIN and the next login uses it. */
public class ChangePinTest extends AppTestBase {

    @Test
    public void changedPinIsTheOneTheNextLoginTakes() {
        // The first argument is the user handed to login and the second is the session's PIN, so
        // 1234 is the old PIN the screen must match.
        CambiarPinActivity pin = pinScreen("123456", "1234");

        // an old PIN that is not the session's sends nothing
        type(pin, "4321", "5678", "5678");
        // The main looper is idled before counting, so any queued request has run; zero pinCambiar
        // requests means the wrong old PIN was turned away before anything was sent.
        ShadowLooper.idleMainLooper();
        assertEquals(0, server.received("pinCambiar").size());

        type(pin, "1234", "5678", "5678");
        // The success alert is confirmed first, and the screen is checked for finishing after an
        // idle.
        alert("Cambiar contraseña", "Contraseña cambiada correctamente").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(pin.isFinishing());

        // With the active flag cleared, the login below is a fresh sign-in. It ending active and
        // online with 5678 shows the new PIN is the one now accepted.
        app().mSesion.mSesionActiva = false;
        login("123456", "5678");
        assertTrue(app().mSesion.mSesionActiva);
        assertTrue(app().mSesion.mOnline);
    }

    @Test
    public void mistypedPinsOnlyMoveTheFocusAndAFailedChangeKeepsThePin() throws Exception {
        CambiarPinActivity pin = pinScreen("111111", "1111");
        // Each case breaks one rule in turn: a 3-digit old PIN, a 3-digit new PIN, a 3-digit
        // repeat, then a repeat that differs. Focus is expected on the field at fault, and a
        // mismatch lands on the second new field.
        assertEquals(R.id.cambiar_pin_txt_old, focusAfter(pin, "111", "5678", "5678"));
        assertEquals(R.id.cambiar_pin_txt_new1, focusAfter(pin, "1111", "567", "5678"));
        assertEquals(R.id.cambiar_pin_txt_new2, focusAfter(pin, "1111", "5678", "567"));
        assertEquals(R.id.cambiar_pin_txt_new2, focusAfter(pin, "1111", "5678", "5679"));
        ShadowLooper.idleMainLooper();
        // No request may name this user as Conductor, so none of the four mistyped attempts
        // reached the server.
        assertFalse(server.received("pinCambiar").stream().anyMatch(p -> "111111".equals(p.get("Conductor").getAsString())));

        // With the server down, the change fails and its error alert is confirmed. The screen
        // still closes, and the session's user keeps 1111.
        serverDown();
        type(pin, "1111", "5678", "5678");
        alert("Cambiar contraseña", "Se ha producido un error al cambiar la contraseña").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(pin.isFinishing());
        assertEquals("1111", app().mSesion.usuario.pin);
    }

    /** Main menu, Preferencias, "Cambiar PIN". */
    private static CambiarPinActivity pinScreen(String user, String pin) {
        MainActivity main = login(user, pin);
        shadowOf(main).clickMenuItem(R.id.main_mnu_preferencias);
        PrefsActivity prefs = open(main, PrefsActivity.class);
        Preference cambiar = prefs.findPreference(prefs.getString(R.string.pref_pin_cambiar));
        cambiar.getOnPreferenceClickListener().onPreferenceClick(cambiar);
        return open(prefs, CambiarPinActivity.class);
    }

    /** Types the three PINs from the button and tells which field the focus went to. */
    private static int focusAfter(CambiarPinActivity pin, String old, String new1, String new2) {
        // Focus is put on the button first, so a field that holds focus afterwards was moved there
        // by the click; the assertion fails if the button cannot take focus.
        assertTrue(pin.findViewById(R.id.cambiar_pin_btn_cambiar).requestFocus());
        type(pin, old, new1, new2);
        for (int field : new int[] {R.id.cambiar_pin_txt_old, R.id.cambiar_pin_txt_new1, R.id.cambiar_pin_txt_new2}) {
            if (pin.findViewById(field).isFocused()) return field;
        }
        // 0 when none of the three fields holds focus.
        return 0;
    }

    /**
     * Fills the old PIN, the new PIN and its repeat in that order, then presses change; all
     * checking happens in the screen's click handling.
     */
    private static void type(CambiarPinActivity pin, String old, String new1, String new2) {
        ((EditText) pin.findViewById(R.id.cambiar_pin_txt_old)).setText(old);
        ((EditText) pin.findViewById(R.id.cambiar_pin_txt_new1)).setText(new1);
        ((EditText) pin.findViewById(R.id.cambiar_pin_txt_new2)).setText(new2);
        pin.findViewById(R.id.cambiar_pin_btn_cambiar).performClick();
    }
}
