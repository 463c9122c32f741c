/*
 * Base for delivery screens: holds the current delivery record and its fragment, and stores
 * call-start and call-end actions. Each stored action writes an action row and a reference row
 * inside one transaction, optionally with the last known location. Menu actions are mapped to
 * cancel, call or opening the search/deliver screen, whose result is routed to the subclass.
 * Subclasses supply the cancel and result handling.
 */
package com.dorrito.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Parcelable;
import android.widget.ArrayAdapter;

import com.dorrito.mobile.lib.Fecha;
import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.Util;
import com.dorrito.mobile.lib.log.Logs;

public abstract class EntregaBaseActivity extends FichaBaseActivity {
	/**
	 * Must be loaded before any action is stored or the search screen is launched, since both read
	 * referencia, red and fecha from it.
	 */
	Record mEntrega;

   EntregaFichaFragment mFragment;

    @Override
    public void insertaAccionLlamadaFin(String pHora,String pTelefono,int pLlamadaSegundos,boolean haContactado,int pConversacionSegundos) {
        try {
        	// End of call uses code "LF" with llamado true, and asks for location only if the
        	// session holds an accepted location. The data is sent right after the insert, and
        	// errors are only logged.
        	insertaAccion(pHora,"LF",true,haContactado,pTelefono,pLlamadaSegundos,pConversacionSegundos,1,Util.isNotEmpty(mApplication.mSesion.mLocalizacionAceptada));
    		mApplication.enviarDatos();
        } catch (Throwable t) {
            Logs.add(Logs.ERROR,"EntregaActivity.insertaLlamada",null,t);
        }
    }
   
    @Override
    public void insertaAccionLlamadaInicio(String pHora,String pTelefono) {
        try {
        	// Start of call uses "LI" with llamado false, so no seconds are stored, and nothing is
        	// sent afterwards.
        	insertaAccion(pHora,"LI",false,false,pTelefono,0,0,1,Util.isNotEmpty(mApplication.mSesion.mLocalizacionAceptada));
        } catch (Throwable t) {
            Logs.add(Logs.ERROR,"EntregaActivity.insertaLlamada",null,t);
        }    
    }

    public void insertaAccion(String pHora,String pCodigo,boolean pHaLlamado,boolean pHaContactado,String pTelefono,int pLlamadaSegundos,int pConversacionSegundos,int pLocalizacion,boolean pAceptaLocalizacion) throws Throwable {
        SQLiteDatabase lDatabase=null;
        try {
            // Both inserts share one transaction, so either both rows are written or neither is.
            lDatabase=mApplication.getDataset().getWritableDatabase();
			lDatabase.beginTransaction();
            
			Record lAccionEntregaRecord=new Record();
			lAccionEntregaRecord.put("centro",mApplication.mSesion.usuario.centro);
			lAccionEntregaRecord.put("conductor",mApplication.mSesion.usuario.codigo);
			lAccionEntregaRecord.put("hora",pHora);
			lAccionEntregaRecord.put("estado",pCodigo);
			lAccionEntregaRecord.put("llamado",pHaLlamado);
			lAccionEntregaRecord.put("contactado",pHaContactado);
			lAccionEntregaRecord.put("telefono",pTelefono);
			
			// Call durations are stored only when a call was made.
			if (pHaLlamado) {
				lAccionEntregaRecord.put("llamada_segundos",pLlamadaSegundos);
				lAccionEntregaRecord.put("llamada_conversacion_segundos",pConversacionSegundos);
			}
			
			// --- Si hemos solicitado la localización al usuario en la sesión y el sí ha aceptado lo guardamos la localización
			if (pAceptaLocalizacion&&pLocalizacion!=0) {
				Location lLocation=mApplication.getLocationLastKnown();
				if (Util.isNotEmpty(lLocation)) {
					lAccionEntregaRecord.put("latitud",lLocation.getLatitude());
					lAccionEntregaRecord.put("longitud",lLocation.getLongitude());
					lAccionEntregaRecord.put("precision",lLocation.getAccuracy());
					lAccionEntregaRecord.put("localizacion_hora",Fecha.Long2Str(lLocation.getTime()));
					// Provider "gps" is stored as "G"; any other provider is stored as "N".
					lAccionEntregaRecord.put("localizacion_proveedor","gps".equals(lLocation.getProvider())?"G":"N");
				}
			}
			
			mApplication.getDataset().getTablaAccionesEntregas().insert(lDatabase, lAccionEntregaRecord);

			// The child row's link comes from the _id key of the record just inserted.
			long lEntregaId=lAccionEntregaRecord.getAsLong("_id");
			
			Record lAccionEntregaReferenciaRecord=new Record();
			lAccionEntregaReferenciaRecord.put("accion_entrega_id",lEntregaId);
			lAccionEntregaReferenciaRecord.put("referencia",mEntrega.get("referencia"));
			lAccionEntregaReferenciaRecord.put("red",mEntrega.get("red"));
			lAccionEntregaReferenciaRecord.put("fecha",mEntrega.get("fecha"));
			mApplication.getDataset().getTablaAccionesEntregasReferencias().insert(lDatabase, lAccionEntregaReferenciaRecord);
			
			// Marked successful only after both inserts. On an exception, endTransaction rolls
			// back, and the error is logged and rethrown.
			lDatabase.setTransactionSuccessful();
        } catch (Throwable t) {
        	Logs.add(Logs.ERROR,"EntregaActivity.insertaAccion",null,t);
        	throw t;
        } finally {
        	lDatabase.endTransaction();
            mApplication.getDataset().close(lDatabase);
        }
        
        
    }
    
