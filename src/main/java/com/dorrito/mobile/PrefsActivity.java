/*
 * Builds the settings screen for barcode scanners, Bluetooth behaviour and the PIN from
 * R.xml.prefs, and keeps dependent options consistent with the stored flags. Each change handler
 * reads SharedPreferences, updates summaries or enabled states, and for the Zxing, Obsara and
 * Bluetooth scanners starts BarcodeTestActivity in test mode when the option is checked. onCreate
 * calls every handler with pMensaje false to match the screen to what is stored. onResume
 * registers this activity as the change listener and onPause removes it, so
 * onSharedPreferenceChanged only dispatches edits made while the screen is in front, passing
 * pMensaje true. Three clickable preferences open BarcodeTestActivity in config mode or
 * CambiarPinActivity.
 */
package com.dorrito.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.dorrito.mobile.lib.scanner.BarcodeActivity;
import com.dorrito.mobile.lib.scanner.BarcodeScanner;
import com.dorrito.mobile.lib.scanner.BarcodeTestActivity;

public class PrefsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	protected static final String EXTRA_DEVEL = "devel";
	/**
	 * String values the scanner-type list preferences store; only "2" and "3" are compared here,
	 * and "3" is also the default when the keyboard type has never been saved.
	 */
	protected static final String SCANNER_TYPE_OBSARA      = "0";
	protected static final String SCANNER_TYPE_ZXING         = "1";
	protected static final String SCANNER_TYPE_KEYBOARD      = "2";
	protected static final String SCANNER_TYPE_KEYBOARD_COMPACT = "3";

	/**
	 * The suppression covers addPreferencesFromResource, getPreferenceScreen and findPreference,
	 * which the platform marks deprecated on PreferenceActivity.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// EXTRAS/PARAMETROS
		getIntent().getExtras();

		// Must come before every findPreference call below, since the handlers look up keys from
		// this XML and call setSummary or setEnabled on the result, and findPreference returns
		// null for a key the screen lacks.
		addPreferencesFromResource(R.xml.prefs);

		// The same SharedPreferences that onResume registers the listener on, so the initial sync
		// and later changes read one store.
		SharedPreferences lPrefs = getPreferenceScreen().getSharedPreferences();
		// Each handler runs once with pMensaje false so the screen shows the stored state. The
		// Zxing, Obsara and BT handlers start BarcodeTestActivity whenever their option is
		// already checked, so opening this screen can launch it.
		onScannerKeyboardTypeChanged(lPrefs, getString(R.string.pref_scanner_keyboard_type), false);
		onScannerZxingChanged(lPrefs, getString(R.string.pref_scanner_zxing), false);
		onScannerObsaraChanged(lPrefs, getString(R.string.pref_scanner_obsara), false);
		// This must run after the Obsara handler. Both set the enabled state of bt_always_active
		// and bt_no_prompt, and both count the SPP flag. It reads both BT flags itself,
		// so the SPP key needs no separate call.
		onScannerBTChanged(lPrefs, getString(R.string.pref_scanner_bt_keyboard), false);
		// These two handlers only set summary text and change no other preference, so their order
		// relative to the scanner handlers does not matter.
		onBTAlwaysActiveChanged(lPrefs, getString(R.string.pref_bt_always_active), false);
		onBTNoPromptChanged(lPrefs, getString(R.string.pref_bt_no_prompt), false);

		// The Obsara config entry is enabled only while the Obsara flag is checked, set by
		// onScannerObsaraChanged; returning true marks the click as handled.
		Preference lPrefScannerConfig = findPreference(getString(R.string.pref_scanner_config));
        lPrefScannerConfig.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(PrefsActivity.this, BarcodeTestActivity.class);
						// The scanner_tipo values follow the change handlers: 0 Obsara, 1 Zxing,
						// 4 BT keyboard, 5 BT SPP. Config buttons pass scanner_mode 1, and
						// switching an option on passes 2.
						intent.putExtra("scanner_tipo", BarcodeScanner.TYPE_OBSARA);
						intent.putExtra("scanner_mode", BarcodeActivity.MODO_CONFIG);
						startActivity(intent);
						return true;
					}
				});

		// This entry is enabled while either Bluetooth flag is checked, set by onScannerBTChanged,
		// and it passes TYPE_BT_KEYBOARD in both cases.
		Preference lPrefScannerBTConfig = findPreference(getString(R.string.pref_scanner_bt_config));
        lPrefScannerBTConfig.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(PrefsActivity.this, BarcodeTestActivity.class);
						intent.putExtra("scanner_tipo", BarcodeScanner.TYPE_BT_KEYBOARD);
						intent.putExtra("scanner_mode", BarcodeActivity.MODO_CONFIG);
						startActivity(intent);
						return true;
					}
				});

		// The PIN entry is never disabled here, so it is available whatever scanner options are
		// set.
		Preference lPrefPinCambiar = findPreference(getString(R.string.pref_pin_cambiar));
        lPrefPinCambiar.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent lIntent = new Intent(PrefsActivity.this, CambiarPinActivity.class);
						startActivity(lIntent);
						return true;
					}
				});
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		// Registered here and removed in onPause, so preference writes made while another activity
		// covers this one are not dispatched, and returning does not rerun the handlers.
		super.onResume();
		// set up a listener whenever a key changes            
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
		// unregister the listener
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals(getString(R.string.pref_scanner_keyboard_type))) {
			onScannerKeyboardTypeChanged(sharedPreferences, key, true);
		}
		if (key.equals(getString(R.string.pref_scanner_zxing))) {
			onScannerZxingChanged(sharedPreferences, key, true);
		}
		if (key.equals(getString(R.string.pref_scanner_obsara))) {
			onScannerObsaraChanged(sharedPreferences, key, true);
		}
		if (key.equals(getString(R.string.pref_scanner_bt_spp))) {
			onScannerBTChanged(sharedPreferences, key, true);
		}
		if (key.equals(getString(R.string.pref_scanner_bt_keyboard))) {
			onScannerBTChanged(sharedPreferences, key, true);
		}
		if (key.equals(getString(R.string.pref_bt_always_active))) {
			onBTAlwaysActiveChanged(sharedPreferences, key, true);
		}
		if (key.equals(getString(R.string.pref_bt_no_prompt))) {
			onBTNoPromptChanged(sharedPreferences, key, true);
		}
	}

	/**
	 * Reads the flag, false when absent, and sets one of two summaries; nothing else depends on
	 * this option.
	 */
	protected void onBTAlwaysActiveChanged(SharedPreferences sharedPreferences, String key, Boolean pMensaje) {
		Preference lPrefBTActive = findPreference(key);
		Boolean lPrefBTActiveValue = sharedPreferences.getBoolean(key, false);
		lPrefBTActive.setSummary(lPrefBTActiveValue ? "Mantener BT siempre activo" : "Apagar BT si no usa");
	}

	/**
	 * Same pattern as the always-active option: the flag, false when absent, only chooses which
	 * summary is shown.
	 */
	protected void onBTNoPromptChanged(SharedPreferences sharedPreferences, String key, Boolean pMensaje) {
		Preference lPrefBTNoPrompt = findPreference(key);
		Boolean lPrefBTNoPromptValue = sharedPreferences.getBoolean(key, false);
		lPrefBTNoPrompt.setSummary(lPrefBTNoPromptValue ? "Encender BT autom\u00e1ticamente" : "Preguntar al encender BT");
	}

	/**
	 * The repeat option follows the Zxing flag. When the flag is checked, a user change (pMensaje
	 * true) first shows the autofocus warning, and both a user change and the onCreate sync then
	 * start the Zxing test.
	 */
	protected void onScannerZxingChanged(SharedPreferences sharedPreferences, String key, Boolean pMensaje) {
		boolean lScannerZxingChecked = sharedPreferences.getBoolean(key, false);

		Preference lPrefScannerZxingRepeat = findPreference(getString(R.string.pref_scanner_zxing_repeat));
		lPrefScannerZxingRepeat.setEnabled(lScannerZxingChecked);

		if (lScannerZxingChecked) {
			if (pMensaje) {
				// The dialog belongs to this activity and is shown before startActivity, so it
				// stays on this screen behind the test activity.
				AlertDialog lDialog = new AlertDialog.Builder(this).create();
				lDialog.setTitle("Scanner");
				lDialog.setMessage("Esta opci\u00f3n s\u00f3lo es v\u00e1lida si la c\u00e1mara tiene autofocus");
				// The listener is empty because an AlertDialog button dismisses the dialog by
				// itself.
				lDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				lDialog.show();
			}
			Intent intent = new Intent(this, BarcodeTestActivity.class);
			intent.putExtra("scanner_mode", BarcodeActivity.MODO_TEST);			
			intent.putExtra("scanner_tipo", BarcodeScanner.TYPE_ZXING);
			startActivity(intent);
		}
	}

	/**
	 * Unset keys read as "3". For example "2" gives the Android keyboard summary and "3" the
	 * numeric one, while any other stored value leaves the existing summary as it is.
	 */
	protected void onScannerKeyboardTypeChanged(SharedPreferences sharedPreferences, String key, Boolean pMensaje) {
		Preference lPrefScannerType = findPreference(key);
		String lScannerKeyboardType = sharedPreferences.getString(key, SCANNER_TYPE_KEYBOARD_COMPACT);

		if (SCANNER_TYPE_KEYBOARD.equals(lScannerKeyboardType)) {
			lPrefScannerType.setSummary("Usar teclado Android");
		}
		if (SCANNER_TYPE_KEYBOARD_COMPACT.equals(lScannerKeyboardType)) {
			lPrefScannerType.setSummary("Usar teclado num\u00e9rico");
		}
	}

	/**
	 * The Bluetooth options are enabled here from Obsara, BT keyboard or BT SPP, as in
	 * onScannerBTChanged.
	 */
	protected void onScannerObsaraChanged(SharedPreferences sharedPreferences, String key, Boolean pMensaje) {
		boolean lScannerObsaraChecked = sharedPreferences.getBoolean(key, false);

		Preference lPrefScannerConfig = findPreference(getString(R.string.pref_scanner_config));
		lPrefScannerConfig.setEnabled(lScannerObsaraChecked);

		boolean lScannerBTKeyboardChecked = sharedPreferences.getBoolean(getString(R.string.pref_scanner_bt_keyboard), false);
		boolean lScannerBTSppChecked = sharedPreferences.getBoolean(getString(R.string.pref_scanner_bt_spp), false);

		Preference lPrefBTActive = findPreference(getString(R.string.pref_bt_always_active));
		lPrefBTActive.setEnabled(lScannerObsaraChecked || lScannerBTKeyboardChecked || lScannerBTSppChecked);

		Preference lPrefBTAuto = findPreference(getString(R.string.pref_bt_no_prompt));
		lPrefBTAuto.setEnabled(lScannerObsaraChecked || lScannerBTKeyboardChecked || lScannerBTSppChecked);

		// Unchecking only changes enabled states and starts nothing.
		if (lScannerObsaraChecked) {
			Intent intent = new Intent(this, BarcodeTestActivity.class);
			intent.putExtra("scanner_mode", BarcodeActivity.MODO_TEST);			
			intent.putExtra("scanner_tipo", BarcodeScanner.TYPE_OBSARA);
			startActivity(intent);
		}
	}

	/**
	 * The key argument is not used; both Bluetooth flags are read. For example, keyboard true and
	 * SPP false enables the BT config entry and both Bluetooth options, and starts one test. With
	 * both true, two tests start, keyboard first, so the SPP test ends up on top.
	 */
	protected void onScannerBTChanged(SharedPreferences sharedPreferences, String key, Boolean pMensaje) {
		boolean lScannerBTKeyboardChecked = sharedPreferences.getBoolean(getString(R.string.pref_scanner_bt_keyboard), false);
		boolean lScannerBTSppChecked = sharedPreferences.getBoolean(getString(R.string.pref_scanner_bt_spp), false);

		Preference lPrefScannerBTConfig = findPreference(getString(R.string.pref_scanner_bt_config));
		lPrefScannerBTConfig.setEnabled(lScannerBTKeyboardChecked || lScannerBTSppChecked);

		// The enabled rule for the two Bluetooth options is the same OR of three flags as in
		// onScannerObsaraChanged, so whichever handler runs last gives the same result.
		boolean lScannerObsaraChecked = sharedPreferences.getBoolean(getString(R.string.pref_scanner_obsara), false);

		Preference lPrefBTActive = findPreference(getString(R.string.pref_bt_always_active));
		lPrefBTActive.setEnabled(lScannerBTKeyboardChecked || lScannerObsaraChecked || lScannerBTSppChecked);

		Preference lPrefBTAuto = findPreference(getString(R.string.pref_bt_no_prompt));
		lPrefBTAuto.setEnabled(lScannerBTKeyboardChecked || lScannerObsaraChecked || lScannerBTSppChecked);

		if (lScannerBTKeyboardChecked) {
			Intent intent = new Intent(this, BarcodeTestActivity.class);
			intent.putExtra("scanner_mode", BarcodeActivity.MODO_TEST);			
			intent.putExtra("scanner_tipo", BarcodeScanner.TYPE_BT_KEYBOARD);
			startActivity(intent);
		}
		if (lScannerBTSppChecked) {
			Intent intent = new Intent(this, BarcodeTestActivity.class);
			intent.putExtra("scanner_mode", BarcodeActivity.MODO_TEST);			
			intent.putExtra("scanner_tipo", BarcodeScanner.TYPE_BT_SPP);
			startActivity(intent);
		}
	}
}
