/*
 * Clicks Main's "Buscar recogidas" item and waits until the route counter shows one pickup in its
 * last slot. Then checks the request the app sent and the notification posted under
 * RouteApplication.NOTIFICACION_RECOGIDAS: its title, its singular text for one pickup, and the
 * activity its tap opens.
 */
package com.dorrito.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;

/** Main menu "Buscar recogidas": the new pickups the server offers, and their notification. */
public class NewPickupsTest extends AppTestBase {

    @Test
    public void newPickupsArriveAndAreNotified() {
        MainActivity main = login("123456", "1234");
        shadowOf(main).clickMenuItem(R.id.main_mnu_cargar_recogidas);
        TextView ruta = (TextView) main.findViewById(R.id.main_lbl_pendientes_ruta);
        // The pickups load without blocking the click, so the test polls the label until it reads
        // "0E 0R 1NR".
        waitUntil(() -> "Ruta: 0E 0R 1NR".equals(ruta.getText().toString()));
        // The first recogidasCargar1 request asks with Aceptar set to false.
        assertEquals(false, server.received("recogidasCargar1").get(0).get("Aceptar").getAsBoolean());

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(RouteApplication.NOTIFICACION_RECOGIDAS);
        assertEquals("Recogidas pendientes", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tienes 1 recogida pendiente", notification.extras.getString(Notification.EXTRA_TEXT));
        // The tap's pending intent targets NotificationNuevaRecogidaActivity.
        assertEquals(NotificationNuevaRecogidaActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
