/*
 * Exercises the deliver screen end to end under Robolectric. Each test logs in with a route and
 * opens BuscarEntregar2Activity, either from the main button or from an intent carrying a
 * reference, red and sometimes an action, then feeds codes through the compact keypad. Every
 * screen the flow starts (proof, extra data, pickup card, pending-delivery list) is fetched with
 * open, and its result is handed back with returnResult before the next step. Outcomes are checked
 * in alert texts and view fields, in counts on acciones_entregas, acciones_entregas_referencias,
 * entregas and acciones_recogidas, and once in what the fake server received.
 */
package com.dorrito.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorrito.mobile.lib.Fecha;
import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.scanner.CompactKeyboardActivity;
import com.dorrito.mobile.pod.PodView;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.time.Duration;
import java.util.Calendar;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The deliver screen (Main "Entregar") and its variant with the list of pending deliveries. */
public class EntregarTest extends AppTestBase {

    /**
     * Keypad button ids indexed by digit value, so DIGITS[c - '0'] turns '0' to '9' into its
     * button; any other character indexes out of range.
     */
    private static final int[] DIGITS = {R.id.compact_keyboard_btn_0, R.id.compact_keyboard_btn_1, R.id.compact_keyboard_btn_2,
            R.id.compact_keyboard_btn_3, R.id.compact_keyboard_btn_4, R.id.compact_keyboard_btn_5, R.id.compact_keyboard_btn_6,
            R.id.compact_keyboard_btn_7, R.id.compact_keyboard_btn_8, R.id.compact_keyboard_btn_9};

    /**
     * Common entry for most tests: logs in with a route loaded and opens the deliver screen from
     * the main button.
     */
    private static BuscarEntregar2Activity entregar(String user, String pin) {
        MainActivity main = loginWithRoute(user, pin);
        main.findViewById(R.id.main_btn_entregar).performClick();
        return open(main, BuscarEntregar2Activity.class);
    }

