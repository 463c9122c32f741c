/*
 * Walks the driver's screens from Main through the route, the cards and the time slots, checking
 * the rows each action writes, the intents it starts and the dialogs it shows. Small helpers build
 * list rows through the adapter, read their texts and background marks, and click items.
 * CallLogProvider is registered per test with setupContentProvider. It keeps calls newest first
 * and notifies observers, so registroDeLlamadas can play the phone ending a call and let the app
 * react on the main looper. franjaAcordada prepares a delivery with an agreed window for the last
 * three tests.
 */
package com.dorrito.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorrito.mobile.lib.Fecha;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Route sheet, delivery and pickup cards, new pickups, time slots and Main's own screens. */
public class RutaTest extends AppTestBase {

    /** Main "Ruta" with no new pickups waiting: the new-pickups screen passes straight on. */
    private static RutaActivity ruta(MainActivity main) {
        main.findViewById(R.id.main_btn_ruta).performClick();
        // The calls are nested because the route screen is started by the new-pickups screen, not
        // by Main.
        return open(open(main, NuevaRecogidaActivity.class), RutaActivity.class);
    }

    private static View row(ListView list, int position) {
        // Passing a null convertView makes the adapter build a fresh row, so the row reflects its
        // current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int mark(View row) {
        // Returns the drawable resource id the row's background came from, which tells the row's
        // kind of mark.
        return shadowOf(row.findViewById(R.id.ruta_item_tabla).getBackground()).getCreatedFromResId();
    }

    private static View click(ListView list, int position) {
        View row = row(list, position);
        // The row is clicked as the list would click it, with the position passed as both position
        // and id.
        list.performItemClick(row, position, position);
        return row;
    }

    @Test
    public void rutaMapsAndAcceptsTheNewPickupThenListsDeliveriesAndPickupsWithTheirMarks() {
        MainActivity main = loginWithRoute("123456", "1234");
        shadowOf(main).clickMenuItem(R.id.main_mnu_cargar_recogidas);
        // Loading pickups from the menu finishes in the background, so the test waits for the new
        // one, stored with aceptada=0.
        waitUntil(() -> count("select count(*) from recogidas where aceptada=0") == 1);

        main.findViewById(R.id.main_btn_ruta).performClick();
        NuevaRecogidaActivity nueva = open(main, NuevaRecogidaActivity.class);
        assertEquals("P2800011", text(nueva.getWindow().getDecorView(), R.id.recogida_lbl_valor));
        nueva.findViewById(R.id.nueva_recogida_btn_maps).performClick();
        // The geo query joins name, street, postal code with city, and country, separated by
        // commas.
        assertEquals("geo:0,0?q=FARMACIA DEL PUENTE, CALLE TOLEDO 101, 28005 MADRID, ES", shadowOf(nueva).getNextStartedActivity().getData().toString());
        // Sending with the default action accepts the pickup, and the route screen is started from
        // this screen.
        nueva.findViewById(R.id.nueva_recogida_btn_enviar).performClick();

        ListView list = open(nueva, RutaActivity.class).findViewById(R.id.ruta_lst_items);
        // Deliveries come first, then pickups, then the V item; delivery R2800001 is listed as
        // 2800001.
        String[] etiquetas = {"2800001", "2800002", "2800003", "P2800010", "P2800011", "V2800004"};
        int[] marcas = {R.drawable.ic_ruta_todas, R.drawable.ic_ruta_todas, R.drawable.ic_ruta_todas,
                R.drawable.ic_ruta_recogidas, R.drawable.ic_ruta_recogidas, R.drawable.ic_ruta_valijas};
        assertEquals(etiquetas.length, list.getAdapter().getCount());
        for (int i = 0; i < etiquetas.length; i++) {
            assertEquals(etiquetas[i], text(row(list, i), R.id.ruta_item_etiqueta));
            // The label is passed as the assertion message, so a failure names its row.
            assertEquals(etiquetas[i], marcas[i], mark(row(list, i)));
        }
        // A delivery with a linked pickup still shows its recipient's address.
        assertEquals("28022 - MADRID", text(row(list, 2), R.id.ruta_item_postal));
    }

