package com.dorrito.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.scanner.CompactKeyboardActivity;
import com.dorrito.mobile.pod.PodView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The deliver screen (Main "Entregar") and its variant with the list of pending deliveries. */
public class EntregarTest extends AppTestBase {

    private static final int[] DIGITS = {R.id.compact_keyboard_btn_0, R.id.compact_keyboard_btn_1, R.id.compact_keyboard_btn_2,
            R.id.compact_keyboard_btn_3, R.id.compact_keyboard_btn_4, R.id.compact_keyboard_btn_5, R.id.compact_keyboard_btn_6,
            R.id.compact_keyboard_btn_7, R.id.compact_keyboard_btn_8, R.id.compact_keyboard_btn_9};

    private static BuscarEntregarActivity entregar(String user, String pin) {
        MainActivity main = loginWithRoute(user, pin);
        main.findViewById(R.id.main_btn_entregar).performClick();
        return open(main, BuscarEntregarActivity.class);
    }

    /** Types a code on the keyboard scanner's keypad, as the driver does with an unreadable label. */
    private static void teclear(BuscarEntregarActivity buscar, String code) {
        shadowOf(buscar).clickMenuItem(R.id.entregar_mnu_scanner_keyboard);
        CompactKeyboardActivity teclado = open(buscar, CompactKeyboardActivity.class);
        for (char c : code.toCharArray()) teclado.findViewById(DIGITS[c - '0']).performClick();
        teclado.findViewById(R.id.compact_keyboard_btn_enter).performClick();
        returnResult(buscar, teclado);
        resume(buscar);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void firmar(PodView firma, int puntos) {
        long t = SystemClock.uptimeMillis();
        firma.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 1; i < puntos - 1; i++) firma.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10 + 4 * i, 10 + 2 * i, 0));
        firma.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10 + 4 * puntos, 10 + 2 * puntos, 0));
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void deliveringATypedCodeWithSignatureAndContactRecordsItAndCountsIt() {
        MainActivity main = loginWithRoute("123456", "1234");
        main.findViewById(R.id.main_btn_entregar).performClick();
        BuscarEntregarActivity buscar = open(main, BuscarEntregarActivity.class);
        teclear(buscar, "28000010001");
        assertEquals("1", text(buscar, R.id.entregar_edit_expediciones));
        assertEquals("2", text(buscar, R.id.entregar_edit_bultos));
        assertEquals("ENTREGADO", ((Record) ((Spinner) buscar.findViewById(R.id.entregar_spn_acciones)).getSelectedItem()).getAsString("descripcion"));

        buscar.findViewById(R.id.entregar_btn_enviar).performClick();
        PodActivity pod = open(buscar, PodActivity.class);
        PodView firma = pod.findViewById(R.id.pod_firma_view);
        firmar(firma, 15);
        pod.findViewById(R.id.pod_btn_ok).performClick();
        assertEquals("Debes realizar una firma", ShadowToast.getTextOfLatestToast());
        firmar(firma, 15);
        pod.findViewById(R.id.pod_btn_ok).performClick();
        returnResult(buscar, pod);

        DatosAdicionalesActivity datos = open(buscar, DatosAdicionalesActivity.class);
        EditText contacto = datos.findViewById(R.id.datos_adicionales_txt_contacto);
        contacto.setText("juan");
        shadowOf(datos).clickMenuItem(R.id.datos_adicionales_mnu_aceptar);
        assertEquals("Debes indicar el nombre y apellidos", dialogMessage());
        contacto.setText("JUAN PEREZ");
        shadowOf(datos).clickMenuItem(R.id.datos_adicionales_mnu_aceptar);
        returnResult(buscar, datos);

        assertTrue(buscar.isFinishing());
        assertEquals(1, count("select count(*) from acciones_entregas a join acciones_entregas_referencias r on r.accion_entrega_id=a._id"
                + " where a.estado='00' and a.comentario='JUAN PEREZ' and a.pod_tipo=32 and a.pod is not null and r.referencia='R2800001'"));
        assertEquals(1, count("select count(*) from entregas where referencia='R2800001' and estado='00'"));
        returnResult(main, buscar);
        assertEquals("Trans: 1E 0R 0NR", text(main, R.id.main_lbl_pendientes_enviar));
    }

    @Test
    public void deliveringOneWithALinkedPickupOpensThatPickupCard() {
        BuscarEntregarActivity buscar = entregar("123456", "1234");
        teclear(buscar, "28000030001");
        ((Spinner) buscar.findViewById(R.id.entregar_spn_acciones)).setSelection(1);
        buscar.findViewById(R.id.entregar_btn_enviar).performClick();
        assertTrue(buscar.isFinishing());

        RecogidaActivity ficha = open(buscar, RecogidaActivity.class);
        assertEquals("P2800003", text(ficha, R.id.recogida_lbl_valor));
        ((Spinner) ficha.findViewById(R.id.recogida_spn_acciones)).setSelection(1);
        ficha.findViewById(R.id.recogida_btn_enviar).performClick();
        assertEquals(1, count("select count(*) from acciones_recogidas where numero='P2800003' and estado='AU'"));
    }

    @Test
    public void moreAddsTheDeliveriesLongPressedInTheFilteredList() {
        loginWithRoute("123456", "1234");
        Intent intent = new Intent(app(), BuscarEntregar2Activity.class).putExtra("referencia", "R2800001").putExtra("red", 1);
        BuscarEntregar2Activity buscar = Robolectric.buildActivity(BuscarEntregar2Activity.class, intent).setup().get();
        assertEquals("1", text(buscar, R.id.entregar_edit_expediciones));

        buscar.findViewById(R.id.entregar_btn_mas).performClick();
        EntregasListaActivity lista = open(buscar, EntregasListaActivity.class);
        ListView filas = lista.findViewById(R.id.entregas_lista_lst_items);
        Spinner postales = lista.findViewById(R.id.entregas_lista_spn_cp);
        assertEquals(3, postales.getCount());
        postales.setSelection(2);
        waitUntil(() -> filas.getAdapter().getCount() == 1);
        postales.setSelection(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        lista.findViewById(R.id.entregas_lista_mnu_search).performClick();
        SearchView buscador = (SearchView) lista.findViewById(android.support.v7.appcompat.R.id.search_bar).getParent();
        buscador.setQuery("TALLERES", false);
        waitUntil(() -> filas.getAdapter().getCount() == 1);
        buscador.setQuery("", false);
        waitUntil(() -> filas.getAdapter().getCount() == 2);

        filas.getOnItemLongClickListener().onItemLongClick(filas, filas.getAdapter().getView(0, null, filas), 0, 0);
        filas.getOnItemLongClickListener().onItemLongClick(filas, filas.getAdapter().getView(1, null, filas), 1, 1);
        lista.findViewById(R.id.entregar_btn_enviar).performClick();
        returnResult(buscar, lista);
        assertEquals("3", text(buscar, R.id.entregar_edit_expediciones));
    }

    @Test
    public void anUnknownCodeIsListedAsAPlaceholderAndItsActionRecorded() {
        BuscarEntregarActivity buscar = entregar("123456", "1234");
        teclear(buscar, "12345");
        assertEquals("1", text(buscar, R.id.entregar_edit_expediciones));
        ListView cesta = buscar.findViewById(R.id.entregar_lst_items);
        assertEquals("DESC 12345", ((TextView) cesta.getAdapter().getView(0, null, cesta).findViewById(R.id.ruta_item_etiqueta)).getText().toString());
        ((Spinner) buscar.findViewById(R.id.entregar_spn_acciones)).setSelection(1);
        buscar.findViewById(R.id.entregar_btn_enviar).performClick();
        assertEquals(1, count("select count(*) from acciones_entregas a join acciones_entregas_referencias r on r.accion_entrega_id=a._id"
                + " where a.estado='AU' and r.referencia='NEW12345' and r.red=-1"));
    }
}
