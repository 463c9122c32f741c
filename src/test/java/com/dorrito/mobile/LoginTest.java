package com.dorrito.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;

public class LoginTest extends AppTestBase {

    @Test
    public void knownDriverEntersAndMainShowsCodeAndName() {
        MainActivity main = login("123456", "1234");
        assertTrue(app().mSesion.mSesionActiva);
        assertEquals("123456 JUAN GARCIA LOPEZ", main.getSupportActionBar().getTitle().toString());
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
        int before = server.received("login").size();
        MainActivity main = launch();
        LoginActivity login = typeLogin(main, "12345", "1234");
        ((TextView) login.findViewById(R.id.login_txt_usuario)).setText("123456");
        ((TextView) login.findViewById(R.id.login_txt_pin)).setText("12345");
        login.findViewById(R.id.login_btn_entrar).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(before, server.received("login").size());
        assertFalse(login.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void serverDownLetsTheCachedDriverInOffline() throws Exception {
        login("123456", "1234");
        // the day is closed and the app restarts: the session comes back from the preferences
        app().mSesion.mSesionActiva = false;
        app().sesionGuardar();
        app().mSesion = new RouteApplication.Sesion();
        app().sesionRecuperar();
        try (ServerSocket free = new ServerSocket(0)) {
            app().mSesion.mWsEndpoint = "http://127.0.0.1:" + free.getLocalPort() + "/down";
        }
        assertRefused("123456", "4321", "USUARIO Y CONTRASEÑA INCORRECTOS");

        MainActivity main = launch();
        LoginActivity login = typeLogin(main, "123456", "1234");
        waitUntil(login::isFinishing);
        returnResult(main, login);
        assertTrue(app().mSesion.mSesionActiva);
        assertFalse(app().mSesion.mOnline);
        assertEquals("123456 JUAN GARCIA LOPEZ", main.getSupportActionBar().getTitle().toString());
    }

    /** The login shows its "ERROR" alert with the message; Aceptar ends it with 0 and Main closes the app. */
    private static void assertRefused(String user, String pin, String message) {
        MainActivity main = launch();
        LoginActivity login = typeLogin(main, user, pin);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "ERROR".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(login.isFinishing());
        returnResult(main, login);
        assertTrue(main.isFinishing());
    }
}
