/*
 * Drives the driver login end to end under Robolectric, from typing the credentials through to
 * Main. Most tests start from launch() and typeLogin(). The server's reply then decides among
 * entering, a refusal alert, an offline entry from the cached session, and clock-skew alerts. Each
 * refusal goes through assertRefused and then assertExits: the login finishes with result code 0,
 * and once returnResult hands that to Main, Main finishes too. The clock tests move the fake
 * server's clock through clockOffLogin, which always puts it back to 0, so later tests see
 * matching clocks.
 */
package com.dorrito.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;


public class LoginTest extends AppTestBase {

    @Test
    public void knownDriverEntersAndMainShowsCodeAndName() {
        MainActivity main = login("123456", "1234");
        assertTrue(app().mSesion.mSesionActiva);
        // The title joins the driver's code and full name, in the form "123456 JUAN GARCIA LOPEZ".
        assertEquals("123456 JUAN GARCIA LOPEZ", main.getSupportActionBar().getTitle().toString());
        // With no route loaded, both counters show zero in each slot.
        assertEquals("Ruta: 0E 0R 0NR", ((TextView) main.findViewById(R.id.main_lbl_pendientes_ruta)).getText().toString());
        assertEquals("Trans: 0E 0R 0NR", ((TextView) main.findViewById(R.id.main_lbl_pendientes_enviar)).getText().toString());
    }

    @Test
    public void wrongPinShowsTheServerMessageAndClosesTheApp() {
        assertRefused("123456", "9999", "USUARIO O PIN INCORRECTO");
        assertFalse(app().mSesion.mSesionActiva);
    }

