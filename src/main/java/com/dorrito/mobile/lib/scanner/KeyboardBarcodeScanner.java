/*
 * Lets the user type a barcode by hand in a dialog instead of reading it from a device, and hands
 * the typed text to the owning BarcodeActivity through onDataRead. Connection is simulated:
 * isConectado returns true, conectar and desconectar only report states 2 and 0 to the activity,
 * and the other hooks do nothing.
 */
package com.dorrito.mobile.lib.scanner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.dorrito.mobile.lib.Util;

public class KeyboardBarcodeScanner extends BarcodeScanner {

	public KeyboardBarcodeScanner(BarcodeActivity pActivity, Bundle pData) {
		super(pActivity, pData);
	}

	@Override
	public boolean esManual() {
		return true;
	}
	
	@Override
	public void leerCodigo() {
		AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);  
		final EditText input = new EditText(mActivity);  
		
		alert.setTitle("Introduce código:");	  
		alert.setView(input);  
		
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {  
		public void onClick(DialogInterface dialog, int whichButton) {  
			// Trimming and upper-casing happen before the emptiness check, so typing " abc12 "
			// delivers "ABC12" to the activity.
			String value = input.getText().toString().trim().toUpperCase();
			
			if (Util.isNotEmpty(value)) mActivity.onDataRead(KeyboardBarcodeScanner.this, value);
		}  
		});  
		
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {  
		public void onClick(DialogInterface dialog, int whichButton) {  
			dialog.cancel();  
		}  
		});  
		
		alert.show();
	}

	public void configurar() {
	}

	public void cerrar() {
	}

	public void reconectar(Intent data) {
	}

	@Override
	public boolean esConfigurable() {
		return false;
	}

	@Override
	public void refreshView(View v, int resultCode) {
	}

	@Override
	public String getDriver() {
		return null;
	}

	@Override
	public String getCodigoFromIntent(Intent data) {
		return null;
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
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returns false so key events are not consumed by this scanner.
		return false;
	}

}
