/*
 * Manual reader that always reports itself connected and gets each code by starting
 * CompactKeyboardActivity under ACTION_KEYBOARD_READ. getCodigoFromIntent then takes the typed
 * text from that activity's result. conectar and reconectar report state 2 to the activity, and
 * desconectar reports state 0.
 */
package com.dorrito.mobile.lib.scanner;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.dorrito.mobile.lib.Util;

public class CompactKeyboardBarcodeScanner extends BarcodeScanner {

	public CompactKeyboardBarcodeScanner(BarcodeActivity pActivity, Bundle pData) {
        super(pActivity, pData);
	}

	@Override
	public void cerrar() {
	}

	@Override
	public void conectar() {
		mActivity.onConnectionStateChanged(2);
	}

	@Override
	public boolean isConectado() {
		// Returns true even after desconectar has reported state 0.
		return true;
	}

	@Override
	public void reconectar(Intent pData) {
		mActivity.onConnectionStateChanged(2);
	}

	@Override
	public void desconectar() {
		mActivity.onConnectionStateChanged(0);
	}

	@Override
	public boolean esConfigurable() {
		return false;
	}

	@Override
	public void configurar() {
	}

	@Override
	public boolean esManual() {
		return true;
	}

	@Override
	public void leerCodigo() {
		Intent intent = new Intent(mActivity, CompactKeyboardActivity.class);
		mActivity.startActivityForResult(intent, ACTION_KEYBOARD_READ);
	}

	@Override
	public String getCodigoFromIntent(Intent pData) {
		// Returns null for data that Util.isNotEmpty rejects; otherwise returns the EXTRA_RESULT
		// string, or null if that extra is absent.
		return (Util.isNotEmpty(pData))?pData.getStringExtra(CompactKeyboardActivity.EXTRA_RESULT):null;
	}

	@Override
	public void refreshView(View pView, int pState) {
	}

	@Override
	public String getDriver() {
		return null;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent pEvent) {
		// Consumes no key events; codes come only through the keypad activity's result.
		return false;
	}

}
