/*
 * Drives the app's barcode inputs end to end under Robolectric: a bound reader service, the
 * compact on-screen keypad, the zxing scan intent and a Bluetooth keyboard each put codes into the
 * reading screen's list, which lecturas() reads back from the list adapter. Screens are opened
 * from the intent the previous screen started, and preference rows are tapped through the settings
 * ListView. Packages, paired devices and preferences are set on the shadows and committed before
 * login or before the screen starts, because the screens read that state when they are created.
 * The tests share the default SharedPreferences written through prefs().
 */
package com.dorrito.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Parcel;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GetInstallerPackageNameMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.scanner.BarcodeTestActivity;
import com.dorrito.mobile.lib.scanner.CompactKeyboardActivity;
import com.dorrito.mobile.lib.scanner.ObsaraConfigActivity;
import com.obsara.android.baracodamanager.IObsaraReaderService;
import com.obsara.android.baracodamanager.ObsaraReaderService;

import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The scanner kinds deliver codes to the screen in front; their preferences and configuration. */
@GetInstallerPackageNameMode(GetInstallerPackageNameMode.Mode.REALISTIC)
public class ScannersTest extends AppTestBase {

    /**
     * Package of the reader manager: install() registers it and the bind intent in obsara() is
     * limited to it, so the screens find the service only under this name.
     */
    private static final String OBSARA = "com.obsara.android.baracodamanager";
    /**
     * Address of the paired reader: the first test checks that the service was given this address,
     * and the config test expects it as the only listed and assigned device.
     */
    private static final String READER = "00:11:22:33:44:55";

