/*
 * Runs against the server from AppTestBase. It checks the catalogue load after a login through the
 * rows in the local database, the number of requests the server received, and the dialogs and
 * toasts the app shows.
 */
package com.dorrito.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.dorrito.mobile.dao.RouteDataset;

/** The action catalogue and the help texts that load after login, and the help dialog. */
public class AccionesTest extends AppTestBase {

    @Test
    public void loginLoadsCatalogueAndHelpWhichShowsAtTheNextLoginUntilTicked() {
        login("123456", "1234");
        // The toast marks the end of the background catalogue load, so the database checks below
        // see its result.
        waitUntil(() -> "Cargada la lista de acciones".equals(ShadowToast.getTextOfLatestToast()));
        SQLiteDatabase db = app().getDataset().getWritableDatabase();
        RouteDataset data = app().getDataset();
        assertEquals(server.received("acciones").size(), 1);
        assertEquals(35, data.getTablaAcciones().selectCount(db));
        // 3/00 "entregado" carries its contact rule (PodTipo 32, Contacto 2, Dni 1)
        assertEquals(1, data.getTablaAccionesContactos().selectCount(db));
        assertEquals("Bienvenido", data.getTablaHelp().selectById(db, 2).getAsString("titulo"));
        assertEquals("2024-05-01", app().mSesion.mAccionesFechaActualizacion);
        // the catalogue loads while login ends: the first login shows no help
        assertFalse(helpShowing());

        // Clearing the active flag makes the next launch show the login screen again, which
        // login() needs to type into.
        app().mSesion.mSesionActiva = false;
        login("123456", "1234");
        assertTrue(helpShowing());
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) shadowOf(help).getView()).setChecked(true);
        help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main thread before the requests are counted.
        ShadowLooper.idleMainLooper();
        // same catalogue date, catalogue present: no reload
        assertEquals(1, server.received("acciones").size());

        app().mSesion.mSesionActiva = false;
        login("123456", "1234");
        assertFalse(helpShowing());
    }

    /**
     * True only when the latest dialog is still open and titled "Bienvenido", so a closed dialog
     * or one with another title does not count.
     */
    private static boolean helpShowing() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && "Bienvenido".equals(String.valueOf(shadowOf(dialog).getTitle()));
    }

    @Test
    public void mainMenuReloadsTheCatalogue() {
        MainActivity main = login("123456", "1234");
        waitUntil(() -> "Cargada la lista de acciones".equals(ShadowToast.getTextOfLatestToast()));
        int before = server.received("acciones").size();
        // Clears the earlier toast so the wait below ends only on the one the menu reload shows.
        ShadowToast.reset();
        assertTrue(shadowOf(main).clickMenuItem(R.id.main_mnu_acciones));
        waitUntil(() -> "Cargada la lista de acciones".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + 1, server.received("acciones").size());
        assertFalse(main.isFinishing());
    }
}