	/**
	 * Launches with request code ACTIVITY_ENTREGA so that onActivityResult forwards the result to
	 * onActivityResultEntrega.
	 */
	public void lanzaPantallaBuscarEntregar(final Record pOpcion) {
		final Intent lIntent=new Intent(getApplicationContext(), BuscarEntregar2Activity.class);
		
		lIntent.putExtra("referencia", mEntrega.getAsString("referencia"));
		lIntent.putExtra("red",mEntrega.getAsInteger("red"));

		if (Util.isNotEmpty(pOpcion)) lIntent.putExtra("accion",(Parcelable)pOpcion);
        startActivityForResult(lIntent,RouteApplication.ACTIVITY_ENTREGA);
	}
    
	@Override
	protected void procesaAccion(String pHora,Record pOpcion) throws Throwable {
		// "CL" and "CR" both cancel, "LD" starts a call, and every other code opens the search
		// screen carrying the option.
		String lAccion=pOpcion.getAsString("accion");
		if (lAccion.equals("CL"))  {
			procesaAccionCancelar();
		} else if (lAccion.equals("CR")) {
			procesaAccionCancelar();
		} else if (lAccion.equals("LD")) {
			llamar();
		} else {
			lanzaPantallaBuscarEntregar(pOpcion);
		}
	}
	
	@Override
    public void llamar() {
        // With no phones, no dialog is shown.
        if (mTelefonos.size() == 0) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        // --- Mensaje con numero de llamadas y ultima hora de llamada
        final int lIntentos=mApplication.llamadasNumeroIntentos(mTelefonos);
        String lLlamadaMensaje="Debes llamar al destinatario";
        if (lIntentos>0) {
        	// Characters 11 to 15 of the last-attempt timestamp are shown as the time of the last
        	// attempt.
        	String lUltimaLlamadaHora=mApplication.llamadasUltimoIntento(mTelefonos).substring(11,16);
        	// One attempt reads "(1 intento, HH:MM)"; for example, 3 attempts reads "(3 intentos,
        	// último HH:MM)".
        	if (lIntentos==1) {
        		lLlamadaMensaje+="\n(1 intento, "+lUltimaLlamadaHora+")";
        	} else {
        		lLlamadaMensaje+="\n("+lIntentos+" intentos, último "+lUltimaLlamadaHora+")";
        	}
        }
        builder.setTitle(lLlamadaMensaje);

        // The adapter wraps mTelefonos itself, so the clicked index maps back to the same list.
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this,android.R.layout.select_dialog_item, mTelefonos);
        
        builder.setAdapter(modeAdapter,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String lTelefono = mTelefonos.get(which);
                llamarTelefono(lTelefono);
                dialog.dismiss();
            }
        });

        final AlertDialog dlgSelect = builder.create();
        dlgSelect.show();
    }

	protected abstract void onActivityResultEntrega(int pRequestCode, int pResultCode,Intent data) throws Throwable;
	
	/*
	 * Procesa la accion cancelar
	 */
	protected abstract void procesaAccionCancelar();
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int pRequestCode, int pResultCode,Intent data) {
		super.onActivityResult(pRequestCode, pResultCode, data);
		switch (pRequestCode) {
		// Only results from the search screen are handled. Exceptions from the subclass are
		// logged.
		case RouteApplication.ACTIVITY_ENTREGA:
			try {
				onActivityResultEntrega(pRequestCode,pResultCode,data);
			} catch (Throwable t) {
				Logs.add(Logs.ERROR,"EntregaActivity.onActivityResult",null,t);
			}
			break;
		}
		
	}
}
