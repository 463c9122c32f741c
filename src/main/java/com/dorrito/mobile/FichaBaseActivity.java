/*
 * Base screen for placing phone calls and recording how each one ends. llamarTelefono creates the
 * call record in the static mLlamada, reports the start to the subclass and fires the dial intent.
 * phoneStateListener watches the phone state: going off-hook arms it, and the next matching idle
 * closes the record through mApplication.llamadaFin. If this screen is still in front,
 * haContactado then asks whether the recipient was reached. Subclasses supply the storage of start
 * and end actions and the follow-up for each answer, and mLlamada and mTelefonos survive
 * recreation through the instance-state bundle.
 */
package com.dorrito.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.dorrito.mobile.lib.Fecha;
import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.Util;
import com.dorrito.mobile.lib.log.Logs;
import com.dorrito.mobile.lib.scanner.BarcodeActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class FichaBaseActivity extends BarcodeActivity {
	public static final String SAVE_LLAMADA = "llamada";
	public static final String SAVE_TELEFONOS = "telefonos";

	/**
	 * Phone numbers for the current record; llamadasPendientes uses them to decide whether a "No"
	 * answer redials through llamar().
	 */
	ArrayList<String> mTelefonos;

	/**
	 * Static, so one call record is shared by every instance of every subclass; llamarTelefono
	 * writes it and the listener reads it.
	 */
	protected static Record mLlamada;

	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		// Only an idle that follows an off-hook with a call record closes the call, so the idle
		// reported while no call is in progress is ignored.
		private boolean mLlamadaActiva;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					if (mLlamadaActiva && Util.isNotEmpty(mLlamada)) {
						String lLlamadaTelefono = mLlamada.getAsString("telefono");
						// The end is handled when no number is reported or the reported number
						// matches the stored one; otherwise the flag stays set for a later IDLE.
						if (incomingNumber == null || incomingNumber.isEmpty() || PhoneNumberUtils.compare(incomingNumber, lLlamadaTelefono)) {
							try {
								// One Fecha supplies both the end time given to llamadaFin and the
								// timestamp string, so both carry the same instant;
								// llamada_segundos is read only after llamadaFin has run.
								Fecha lHora = new Fecha();
								mApplication.llamadaFin(mLlamada, lHora);
								int lLlamadaSegundos = mLlamada.getAsInteger("llamada_segundos");
								// Identity check against the application's current activity
								// decides between asking the user here and recording the end
								// silently as not contacted.
								if (mApplication.mActivityActual == FichaBaseActivity.this) {
									// La llamada ha sido en esta actividad/pantalla
									haContactado(FichaBaseActivity.this, lHora.getDateYYYY_MM_SSHH_NN_SS(), lLlamadaTelefono, lLlamadaSegundos, 0);
								} else {
									// La llamada se pulsó desde otra actividad
									insertaAccionLlamadaFin(lHora.getDateYYYY_MM_SSHH_NN_SS(), lLlamadaTelefono, lLlamadaSegundos, false, 0);
									Toast.makeText(FichaBaseActivity.this, "tostadita", Toast.LENGTH_LONG).show();
								}
							} catch (Throwable iEx) {
								Logs.add(Logs.ERROR, "FichaBaseActivity.listener.onCallStateChanged", null, iEx);
							} finally {
								// Cleared even when recording fails, so a later idle does not
								// close the same call twice.
								mLlamadaActiva = false;
							}
						}
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					// The flag is set on OFFHOOK whenever a call record exists.
					mLlamadaActiva = Util.isNotEmpty(mLlamada);
					break;
				default:
					break;
			}
		}
	};

	protected abstract int getId();
	protected abstract void llamar();
	public abstract void insertaAccionLlamadaInicio(String pHoraInicio, String pTelefono);
	public abstract void insertaAccionLlamadaFin(String pHora, String pTelefono, int pLlamadaSegundos, boolean pContactado, int pConversacionSegundos);
	protected abstract void procesaAccion(String pHora, Record pOpcion) throws Throwable;
	protected abstract void haContactadoSi(Context pContext, String pHora, String pTelefono) throws Throwable;
	protected abstract void haContactadoNo(Context pContext, String pHora, String pTelefono) throws Throwable;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Sets the class loader so custom Parcelables such as Record can be unmarshalled from the
		// bundle.
		if (Util.isNotEmpty(savedInstanceState))
			savedInstanceState.setClassLoader(getClass().getClassLoader());
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstance){
		super.onSaveInstanceState(savedInstance);
		try{
			if (Util.isNotEmpty(savedInstance))
				savedInstance.setClassLoader(getClass().getClassLoader());
			// Record must be Parcelable for this call; a null mLlamada or mTelefonos is stored as
			// null and comes back as null.
			savedInstance.putParcelable(SAVE_LLAMADA, mLlamada);
			savedInstance.putStringArrayList(SAVE_TELEFONOS, mTelefonos);
		}catch(Throwable iEx){
			Logs.add(Logs.ERROR, "BuscarEntregarActivity.onSaveInstanceState", null, iEx);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstance){
		super.onRestoreInstanceState(savedInstance);
		try{
			mLlamada = savedInstance.getParcelable(SAVE_LLAMADA);
			mTelefonos = savedInstance.getStringArrayList(SAVE_TELEFONOS);
		}catch(Throwable iEx){
			Logs.add(Logs.ERROR, "BuscarEntregarActivity.onRestoreInstanceState", null, iEx);
		}
	}

	protected void llamadaRegistrar() {
	}

	/**
	 * Shows a non-cancelable list built from the menu options for pMenuOpciones, so one must be
	 * picked. The titles come from the same list, so the tapped index selects the matching Record,
	 * which procesaAccion receives with the current time. Errors from procesaAccion are only
	 * logged.
	 */
	protected void haContactadoMenu(Context pContext, int pMenuOpciones) throws Throwable {
		List<Record> lOpciones = mApplication.getMenuOpciones(pMenuOpciones);
		String[] lOpcionesTitulos = mApplication.getMenuOpcionesTitulos(lOpciones);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(pContext);
		builder.setCancelable(false);
		builder.setTitle("¿Que quieres hacer?");
		builder.setItems(lOpcionesTitulos, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					Record lOpcion = lOpciones.get(which);
					Fecha lHora = new Fecha();
					procesaAccion(lHora.getDateYYYY_MM_SSHH_NN_SS(), lOpcion);
				} catch (Throwable iEx) {
					Logs.add(Logs.ERROR, "FichaBaseActivity.haContactadoMenu.OnClick", null, iEx);
				}
			}
		});
		builder.create().show();
	}

	/**
	 * A call shorter than the session minimum is recorded as not contacted without asking; with
	 * mLlamadaMinimo 10 and 4 seconds, haContactadoNo runs at once. A minimum of -1 turns the
	 * check off, so every call gets the Si/No dialog.
	 */
	protected void haContactado(final Context pContext, final String pHora, final String pTelefono, final int pLlamadaSegundos, final int pConversacionSegundos) {
		if ((mApplication.mSesion.mLlamadaMinimo > -1) && (pLlamadaSegundos < mApplication.mSesion.mLlamadaMinimo)) {
			// Tells a failed insert apart from a failure in the follow-up, so only a failed insert
			// is retried.
			boolean lInsertado = false;
			try {
				insertaAccionLlamadaFin(pHora, pTelefono, pLlamadaSegundos, false, pConversacionSegundos);
				lInsertado = true;
				haContactadoNo(pContext, pHora, pTelefono);
			} catch (Throwable  iEx) {
				// If recording the end throws, it is recorded again with zero conversation seconds.
				if (!lInsertado)
					insertaAccionLlamadaFin(pHora, pTelefono, pLlamadaSegundos, false, 0);
				Logs.add(Logs.ERROR, "EntregaBaseActivity.haContactado", null, iEx);
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Contactar con destinatario");
			builder.setMessage("¿Has contactado con el destinatario?");
			
			builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					// Same retry rule as the short-call path: the end is stored again with zero
					// conversation seconds only if the first insert threw.
					boolean lInsertado = false;
					try {
						insertaAccionLlamadaFin(pHora, pTelefono, pLlamadaSegundos, true, pConversacionSegundos);
						lInsertado = true;
						haContactadoSi(pContext, pHora, pTelefono);
					} catch (Throwable iEx) {
						Logs.add(Logs.ERROR, "EntregaBaseActivity.haContactadoOpciones", null, iEx);
						if (!lInsertado)
							insertaAccionLlamadaFin(pHora, pTelefono, pLlamadaSegundos, true, 0);
					}
				}
			});
			
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
					boolean lInsertado = false;
					try {
						insertaAccionLlamadaFin(pHora, pTelefono, pLlamadaSegundos, false, pConversacionSegundos);
						lInsertado = true;
						// While other numbers are still pending, "No" starts the next call instead
						// of running haContactadoNo.
						List<String> lPendientes = mApplication.llamadasPendientes(mTelefonos);
						if (lPendientes.size() > 0) {
							llamar();
							}
						else{
							haContactadoNo(pContext, pHora, pTelefono);
						}
					} catch (Throwable iEx) {
						if (!lInsertado)
							insertaAccionLlamadaFin(pHora, pTelefono, pLlamadaSegundos, false, 0);
						Logs.add(Logs.ERROR, "EntregaBaseActivity.haContactadoOpciones", null, iEx);
					}
				}
			});
			
			// Non-cancelable, so the dialog cannot be dismissed without choosing Si or No.
			builder.setCancelable(false);
			builder.create().show();
		}
	}
	
	/**
	 * Records the start, then dials. Without direct dialling the URI is the extension, a comma
	 * pause, the number and "#"; extension 123 and number 555000 give "tel:123,555000#".
	 */
	public void llamarTelefono(String pTelefono) {
		try {
			Fecha lHoraInicio = new Fecha();
			// mLlamada is set before the dial intent starts, so the listener sees a record when
			// the phone goes off-hook.
			mLlamada = mApplication.llamadaInicio(lHoraInicio, pTelefono);
			insertaAccionLlamadaInicio(lHoraInicio.getDateYYYY_MM_SSHH_NN_SS(), pTelefono);
			String lUrl = "tel:" +
						  ((mApplication.mSesion.mTelefonoDirecto) ? pTelefono : mApplication.mSesion.mTelefonoExtension + "," + pTelefono + "#");
			Intent lIntent = new Intent(Intent.ACTION_CALL, Uri.parse(lUrl));
			lIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(lIntent, RouteApplication.ACTIVITY_LLAMAR);
		} catch (Throwable iEx) {
			Logs.add(Logs.ERROR, "FichaBaseActivity.llamar", "error al realizar llamada", iEx);
		}
	}
}