    /**
     * Runs two rounds, one per code, so a second reading screen has to reconnect after the first
     * has released the service. Each round also opens the deliver screen to check that it binds
     * and unbinds the same way.
     */
    @Test
    public void obsaraReaderConnectsOnTheReadingScreenAndItsCodesJoinTheList() throws Exception {
        ObsaraReaderService reader = obsara();
        // Both values are committed before login because the reading screen takes the scanner kind
        // and the reader address from the preferences when it starts.
        prefs().putBoolean(key(R.string.pref_scanner_obsara), true).putString(key(R.string.pref_bt_scanner_address), READER).commit();
        MainActivity main = login("123456", "1234");
        for (String code : new String[] {"abc001", "abc002"}) {
            // A fresh reading screen is made each round; leer() waits for the main screen's
            // connection check before building the screen from the started intent.
            ActivityController<LeerActivity> leer = leer(main);
            TextView bt = leer.get().findViewById(R.id.leer_lbl_bt);
            // The label turns this colour once the screen is connected, so its text colour is what
            // the wait polls.
            int connected = app().getResources().getColor(R.color.scanner_bt_connected);
            waitUntil(() -> bt.getCurrentTextColor() == connected);
            assertEquals(READER, reader.getAddress());

            // The service pushes the code to its registered callbacks; the list shows it
            // upper-cased, so abc001 is expected as ABC001.
            reader.read(code);
            waitUntil(() -> lecturas(leer.get()).contains(code.toUpperCase()));

            // After the full teardown the service reports state 0 and holds no callbacks, which
            // shows the screen unregistered itself on destroy.
            leer.pause().stop().destroy();
            assertEquals(0, reader.getConnectionState());
            assertTrue(reader.callbacks().isEmpty());

            // the deliver screen connects too, disconnects when it stops and lets the reader go when closed
            main.findViewById(R.id.main_btn_entregar).performClick();
            // The deliver screen is built from the intent that main started on the click; the test
            // then waits until the service's connection state reads 2.
            ActivityController<BuscarEntregar2Activity> entregar = Robolectric.buildActivity(BuscarEntregar2Activity.class, shadowOf(main).getNextStartedActivity()).setup();
            waitUntil(() -> reader.getConnectionState() == 2);
            entregar.pause().stop().destroy();
            assertTrue(reader.callbacks().isEmpty());
        }
        // the screens are closed, so their connection retries stop too
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!t.getClass().getSimpleName().equals("ConectarThread")) continue;
            t.join(6000);
            assertFalse(t.isAlive());
        }
    }

    /**
     * Two devices are bonded, but only the reader appears in the paired list, so the config screen
     * filters bonded devices by Bluetooth class: 0x500 is kept and 0x404 is left out.
     */
    @Test
    public void obsaraConfigurationListsPairedReadersAssignsOneAndRemovesIt() {
        obsara();
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(headset).setBluetoothClass(bluetoothClass(0x404));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(READER), headset)));
        PrefsActivity prefs = prefsScreen(login("123456", "1234"));
        // Switching the scanner on starts a check screen, which is opened and then left alone. The
        // config row then opens another check screen, and that one starts the config screen.
        tap(prefs, R.string.pref_scanner_obsara);
        open(prefs, BarcodeTestActivity.class);
        tap(prefs, R.string.pref_scanner_config);
        BarcodeTestActivity test = open(prefs, BarcodeTestActivity.class);
        ObsaraConfigActivity config = open(test, ObsaraConfigActivity.class);
        ListView paired = config.findViewById(R.id.bluetooth_config_paired_list);
        ListView selected = config.findViewById(R.id.bluetooth_config_selected_list);
        assertEquals(1, paired.getAdapter().getCount());
        assertEquals(READER, ((BluetoothDevice) paired.getAdapter().getItem(0)).getAddress());

        // Choosing assign on row 0 of the paired list stores the address in preferences, moves the
        // device from the paired list to the selected list, and sets the address as the result
        // extra.
        config.onContextItemSelected(contextItem(R.id.bluetooth_config_paired_item_mnu_asignar, paired, 0));
        assertEquals(READER, PreferenceManager.getDefaultSharedPreferences(app()).getString(key(R.string.pref_bt_scanner_address), null));
        assertEquals(1, selected.getAdapter().getCount());
        assertEquals(0, paired.getAdapter().getCount());
        assertEquals(READER, shadowOf(config).getResultIntent().getStringExtra("extra_device_address"));

        // Removing the selected reader stores an empty address rather than deleting the key, and
        // sets result code 2.
        config.onContextItemSelected(contextItem(R.id.bluetooth_config_selected_item_mnu_borrar, selected, 0));
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app()).getString(key(R.string.pref_bt_scanner_address), null));
        assertEquals(2, shadowOf(config).getResultCode());
        config.finish();
        // The finished config screen's result is handed to the check screen, which is finishing
        // after it receives the result.
        returnResult(test, config);
        assertTrue(test.isFinishing());
    }

    /**
     * Types 1, a long-pressed 2 whose dialog gives B, then 9 which delete erases, then 0 and 7.
     * The field therefore reads 1B07, and Enter returns it to the reading list.
     */
    @Test
    public void compactKeypadTypesDigitsAndAlternativeLettersIntoTheReadingList() {
        ActivityController<LeerActivity> leer = leer(login("123456", "1234"));
        shadowOf(leer.get()).clickMenuItem(R.id.leer_mnu_scanner_keyboard);
        CompactKeyboardActivity keypad = open(leer.get(), CompactKeyboardActivity.class);
        // Enter on an empty field must not finish the screen.
        keypad.findViewById(R.id.compact_keyboard_btn_enter).performClick();
        assertFalse(keypad.isFinishing());

        keypad.findViewById(R.id.compact_keyboard_btn_1).performClick();
        // Held down by a finger: the long press offers the letters and the release types no 2.
        View dos = keypad.findViewById(R.id.compact_keyboard_btn_2);
        // A real touch sequence is used: the down at time 0, a one-second idle on the main looper
        // so the long-press timeout fires, then the up at 1000 ms. The release after the long
        // press adds no digit.
        dos.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        dos.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the letter dialog's view with id 1 types B, as the expected text 1B07 shows.
        ShadowDialog.getLatestDialog().findViewById(1).performClick();
        keypad.findViewById(R.id.compact_keyboard_btn_9).performClick();
        // Delete removes the 9 just typed, so it does not appear in 1B07.
        keypad.findViewById(R.id.compact_keyboard_btn_del).performClick();
        keypad.findViewById(R.id.compact_keyboard_btn_0).performClick();
        keypad.findViewById(R.id.compact_keyboard_btn_7).performClick();
        assertEquals("1B07", ((TextView) keypad.findViewById(R.id.compact_keyboard_txt_lectura)).getText().toString());
        keypad.findViewById(R.id.compact_keyboard_btn_enter).performClick();
        assertTrue(keypad.isFinishing());
        // The keypad's result reaches the reading screen through returnResult; after that, the
        // list holds exactly this one code.
        returnResult(leer.get(), keypad);
        assertEquals(Arrays.asList("1B07"), lecturas(leer.get()));
    }

    /**
     * Runs the zxing path twice: first with the scanner app absent, then after install() has added
     * its package.
     */
    @Test
    public void zxingOffersItsDownloadWhenMissingAndOnceInstalledItsResultIsRead() {
        MainActivity main = login("123456", "1234");
        PrefsActivity prefs = prefsScreen(main);
        // Choosing zxing first shows the autofocus warning and starts a check screen. Finding no
        // scanner app, the check screen asks whether to download it.
        tap(prefs, R.string.pref_scanner_zxing);
        assertEquals("Esta opción sólo es válida si la cámara tiene autofocus", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        BarcodeTestActivity check = open(prefs, BarcodeTestActivity.class);
        AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("El software Barcode Scanner no est\u00e1\t instalado \u00bfDeseas descargarlo ahora?", shadowOf(download).getMessage());
        // Accepting enqueues a DownloadManager request for the apk, starts the downloads view and
        // finishes the check screen. The idle lets the posted work run before the asserts.
        download.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString().endsWith("/apk/BarcodeScanner.apk"));
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(check).getNextStartedActivity().getAction());
        assertTrue(check.isFinishing());

        // Once the package is present, the reading menu starts the SCAN intent for a result. The
        // returned SCAN_RESULT extra abc002 enters the list as ABC002.
        install("com.google.zxing.client.android");
        ActivityController<LeerActivity> leer = leer(main);
        shadowOf(leer.get()).clickMenuItem(R.id.leer_mnu_scanner_zxing);
        Intent scan = shadowOf(leer.get()).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(leer.get()).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "abc002"));
        assertEquals(Arrays.asList("ABC002"), lecturas(leer.get()));
    }

    /**
     * With the Bluetooth keyboard scanner on, no prompt, and always-active off, the reading screen
     * turns a disabled adapter on by itself and turns it off again when destroyed.
     */
    @Test
    public void bluetoothKeyboardKeysEndingInEnterReadACodeAndBluetoothGoesOffOnClose() {
        prefs().putBoolean(key(R.string.pref_scanner_bt_keyboard), true).putBoolean(key(R.string.pref_bt_no_prompt), true)
                .putBoolean(key(R.string.pref_bt_always_active), false).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<LeerActivity> leer = leer(login("123456", "1234"));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // Each key is sent as a down and an up. A, B, space and 4 build up the code and Enter ends
        // it, giving one reading, AB 4, with the space kept.
        for (int code : new int[] { KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_ENTER }) {
            leer.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            leer.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        assertEquals(Arrays.asList("AB 4"), lecturas(leer.get()));
        leer.pause().stop().destroy();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    /**
     * Walks the settings screen: the keyboard type list and its summary, each scanner switch with
     * the check screen it starts and the scanner_tipo it passes, and the two Bluetooth options
     * whose summaries change on tap.
     */
    @Test
    public void preferencesStoreEachScannerSwitchRunItsCheckAndFollowTheBluetoothOptions() {
        // The package is installed first, so the check screen started by the scanner switch
        // finishes at once.
        install(OBSARA);
        PrefsActivity prefs = prefsScreen(login("123456", "1234"));
        Preference type = pref(prefs, R.string.pref_scanner_keyboard_type);
        assertEquals("Usar teclado numérico", type.getSummary());
        ((ListPreference) type).setValue("2");
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(app()).getString(key(R.string.pref_scanner_keyboard_type), null));
        assertEquals("Usar teclado Android", type.getSummary());

        // The no-prompt option starts disabled; the tap on it at the end still changes its
        // summary, so one of the switches in between enables it.
        assertFalse(pref(prefs, R.string.pref_bt_no_prompt).isEnabled());
        tap(prefs, R.string.pref_scanner_obsara);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean(key(R.string.pref_scanner_obsara), false));
        BarcodeTestActivity check = open(prefs, BarcodeTestActivity.class);
        // The check screen receives scanner_tipo 0 for this switch and 4 for the Bluetooth
        // keyboard below, and finishes by itself in both cases.
        assertEquals(0, check.getIntent().getIntExtra("scanner_tipo", -1));
        assertTrue(check.isFinishing());
        assertTrue(pref(prefs, R.string.pref_scanner_config).isEnabled());

        tap(prefs, R.string.pref_scanner_bt_keyboard);
        check = open(prefs, BarcodeTestActivity.class);
        assertEquals(4, check.getIntent().getIntExtra("scanner_tipo", -1));
        assertTrue(check.isFinishing());

        assertEquals("Mantener BT siempre activo", pref(prefs, R.string.pref_bt_always_active).getSummary());
        // Each tap on a Bluetooth option flips its stored boolean, and the summary text changes
        // with it.
        tap(prefs, R.string.pref_bt_always_active);
        assertEquals("Apagar BT si no usa", pref(prefs, R.string.pref_bt_always_active).getSummary());
        assertEquals("Preguntar al encender BT", pref(prefs, R.string.pref_bt_no_prompt).getSummary());
        tap(prefs, R.string.pref_bt_no_prompt);
        assertEquals("Encender BT automáticamente", pref(prefs, R.string.pref_bt_no_prompt).getSummary());
    }

    /**
     * Preference keys are string resources, so every key lookup goes through the app's resources.
     */
    private static String key(int id) {
        return app().getString(id);
    }

    /**
     * Returns an editor on the default preferences; callers must commit before the screens start
     * for the values to be seen.
     */
    private static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app()).edit();
    }

    /**
     * Registers a package on the shadow package manager and sets its installer name. Under the
     * class's REALISTIC installer mode, the app can read that name back.
     */
    private static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app().getPackageManager()).installPackage(info);
        app().getPackageManager().setInstallerPackageName(pkg, "com.android.vending");
    }

    /**
     * BluetoothClass has no public constructor, so it is built through its Parcelable creator. The
     * data position is rewound to 0 so the creator reads the int that was just written.
     */
    private static BluetoothClass bluetoothClass(int deviceClass) {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(deviceClass);
        parcel.setDataPosition(0);
        return BluetoothClass.CREATOR.createFromParcel(parcel);
    }

    /** The Obsara manager installed, its service bindable and its reader paired with Bluetooth on. */
    private static ObsaraReaderService obsara() {
        install(OBSARA);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is switched on and the reader is bonded, so the screens can go straight to
        // connecting.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice reader = adapter.getRemoteDevice(READER);
        shadowOf(reader).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(reader).setBluetoothClass(bluetoothClass(0x500));
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(reader)));
        ObsaraReaderService service = new ObsaraReaderService();
        // Binding with an intent for the service interface's name, limited to the reader package,
        // yields this same instance. The test can therefore drive it and inspect its address,
        // state and callbacks.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(IObsaraReaderService.class.getName()).setPackage(OBSARA),
                new ComponentName(OBSARA, ObsaraReaderService.class.getName()), service);
        return service;
    }

    /** Main's "Leer mercancía": after the connection check, the reading screen. */
    private static ActivityController<LeerActivity> leer(MainActivity main) {
        // The click runs a connection check first, so the started intent appears later. The helper
        // waits for it, then sets up the reading screen with that intent.
        main.findViewById(R.id.main_btn_leer).performClick();
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(LeerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /**
     * Reads the codes back from the adapter's records by their barcode field, in list order.
     */
    private static List<String> lecturas(LeerActivity leer) {
        ListView list = leer.findViewById(R.id.leet_lst_lecturas);
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) codes.add(((Record) list.getAdapter().getItem(i)).getAsString("barcode"));
        return codes;
    }

    private static PrefsActivity prefsScreen(MainActivity main) {
        // Opens settings from the main menu and returns the screen that the menu started.
        shadowOf(main).clickMenuItem(R.id.main_mnu_preferencias);
        return open(main, PrefsActivity.class);
    }

    private static Preference pref(PrefsActivity prefs, int key) {
        return prefs.findPreference(key(key));
    }

    /** Taps a preference's row in the settings list, as the user does. */
    private static void tap(PrefsActivity prefs, int key) {
        // Clicks every row whose adapter item is the preference itself. A preference that is not
        // in the list is not tapped and raises no error.
        ListView list = prefs.findViewById(android.R.id.list);
        Preference preference = pref(prefs, key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) list.performItemClick(null, i, i);
        }
    }
}
