/*
 * Queues a delivery with its reference, a pickup, a new pickup and a message action straight into
 * the dataset tables. It then sends them from the main screen and checks both the pending counter
 * and what the test server received. The counter is read from the main label after
 * refrescarPendientes(). The second test first points the session at a dead endpoint, confirms the
 * queue stays as it was, then restores the endpoint and sends again.
 */
package com.dorrito.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.dorrito.mobile.dao.RouteDataset;
import com.dorrito.mobile.lib.Dao;
import com.dorrito.mobile.lib.Record;

import com.google.gson.JsonObject;

import java.util.List;

/** Main "Enviar datos" and its menu item: the queued actions go to the route server. */
public class SendDataTest extends AppTestBase {

    /**
     * One action of each kind makes the counter read 1E 1R 1NR. After a successful send all three
     * counts are 0 and the message table is empty.
     */
    @Test
    public void sendEmptiesTheQueuesOfDeliveriesPickupsAndMessages() throws Exception {
        MainActivity main = login("123456", "1234");
        queueOneOfEach();
        main.refrescarPendientes();
        assertEquals("Trans: 1E 1R 1NR", pendientes(main));

        main.onEnviarDatosClick(null);
        waitUntil(() -> "Datos enviados correctamente".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Trans: 0E 0R 0NR", pendientes(main));
        SQLiteDatabase db = app().getDataset().getWritableDatabase();
        assertEquals(0, app().getDataset().getTablaAccionesMensajes().selectCount(db));
        // The delivery payload carries its references as an Entregas array, whose first item is
        // the queued reference.
        JsonObject entrega = last("entregasRealizar1");
        assertEquals("00", entrega.get("Estado").getAsString());
        assertEquals("R2800001", entrega.getAsJsonArray("Entregas").get(0).getAsJsonObject().get("Referencia").getAsString());
        assertEquals("P2800010", last("recogidasRealizar1").get("Numero").getAsString());
        assertEquals("P2800011", last("recogidasAceptar1").get("Numero").getAsString());
        assertEquals(7, last("mensajes1").get("MensajeId").getAsInt());
    }

    @Test
    public void menuSendWithTheServerDownKeepsTheQueue() throws Exception {
        MainActivity main = login("123456", "1234");
        queueOneOfEach();
        // The value serverDown() returns is written back to mWsEndpoint below for the second send.
        String endpoint = serverDown();
        shadowOf(main).clickMenuItem(R.id.main_mnu_enviar_datos);
        // No success toast will come, so the failed attempt is judged over once the session's
        // actions timestamp is nonzero.
        waitUntil(() -> app().mSesion.mServicioAccionesTimestamp != 0);
        assertNotEquals("Datos enviados correctamente", ShadowToast.getTextOfLatestToast());
        main.refrescarPendientes();
        assertEquals("Trans: 1E 1R 1NR", pendientes(main));

        app().mSesion.mWsEndpoint = endpoint;
        shadowOf(main).clickMenuItem(R.id.main_mnu_enviar_datos);
        waitUntil(() -> "Datos enviados correctamente".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Trans: 0E 0R 0NR", pendientes(main));
    }

    /** One queued action of each kind, as the delivery, pickup and message screens write them. */
    private static void queueOneOfEach() throws Exception {
        RouteDataset data = app().getDataset();
        SQLiteDatabase db = data.getWritableDatabase();
        String hora = RouteApplication.getFechaHora();
        // The delivery row's _id, read back after insert, links the reference row to it.
        Record entrega = queue(data.getTablaAccionesEntregas(), db, "centro", 28, "conductor", "123456", "hora", hora, "estado", "00", "resuelto", true);
        queue(data.getTablaAccionesEntregasReferencias(), db, "accion_entrega_id", entrega.getAsLong("_id"), "red", 1, "referencia", "R2800001", "fecha", app().mSesion.mFechaProceso);
        queue(data.getTablaAccionesRecogidas(), db, "centro", 28, "conductor", "123456", "red", 0, "numero", "P2800010", "hora", hora, "estado", "00");
        queue(data.getTablaAccionesNuevasRecogidas(), db, "centro", 28, "conductor", "123456", "red", 0, "numero", "P2800011", "hora", hora, "estado", "AC");
        queue(data.getTablaAccionesMensajes(), db, "centro", 28, "conductor", "123456", "hora", hora, "estado", "LE", "mensaje_id", 7, "tipo", 4);
    }

    /**
     * Reads the arguments as key, value pairs into a Record and inserts it. An odd count throws
     * ArrayIndexOutOfBoundsException at the last key, and a non-String key throws
     * ClassCastException.
     */
    private static Record queue(Dao table, SQLiteDatabase db, Object... keysAndValues) throws Exception {
        Record row = new Record();
        for (int i = 0; i < keysAndValues.length; i += 2) row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        table.insert(db, row);
        return row;
    }

    private static String pendientes(MainActivity main) {
        return ((TextView) main.findViewById(R.id.main_lbl_pendientes_enviar)).getText().toString();
    }

    /**
     * Returns the newest payload of the given operation; if none arrived, get(-1) throws
     * IndexOutOfBoundsException.
     */
    private static JsonObject last(String op) {
        List<JsonObject> got = server.received(op);
        return got.get(got.size() - 1);
    }
}
