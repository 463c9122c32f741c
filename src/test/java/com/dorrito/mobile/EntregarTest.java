package com.dorrito.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorrito.mobile.lib.scanner.CompactKeyboardActivity;
import com.dorrito.mobile.pod.PodView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class EntregarTest extends AppTestBase {

    private static long count(String pSql) {
        SQLiteDatabase lDb = app().getDataset().getWritableDatabase();
        return android.database.DatabaseUtils.longForQuery(lDb, pSql, null);
    }

    private static MainActivity loggedWithRoute(String user, String pin) {
        MainActivity main = login(user, pin);
        waitUntil(() -> count("select count(*) from acciones") > 0);
        main.findViewById(R.id.main_btn_cargar).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Cargadas"));
        return main;
    }

    private static final int[] DIGITS = {R.id.compact_keyboard_btn_0, R.id.compact_keyboard_btn_1, R.id.compact_keyboard_btn_2, R.id.compact_keyboard_btn_3,
        R.id.compact_keyboard_btn_4, R.id.compact_keyboard_btn_5, R.id.compact_keyboard_btn_6, R.id.compact_keyboard_btn_7, R.id.compact_keyboard_btn_8, R.id.compact_keyboard_btn_9};

    private static void teclear(BuscarEntregarActivity buscar, String code) {
        shadowOf(buscar).clickMenuItem(R.id.entregar_mnu_scanner_keyboard);
        CompactKeyboardActivity teclado = open(buscar, CompactKeyboardActivity.class);
        for (char c : code.toCharArray()) teclado.findViewById(DIGITS[c - '0']).performClick();
        teclado.findViewById(R.id.compact_keyboard_btn_enter).performClick();
        returnResult(buscar, teclado);
    }

    @Test
    public void entregar() {
        MainActivity main = loggedWithRoute("123456", "1234");
        main.findViewById(R.id.main_btn_entregar).performClick();
        BuscarEntregarActivity buscar = open(main, BuscarEntregarActivity.class);
        teclear(buscar, "28000010001");
        System.out.println("TOT " + ((TextView) buscar.findViewById(R.id.entregar_edit_expediciones)).getText() + " / " + ((TextView) buscar.findViewById(R.id.entregar_edit_bultos)).getText()+ " / " + ((TextView) buscar.findViewById(R.id.entregar_edit_total_cobrar)).getText());
        Spinner spn = buscar.findViewById(R.id.entregar_spn_acciones);
        System.out.println("SEL " + spn.getSelectedItemPosition() + " n=" + spn.getCount());
        buscar.findViewById(R.id.entregar_btn_enviar).performClick();
        PodActivity pod = open(buscar, PodActivity.class);
        PodView pv = pod.findViewById(R.id.pod_firma_view);
        long t = SystemClock.uptimeMillis();
        pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 0; i < 25; i++) pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10 + i * 4, 10 + i * 2, 0));
        pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 120, 70, 0));
        pod.findViewById(R.id.pod_btn_ok).performClick();
        System.out.println("POD finishing " + pod.isFinishing() + " " + ShadowToast.getTextOfLatestToast());
        returnResult(buscar, pod);
        DatosAdicionalesActivity datos = open(buscar, DatosAdicionalesActivity.class);
        ((EditText) datos.findViewById(R.id.datos_adicionales_txt_contacto)).setText("juan");
        shadowOf(datos).clickMenuItem(R.id.datos_adicionales_mnu_aceptar);
        System.out.println("DLG " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ((EditText) datos.findViewById(R.id.datos_adicionales_txt_contacto)).setText("JUAN PEREZ");
        shadowOf(datos).clickMenuItem(R.id.datos_adicionales_mnu_aceptar);
        System.out.println("DATOS finishing " + datos.isFinishing());
        returnResult(buscar, datos);
        System.out.println("BUSCAR finishing " + buscar.isFinishing());
        System.out.println("ACC " + count("select count(*) from acciones_entregas") + " " + count("select count(*) from acciones_entregas_referencias"));
        returnResult(main, buscar);
        System.out.println("TRANS " + ((TextView) main.findViewById(R.id.main_lbl_pendientes_enviar)).getText());
    }
}
