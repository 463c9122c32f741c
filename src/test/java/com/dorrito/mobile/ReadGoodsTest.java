/*
 * Exercises Main's "Leer" button, which pings the server and, when the check passes, starts
 * LeerActivity. Readings come in three ways: the compact keypad, the Android keyboard dialog (with
 * pattern and duplicate filtering), or onDataRead directly. They are sent as the Lecturas array of
 * a "lecturas" request, and each sent reading is removed from the list. Other tests check which
 * scanner items the menu shows for the preferences, that the battery level rides on the ping, and
 * how a server on another day or no server at all is handled.
 */
package com.dorrito.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.scanner.CompactKeyboardActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/** Main "Leer": the connection check, then codes typed in the manual scanner and sent to the server. */
public class ReadGoodsTest extends AppTestBase {

    @Test
    public void codeTypedOnTheKeypadIsListedAndSent() {
        LeerActivity leer = openLeer();
        // The keypad item opens CompactKeyboardActivity for a result.
        shadowOf(leer).clickMenuItem(R.id.leer_mnu_scanner_keyboard);
        CompactKeyboardActivity keypad = open(leer, CompactKeyboardActivity.class);
        // Types 2, 8, 0, so the reading is "280".
        for (int key : new int[] {R.id.compact_keyboard_btn_2, R.id.compact_keyboard_btn_8, R.id.compact_keyboard_btn_0}) {
            keypad.findViewById(key).performClick();
        }
        // on the default screen (320x470 dp) the bottom row (delete, 0, Enter) is as tall as the top one, not cut off
        assertEquals(((View) keypad.findViewById(R.id.compact_keyboard_btn_1).getParent()).getHeight(),
                ((View) keypad.findViewById(R.id.compact_keyboard_btn_0).getParent()).getHeight(), 1);
        // Enter ends the keypad, and its result adds one row to the list.
        keypad.findViewById(R.id.compact_keyboard_btn_enter).performClick();
        returnResult(leer, keypad);
        assertEquals(1, list(leer).getCount());

        // Sending reports the count in a toast and empties the list.
        leer.findViewById(R.id.leer_btn_enviar).performClick();
        waitUntil(() -> "Se han enviado 1 lecturas".equals(ShadowToast.getTextOfLatestToast()));
        JsonArray sent = last("lecturas").getAsJsonArray("Lecturas");
        assertEquals("280", sent.get(0).getAsString());
        assertEquals(0, list(leer).getCount());
    }

