/*
 * Screen where the signed-in driver changes a four-digit PIN. The button handler checks the input
 * locally, including against the PIN held in the session, and only then starts CambiarPinThread.
 * That thread shows a progress dialog, calls mApplication.cambiarPin off the UI thread, then
 * reports the result in an alert. On success it stores the new PIN in the session and saves it.
 * Closing the alert finishes the activity whatever the outcome.
 */
package com.dorrito.mobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dorrito.mobile.lib.Util;

public class CambiarPinActivity extends RouteActivity {

	protected EditText txtOldPin;
	protected EditText txtNewPin1;
	protected EditText txtNewPin2;
	protected Button btnCambiar;
	
	@Override
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cambiar_pin);
		
		establecerVistas();
	}
	
	protected void establecerVistas() {
		this.txtOldPin = (EditText) findViewById(R.id.cambiar_pin_txt_old);
		this.txtNewPin1 = (EditText) findViewById(R.id.cambiar_pin_txt_new1);
		this.txtNewPin2 = (EditText) findViewById(R.id.cambiar_pin_txt_new2);
		this.btnCambiar = (Button) findViewById(R.id.cambiar_pin_btn_cambiar);
		
		this.btnCambiar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only leading and trailing spaces are trimmed, so " 1234 " passes the length
				// check but "12 34" is kept as five characters and fails it.
				String lOldPin = CambiarPinActivity.this.txtOldPin.getText().toString().trim();
				String lNewPin1 = CambiarPinActivity.this.txtNewPin1.getText().toString().trim();
				String lNewPin2 = CambiarPinActivity.this.txtNewPin2.getText().toString().trim();
				
				// Checks run in order and stop at the first failure, which only moves focus to
				// that field; no message is shown. For example, new PINs "1234" and "1243" pass
				// every length check but stop at the equality test, focusing the second new-PIN
				// field.
				if (lOldPin.length() != 4) {
					CambiarPinActivity.this.txtOldPin.requestFocus();
				} else if (lNewPin1.length() != 4) {
					CambiarPinActivity.this.txtNewPin1.requestFocus();
				} else if (lNewPin2.length() != 4) {
					CambiarPinActivity.this.txtNewPin2.requestFocus();
				} else if (!lOldPin.equals(CambiarPinActivity.this.mApplication.mSesion.usuario.pin)) {
					CambiarPinActivity.this.txtOldPin.requestFocus();
				} else if (!lNewPin1.equals(lNewPin2)) {
					CambiarPinActivity.this.txtNewPin2.requestFocus();
				} else {
					CambiarPinThread cambiarPinThread = new CambiarPinThread(CambiarPinActivity.this.mApplication.mSesion.usuario.codigo, lOldPin, lNewPin1);
					cambiarPinThread.start();
				}
			}
		});
	}
	
	/**
	 * Worker thread for a single change request; mOk carries the result from the background call
	 * to the second UI runnable.
	 */
	class CambiarPinThread extends Thread {
		
		private ProgressDialog mDialog;
		private String mConductor;
		private String mOldPin;
		private String mNewPin;
		private Boolean mOk;
		
		public CambiarPinThread(String pConductor, String pOldPin, String pNewPin) {
			this.mConductor = pConductor;
			this.mOldPin = pOldPin;
			this.mNewPin = pNewPin;
		}
		
		@Override
		public void run() {
			// Both runnables are posted from this worker thread, so the UI thread runs them in
			// posting order and the dialog exists before the dismiss step runs.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (Util.isEmpty(CambiarPinThread.this.mDialog)) CambiarPinThread.this.mDialog = new ProgressDialog(CambiarPinActivity.this);
					CambiarPinThread.this.mDialog.setTitle("Cambiando contraseña");
					CambiarPinThread.this.mDialog.setMessage("Espere un momento...");
					
					CambiarPinThread.this.mDialog.show();
				}
			});
			
			// Runs on the worker thread between the two UI posts, so the progress dialog stays up
			// while it blocks.
			this.mOk = CambiarPinActivity.this.mApplication.cambiarPin(this.mConductor, this.mOldPin, this.mNewPin);
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (Util.isNotEmpty(CambiarPinThread.this.mDialog) && CambiarPinThread.this.mDialog.isShowing())
						CambiarPinThread.this.mDialog.dismiss();
					
					final AlertDialog lAlertDialog = new AlertDialog.Builder(CambiarPinActivity.this).create();
					lAlertDialog.setTitle("Cambiar contraseña");
					if (CambiarPinThread.this.mOk) {
						lAlertDialog.setMessage("Contraseña cambiada correctamente");
						// Only the success path updates the session PIN and persists it with
						// sesionGuardar, so the next local old-PIN check compares against the new
						// value.
						CambiarPinActivity.this.mApplication.mSesion.usuario.pin = CambiarPinThread.this.mNewPin;
						CambiarPinActivity.this.mApplication.sesionGuardar();
					} else {
						lAlertDialog.setMessage("Se ha producido un error al cambiar la contraseña");
					}
					lAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Aceptar", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							lAlertDialog.dismiss();
							CambiarPinActivity.this.finish();
						}
					});
					lAlertDialog.show();
				}
			});
			
		}
	}

}
