/*
 * Drives RouteIntentService through the helpers of AppTestBase and checks the result by reading
 * what the server received per operation, the counters on MainActivity, the notifications and the
 * rows left in the locations table. Each test logs a driver in, sets up work or data (a recorded
 * action, a logout, a queued message, location fixes) and then runs the service once, either
 * directly with runService or through sincronizar, which first fires the app's timer task. Most
 * checks read the last request of an operation, or compare request counts taken before and after a
 * run.
 */
package com.dorrito.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/** RouteIntentService: sending queued actions, close of day, the periodic sync and location logging. */
public class SyncTest extends AppTestBase {

    @Test
    public void recordedDeliveryActionLeavesByItself() {
        MainActivity main = login("123456", "1234");
        loadRoute(main);
        main.onEntregarClick(null);
        BuscarEntregar2Activity entregar = open(main, BuscarEntregar2Activity.class);
        entregar.onDataRead(null, "28000010001");
        for (int i = 0; i < entregar.mAccionesAdapter.getCount(); i++) {
            // The AU action is found by scanning the adapter, so the test does not rely on its
            // position in the catalogue; without an AU entry the selection stays as it was.
            if ("AU".equals(entregar.mAccionesAdapter.getItem(i).getAsString("accion"))) entregar.spnAcciones.setSelection(i);
        }
        entregar.onEnviarClick(null);
        assertTrue(entregar.isFinishing());
        returnResult(main, entregar);
        resume(main);
        // Before the service runs the recorded action shows as one to send (1E); after the run the
        // same label reads 0E, so the request is tied to this action.
        assertEquals("Trans: 1E 0R 0NR", trans(main));

        runService(RouteIntentService.class);

        List<JsonObject> enviadas = server.received("entregasRealizar1");
        // The last request is read because received keeps every entregasRealizar1 of the run,
        // oldest first.
        assertEquals("AU", enviadas.get(enviadas.size() - 1).get("Estado").getAsString());
        assertEquals("Trans: 0E 0R 0NR", trans(main));
    }