    @Test
    public void withTimeSlotsTheRouteStartsWithThePendingSlotsAndASentSlotClearsIt() {
        MainActivity main = loginWithRoute("111111", "1111");
        main.findViewById(R.id.main_btn_ruta).performClick();
        // For user 111111 the new-pickups screen leads to HorarioActivity instead of the route.
        HorarioActivity horario = open(open(main, NuevaRecogidaActivity.class), HorarioActivity.class);
        ListView pendientes = horario.findViewById(R.id.horario_lst_items);
        assertEquals(1, pendientes.getAdapter().getCount());
        // Clicking the pending row shows its time-slot icon and starts the slot screen.
        assertEquals(View.VISIBLE, click(pendientes, 0).findViewById(R.id.ruta_item_img_horario).getVisibility());

        EntregaHorarioActivity franja = open(horario, EntregaHorarioActivity.class);
        assertEquals(View.VISIBLE, franja.findViewById(R.id.entrega_lyt_horario).getVisibility());
        assertEquals("PENDIENTE DE INDICAR FRANJA HORARIA DE ENTREGA", text(franja.getWindow().getDecorView(), R.id.entrega_lbl_horario_valor));
        franja.findViewById(R.id.entregar_horario_btn_enviar).performClick();
        // With the spinner left at its first position, sending is refused with this alert.
        assertEquals("Debes indicar una franja horaria de paso", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        Spinner horas = franja.findViewById(R.id.entrega_horario_spn_horario_inicio);
        horas.setSelection(1);
        // The chosen text is kept so its first five characters can be looked for on the route row.
        String elegida = horas.getSelectedItem().toString();
        franja.findViewById(R.id.entregar_horario_btn_enviar).performClick();
        // The sent slot is stored as an action with estado HR and horario_opcion IC, linked to
        // R2800020 through acciones_entregas_referencias.
        assertEquals(1, count("select count(*) from acciones_entregas a join acciones_entregas_referencias r on r.accion_entrega_id=a._id"
                + " where a.estado='HR' and a.horario_opcion='IC' and r.referencia='R2800020'"));

        returnResult(horario, franja);
        // Once the slot is sent, the slot screen finishes and the route is started from it.
        assertTrue(horario.isFinishing());
        ListView list = open(horario, RutaActivity.class).findViewById(R.id.ruta_lst_items);
        assertEquals("2800020", text(row(list, 0), R.id.ruta_item_etiqueta));
        // The route's first row is the delivery whose slot was just sent, now showing it.
        assertTrue(elegida, text(row(list, 0), R.id.ruta_item_franja_horaria).startsWith("Franja horario de paso: " + elegida.substring(0, 5)));
    }

    @Test
    public void newPickupsAcceptOneRejectOneAndTheCountersMove() {
        MainActivity main = loginWithRoute("111111", "1111");
        shadowOf(main).clickMenuItem(R.id.main_mnu_cargar_recogidas);
        TextView ruta = main.findViewById(R.id.main_lbl_pendientes_ruta);
        // Before any answer the counters read 1 delivery, 0 pickups and 2 new pickups.
        waitUntil(() -> ruta.getText().toString().equals("Ruta: 1E 0R 2NR"));

        main.findViewById(R.id.main_btn_ruta).performClick();
        NuevaRecogidaActivity nueva = open(main, NuevaRecogidaActivity.class);
        // The default action accepts P2800020, and the same screen moves on to P2800021.
        nueva.findViewById(R.id.nueva_recogida_btn_enviar).performClick();
        assertEquals("P2800021", text(nueva.getWindow().getDecorView(), R.id.recogida_lbl_valor));
        ((Spinner) nueva.findViewById(R.id.nueva_recogida_spn_acciones)).setSelection(1);
        // Position 1 of the actions spinner rejects P2800021; with none left, the screen finishes.
        nueva.findViewById(R.id.nueva_recogida_btn_enviar).performClick();
        assertTrue(nueva.isFinishing());

        resume(main);
        // After Main resumes, the accepted pickup joins the route count and both answers wait to
        // be sent, shown as 2NR in Trans.
        assertEquals("Ruta: 1E 1R 0NR", ruta.getText().toString());
        assertEquals("Trans: 0E 0R 2NR", ((TextView) main.findViewById(R.id.main_lbl_pendientes_enviar)).getText().toString());
        assertEquals(1, count("select count(*) from acciones_nuevas_recogidas where numero='P2800020' and estado='AC'"));
        assertEquals(1, count("select count(*) from acciones_nuevas_recogidas where numero='P2800021' and estado='NA'"));
    }

    @Test
    public void deliveryCardShowsTheDeliveryAndHandsOnSendMapsAndCall() {
        MainActivity main = loginWithRoute("123456", "1234");
        RutaActivity ruta = ruta(main);
        // Row 0 is delivery R2800001.
        click(ruta.findViewById(R.id.ruta_lst_items), 0);
        EntregaActivity ficha = open(ruta, EntregaActivity.class);
        assertEquals("2800001", ((TextView) ficha.findViewById(R.id.entrega_lbl_etiqueta_valor)).getText().toString());
        assertEquals("FERRETERIA LOPEZ SL", ((TextView) ficha.findViewById(R.id.entrega_lbl_destinatario_valor)).getText().toString());

        ficha.findViewById(R.id.entrega_btn_maps).performClick();
        Intent maps = shadowOf(ficha).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("geo:0,0?q=FERRETERIA LOPEZ SL, CALLE MAYOR 12, 28013 MADRID, ES", maps.getData().toString());

        ficha.findViewById(R.id.entrega_btn_llamar).performClick();
        AlertDialog numeros = ShadowAlertDialog.getLatestAlertDialog();
        // Llamar lists the recipient's numbers. Picking the first one starts ACTION_CALL and
        // records an LI action for the reference.
        shadowOf(numeros).clickOnItem(0);
        Intent llamada = shadowOf(ficha).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        assertEquals("tel:915551234", llamada.getData().toString());
        assertEquals(1, count("select count(*) from acciones_entregas a join acciones_entregas_referencias r on r.accion_entrega_id=a._id"
                + " where a.estado='LI' and r.referencia='R2800001'"));

        ficha.findViewById(R.id.entrega_btn_confirmar).performClick();
        BuscarEntregar2Activity entregar = open(ficha, BuscarEntregar2Activity.class);
        // Confirmar opens the delivery screen with this delivery alone in its list, which is one
        // expedition.
        assertEquals("1", ((TextView) entregar.findViewById(R.id.entregar_edit_expediciones)).getText().toString());
        ListView cesta = entregar.findViewById(R.id.entregar_lst_items);
        assertEquals("2800001", text(row(cesta, 0), R.id.ruta_item_etiqueta));
    }

    @Test
    public void pickupCardFromTheRouteMapsTheSenderAndRecordsItsAction() {
        MainActivity main = loginWithRoute("123456", "1234");
        RutaActivity ruta = ruta(main);
        ListView list = ruta.findViewById(R.id.ruta_lst_items);
        // Row 3 is pickup P2800010, which follows the three deliveries.
        assertEquals("P2800010", text(click(list, 3), R.id.ruta_item_etiqueta));
        RecogidaActivity ficha = open(ruta, RecogidaActivity.class);
        ficha.findViewById(R.id.recogida_btn_maps).performClick();
        assertEquals("geo:0,0?q=PAPELERIA CENTRO SL, CALLE PRECIADOS 8, 28013 MADRID, ES", shadowOf(ficha).getNextStartedActivity().getData().toString());
        ((Spinner) ficha.findViewById(R.id.recogida_spn_acciones)).setSelection(1);
        // Position 1 of the actions spinner records estado AU for the pickup and finishes the
        // card.
        ficha.findViewById(R.id.recogida_btn_enviar).performClick();
        assertTrue(ficha.isFinishing());
        assertEquals(1, count("select count(*) from acciones_recogidas where numero='P2800010' and estado='AU'"));

        returnResult(ruta, ficha);
        // Back on the route the list shrinks from 5 rows to 4, because the actioned pickup is no
        // longer shown.
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void tappingTheNewPickupsNotificationOpensThem() {
        MainActivity main = loginWithRoute("123456", "1234");
        shadowOf(main).clickMenuItem(R.id.main_mnu_cargar_recogidas);
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The new-pickups load posts its notification from the background, so the test waits for
        // id NOTIFICACION_RECOGIDAS.
        waitUntil(() -> shadowOf(manager).getNotification(RouteApplication.NOTIFICACION_RECOGIDAS) != null);
        Notification aviso = shadowOf(manager).getNotification(RouteApplication.NOTIFICACION_RECOGIDAS);

        Intent tap = shadowOf(aviso.contentIntent).getSavedIntent();
        // The intent saved in the notification's content PendingIntent starts this activity, which
        // finishes at once after starting the new-pickups screen and then Main.
        NotificationNuevaRecogidaActivity pulsada = Robolectric.buildActivity(NotificationNuevaRecogidaActivity.class, tap).setup().get();
        assertTrue(pulsada.isFinishing());
        NuevaRecogidaActivity nueva = open(pulsada, NuevaRecogidaActivity.class);
        assertEquals("P2800011", text(nueva.getWindow().getDecorView(), R.id.recogida_lbl_valor));
        assertEquals(MainActivity.class.getName(), shadowOf(pulsada).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void locationTermsAcceptedKeepTheSessionAndBackEndsIt() {
        MainActivity main = login("654321", "4321");
        AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
        // User 654321 has not accepted the location terms, so login shows a notice whose link
        // opens the terms.
        aviso.findViewById(R.id.terminos_aviso_lbl_enlace).performClick();
        TerminosActivity terminos = open(main, TerminosActivity.class);
        terminos.findViewById(R.id.terminos_btn_aceptar).performClick();
        // Accepting returns to Main, which stays open with the session active.
        returnResult(main, terminos);
        assertFalse(main.isFinishing());
        assertTrue(app().mSesion.mSesionActiva);
        app().sesionRecuperar(); // the session as the app reads it at its next start
        // The acceptance is stored with the session, so it is still there after a fresh read.
        assertFalse(app().mSesion.mLocalizacionAceptada.isEmpty());

        aviso.findViewById(R.id.terminos_aviso_lbl_enlace).performClick();
        terminos = open(main, TerminosActivity.class);
        // Leaving the terms with back counts as refusing: Main finishes and the session ends.
        terminos.onBackPressed();
        returnResult(main, terminos);
        assertTrue(main.isFinishing());
        assertFalse(app().mSesion.mSesionActiva);
    }

    @Test
    public void debugMenuClearsTheSessionAndTrafficIsCalledThroughTheExtension() {
        MainActivity main = loginWithRoute("111111", "1111");
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // The options menu is built and prepared by hand so that item visibility can be checked.
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.main_mnu_limpiar_sesion).isVisible());
        shadowOf(main).clickMenuItem(R.id.main_mnu_limpiar_sesion);
        waitUntil(() -> "Sesión limpiada".equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the session empties the route counters.
        assertEquals("Ruta: 0E 0R 0NR", ((TextView) main.findViewById(R.id.main_lbl_pendientes_ruta)).getText().toString());

        main.findViewById(R.id.main_btn_llamar_trafico).performClick();
        Intent llamada = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        // The traffic call goes to 6002, followed by a comma, the number and a trailing #.
        assertEquals("tel:6002,912345678#", llamada.getData().toString());
    }

    /** The phone's call log, newest call first as the app asks. */
    public static class CallLogProvider extends ContentProvider {
        /**
         * Each call is stored as TYPE, NUMBER and DURATION, in the cursor's column order, with the
         * newest call at the head.
         */
        private final java.util.LinkedList<Object[]> mLlamadas = new java.util.LinkedList<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Projection, selection and sort order are ignored: every call is returned in list
            // order, which is already newest first.
            MatrixCursor lCursor = new MatrixCursor(new String[] {CallLog.Calls.TYPE, CallLog.Calls.NUMBER, CallLog.Calls.DURATION});
            for (Object[] lLlamada : mLlamadas) lCursor.addRow(lLlamada);
            return lCursor;
        }

        @Override public Uri insert(Uri uri, ContentValues v) {
            mLlamadas.addFirst(new Object[] {v.get(CallLog.Calls.TYPE), v.get(CallLog.Calls.NUMBER), v.get(CallLog.Calls.DURATION)});
            // addFirst keeps the newest call first, and notifyChange lets observers of the call
            // log URI see it.
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }
    }

    /** The phone writes the outgoing call into its call log when it ends. */
    private static void registroDeLlamadas(String numero, int segundos) {
        ContentValues llamada = new ContentValues();
        llamada.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        llamada.put(CallLog.Calls.NUMBER, numero);
        llamada.put(CallLog.Calls.DURATION, segundos);
        app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, llamada);
        // Idling the main looper runs the app's reaction to the call log change before the test
        // reads dialogs or rows.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String[] items(AlertDialog dialog) {
        // Converts the dialog's list items to strings so they can be compared with
        // assertArrayEquals.
        CharSequence[] items = shadowOf(dialog).getItems();
        String[] result = new String[items.length];
        for (int i = 0; i < items.length; i++) result[i] = items[i].toString();
        return result;
    }

    @Test
    public void callingTheRecipientRecordsTheCallAndAsksWhetherItReachedHim() throws Exception {
        // The provider must be registered before the call starts so that the app can read the
        // ended call from it.
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        RutaActivity ruta = ruta(loginWithRoute("123456", "1234"));
        click(ruta.findViewById(R.id.ruta_lst_items), 0);
        EntregaActivity ficha = open(ruta, EntregaActivity.class);
        ficha.findViewById(R.id.entrega_btn_confirmar).performClick();
        BuscarEntregar2Activity buscar = open(ficha, BuscarEntregar2Activity.class);
        buscar.findViewById(R.id.entregar_btn_llamar).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent llamada = shadowOf(buscar).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        assertEquals("tel:915551234", llamada.getData().toString());
        assertEquals(1, count("select count(*) from llamadas where telefono='915551234'"));
        // Starting the call writes a row to llamadas and an LI action that carries the telephone
        // number.
        assertEquals(1, count("select count(*) from acciones_entregas where estado='LI' and telefono='915551234'"));

        // A call of 15 seconds, over the 10-second minimum.
        FichaBaseActivity.mLlamada.put("hora_inicio", new Fecha(System.currentTimeMillis() - 15000).getDateYYYY_MM_SSHH_NN_SS());
        registroDeLlamadas("915551234", 12);
        assertEquals("¿Has contactado con el destinatario?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Only the screen in front asks, not the card behind it.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().stream().filter(d -> d.isShowing()
                && "Contactar con destinatario".equals(shadowOf((AlertDialog) d).getTitle().toString())).count());
        // Answering yes records LF with contactado=1 and 12 seconds, then offers the menu for a
        // reached recipient.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, count("select count(*) from acciones_entregas where estado='LF' and contactado=1 and llamada_conversacion_segundos=12"));
        assertArrayEquals(new String[] {"CONCERTAR OTRO DIA", "VOLVER A LLAMAR", "CANCELAR", "NUEVA DIRECCION"}, items(ShadowAlertDialog.getLatestAlertDialog()));

        // A call under the minimum counts as not contacted: straight to the not-contacted menu.
        buscar.findViewById(R.id.entregar_btn_llamar).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        registroDeLlamadas("915551234", 3);
        // With 3 seconds logged, the call is stored as LF with contactado=0 and the question is
        // skipped.
        assertEquals(1, count("select count(*) from acciones_entregas where estado='LF' and contactado=0 and llamada_conversacion_segundos=3"));
        assertArrayEquals(new String[] {"VOLVER A LLAMAR", "NO CONTESTA", "CANCELAR"}, items(ShadowAlertDialog.getLatestAlertDialog()));
    }

