/*
 * Drives Main's load button and checks what reaches the database and Main's counters, and what the
 * user is told when the route server cannot be reached. One test leaves the database as an older
 * version would, with a column dropped and the stored version lowered, then closes it and checks
 * that the next read sees the column and the loaded rows. On a day other than the session's
 * process date, each route button is expected to stop at an alert without contacting the server or
 * starting a screen.
 */
package com.dorrito.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.dorrito.mobile.dao.RecogidasDao;
import com.dorrito.mobile.dao.RouteDataset;

/** Main "Cargar": the day's deliveries and pickups from the route server; Main's buttons on them and on another day. */
public class RouteLoadTest extends AppTestBase {

    @Test
    public void loadPutsDeliveriesAndPickupsInTheDatabase() {
        MainActivity main = login("123456", "1234");
        main.findViewById(R.id.main_btn_cargar).performClick();
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Cargadas"));
        // The toast must match exactly, double spaces included: 4 deliveries and 2 pickups.
        assertEquals("Cargadas 4 entregas  y 2 recogidas ", ShadowToast.getTextOfLatestToast());
        // P2800003 goes with delivery R2800003, so it is not counted on its own
        assertEquals("Ruta: 4E 1R 0NR", ((TextView) main.findViewById(R.id.main_lbl_pendientes_ruta)).getText().toString());
        RouteDataset data = app().getDataset();
        SQLiteDatabase db = data.getWritableDatabase();
        // The 2 loaded pickups and their 5 barcodes are stored as rows of separate tables.
        assertEquals(2, data.getTablaRecogidas().selectCount(db));
        assertEquals(5, data.getTablaBarcodes().selectCount(db));
        assertEquals(2, data.getTablaEntregas().SelectByReferencia(db, 1, "R2800001").getAsInteger("bultos").intValue());
        assertEquals("09:00", RecogidasDao.getR_hora_desde_m(data.getTablaRecogidas().SelectByNumero(db, 0, "P2800010")));
    }

    @Test
    public void loadWithTheServerUnreachableSaysTheDataCouldNotBeLoaded() throws Exception {
        MainActivity main = login("123456", "1234");
        // The server goes down only after login, so login still succeeds and only the load fails.
        serverDown();
        main.findViewById(R.id.main_btn_cargar).performClick();
        // Waiting for the button to be enabled again shows that the load finished and gave the
        // button back, not only that the toast appeared.
        waitUntil(() -> main.findViewById(R.id.main_btn_cargar).isEnabled() && ShadowToast.showedToast("NO SE HAN PODIDO CARGAR LOS DATOS"));
    }

    @Test
    public void anUpdateOfTheAppKeepsTheLoadedRouteAndAddsTheNewColumns() {
        loginWithRoute("123456", "1234");
        // The database as the version before this one left it: recogidas had no ocultar yet.
        sql("ALTER TABLE recogidas DROP COLUMN ocultar");
        // The stored version is set one below mVersionActual and the dataset is closed, so the
        // next open finds an older database.
        app().getDataset().getWritableDatabase().setVersion(RouteDataset.mVersionActual - 1);
        app().getDataset().close();
        // The dropped column is back and the 2 pickups loaded earlier are still there.
        assertEquals(1, count("select count(*) from pragma_table_info('recogidas') where name='ocultar'"));
        assertEquals(2, count("select count(*) from recogidas"));
    }

    @Test
    public void withTimeSlotsDeliverListsTheDeliveriesPendingASlotFirst() {
        MainActivity main = loginWithRoute("111111", "1111");
        main.findViewById(R.id.main_btn_entregar).performClick();
        // User 111111 has a delivery awaiting a time slot, so Entregar starts a screen for result
        // with ACTIVITY_HORARIO as its request code.
        assertEquals(RouteApplication.ACTIVITY_HORARIO, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        HorarioActivity horario = open(main, HorarioActivity.class);
        assertEquals(1, ((ListView) horario.findViewById(R.id.horario_lst_items)).getAdapter().getCount());
    }

    @Test
    public void onAnotherDayLoadReadDeliverAndRouteAskToCloseTheDay() {
        MainActivity main = login("123456", "1234");
        int before = server.received("entregasCargar1").size();
        int pings = server.received("ping1").size();
        // Moving the session's process date back to a past day makes every route button refuse.
        app().mSesion.mFechaProceso = "2000-01-01";
        main.findViewById(R.id.main_btn_cargar).performClick();
        alert("Cargar reparto", "Debes cerrar jornada antes de cargar el reparto");
        main.findViewById(R.id.main_btn_leer).performClick();
        alert("Leer reparto", "Debes cerrar jornada antes de leer el reparto");
        main.findViewById(R.id.main_btn_entregar).performClick();
        alert("Entregar", "Debes cerrar jornada antes");
        main.findViewById(R.id.main_btn_ruta).performClick();
        alert("Hoja de ruta", "Debes cerrar jornada antes de ver la ruta");
        // The request counts are unchanged, so neither a load nor a ping reached the server.
        assertEquals(before, server.received("entregasCargar1").size());
        assertEquals(pings, server.received("ping1").size());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
