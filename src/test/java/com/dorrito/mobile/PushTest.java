/*
 * Feeds push messages in through push(), which sends the device's RECEIVE broadcast with id, tipo,
 * fecha, remitente and msg extras. A tipo "2" push loads new pickups. A tipo "4" push carries the
 * JSON built by concertar() about a loaded delivery: it is stored, acknowledged through
 * RouteIntentService, and posted as a notification whose id is the push id. abrirNotificacion
 * replays a notification's tap through NotificationMensajeActivity to reach the message screen.
 * Other tests cover malformed bodies, the messages list, taps after the day is closed, and the
 * registration broadcast that stores the key and pings the server.
 */
package com.dorrito.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.List;

/** Push messages and registration (GCMIntentService) and the messages screens. */
public class PushTest extends AppTestBase {

    @Test
    public void newPickupsPushFetchesThemNotifiesAndRefreshesMain() {
        MainActivity main = login("123456", "1234");
        // A pickups push with an empty body. The counter is checked right after the broadcast,
        // with no waiting.
        push("21", "2", "");
        assertEquals("Ruta: 0E 0R 1NR", texto(main, R.id.main_lbl_pendientes_ruta));
        Notification aviso = notificaciones().getNotification(RouteApplication.NOTIFICACION_RECOGIDAS);
        assertEquals("Tienes 1 recogida pendiente", shadowOf(aviso).getContentText().toString());
    }

    @Test
    public void rearrangedDeliveryIsStoredAcknowledgedShownAndMarkedRead() {
        conReparto();
        // A date two days ahead, so the message asks for delivery on another day.
        String otroDia = LocalDate.now().plusDays(2).toString();
        push("41", "4", concertar("R2800001", "fecha", otroDia, ""));

        // Running the service sends the acknowledgement; its state is RC until the message is
        // read.
        runService(RouteIntentService.class);
        assertEquals("RC", ultima("mensajes1").get("Estado").getAsString());
        assertEquals("CONCERTADO PARA NUEVA ENTREGA POR EL DESTINATARIO", entrega("R2800001").getAsString("estado_descripcion"));

        // The notification posted for push 41 has id 41.
        ConcertarMensajeActivity concertar = abrirNotificacion(41);
        assertEquals("R2800001", texto(concertar, R.id.entrega_lbl_referencia_valor));
        assertEquals("Se ha solicitado entrega en la fecha " + otroDia, texto(concertar, R.id.entrega_lbl_concertado_valor));
        concertar.onBackPressed();
        assertTrue(concertar.isFinishing());
        // Once the message screen is closed, the next service run reports the message as LE.
        runService(RouteIntentService.class);
        assertEquals("LE", ultima("mensajes1").get("Estado").getAsString());
    }

    @Test
    public void newAddressAnsweredSiRecordsTheDeliveryAction() {
        conReparto();
        // The "direccion" option carries the new address in aviso, and the screen shows it.
        push("42", "4", concertar("R2800002", "direccion", LocalDate.now().toString(), "CALLE NUEVA 3"));
        ConcertarMensajeActivity concertar = abrirNotificacion(42);
        assertEquals("CALLE NUEVA 3", texto(concertar, R.id.concertar_mensaje_txt_aviso));

        concertar.onBackPressed();
        // Going back asks a question, and its positive button records the delivery action.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(concertar.isFinishing());
        runService(RouteIntentService.class);
        JsonObject accion = ultima("entregasRealizar1");
        // The recorded action is sent with state CD and marked as resolved.
        assertEquals("CD", accion.get("Estado").getAsString());
        assertTrue(accion.get("Resuelto").getAsBoolean());
    }

    @Test
    public void eachMessageNotificationOpensItsOwnDelivery() {
        conReparto();
        // Two messages for different deliveries, so each notification must keep its own extras.
        push("45", "4", concertar("R2800001", "fecha", LocalDate.now().plusDays(1).toString(), ""));
        push("46", "4", concertar("R2800003", "fecha", LocalDate.now().plusDays(1).toString(), ""));
        assertEquals("R2800003", texto(abrirNotificacion(46), R.id.entrega_lbl_referencia_valor));
    }

    @Test
    public void bodyThatIsNotJsonIsLoggedAndChangesNothing() {
        conReparto();
        // A body cut off mid-JSON.
        push("43", "4", "{red: 1, referencia");
        // Parsing fails, and the failure shows up as a log from GcmIntentService.onMessage.
        waitUntil(() -> server.received("log").stream().anyMatch(l -> "GcmIntentService.onMessage".equals(l.get("proceso_0").getAsString())));
        // No notification was posted and the delivery was left unchanged.
        assertNull(notificaciones().getNotification(43));
        assertNull(entrega("R2800001").getAsString("concertar_opcion"));
    }

