/*
 * Reads barcodes by starting the external ZXing scan activity with an intent and later pulling the
 * decoded text from the result intent. Connection is simulated: conectar and reconectar report
 * state 2 and desconectar state 0 to the activity, and isConectado returns true.
 */
package com.dorrito.mobile.lib.scanner;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class ZXingBarcodeScanner extends BarcodeScanner {
	
	public ZXingBarcodeScanner(BarcodeActivity pActivity, Bundle pData) {
		super(pActivity, pData);
	}

	@Override
	public boolean esManual() {
		return true;
	}

	@Override
	public void leerCodigo() {
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		// The scan result comes back to the activity's result callback under request code
		// ACTION_ZXING_READ.
		mActivity.startActivityForResult(intent, ACTION_ZXING_READ);	
	}

	@Override
	public String getCodigoFromIntent(Intent data) {
		// Yields null when the SCAN_RESULT extra is absent; data itself must not be null or this
		// call throws.
		String codigo = data.getStringExtra("SCAN_RESULT");
		return codigo;
	}

	@Override
	public void configurar() {
	}

	@Override
	public void cerrar() {
	}

	@Override
	public void reconectar(Intent data) {
		// Reports the same state as conectar, since there is no link to restore.
		mActivity.onConnectionStateChanged(2);
	}

	@Override
	public boolean esConfigurable() {
		return false;
	}

	@Override
	public void refreshView(View pView,int pState) {
	}

	@Override
	public boolean isConectado() {
		return true;
	}

	@Override
	public void conectar() {
		mActivity.onConnectionStateChanged(2);
	}

	@Override
	public void desconectar() {
		mActivity.onConnectionStateChanged(0);
	}

	@Override
	public String getDriver() {
		// Matches the package prefix of the scan intent action used in leerCodigo.
		return "com.google.zxing.client.android";
	}

    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return false;
	}

}
