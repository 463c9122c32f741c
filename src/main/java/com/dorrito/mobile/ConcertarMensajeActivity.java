/*
 * Shows a message linked to one delivery. onCreate reads the message data and the delivery key
 * (red, referencia) from the intent extras, loads that delivery from the local database and calls
 * configuraSegunDatos to fill the notice text and the EntregaFichaFragment. The same fields pass
 * through the instance-state bundle on recreation, and restoring them re-runs configuraSegunDatos.
 * Pressing back marks an unread message as read. For address-change notices it first asks whether
 * the delivery can be made today, and insertaAccion then writes an action header and its reference
 * line before calling enviarDatos.
 */
package com.dorrito.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorrito.mobile.lib.Fecha;
import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.Util;
import com.dorrito.mobile.lib.log.Logs;

public class ConcertarMensajeActivity extends RouteActionBarActivity {
	
	/**
	 * Intent extra keys that the launching screen must supply; red and referencia pick the
	 * delivery to load.
	 */
	public final static String EXTRA_MENSAJE_ID = "mensaje_id",
							   EXTRA_RED = "red",
							   EXTRA_REFERENCIA = "referencia",
							   EXTRA_LEIDO = "leido",
							   EXTRA_OPCION = "opcion",
							   EXTRA_INCIDENCIA = "incidencia",
							   EXTRA_AVISO = "aviso",
							   EXTRA_OBSERVACIONES = "observaciones";
	
	/**
	 * Keys for the instance-state bundle; several share string values with the EXTRA keys but are
	 * only used in the saved bundle.
	 */
	public final static String SAVE_MENSAJE_ID = "mensaje_id",
			   				   SAVE_MENSAJE = "mensaje",
			   				   SAVE_LEIDO = "leido",
			   				   SAVE_OPCION = "opcion",
			   				   SAVE_INCIDENCIA = "incidencia",
			   				   SAVE_AVISO = "aviso",
			   				   SAVE_OBSERVACIONES = "observaciones",
							   SAVE_ENTREGA = "entrega";
	