    @Test
    public void messagesScreenListsStoredMessagesAndOpensOne() {
        MainActivity main = conReparto();
        push("44", "4", concertar("R2800003", "fecha", LocalDate.now().plusDays(1).toString(), ""));
        // a message of another type, as stored before: the screen purges it
        app().insertarMensaje(90, "2024-05-06 09:00:00", "2024-05-06 09:00:00", "TRAFICO", 1, "PASA POR EL ALMACEN");
        // Builds Main's menu by hand to check that the messages item is visible now that messages
        // are stored.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.main_mnu_mensajes).isVisible());
        shadowOf(main).clickMenuItem(R.id.main_mnu_mensajes);
        MensajesActivity mensajes = open(main, MensajesActivity.class);
        ListView lista = mensajes.findViewById(R.id.mensajes_lst_items);
        // Only the type 4 message is listed.
        assertEquals(1, lista.getAdapter().getCount());
        // Opening the screen deleted every stored message whose type is not 4.
        assertEquals(0, count("select count(*) from mensajes where tipo <> 4"));

        shadowOf(lista).performItemClick(0);
        ConcertarMensajeActivity concertar = open(mensajes, ConcertarMensajeActivity.class);
        assertEquals("R2800003", texto(concertar, R.id.entrega_lbl_referencia_valor));
        // back from the message, the list is read again and the message now counts as read
        concertar.onBackPressed();
        returnResult(mensajes, concertar);
        shadowOf(lista).performItemClick(0);
        // The second tap opens the same message with leido true.
        assertTrue(shadowOf(mensajes).getNextStartedActivity().getBooleanExtra("leido", false));
    }

    @Test
    public void notificationsTappedAfterTheDayIsClosedOnlyBringMainForward() {
        conReparto();
        push("48", "4", concertar("R2800001", "fecha", LocalDate.now().plusDays(1).toString(), ""));
        push("22", "2", "");
        // Closes the day after one message and one pickups push are already notified.
        app().cerrarSesion();

        ConcertarMensajeActivity concertar = abrirNotificacion(48);
        // The message screen reports the delivery as not loaded and finishes itself.
        assertEquals("El envío indicado no está cargado en tu terminal", texto(concertar, R.id.concertar_mensaje_txt_aviso));
        assertTrue(concertar.isFinishing());

        Intent recogidas = shadowOf(notificaciones().getNotification(RouteApplication.NOTIFICACION_RECOGIDAS).contentIntent).getSavedIntent();
        NotificationNuevaRecogidaActivity pulsada = Robolectric.buildActivity(NotificationNuevaRecogidaActivity.class, recogidas).setup().get();
        // The pickups notification only starts Main, and nothing else, then finishes.
        assertEquals(MainActivity.class.getName(), shadowOf(pulsada).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(pulsada).getNextStartedActivity());
        assertTrue(pulsada.isFinishing());
    }

    @Test
    public void registrationStoresTheKeyAndThePingMarksItRegistered() {
        login("123456", "1234");
        // The registration broadcast hands over the key.
        pushBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-0001"));
        assertEquals("reg-0001", GCMRegistrar.getRegistrationId(app()));
        // The key is sent to the server in the ping as GcmKey, and the registrar then counts as
        // registered on the server.
        assertEquals("reg-0001", ultima("ping1").get("GcmKey").getAsString());
        assertTrue(GCMRegistrar.isRegisteredOnServer(app()));
    }

    /** A push as the device hands it over: the broadcast, then the push service it starts. */
    private static void push(String id, String tipo, String msg) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Fecha and remitente are fixed; only id, tipo and msg vary between tests.
        pushBroadcast(intent.putExtra("id", id).putExtra("tipo", tipo).putExtra("fecha", "2024-05-06 10:00:00").putExtra("remitente", "ATC").putExtra("msg", msg));
    }

    private static String concertar(String referencia, String opcion, String fecha, String aviso) {
        // Values are concatenated without escaping, so arguments must contain no quotes or
        // backslashes. The red, incidencia, mensaje and other fields are fixed.
        return "{\"red\":1,\"referencia\":\"" + referencia + "\",\"incidencia\":\"5\",\"fecha_concertada\":\"" + fecha
                + "\",\"mensaje\":\"Llamar antes\",\"aviso\":\"" + aviso + "\",\"observaciones\":\"\",\"horario_concertado\":\"\",\"opcion\":\""
                + opcion + "\",\"punto_id\":\"\"}";
    }

    /** Taps the message's notification: NotificationMensajeActivity brings Main forward and opens the message. */
    private static ConcertarMensajeActivity abrirNotificacion(int id) {
        // The intent the notification's tap would send.
        Intent tap = shadowOf(notificaciones().getNotification(id).contentIntent).getSavedIntent();
        NotificationMensajeActivity nota = Robolectric.buildActivity(NotificationMensajeActivity.class, tap).setup().get();
        ConcertarMensajeActivity concertar = open(nota, ConcertarMensajeActivity.class);
        // Besides the message screen, the tap starts Main and finishes itself.
        assertEquals(MainActivity.class.getName(), shadowOf(nota).getNextStartedActivity().getComponent().getClassName());
        assertTrue(nota.isFinishing());
        return concertar;
    }


    /** The first driver logged in with the day's route loaded. */
    private static MainActivity conReparto() {
        MainActivity main = login("123456", "1234");
        // Loads the day's route, so the deliveries the pushes name are present.
        loadRoute(main);
        return main;
    }

    private static com.dorrito.mobile.lib.Record entrega(String referencia) {
        // Reads the delivery row by reference from the local database.
        return app().getDataset().getTablaEntregas().SelectByReferencia(app().getDataset().getWritableDatabase(), 1, referencia);
    }

    private static JsonObject ultima(String operacion) {
        List<JsonObject> recibidas = server.received(operacion);
        // The latest request of the operation; throws if none has been received.
        return recibidas.get(recibidas.size() - 1);
    }

    private static org.robolectric.shadows.ShadowNotificationManager notificaciones() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String texto(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
