/*
 * Bluetooth SPP reader whose connect, read and key handling do nothing, with isConectado always
 * false. It reports itself as configurable, and configurar opens the system Bluetooth settings
 * under ACTION_CONFIGURE.
 */
package com.dorrito.mobile.lib.scanner;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;

public class BluetoothSppBarcodeScanner extends BluetoothBarcodeScanner {

	public BluetoothSppBarcodeScanner(BarcodeActivity pActivity, Bundle pData) throws Resources.NotFoundException, Exception {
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
		// Returns true, unlike the keyboard variant.
		return true;
	}

	@Override
	public void configurar() {
		Intent lIntent = new Intent();
		lIntent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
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
		// Returns false, so no key event is consumed by this reader.
		return false;
	}

	@Override
	public int getDeviceClass() {
		return 0;
	}

}