	EntregaFichaFragment mFragment;
	protected Record mEntrega;
	TextView txtAviso;
	protected int mMensajeId;
	/**
	 * Stays false only if it is never set; onCreate reads it from the extras with a default of
	 * true.
	 */
	protected boolean mLeido = false;
	protected String mOpcion,
					 mIncidencia,
					 mAviso, 
					 mObservaciones;
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.concertar_mensaje);
		
		// Establecer Vistas
		establecerVistas();
		
		// Cargar parámetros
		mFragment = (EntregaFichaFragment) getSupportFragmentManager().findFragmentById(R.id.concertar_mensaje_fragment);
		Bundle lParams = this.getIntent().getExtras();
		if (Util.isNotEmpty(lParams)) {
			mMensajeId = lParams.getInt(EXTRA_MENSAJE_ID);
			// A missing leido extra counts as already read, so back then just closes the screen.
			mLeido = lParams.getBoolean(EXTRA_LEIDO, true);
			mOpcion = lParams.getString(EXTRA_OPCION);
			mAviso = lParams.getString(EXTRA_AVISO);
			mObservaciones = lParams.getString(EXTRA_OBSERVACIONES);
			
			int lRed = lParams.getInt(EXTRA_RED, 0);
			String lReferencia = lParams.getString(EXTRA_REFERENCIA);
			mIncidencia = lParams.getString(EXTRA_INCIDENCIA);
			
			SQLiteDatabase lDatabase = null;
			
			try {
				lDatabase = this.mApplication.getDataset().getWritableDatabase();
				// configuraSegunDatos runs inside the try so the view is set up before the
				// database is closed in finally.
				mEntrega = this.mApplication.getDataset().getTablaEntregas().SelectByReferencia(lDatabase, lRed, lReferencia);
				
				// Configura según los datos
				configuraSegunDatos();
				
			} finally {
				this.mApplication.getDataset().close(lDatabase);
			}
			
			// When no delivery matches, configuraSegunDatos has already set the "not loaded" text,
			// but the screen still closes here.
			if (Util.isEmpty(mEntrega)) {
				finish();
			}
			
		} else {
			Logs.add(Logs.ERROR, "ConcertarMensajeActivity.onCreate", "no hay parámetros para crear la pantalla");
			finish();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstance) {
		super.onSaveInstanceState(savedInstance);
		
		try {
			// The bundle gets the activity's class loader so the parcelled Record can be rebuilt
			// from it.
			if (Util.isNotEmpty(savedInstance)) savedInstance.setClassLoader(this.getClass().getClassLoader());
			
			savedInstance.putInt(SAVE_MENSAJE_ID, mMensajeId);
			savedInstance.putParcelable(SAVE_ENTREGA, mEntrega);
			savedInstance.putString(SAVE_AVISO, mAviso);
			savedInstance.putString(SAVE_OBSERVACIONES, mObservaciones);
			savedInstance.putString(SAVE_OPCION, mOpcion);
			savedInstance.putString(SAVE_INCIDENCIA, mIncidencia);
		} catch (Throwable e) {
			Logs.add(Logs.ERROR, "ConcertarMensajeActivity.onSaveInstanceState", null, e);
		}
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstance) {
		super.onRestoreInstanceState(savedInstance);
		
		try {
			// Restores the values stored by onSaveInstanceState and re-applies them to the views,
			// since the delivery is taken from the bundle here rather than queried again.
			mMensajeId = savedInstance.getInt(SAVE_MENSAJE_ID);
			mEntrega = (Record) savedInstance.getParcelable(SAVE_ENTREGA);
			mAviso = savedInstance.getString(SAVE_AVISO);
			mObservaciones = savedInstance.getString(SAVE_OBSERVACIONES);
			mOpcion = savedInstance.getString(SAVE_OPCION);
			mIncidencia = savedInstance.getString(SAVE_INCIDENCIA);
			
			// Configura según los datos
			configuraSegunDatos();
		} catch (Throwable e) {
			Logs.add(Logs.ERROR, "ConcertarMensajeActivity.onRestoreInstanceState", null, e);
		}
	}
	
	/**
	 * The notice text is shown only when the option is "direccion" and is hidden otherwise. With
	 * no delivery loaded, the text reports that instead and the fragment's view is made invisible.
	 */
	public void configuraSegunDatos() {
		if (Util.isNotEmpty(mEntrega)) {
			// Carga campos del aviso
			if ("direccion".equals(this.mOpcion)) {
				this.txtAviso.setText(this.mAviso);
			} else {
				this.txtAviso.setVisibility(View.GONE);
			}
			
			// Carga la vista del envío
			mFragment.cargar(mEntrega);
			
		} else {
			this.txtAviso.setText("El envío indicado no está cargado en tu terminal");
			mFragment.getView().setVisibility(View.INVISIBLE);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void establecerVistas() {
		this.txtAviso = (TextView) findViewById(R.id.concertar_mensaje_txt_aviso);
	}
	
	@Override
	public void onBackPressed() {
		// An already-read message closes at once and records nothing.
		if (mLeido) {
			finish();
		} else {
			// The message is marked as read with the current time before the dialog appears, so
			// this happens even if the user dismisses the dialog without answering.
			mApplication.leerMensaje(mMensajeId, new Fecha().getDateYYYY_MM_SSHH_NN_SS());
			
			// Con un aviso de cambio de dirección se pregunta por la entrega
			if ("direccion".equals(this.mOpcion) && Util.isNotEmpty(this.mEntrega)) {
				// Preguntar si realizo la entrega
				final AlertDialog lCancelarDialog = new AlertDialog.Builder(this).create();
				lCancelarDialog.setTitle("Cambio de dirección de entrega");
				lCancelarDialog.setMessage("¿Puedes realizar hoy esta entrega?");
				// Both answers record action "CD" with the current incidence, differing only in
				// the resolved value: "Si" passes 2 and "No" passes 0. Each then closes the screen
				// even if the insert failed, since errors are only logged.
				lCancelarDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Si", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Insertar acción según confirmación
						try {
							insertaAccion("CD",
									mIncidencia,
									2, 
									Util.isNotEmpty(mApplication.mSesion.mLocalizacionAceptada), 0);
						} catch (Throwable e) {
							Logs.add(Logs.ERROR, "ConcertarMensajeActivity.onBackPressed", null, e);
						}
						
						// Se cierra la pantalla
						finish();
					}
				});
				lCancelarDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Insertar acción según confirmación
						try {
							insertaAccion("CD",
									mIncidencia,
									0, 
									Util.isNotEmpty(mApplication.mSesion.mLocalizacionAceptada), 0);
						} catch (Throwable e) {
							Logs.add(Logs.ERROR, "ConcertarMensajeActivity.onBackPressed", null, e);
						}
						
						// Se cierra la pantalla
						finish();
					}
				});					
				lCancelarDialog.show();
			} else {
				finish();
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void insertaAccion(String pCodigo, String pIncidencia, int pResuelto, boolean pAceptaLocalizacion, int pLocalizacion) throws Throwable {
		
		SQLiteDatabase lDatabase = null;
		
		try {
			lDatabase = mApplication.getDataset().getWritableDatabase();
			
		    Record lAccionEntregaRecord = new Record();
		    
		    lAccionEntregaRecord.put("centro", mApplication.mSesion.usuario.centro);
		    lAccionEntregaRecord.put("conductor", mApplication.mSesion.usuario.codigo);
		    lAccionEntregaRecord.put("hora", RouteApplication.getFechaHora());
		    lAccionEntregaRecord.put("estado", pCodigo);
		    // The stored resuelto flag is true only when pResuelto equals
		    // RouteApplication.OPT_HA_RESUELTO_SI.
		    lAccionEntregaRecord.put("resuelto", (pResuelto == RouteApplication.OPT_HA_RESUELTO_SI));
		    
		    // Coordinates are attached only when location is accepted and pLocalizacion is
		    // non-zero. With no last known fix, the header is still written without them.
		    if (pAceptaLocalizacion && (pLocalizacion != 0)) {
		    	Location lLocation = this.mApplication.getLocationLastKnown();
		    	if (Util.isNotEmpty(lLocation)) {
		    		lAccionEntregaRecord.put("latitud", lLocation.getLatitude());
		    		lAccionEntregaRecord.put("longitud", lLocation.getLongitude());
		    		lAccionEntregaRecord.put("precision", lLocation.getAccuracy());
		    		lAccionEntregaRecord.put("localizacion_hora", Fecha.Long2Str(lLocation.getTime()));
		    		// The provider is stored as "G" for the GPS provider and "N" for any other.
		    		lAccionEntregaRecord.put("localizacion_proveedor", (LocationManager.GPS_PROVIDER.equals(lLocation.getProvider()) ? "G" : "N"));
		    	}
		    }
		    
		    mApplication.getDataset().getTablaAccionesEntregas().insert(lDatabase, lAccionEntregaRecord);
		    // The new id is read back from the header record after insert. A value of -1 throws
		    // before any reference line is written.
		    long lEntregaId = lAccionEntregaRecord.getAsLong("_id");
		    
		    if (lEntregaId == -1) {
		    	throw new Exception("ERROR AL INSERTAR REGISTRO DE CABECERA");
		    } else {
		    	//Datos de incidencia
		    	Record lAccionEntregaReferenciaRecord = new Record();
		    	
		    	// The line links to the header by its id and copies the delivery's red, referencia
		    	// and fecha, so mEntrega must be loaded.
		    	lAccionEntregaReferenciaRecord.put("accion_entrega_id", lEntregaId);
		    	lAccionEntregaReferenciaRecord.put("red", mEntrega.get("red"));
		    	lAccionEntregaReferenciaRecord.put("referencia", mEntrega.get("referencia"));
		    	lAccionEntregaReferenciaRecord.put("fecha", mEntrega.get("fecha"));
		    	lAccionEntregaReferenciaRecord.put("incidencia", pIncidencia);
		    	
			    if (mApplication.getDataset().getTablaAccionesEntregasReferencias().insert(lDatabase, lAccionEntregaReferenciaRecord) == -1) {
			    	throw new Exception("ERROR AL INSERTAR REGISTRO DE LINEA");
			    }
		    }
	    	// Enviar datos
	    	mApplication.enviarDatos();

		} catch (Throwable e) {
			Logs.add(Logs.ERROR, "ConcertarMensajeActivity.insertaAccion", null, e);
			// The error is logged here and then rethrown, so callers see the failure, and finally
			// still closes the database.
			throw e;
		} finally {
			mApplication.getDataset().close(lDatabase);
		}
	}
}