    private static String mensaje() {
        // Returns the message of the latest dialog shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void deliveryCardStopsRearrangedDeliveriesAndAsksAgainForOnesAlreadyAttempted() {
        MainActivity main = loginWithRoute("123456", "1234");
        // As the server or the recipient's rearrangement leaves them.
        sql("update entregas set concertar_opcion='pendiente' where referencia='R2800001'");
        // Rows 0 to 2 hold a delivery awaiting arrangement, one arranged for a date, and one
        // already marked absent.
        sql("update entregas set concertar_opcion='fecha', fecha_concertada='2024-05-08' where referencia='R2800002'");
        sql("update entregas set estado_descripcion='ausente' where referencia='R2800003'");
        RutaActivity ruta = ruta(main);
        String[] avisos = {"La entrega está pendiente de concertar por parte de ATC", "La entrega está concertada para el 2024-05-08",
                "El envío aparece como AUSENTE ¿Continuar?"};
        EntregaActivity ficha = null;
        for (int i = 0; i < avisos.length; i++) {
            click(ruta.findViewById(R.id.ruta_lst_items), i);
            ficha = open(ruta, EntregaActivity.class);
            ficha.findViewById(R.id.entrega_btn_confirmar).performClick();
            // Each card's Confirmar shows the matching alert instead of opening the delivery
            // screen.
            assertEquals(avisos[i], mensaje());
        }
        // Only the absent case asks whether to continue. Answering yes opens the delivery screen
        // for R2800003.
        positive();
        assertEquals("R2800003", open(ficha, BuscarEntregar2Activity.class).getIntent().getStringExtra("referencia"));
    }