    /** Types a code on the keyboard scanner's keypad, as the driver does with an unreadable label. */
    private static void teclear(BuscarEntregar2Activity buscar, String code) {
        // The keypad is opened from the deliver screen's menu. After enter, its result is handed
        // back and the screen resumed, so the code has been processed before the caller asserts.
        shadowOf(buscar).clickMenuItem(R.id.buscar_entregar2_mnu_scanner_keyboard);
        CompactKeyboardActivity teclado = open(buscar, CompactKeyboardActivity.class);
        for (char c : code.toCharArray()) teclado.findViewById(DIGITS[c - '0']).performClick();
        teclado.findViewById(R.id.compact_keyboard_btn_enter).performClick();
        returnResult(buscar, teclado);
        resume(buscar);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sends one down event, puntos - 2 moves and one up event, all with the same timestamp, along
     * a line from (10,10) going 4 px right and 2 px down per step. With 15 points that is 13
     * moves, ending at (70,40).
     */
    private static void firmar(PodView firma, int puntos) {
        long t = SystemClock.uptimeMillis();
        firma.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 1; i < puntos - 1; i++) firma.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10 + 4 * i, 10 + 2 * i, 0));
        firma.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10 + 4 * puntos, 10 + 2 * puntos, 0));
    }

    /**
     * Message of the latest alert dialog shown anywhere, so it is read right after the action
     * expected to raise it.
     */
    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void deliveringATypedCodeWithSignatureAndContactRecordsItAndCountsIt() {
        MainActivity main = loginWithRoute("123456", "1234");
        main.findViewById(R.id.main_btn_entregar).performClick();
        BuscarEntregar2Activity buscar = open(main, BuscarEntregar2Activity.class);
        // This code fills the card with one shipment of two packages, and ENTREGADO is the
        // preselected action.
        teclear(buscar, "28000010001");
        assertEquals("1", text(buscar, R.id.entregar_edit_expediciones));
        assertEquals("2", text(buscar, R.id.entregar_edit_bultos));
        assertEquals("ENTREGADO", ((Record) ((Spinner) buscar.findViewById(R.id.entregar_spn_acciones)).getSelectedItem()).getAsString("descripcion"));

        buscar.findViewById(R.id.entregar_btn_enviar).performClick();
        PodActivity pod = open(buscar, PodActivity.class);
        PodView firma = pod.findViewById(R.id.pod_firma_view);
        // After one 15-point stroke, OK is refused with a toast; a second stroke on the same view
        // lets the proof go through.
        firmar(firma, 15);
        pod.findViewById(R.id.pod_btn_ok).performClick();
        assertEquals("Debes realizar una firma", ShadowToast.getTextOfLatestToast());
        firmar(firma, 15);
        pod.findViewById(R.id.pod_btn_ok).performClick();
        returnResult(buscar, pod);

        // Accepting the proof leads on to the extra-data screen, where a one-word contact is
        // refused and a two-word name is accepted.
        DatosAdicionalesActivity datos = open(buscar, DatosAdicionalesActivity.class);
        EditText contacto = datos.findViewById(R.id.datos_adicionales_txt_contacto);
        contacto.setText("juan");
        shadowOf(datos).clickMenuItem(R.id.datos_adicionales_mnu_aceptar);
        assertEquals("Debes indicar el nombre y apellidos", dialogMessage());
        contacto.setText("JUAN PEREZ");
        shadowOf(datos).clickMenuItem(R.id.datos_adicionales_mnu_aceptar);
        returnResult(buscar, datos);

        assertTrue(buscar.isFinishing());
        // One action row with state 00 is expected, holding the contact as its comment, pod type
        // 32 and a stored proof, linked to R2800001. The delivery row itself also moves to 00.
        assertEquals(1, count("select count(*) from acciones_entregas a join acciones_entregas_referencias r on r.accion_entrega_id=a._id"
                + " where a.estado='00' and a.comentario='JUAN PEREZ' and a.pod_tipo=32 and a.pod is not null and r.referencia='R2800001'"));
        assertEquals(1, count("select count(*) from entregas where referencia='R2800001' and estado='00'"));
        // Handing the deliver screen's result back to main refreshes its pending-to-send label,
        // whose exact text is fixed here.
        returnResult(main, buscar);
        assertEquals("Trans: 1E 0R 0NR", text(main, R.id.main_lbl_pendientes_enviar));
    }

    @Test
    public void deliveringOneWithALinkedPickupOpensThatPickupCard() {
        BuscarEntregar2Activity buscar = entregar("123456", "1234");
        // This delivery has a linked pickup. Choosing position 1 closes the deliver screen and
        // opens the card for P2800003, where the same position records the pickup as AU.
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
    public void oneCodeShowsItsDeliveryCardAndASecondOneTheListOfBoth() {
        BuscarEntregar2Activity buscar = entregar("123456", "1234");
        teclear(buscar, "28000010001");
        assertEquals(View.VISIBLE, buscar.findViewById(R.id.entrega_scv_datos).getVisibility());
        assertEquals(View.GONE, buscar.findViewById(R.id.entregar_lst_items).getVisibility());
        assertEquals("R2800001", text(buscar, R.id.entrega_lbl_referencia_valor));

        // A second code switches the screen from the single card to the list, which then holds
        // both deliveries.
        teclear(buscar, "28000030001");
        assertEquals(View.GONE, buscar.findViewById(R.id.entrega_scv_datos).getVisibility());
        ListView cesta = buscar.findViewById(R.id.entregar_lst_items);
        assertEquals(View.VISIBLE, cesta.getVisibility());
        assertEquals(2, cesta.getAdapter().getCount());
    }

    @Test
    public void moreAddsTheDeliveriesLongPressedInTheFilteredList() {
        BuscarEntregar2Activity buscar = entregar("123456", "1234");
        teclear(buscar, "28000010001");
        assertEquals("1", text(buscar, R.id.entregar_edit_expediciones));

        buscar.findViewById(R.id.entregar_btn_mas).performClick();
        EntregasListaActivity lista = open(buscar, EntregasListaActivity.class);
        ListView filas = lista.findViewById(R.id.entregas_lista_lst_items);
        Spinner postales = lista.findViewById(R.id.entregas_lista_spn_cp);
        // The postcode spinner has three entries, and index 2 narrows the list to one row. Counts
        // are awaited with waitUntil instead of read at once.
        assertEquals(3, postales.getCount());
        postales.setSelection(2);
        waitUntil(() -> filas.getAdapter().getCount() == 1);
        postales.setSelection(0);
        // Back to the first entry, idling the main looper so the reset is applied before the
        // search starts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        lista.findViewById(R.id.entregas_lista_mnu_search).performClick();
        // The SearchView is reached as the parent of appcompat's search_bar view.
        SearchView buscador = (SearchView) lista.findViewById(android.support.v7.appcompat.R.id.search_bar).getParent();
        buscador.setQuery("TALLERES", false);
        waitUntil(() -> filas.getAdapter().getCount() == 1);
        buscador.setQuery("", false);
        // With the query cleared, two rows show. Long-pressing both and pressing send adds them to
        // the one already on the deliver screen, giving 3 shipments.
        waitUntil(() -> filas.getAdapter().getCount() == 2);

        filas.getOnItemLongClickListener().onItemLongClick(filas, filas.getAdapter().getView(0, null, filas), 0, 0);
        filas.getOnItemLongClickListener().onItemLongClick(filas, filas.getAdapter().getView(1, null, filas), 1, 1);
        lista.findViewById(R.id.entregar_btn_enviar).performClick();
        returnResult(buscar, lista);
        assertEquals("3", text(buscar, R.id.entregar_edit_expediciones));
        // Sending is left to RouteIntentService, which is run before reading the server's first
        // entregasRealizar1 request. That request carries state AU and all three deliveries.
        accion(buscar, 1);
        assertTrue(buscar.isFinishing());
        runService(RouteIntentService.class);
        JsonObject enviada = server.received("entregasRealizar1").get(0);
        assertEquals("AU", enviada.get("Estado").getAsString());
        assertEquals(3, enviada.getAsJsonArray("Entregas").size());
    }

    @Test
    public void anUnknownCodeIsListedAsAPlaceholderAndItsActionRecorded() {
        BuscarEntregar2Activity buscar = entregar("123456", "1234");
        // A code with no matching delivery still counts as one shipment. It is listed with a DESC
        // label, and its action is stored under reference NEW12345 with red -1.
        teclear(buscar, "12345");
        assertEquals("1", text(buscar, R.id.entregar_edit_expediciones));
        ListView cesta = buscar.findViewById(R.id.entregar_lst_items);
        assertEquals("DESC 12345", ((TextView) cesta.getAdapter().getView(0, null, cesta).findViewById(R.id.ruta_item_etiqueta)).getText().toString());
        ((Spinner) buscar.findViewById(R.id.entregar_spn_acciones)).setSelection(1);
        buscar.findViewById(R.id.entregar_btn_enviar).performClick();
        assertEquals(1, count("select count(*) from acciones_entregas a join acciones_entregas_referencias r on r.accion_entrega_id=a._id"
                + " where a.estado='AU' and r.referencia='NEW12345' and r.red=-1"));
    }


    /**
     * Selects the action at this spinner position and presses send.
     */
    private static void accion(BuscarEntregar2Activity buscar, int posicion) {
        ((Spinner) buscar.findViewById(R.id.entregar_spn_acciones)).setSelection(posicion);
        buscar.findViewById(R.id.entregar_btn_enviar).performClick();
    }

    @Test
    public void removingARowFromTheContextMenuRecomputesTheTotals() {
        BuscarEntregar2Activity buscar = entregar("123456", "1234");
        teclear(buscar, "28000010001");
        teclear(buscar, "28000030001");
        // The two codes together make three packages, two from the first and one from the second.
        assertEquals("3", text(buscar, R.id.entregar_edit_bultos));
        ListView cesta = buscar.findViewById(R.id.entregar_lst_items);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the list, shown again, is laid out
        // Long-pressing the first row opens a dialog whose item 0 removes it. That leaves one
        // shipment of one package, with 2800003 as the remaining label.
        cesta.getChildAt(0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("1", text(buscar, R.id.entregar_edit_expediciones));
        assertEquals("1", text(buscar, R.id.entregar_edit_bultos));
        assertEquals("2800003", ((TextView) cesta.getAdapter().getView(0, null, cesta).findViewById(R.id.ruta_item_etiqueta)).getText().toString());
    }

    @Test
    public void anActionThatAsksForACallWaitsForOneThenOffersTheKindsOfProof() {
        BuscarEntregar2Activity buscar = entregar("123456", "1234");
        teclear(buscar, "28000010001");
        // The action at position 4 needs an earlier call; without one, the alert refuses it and no
        // BZ row is written.
        accion(buscar, 4);
        assertEquals("No puedes indicar esta incidencia si no has contactado con el destinatario previamente", dialogMessage());
        assertEquals(0, count("select count(*) from acciones_entregas where estado='BZ'"));

        buscar.findViewById(R.id.entregar_btn_llamar).performClick();
        // Calling and picking the dialog's first entry meets that condition, so send now asks for
        // the kind of proof. Item 2, Buzón, records BZ with pod type 16 and no proof.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        buscar.findViewById(R.id.entregar_btn_enviar).performClick();
        AlertDialog tipos = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Indica el tipo de POD", shadowOf(tipos).getTitle().toString());
        String[] tipo = {"Firma", "Sello", "Buzón"};
        ListAdapter opciones = tipos.getListView().getAdapter();
        assertEquals(tipo.length, opciones.getCount());
        for (int i = 0; i < tipo.length; i++) assertEquals(tipo[i], opciones.getItem(i).toString());
        shadowOf(tipos).clickOnItem(2);
        assertTrue(buscar.isFinishing());
        assertEquals(1, count("select count(*) from acciones_entregas a join acciones_entregas_referencias r on r.accion_entrega_id=a._id"
                + " where a.estado='BZ' and a.pod_tipo=16 and a.pod is null and r.referencia='R2800001'"));
    }

    @Test
    public void deliveriesRearrangedForAnotherDateBlockSendingAndCallingAndAnActionOutOfTheTimeSlotAsksFirst() {
        MainActivity main = loginWithRoute("123456", "1234");
        // Marking R2800001 as agreed for a date blocks both sending an action and calling, and
        // neither writes an action row.
        sql("update entregas set concertar_opcion='fecha' where referencia='R2800001'");
        // By reference, as the delivery screens open it.
        Intent intent = new Intent(app(), BuscarEntregar2Activity.class).putExtra("referencia", "R2800001").putExtra("red", 1);
        // Built from an intent instead of the main button, the screen loads the delivery by
        // reference and red.
        BuscarEntregar2Activity buscar = Robolectric.buildActivity(BuscarEntregar2Activity.class, intent).setup().get();
        accion(buscar, 1);
        assertEquals("Hay entregas concertadas para otra fecha.", dialogMessage());
        buscar.findViewById(R.id.entregar_btn_llamar).performClick();
        assertEquals("No puedes llamar al destinatario, hay entregas concertadas para otra fecha", dialogMessage());
        assertEquals(0, count("select count(*) from acciones_entregas"));

        // A time slot stated for the delivery that the present hour is outside of.
        boolean manana = new Fecha().getHour() < 12;
        sql("update entregas set horario_inicio=?, horario_fin=? where referencia='R2800002'", manana ? "13:00" : "09:00", manana ? "14:00" : "10:00");
        main.findViewById(R.id.main_btn_entregar).performClick();
        buscar = open(main, BuscarEntregar2Activity.class);
        teclear(buscar, "28000020001");
        accion(buscar, 1);
        // The out-of-slot warning stores nothing until its positive button is pressed.
        assertEquals("Atención! Vas a registrar una acción fuera del Horario establecido", dialogMessage());
        assertEquals(0, count("select count(*) from acciones_entregas"));
        positive();
        assertEquals(1, count("select count(*) from acciones_entregas a join acciones_entregas_referencias r on r.accion_entrega_id=a._id"
                + " where a.estado='AU' and r.referencia='R2800002'"));
    }

    @Test
    public void aLinkedPickupAlreadyRecordedAsksBeforeRecordingAgain() {
        MainActivity main = loginWithRoute("123456", "1234");
        // Runs the delivery and its linked pickup twice. The second pickup record is held behind a
        // question saying it is already AUSENTE, so one AU row exists until positive adds the
        // second.
        for (int vez = 1; vez <= 2; vez++) {
            main.findViewById(R.id.main_btn_entregar).performClick();
            BuscarEntregar2Activity buscar = open(main, BuscarEntregar2Activity.class);
            teclear(buscar, "28000030001");
            accion(buscar, 1);
            RecogidaActivity ficha = open(buscar, RecogidaActivity.class);
            ((Spinner) ficha.findViewById(R.id.recogida_spn_acciones)).setSelection(1);
            ficha.findViewById(R.id.recogida_btn_enviar).performClick();
        }
        assertEquals("La recogida aparece como AUSENTE¿Continuar?", dialogMessage());
        assertEquals(1, count("select count(*) from acciones_recogidas where numero='P2800003' and estado='AU'"));
        positive();
        assertEquals(2, count("select count(*) from acciones_recogidas where numero='P2800003' and estado='AU'"));
    }

    /** The deliver screen as a delivery card hands it an action chosen after a call: the action runs at once. */
    private static ActivityController<BuscarEntregar2Activity> conAccion(int id) {
        loginWithRoute("123456", "1234");
        Record accion = app().getDataset().getTablaAcciones().selectById(app().getDataset().getWritableDatabase(), id);
        Intent intent = new Intent(app(), BuscarEntregar2Activity.class).putExtra("referencia", "R2800001").putExtra("red", 1)
                .putExtra("accion", (Parcelable) accion);
        // The action record is read by id from the actions table and put on the intent as a
        // Parcelable. setup() takes the screen through its start, so it acts on that action
        // without any click.
        return Robolectric.buildActivity(BuscarEntregar2Activity.class, intent).setup();
    }

    /** From today plus desde, stepping paso days, the first working day (or the first weekend day). */
    private static Calendar dia(int desde, int paso, boolean laborable) {
        Calendar dia = Calendar.getInstance();
        dia.add(Calendar.DAY_OF_MONTH, desde);
        // The loop steps while the day's weekend status equals laborable. It stops on a weekday
        // when laborable is true and on a weekend day otherwise; dia(0, -1, true) on a Sunday
        // steps back to Friday.
        while (laborable == (dia.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || dia.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)) {
            dia.add(Calendar.DAY_OF_MONTH, paso);
        }
        return dia;
    }

    /** Picks a date and hours (8 to 20) in the agreed-date dialog and presses Aceptar. */
    private static void concertar(AlertDialog dialog, Calendar dia, int inicio, int fin) {
        ((DatePicker) dialog.findViewById(R.id.concertar_dtp_fecha)).updateDate(dia.get(Calendar.YEAR), dia.get(Calendar.MONTH), dia.get(Calendar.DAY_OF_MONTH));
        ((Spinner) dialog.findViewById(R.id.concertar_spn_horario_inicio)).setSelection(inicio - 8);
        ((Spinner) dialog.findViewById(R.id.concertar_spn_horario_fin)).setSelection(fin - 8);
        // The hour spinners start at 8, so 9 selects index 1 and 13 index 5. The positive button
        // then runs the dialog's checks.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theAgreedDateIsAWorkingDayAfterTodayWithinTheLimitWithAWideEnoughWindowAndIsRecorded() {
        // Action 11 arrives through conAccion and opens the extra-data screen, where the agreed
        // date is chosen.
        BuscarEntregar2Activity buscar = conAccion(11).get();
        DatosAdicionalesActivity datos = open(buscar, DatosAdicionalesActivity.class);
        datos.findViewById(R.id.datos_adicionales_lyt_fecha_concertada).performClick();
        AlertDialog fecha = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(android.os.Looper.getMainLooper()).idle(); // its Aceptar is wired once it shows
        // Each call breaks one rule in turn: a weekend day, a weekday not after now, a weekday
        // beyond 30 days, a start equal to the end, and a 2-hour window.
        concertar(fecha, dia(1, 1, false), 9, 13);
        assertEquals("Debes indicar una fecha laborable", dialogMessage());
        concertar(fecha, dia(0, -1, true), 9, 13);
        assertEquals("Debes indicar una fecha y hora posterior a la actual", dialogMessage());
        concertar(fecha, dia(31, 1, true), 9, 13);
        assertEquals("No puedes indicar más de 30 días", dialogMessage());
        Calendar dia = dia(1, 1, true);
        concertar(fecha, dia, 13, 13);
        assertEquals("Horario incorrecto", dialogMessage());
        concertar(fecha, dia, 10, 12);
        assertEquals("Debes indicar un intervalo de por lo menos 3 horas.", dialogMessage());
        // The rejected attempts leave the dialog open. A valid 4-hour window closes it and fills
        // the label with the date as dd/MM/yyyy.
        assertTrue(fecha.isShowing());
        concertar(fecha, dia, 9, 13);
        assertFalse(fecha.isShowing());
        String dd = String.format("%02d/%02d/%d", dia.get(Calendar.DAY_OF_MONTH), dia.get(Calendar.MONTH) + 1, dia.get(Calendar.YEAR));
        assertEquals("Fecha: " + dd + " 09:00 a 13:00", text(datos, R.id.datos_adicionales_lbl_fecha_concertada2));

        shadowOf(datos).clickMenuItem(R.id.datos_adicionales_mnu_aceptar);
        returnResult(buscar, datos);
        assertTrue(buscar.isFinishing());
        // The stored date is yyyy-MM-dd, unlike the label. The delivery row also moves to CO.
        String yyyy = String.format("%d-%02d-%02d", dia.get(Calendar.YEAR), dia.get(Calendar.MONTH) + 1, dia.get(Calendar.DAY_OF_MONTH));
        assertEquals(1, count("select count(*) from acciones_entregas where estado='CO' and concertado=1 and fecha_concertada=?"
                + " and horario_concertado_inicio='09:00' and horario_concertado_fin='13:00'", yyyy));
        assertEquals(1, count("select count(*) from entregas where referencia='R2800001' and estado='CO'"));
    }

    /** Back, then the confirmation's positive button: the result the screen ends with. */
    private static int atras(Activity screen, String pregunta) {
        screen.onBackPressed();
        assertEquals(pregunta, dialogMessage());
        positive();
        // The code is read after positive is pressed, so it is whatever accepting the confirmation
        // set.
        return shadowOf(screen).getResultCode();
    }

    @Test
    public void backOnTheExtraDataScreenCancelsTheActionItCameWith() {
        BuscarEntregar2Activity buscar = conAccion(11).get();
        DatosAdicionalesActivity datos = open(buscar, DatosAdicionalesActivity.class);
        // Cancelling here finishes the deliver screen as well, and no action row is left.
        assertEquals(Activity.RESULT_CANCELED, atras(datos, "¿Deseas cancelar la acción?"));
        returnResult(buscar, datos);
        assertTrue(buscar.isFinishing());
        assertEquals(0, count("select count(*) from acciones_entregas"));
    }

    @Test
    public void anActionHandedOnOpensItsScreenOnceThoughTheDeliverScreenIsRecreated() {
        ActivityController<BuscarEntregar2Activity> buscar = conAccion(11);
        open(buscar.get(), DatosAdicionalesActivity.class);
        // After recreation no second extra-data screen is started, and the list still holds its
        // one delivery.
        buscar.recreate(); // the screen turned on its side
        assertNull(shadowOf(buscar.get()).getNextStartedActivity());
        assertEquals(1, ((ListView) buscar.get().findViewById(R.id.entregar_lst_items)).getAdapter().getCount());
    }

    @Test
    public void backOnAMandatoryProofCancelsTheActionAndOnAnOptionalOneGoesOnWithoutIt() {
        BuscarEntregar2Activity buscar = entregar("123456", "1234");
        teclear(buscar, "28000010001");
        // Position 0 needs a mandatory proof. Backing out of it cancels the action, and the
        // deliver screen stays open.
        accion(buscar, 0);
        PodActivity pod = open(buscar, PodActivity.class);
        assertEquals(Activity.RESULT_CANCELED, atras(pod, "Es obligatorio tomar un comprobante ¿Deseas cancelar la acción?"));
        returnResult(buscar, pod);
        assertFalse(buscar.isFinishing());

        // An action whose signature is optional, as the deliver screen hands it to the proof screen.
        Record ausente = app().getDataset().getTablaAcciones().selectById(app().getDataset().getWritableDatabase(), 32);
        Intent intent = new Intent(app(), PodActivity.class).putExtra("hora", "2024-05-01 10:00:00").putExtra("accion", (Parcelable) ausente)
                .putExtra("pod_tipo", 32).putExtra("pod_obligatorio", false);
        pod = Robolectric.buildActivity(PodActivity.class, intent).setup().get();
        assertEquals(Activity.RESULT_OK, atras(pod, "¿Deseas cancelar la toma de comprobante?"));
        // This proof screen was not started by buscar, so its result is passed straight to
        // onActivityResult with the ACTIVITY_POD request code.
        buscar.onActivityResult(RouteApplication.ACTIVITY_POD, Activity.RESULT_OK, shadowOf(pod).getResultIntent());
        assertTrue(buscar.isFinishing());
        assertEquals(1, count("select count(*) from acciones_entregas where estado='AU' and hora='2024-05-01 10:00:00' and pod is null"));
    }
}