    @Test
    public void closingTheDaySendsClosingActionsLogsOutAndAsksForLoginAgain() {
        MainActivity main = login("123456", "1234");
        loadRoute(main);
        pushBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-0001"));
        // Counted before logout so the check below can prove that the close of day adds exactly
        // one entregasRealizar1 request, the NC one.
        int realizadas = server.received("entregasRealizar1").size();
        main.onLogoutClick(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The logout dialog is still up at this point and is gone only after the service has run.
        assertTrue(main.mLogoutDialog.isShowing());

        runService(RouteIntentService.class);

        List<JsonObject> cierre = server.received("entregasRealizar1");
        assertEquals("NC", cierre.get(cierre.size() - 1).get("Estado").getAsString());
        assertEquals(realizadas + 1, cierre.size());
        assertEquals("123456", server.received("logout2").get(0).get("cd").getAsString());
        assertFalse(main.mLogoutDialog.isShowing());
        assertTrue(main.isFinishing());
        // Firing the timer after logout starts no service, so the periodic sync ends with the
        // session.
        app().mServicioTimerTask.run();
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals(LoginActivity.class.getName(), shadowOf(launch()).getNextStartedActivity().getComponent().getClassName());
        // the device answers any unregistration asked for; the push registration outlives the day
        for (Intent pedido : shadowOf(app()).getAllStartedServices()) {
            if ("com.google.android.c2dm.intent.UNREGISTER".equals(pedido.getAction())) {
                pushBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "com.dorrito.mobile"));
            }
        }
        login("123456", "1234");
        sincronizar();
        // After a new login and one sync the id is reg-0001 again, and the last ping sends it as
        // GcmKey.
        assertEquals("reg-0001", GCMRegistrar.getRegistrationId(app()));
        List<JsonObject> pings = server.received("ping1");
        assertEquals("reg-0001", pings.get(pings.size() - 1).get("GcmKey").getAsString());
    }

    @Test
    public void periodicSyncExchangesWhatIsDueAndNothingBeforeItsTime() {
        MainActivity main = login("123456", "1234");
        server.addMensaje("123456", 1, "Pasa por el centro");
        String[] operaciones = {"recogidasCargar1", "mensajesBuscar1", "msgCheck", "ping1"};
        // Baseline counts, in the same order as operaciones, so the first sync can be measured as
        // a difference.
        int[] antes = recibidas(operaciones);

        sincronizar();

        int[] despues = recibidas(operaciones);
        // The first sync sends each of the four operations exactly once.
        for (int i = 0; i < operaciones.length; i++) assertEquals(operaciones[i], antes[i] + 1, despues[i]);
        // Ok is true only when the message queued by addMensaje was still waiting on the server
        // and got removed by this acknowledgement.
        assertTrue(server.received("msgCheck").get(0).get("Ok").getAsBoolean());
        assertEquals("Ruta: 0E 0R 1NR", ((TextView) main.findViewById(R.id.main_lbl_pendientes_ruta)).getText().toString());
        assertEquals(1, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size());

        sincronizar();
        // A second sync straight away sends none of these operations: all four counts stay as they
        // were.
        assertArrayEquals(despues, recibidas(operaciones));
    }

    @Test
    public void locationUpdatesAreStoredAndLeaveWithTheSync() {
        login("123456", "1234");
        ubicar(LocationManager.GPS_PROVIDER, 40.4168);
        ubicar(LocationManager.NETWORK_PROVIDER, 40.4170);
        // Both fixes, one per provider, are stored before any sync.
        assertEquals(2L, ubicaciones());

        sincronizar();

        JsonArray puntos = server.received("ubicacion1").get(0).getAsJsonArray("Puntos");
        assertEquals(2, puntos.size());
        assertEquals(40.4168, puntos.get(0).getAsJsonObject().get("latitud").getAsDouble(), 1e-9);
        // The points keep their arrival order, and the provider is sent as a single letter: G for
        // GPS, N for network.
        assertEquals("G", puntos.get(0).getAsJsonObject().get("proveedor").getAsString());
        assertEquals("N", puntos.get(1).getAsJsonObject().get("proveedor").getAsString());
        // Sending empties the locations table.
        assertEquals(0L, ubicaciones());
    }

    @Test
    public void locationsWaitWhileTheDriverHasNotAcceptedTheLocationTerms() {
        login("654321", "4321");
        ubicar(LocationManager.GPS_PROVIDER, 41.3851);

        sincronizar();

        // No ubicacion1 request names this driver, and his one fix stays in the table for a later
        // sync.
        assertTrue(server.received("ubicacion1").stream().noneMatch(u -> "654321".equals(u.get("Conductor").getAsString())));
        assertEquals(1L, ubicaciones());
    }

    /** The 60 s timer fires and the service it starts runs. */
    private static void sincronizar() {
        // Runs the timer task on the test thread instead of waiting for the timer.
        app().mServicioTimerTask.run();
        runService(RouteIntentService.class);
    }

    /** The device's location provider reports a position to the app's registered listener. */
    private static void ubicar(String proveedor, double latitud) {
        Location location = new Location(proveedor);
        location.setLatitude(latitud);
        // Longitude, accuracy and the current time are fixed so that only provider and latitude
        // vary between fixes.
        location.setLongitude(-3.7038);
        location.setAccuracy(12f);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling the main looper delivers the simulated fix to the listener before the caller
        // counts rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long ubicaciones() {
        return app().getDataset().getTablaUbicaciones().selectCount(app().getDataset().getWritableDatabase());
    }

    private static int[] recibidas(String... operaciones) {
        int[] result = new int[operaciones.length];
        // One size per operation, in argument order, so two snapshots can be compared with
        // assertArrayEquals.
        for (int i = 0; i < operaciones.length; i++) result[i] = server.received(operaciones[i]).size();
        return result;
    }


    private static String trans(MainActivity main) {
        return ((TextView) main.findViewById(R.id.main_lbl_pendientes_enviar)).getText().toString();
    }
}