    @Test
    public void userOrPinOfAnotherLengthDoesNothing() {
        // Counts the login requests made before this test, so the check below proves that this
        // test sent none, whatever earlier tests sent.
        int before = server.received("login").size();
        MainActivity main = launch();
        // First try uses a five-character user. The fields are then set to a valid user with a
        // three-character PIN and submitted again.
        LoginActivity login = typeLogin(main, "12345", "1234");
        ((TextView) login.findViewById(R.id.login_txt_usuario)).setText("123456");
        // the PIN field takes at most 4 characters: a shorter PIN
        ((TextView) login.findViewById(R.id.login_txt_pin)).setText("123");
        login.findViewById(R.id.login_btn_entrar).performClick();
        // Runs any work posted to the main thread, so a request or alert started by the click
        // would be visible below.
        ShadowLooper.idleMainLooper();
        assertEquals(before, server.received("login").size());
        // Both bad lengths leave the login screen open with no alert.
        assertFalse(login.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void serverDownLetsTheCachedDriverInOffline() throws Exception {
        // An online login first, so the driver and PIN are stored in the session.
        login("123456", "1234");
        // the day is closed and the app restarts: the session comes back from the preferences
        app().mSesion.mSesionActiva = false;
        app().sesionGuardar();
        app().mSesion = new RouteApplication.Sesion();
        app().sesionRecuperar();
        serverDown();
        // With the server down, a wrong PIN is refused with the local message rather than the
        // server's text.
        assertRefused("123456", "4321", "USUARIO Y CONTRASEÑA INCORRECTOS");

        MainActivity main = launch();
        LoginActivity login = typeLogin(main, "123456", "1234");
        // The offline check needs no alert; the login simply finishes.
        waitUntil(login::isFinishing);
        // Hands the login's result to Main, which builds the session title from it.
        returnResult(main, login);
        assertTrue(app().mSesion.mSesionActiva);
        // An entry made without the server leaves mOnline false.
        assertFalse(app().mSesion.mOnline);
        assertEquals("123456 JUAN GARCIA LOPEZ", main.getSupportActionBar().getTitle().toString());
    }

    /** The login shows its "ERROR" alert with the message; Aceptar ends it with 0 and Main closes the app. */
    private static void assertRefused(String user, String pin, String message) {
        MainActivity main = launch();
        LoginActivity login = typeLogin(main, user, pin);
        // Aceptar on the ERROR alert is what ends the login with result 0.
        answer(alert("ERROR", message), AlertDialog.BUTTON_POSITIVE);
        assertExits(main, login);
    }

    @Test
    public void aboutShowsTheLicenceAndTheVersion() {
        TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // The device id set here is what the about text shows as the licence.
        shadowOf(phone).setDeviceId("356938035643809");
        LoginActivity login = open(launch(), LoginActivity.class);
        shadowOf(login).clickMenuItem(R.id.login_mnu_about);
        answer(alert("Acerca de....", "Acme ROUTE\n2013-2016 Acme Logistica S.L.\n\nLicencia: 356938035643809\nVersión: 1.0.1"),
                AlertDialog.BUTTON_POSITIVE);
        // Aceptar dismisses the about dialog.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void reopenedWithTheDayOpenMainSkipsTheLogin() {
        login("123456", "1234");
        // the app is killed and opened again: the open day comes back from the preferences
        app().mSesion = new RouteApplication.Sesion();
        app().sesionRecuperar();
        MainActivity main = launch();
        // Main started nothing, so no login screen was shown.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("123456 JUAN GARCIA LOPEZ", main.getSupportActionBar().getTitle().toString());
        assertEquals("Ruta: 0E 0R 0NR", ((TextView) main.findViewById(R.id.main_lbl_pendientes_ruta)).getText().toString());
    }

    @Test
    public void clockOffByMoreThanTheMinimumAsksToSetItAndNoEntersAfterTheServerNotice() {
        MainActivity main = launch();
        LoginActivity login = clockOffLogin(main, 240);
        // Declining the skew alert at 240 seconds off still lets the driver in after the server's
        // notice.
        answer(alert("Aviso", SKEW), AlertDialog.BUTTON_NEGATIVE);
        answer(alert("Route", NOTICE), AlertDialog.BUTTON_POSITIVE);
        assertTrue(login.isFinishing());
        returnResult(main, login);
        assertFalse(main.isFinishing());
        // The session is active and Main stays open even though the clock was left unchanged.
        assertTrue(app().mSesion.mSesionActiva);
    }

    @Test
    public void settingTheClockOrAClockOffByMoreThanTheMaximumEndsTheLogin() {
        MainActivity main = launch();
        LoginActivity login = clockOffLogin(main, 240);
        answer(alert("Aviso", SKEW), AlertDialog.BUTTON_POSITIVE);
        // Accepting the skew alert opens the system date settings.
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(login).getNextStartedActivity().getAction());
        answer(alert("Route", NOTICE), AlertDialog.BUTTON_POSITIVE);
        // After the notice, the login still ends with 0 and Main closes.
        assertExits(main, login);

        main = launch();
        // At 400 seconds behind, declining brings a further alert that forbids entry until the
        // clock is set.
        login = clockOffLogin(main, -400);
        answer(alert("Aviso", SKEW), AlertDialog.BUTTON_NEGATIVE);
        answer(alert("Fecha y hora", "Debes ajustar la hora para poder entrar a la aplicación"), AlertDialog.BUTTON_POSITIVE);
        answer(alert("Route", NOTICE), AlertDialog.BUTTON_POSITIVE);
        assertExits(main, login);
        assertFalse(app().mSesion.mSesionActiva);
    }

    /**
     * Skew alert text, shared by the clock tests.
     */
    private static final String SKEW = "Route ha detectado que el teléfono tiene la fecha/hora mal establecidas ¿Quieres cambiarla ahora?";
    /**
     * Notice the server sends with driver 222222's login.
     */
    private static final String NOTICE = "REUNION EN EL CENTRO A LAS 18:00";

    /** Logs in the driver whose login brings a notice, with the server's clock that many seconds off the phone's. */
    private static LoginActivity clockOffLogin(MainActivity main, long seconds) {
        // Offsets the fake server's clock from the phone's by the given number of seconds.
        server.setReloj(seconds);
        try {
            LoginActivity login = typeLogin(main, "222222", "2222");
            // Called only to check that the skew alert is already showing when the login is handed
            // back.
            alert("Aviso", SKEW);
            return login;
        } finally {
            // Resets in finally, so a failing login does not leave the skew in place for later
            // tests.
            server.setReloj(0);
        }
    }

    private static void answer(AlertDialog dialog, int button) {
        // Clicking alone is not enough; idling the looper runs the click handlers and shows any
        // alert that follows.
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The login ends with 0 and Main, given that result, closes the app. */
    private static void assertExits(MainActivity main, LoginActivity login) {
        assertTrue(login.isFinishing());
        // Result 0 is Activity.RESULT_CANCELED.
        assertEquals(0, shadowOf(login).getResultCode());
        returnResult(main, login);
        assertTrue(main.isFinishing());
    }
}