    @Test
    public void callingTheSenderFromThePickupCardRecordsTheCallAndOffersThePickupMenus() {
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        RutaActivity ruta = ruta(loginWithRoute("123456", "1234"));
        click(ruta.findViewById(R.id.ruta_lst_items), 3);
        RecogidaActivity ficha = open(ruta, RecogidaActivity.class);
        ficha.findViewById(R.id.recogida_btn_llamar).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The sender's number is called, and an LI action is recorded for the pickup.
        assertEquals("tel:914445566", shadowOf(ficha).getNextStartedActivityForResult().intent.getData().toString());
        assertEquals(1, count("select count(*) from acciones_recogidas where estado='LI' and numero='P2800010'"));

        FichaBaseActivity.mLlamada.put("hora_inicio", new Fecha(System.currentTimeMillis() - 15000).getDateYYYY_MM_SSHH_NN_SS());
        registroDeLlamadas("914445566", 12);
        positive();
        assertEquals(1, count("select count(*) from acciones_recogidas where estado='LF' and contactado=1 and numero='P2800010'"));
        // Yes records LF as contacted. The menu that follows lacks the delivery menu's NUEVA
        // DIRECCION item.
        assertArrayEquals(new String[] {"CONCERTAR OTRO DIA", "VOLVER A LLAMAR", "CANCELAR"}, items(ShadowAlertDialog.getLatestAlertDialog()));

        ficha.findViewById(R.id.recogida_btn_llamar).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        registroDeLlamadas("914445566", 3);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new String[] {"VOLVER A LLAMAR", "NO CONTESTA", "CANCELAR"}, items(menu));
        // Item 1, NO CONTESTA, records estado NT and closes the card.
        shadowOf(menu).clickOnItem(1);
        assertTrue(ficha.isFinishing());
        assertEquals(1, count("select count(*) from acciones_recogidas where estado='NT' and numero='P2800010'"));
    }

    /** 111111's delivery awaiting its time slot, with a window agreed with the recipient that the driver is asked to keep. */
    private static EntregaHorarioActivity franjaAcordada() {
        MainActivity main = loginWithRoute("111111", "1111");
        // The agreed window of 10:00 to 14:00 ends at 14:00 on the process date. The slot screen
        // therefore asks first whether the window will be kept, and keeps the slot list hidden.
        sql("update entregas set horario_concertado='DE 10:00 A 14:00', horario_concertado_comparar=1, horario_concertado_max=?,"
                + " horario_concertado_hma1='10:00', horario_concertado_hma2='14:00' where referencia='R2800020'", app().mSesion.mFechaProceso + " 14:00:00");
        main.findViewById(R.id.main_btn_entregar).performClick();
        HorarioActivity horario = open(main, HorarioActivity.class);
        click(horario.findViewById(R.id.horario_lst_items), 0);
        EntregaHorarioActivity franja = open(horario, EntregaHorarioActivity.class);
        assertEquals(View.VISIBLE, franja.findViewById(R.id.entrega_horario_lyt_cumplir).getVisibility());
        assertEquals(View.GONE, franja.findViewById(R.id.entrega_horario_lyt_horario).getVisibility());
        return franja;
    }

    /**
     * Counts a holiday closure of R2800020: an action and the delivery both with estado 21, and
     * the description Festivo on the delivery.
     */
    private static final String FESTIVO = "select count(*) from acciones_entregas a join acciones_entregas_referencias r on r.accion_entrega_id=a._id"
            + " join entregas e on e.referencia=r.referencia where a.estado='21' and e.estado='21' and e.estado_descripcion='Festivo' and r.referencia='R2800020'";

    @Test
    public void keepingTheAgreedWindowShowsTheSlotsAndAHolidayAmongThemClosesTheDelivery() {
        // Captured logs let the test check that sending wrote nothing under the
        // EntregaHorarioFragment.enviar tag.
        ShadowLog.setCaptureLogsEnabled(true);
        EntregaHorarioActivity franja = franjaAcordada();
        franja.findViewById(R.id.entrega_horario_btn_cumplir_si).performClick();
        assertEquals(View.GONE, franja.findViewById(R.id.entrega_horario_lyt_cumplir).getVisibility());
        assertEquals(View.VISIBLE, franja.findViewById(R.id.entrega_horario_lyt_horario).getVisibility());
        Spinner horas = franja.findViewById(R.id.entrega_horario_spn_horario_inicio);
        horas.setSelection(horas.getCount() - 1);
        // Keeping the window replaces the question with the slot list, whose last entry is the
        // holiday choice.
        assertEquals("Es festivo en el destino", horas.getSelectedItem().toString());
        franja.findViewById(R.id.entregar_horario_btn_enviar).performClick();
        assertTrue(franja.isFinishing());
        assertEquals(1, count(FESTIVO));
        assertEquals(0, ShadowLog.getLogsForTag("EntregaHorarioFragment.enviar").size());
    }

    @Test
    public void notKeepingItCallsTheRecipientAndCancellingAfterTheCallShowsTheSlots() {
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        EntregaHorarioActivity franja = franjaAcordada();
        franja.findViewById(R.id.entrega_horario_btn_cumplir_no).performClick();
        assertEquals("Debes llamar al destinatario", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Refusing the window requires a call to the recipient, dialled as 6002, a comma, the
        // number and a #.
        assertEquals("tel:6002,914443322#", shadowOf(franja).getNextStartedActivityForResult().intent.getData().toString());
        registroDeLlamadas("914443322", 3);
        assertEquals(1, count("select count(*) from acciones_entregas a join acciones_entregas_referencias r on r.accion_entrega_id=a._id"
                + " where a.estado='LF' and a.contactado=0 and r.referencia='R2800020'"));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new String[] {"VOLVER A LLAMAR", "CANCELAR"}, items(menu));
        // A 3-second call is stored as LF not contacted. Its menu offers only calling again and
        // cancelling, and cancelling shows the slot list.
        shadowOf(menu).clickOnItem(1);
        assertEquals(View.VISIBLE, franja.findViewById(R.id.entrega_horario_lyt_horario).getVisibility());
    }

    @Test
    public void aHolidayAtTheDestinationClosesTheDelivery() {
        EntregaHorarioActivity franja = franjaAcordada();
        franja.findViewById(R.id.entrega_horario_btn_cumplir_festivo).performClick();
        assertEquals("¿Es festivo en la población destino?", mensaje());
        // The holiday button asks first. Yes closes the delivery as a holiday and finishes the
        // screen.
        positive();
        assertTrue(franja.isFinishing());
        assertEquals(1, count(FESTIVO));
    }
}