    @Test
    public void androidKeyboardKeepsOnlyNewCodesOfTheReadingPattern() {
        // With keyboard type "2", the keypad item shows an "Introduce código:" input dialog
        // instead of the keypad.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(app().getString(R.string.pref_scanner_keyboard_type), "2").commit();
        LeerActivity leer = openLeer();
        // a reading, one too short, a full POD barcode, and the reading again
        for (String code : new String[] {" abc001", "ab", "12345678se", "ABC001"}) {
            // Each code gets its own dialog.
            shadowOf(leer).clickMenuItem(R.id.leer_mnu_scanner_keyboard);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Introduce código:", shadowOf(dialog).getTitle().toString());
            ((EditText) shadowOf(dialog).getView()).setText(code);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        // Of the four entries only one row survives, and it is sent as "ABC001".
        assertEquals(1, list(leer).getCount());

        leer.findViewById(R.id.leer_btn_enviar).performClick();
        waitUntil(() -> "Se han enviado 1 lecturas".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ABC001", last("lecturas").getAsJsonArray("Lecturas").get(0).getAsString());
    }

    @Test
    public void rowMenuSendsOneReadingOrDeletesIt() {
        LeerActivity leer = openLeer();
        // Feeds three readings straight in, as a scanner would.
        for (String code : new String[] {"ABC001", "ABC002", "ABC003"}) leer.onDataRead(null, code);
        // Row 1 is ABC002; only that reading is sent, so the toast uses the singular form.
        leer.onContextItemSelected(contextItem(R.id.leer_item_mnu_enviar, list(leer), 1));
        waitUntil(() -> "Se han enviado 1 lectura".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[\"ABC002\"]", last("lecturas").getAsJsonArray("Lecturas").toString());

        // After the send the list is ABC001 then ABC003. Deleting row 0 leaves ABC003 both in the
        // list and as the only row of the lecturas table.
        leer.onContextItemSelected(contextItem(R.id.leer_item_mnu_borrar, list(leer), 0));
        assertEquals(1, list(leer).getCount());
        assertEquals("ABC003", ((Record) list(leer).getItemAtPosition(0)).getAsString("barcode"));
        assertEquals(1, count("select count(*) from lecturas where barcode = ?", "ABC003"));
        assertEquals(1, count("select count(*) from lecturas"));
    }

    @Test
    public void zxingItemShowsOnlyWithItsScannerOnAndTheKeypadAlways() {
        MainActivity main = login("123456", "1234");
        // By default the keypad item shows and the zxing item does not; leer(main) runs the check
        // again each time.
        assertArrayEquals(new boolean[] {true, false}, scannerItems(leer(main)));
        // Turning the zxing preference on shows both items.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(app().getString(R.string.pref_scanner_zxing), true).commit();
        assertArrayEquals(new boolean[] {true, true}, scannerItems(leer(main)));
    }

    @Test
    public void batteryLevelGoesWithTheConnectionCheck() {
        // Level 74 on a scale of 200 is 74 * 100 / 200 = 37 percent.
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 74).putExtra(BatteryManager.EXTRA_SCALE, 200));
        openLeer();
        assertEquals(37, last("ping1").get("BateriaNivel").getAsInt());
    }

    @Test
    public void serverOnAnotherDayStopsTheReadingAndNoServerOnlyWarns() throws Exception {
        MainActivity main = login("123456", "1234");
        // A server clock one day (86400 seconds) ahead means the day must be closed before
        // reading.
        server.setReloj(86400);
        try {
            main.findViewById(R.id.main_btn_leer).performClick();
            alert("Leer mercancía", "Debes cerrar jornada antes de leer el reparto").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } finally {
            server.setReloj(0);
        }
        ShadowLooper.idleMainLooper();
        // Aceptar on that alert starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        serverDown();
        main.findViewById(R.id.main_btn_leer).performClick();
        // With no server the alert only warns, and Leer opens after Aceptar.
        AlertDialog warning = alert("Leer mercancía", "No hay conexión con el servidor!!!");
        assertNull(shadowOf(main).getNextStartedActivity());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        open(main, LeerActivity.class);
    }

    private static boolean[] scannerItems(LeerActivity leer) {
        // Creates and prepares the menu by hand. Returns the visibility of the keypad item, then
        // of the zxing item.
        RoboMenu menu = new RoboMenu(leer);
        leer.onCreateOptionsMenu(menu);
        leer.onPrepareOptionsMenu(menu);
        return new boolean[] {menu.findItem(R.id.leer_mnu_scanner_keyboard).isVisible(), menu.findItem(R.id.leer_mnu_scanner_zxing).isVisible()};
    }

    private static LeerActivity openLeer() {
        return leer(login("123456", "1234"));
    }

    /** Main "Leer": the connection check's ping, then the reading screen. */
    private static LeerActivity leer(MainActivity main) {
        // Counts pings beforehand, so exactly one more proves the check sends a single ping.
        int pings = server.received("ping1").size();
        main.findViewById(R.id.main_btn_leer).performClick();
        // Peeks rather than takes, so open() can still take the started activity.
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(pings + 1, server.received("ping1").size());
        return open(main, LeerActivity.class);
    }

    private static ListView list(LeerActivity leer) {
        return (ListView) leer.findViewById(R.id.leet_lst_lecturas);
    }

    private static JsonObject last(String op) {
        List<JsonObject> got = server.received(op);
        // The latest request of the operation; throws if none has been received.
        return got.get(got.size() - 1);
    }
}
