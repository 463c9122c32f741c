/*
 * Logs in, loads a route and the pending pickups, then builds each activity with an intent
 * carrying the extras its starters pass, and records its name in opened. shows() requires the key
 * view to exist and the screen to stay open, while finishes() requires the screen to finish during
 * setup. The final check compares opened with the activity names that the package manager reports.
 * An activity declared in the manifest but not built here therefore fails the test.
 */
package com.dorrito.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcelable;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.scanner.BarcodeTestActivity;
import com.dorrito.mobile.lib.scanner.BluetoothConfigActivity;
import com.dorrito.mobile.lib.scanner.CompactKeyboardActivity;
import com.dorrito.mobile.lib.scanner.ObsaraConfigActivity;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

/** Opens every screen of the manifest with the extras its starters pass, over a loaded route. */
public class ScreensTest extends AppTestBase {

    /**
     * Kept sorted so that a failed equality prints both sets in the same order.
     */
    private final Set<String> opened = new TreeSet<>();

    @Test
    public void everyScreenOfTheManifestOpensWithItsStartersExtras() throws Throwable {
        shows(LoginActivity.class, new Intent(), R.id.login_txt_pin);
        MainActivity main = login("123456", "1234");
        // Main comes from login rather than from shows(), so its name is added to opened directly.
        opened.add(MainActivity.class.getName());
        // Loading runs in the background. The wait ends when accepted pickups exist, the load
        // button is enabled again and the actions table has rows, which the screens below rely on.
        main.findViewById(R.id.main_btn_cargar).performClick();
        SQLiteDatabase db = app().getDataset().getWritableDatabase();
        waitUntil(() -> app().getDataset().getTablaRecogidas().SelectByAceptada(db, true).size() > 0
                && main.findViewById(R.id.main_btn_cargar).isEnabled() && app().getDataset().getTablaAcciones().selectCount(db) > 0);
        // Pickups not yet accepted are loaded separately, through the menu.
        shadowOf(main).clickMenuItem(R.id.main_mnu_cargar_recogidas);
        waitUntil(() -> app().getDataset().getTablaRecogidas().SelectByAceptada(db, false).size() > 0);
        // The first parcel delivery action and the delivery R2800001 on network 1 supply the
        // extras for the POD, extra data and delivery list screens.
        Record accion = app().getMenuOpciones(RouteApplication.MNU_ENTREGAS_PAQUETERIA).get(0);
        Record entrega = app().getDataset().getTablaEntregas().SelectByReferencia(db, 1, "R2800001");

        shows(PrefsActivity.class, new Intent().putExtra("devel", true), android.R.id.list);
        shows(CambiarPinActivity.class, new Intent(), R.id.cambiar_pin_btn_cambiar);
        shows(MensajesActivity.class, new Intent(), R.id.mensajes_lst_items);
        shows(TerminosActivity.class, new Intent(), android.R.id.content);
        shows(RutaActivity.class, new Intent(), R.id.ruta_lst_items);
        shows(NuevaRecogidaActivity.class, new Intent().putExtra("pantalla", 0), R.id.nueva_recogida_spn_acciones);
        shows(LeerActivity.class, new Intent().putExtra("scanner_no_disconnect_on_pause", true), R.id.leer_btn_enviar);
        shows(BuscarEntregarActivity.class, new Intent().putExtra("referencia", "R2800001").putExtra("red", 1), R.id.entregar_spn_acciones);
        shows(BuscarEntregar2Activity.class, new Intent().putExtra("referencia", "R2800001").putExtra("red", 1), R.id.entrega_scv_datos);
        ArrayList<Record> cesta = new ArrayList<>();
        cesta.add(entrega);
        shows(EntregasListaActivity.class, new Intent().putExtra("data", cesta), R.id.entregas_lista_lst_items);
        shows(EntregaActivity.class, new Intent().putExtra("referencia", "R2800001").putExtra("red", 1), R.id.entrega_btn_confirmar);
        shows(EntregaHorarioActivity.class, new Intent().putExtra("referencia", "R2800001").putExtra("extra", 1), R.id.entrega_horario_btn_cumplir_si);
        shows(RecogidaActivity.class, new Intent().putExtra("numero", "P2800010").putExtra("red", 0), R.id.recogida_btn_enviar);
        shows(PodActivity.class, new Intent().putExtra("hora", "2024-05-01 10:00:00").putExtra("accion", (Parcelable) accion)
                .putExtra("pod_tipo", 32).putExtra("pod_obligatorio", true), R.id.pod_firma_view);
        // The extra data screen also needs the two-byte pod_data and the contact action derived
        // from the same action and pod_tipo 32.
        shows(DatosAdicionalesActivity.class, new Intent().putExtra("hora", "2024-05-01 10:00:00").putExtra("accion", (Parcelable) accion)
                .putExtra("pod_tipo", 32).putExtra("pod_data", new byte[] { 1, 2 })
                .putExtra("accion_contacto", (Parcelable) app().getAccionContacto(accion, 32)), R.id.datos_adicionales_lyt_contacto);
        shows(ConcertarMensajeActivity.class, new Intent().putExtra("mensaje_id", 7).putExtra("red", 1).putExtra("referencia", "R2800001")
                .putExtra("incidencia", "1").putExtra("opcion", "direccion").putExtra("aviso", "CALLE NUEVA 1").putExtra("leido", false),
                R.id.concertar_mensaje_txt_aviso);
        shows(CompactKeyboardActivity.class, new Intent(), R.id.compact_keyboard_btn_enter);
        shows(BluetoothConfigActivity.class, new Intent(), R.id.bluetooth_config_paired_list);
        shows(ObsaraConfigActivity.class, new Intent().putExtra("extra_device_address", "").putExtra("extra_device_class", 0x500),
                R.id.bluetooth_config_btn_scan);
        // No screen of their own, or nothing pending a time slot on this route: they hand on and finish.
        finishes(HorarioActivity.class, new Intent().putExtra("pantalla", RouteApplication.ACTIVITY_BUSCAR_ENTREGAR));
        finishes(NotificationMensajeActivity.class, new Intent().putExtra("mensaje_id", 7).putExtra("tipo", 1).putExtra("red", 1)
                .putExtra("referencia", "R2800001").putExtra("incidencia", "1"));
        finishes(NotificationNuevaRecogidaActivity.class, new Intent());
        // With scanner_mode 2 and scanner_tipo 4, the check screen finishes during setup.
        finishes(BarcodeTestActivity.class, new Intent().putExtra("scanner_mode", 2).putExtra("scanner_tipo", 4));

        Set<String> manifest = new TreeSet<>();
        // GET_ACTIVITIES fills activities with each activity declared for the app's package, by
        // fully qualified name, which matches getName() as used for opened.
        for (ActivityInfo activity : app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            manifest.add(activity.name);
        }
        assertEquals(manifest, opened);
    }

    /**
     * Passing requires the key view to be found, which proves the layout was set, and the screen
     * not to be finishing after the full create, start and resume cycle.
     */
    private void shows(Class<? extends Activity> type, Intent intent, int keyView) {
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        assertNotNull(type.getSimpleName(), screen.findViewById(keyView));
        assertTrue(type.getSimpleName() + " closed", !screen.isFinishing());
        opened.add(type.getName());
    }

    private void finishes(Class<? extends Activity> type, Intent intent) {
        // Builds and sets up the screen, then requires it to be finishing.
        assertTrue(type.getSimpleName(), Robolectric.buildActivity(type, intent).setup().get().isFinishing());
        opened.add(type.getName());
    }
}
