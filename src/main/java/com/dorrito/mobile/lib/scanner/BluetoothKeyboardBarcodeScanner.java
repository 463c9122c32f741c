/*
 * Turns keystrokes from a Bluetooth scanner working as a keyboard into codes. dispatchKeyEvent
 * buffers digits, letters and spaces on key release, and on Enter hands the buffer to the activity
 * through onDataRead. Connection methods do nothing and isConectado always returns false.
 * configurar opens the system Bluetooth settings under request code ACTION_CONFIGURE.
 */
package com.dorrito.mobile.lib.scanner;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;

import java.util.Locale;

public class BluetoothKeyboardBarcodeScanner extends BluetoothBarcodeScanner {

	/**
	 * Characters collected since the last Enter; emptied after each delivery.
	 */
	protected String mLectura = "";

	public BluetoothKeyboardBarcodeScanner(BarcodeActivity pActivity, Bundle pData) throws Resources.NotFoundException, Exception {
		super(pActivity, pData);
	}

	@Override
	public void conectar() {
	}

	@Override
	public boolean isConectado() {
		return false;
	}

	@Override
	public void desconectar() {
	}

	@Override
	public boolean esConfigurable() {
		return false;
	}

	@Override
	public void configurar() {
		Intent lIntent = new Intent();
		lIntent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
		// The settings screen is opened even though esConfigurable returns false; its result comes
		// back to the activity under ACTION_CONFIGURE.
		mActivity.startActivityForResult(lIntent, ACTION_CONFIGURE);
	}

	@Override
	public boolean esManual() {
		return false;
	}

	@Override
	public void leerCodigo() {
	}

	@Override
	public String getCodigoFromIntent(Intent data) {
		return null;
	}

	@Override
	public String getDriver() {
		return null;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent pEvent) {
		// Handled keys return true for both press and release, but only the release changes the
		// buffer; any other key returns false.
		boolean lEvento = false;
		int lKeyCode = pEvent.getKeyCode();
		int lKeyAction = pEvent.getAction();
		if (lKeyCode == KeyEvent.KEYCODE_ENTER) {
			if (lKeyAction == KeyEvent.ACTION_UP) {
				// Delivery and reset happen on Enter release. Example: releases of 1, 2, a, then
				// Enter deliver "12A" and leave the buffer empty.
				mActivity.onDataRead(this, mLectura);
				mLectura = "";
			}
			lEvento = true;
		}
		else if (lKeyCode >= KeyEvent.KEYCODE_0 && lKeyCode <= KeyEvent.KEYCODE_9) {
			// Digits are appended as the event's Unicode character.
			if (lKeyAction == KeyEvent.ACTION_UP) {
				mLectura = mLectura + (char) pEvent.getUnicodeChar();
			}
			lEvento = true;
		}
		else if (lKeyCode >= KeyEvent.KEYCODE_A && lKeyCode <= KeyEvent.KEYCODE_Z) {
			// Letters are upper-cased with Locale.ROOT, so the result does not depend on the
			// device's locale.
			if (lKeyAction == KeyEvent.ACTION_UP) {
				mLectura = mLectura + String.valueOf((char)pEvent.getUnicodeChar()).toUpperCase(Locale.ROOT);
			}
			lEvento = true;
		}
		else if (lKeyCode >= KeyEvent.KEYCODE_SPACE && lKeyCode <= KeyEvent.KEYCODE_SPACE) {
			// The range's bounds are equal, so this branch matches only KEYCODE_SPACE.
			if (lKeyAction == KeyEvent.ACTION_UP) {
				mLectura = mLectura + " ";
			}
			lEvento = true;
		}
		return lEvento;
	}

	@Override
	public int getDeviceClass() {
		return 0;
	}

}
