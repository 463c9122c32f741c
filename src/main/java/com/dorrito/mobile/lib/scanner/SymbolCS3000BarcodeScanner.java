/*
 * Describes one model of Bluetooth scanner on top of BluetoothBarcodeScanner, supplying the device
 * class it is matched by and marking it as configurable and not manual. Its read, connect, close
 * and intent hooks do nothing or return null, and isConectado returns true.
 */
package com.dorrito.mobile.lib.scanner;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;

public class SymbolCS3000BarcodeScanner extends BluetoothBarcodeScanner {
	
	/**
	 * Returned by getDeviceClass; the field is static but not final, so a change affects every
	 * instance.
	 */
	protected static int SYMBOL_DEVICE_CLASS = 0x540;

	public SymbolCS3000BarcodeScanner(BarcodeActivity pActivity, Bundle pData) throws Resources.NotFoundException, Exception {
			super(pActivity, pData);
	}

	public int getDeviceClass() {
		return SYMBOL_DEVICE_CLASS;
	}


	public void reconectar(Intent data) {
	}


	public void cerrar() {
	}

	public void leerCodigo() {
	}

	public String getCodigoFromIntent(Intent data) {
		return null;
	}

	@Override
	public boolean esManual() {
		return false;
	}

	@Override
	public boolean esConfigurable() {
		return true;
	}

	@Override
	public boolean isConectado() {
		return true;
	}

	public void conectar() {
	}

	public void desconectar() {
	}

	public String getDriver() {
		return null;
	}

	public void configurar() {
	}

    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return false;
	}
}
