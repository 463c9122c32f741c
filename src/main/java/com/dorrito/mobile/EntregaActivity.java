/*
 * Shows one delivery record, looked up by network and reference from the launching intent, and
 * passes it to the embedded fragment for display. It also enables the call and map buttons
 * according to that record. The confirm and call clicks first check the arrangement option: a
 * pending or dated arrangement only shows a notice, otherwise confirm opens the search/deliver
 * screen and call opens the phone chooser. A call-log observer, registered in onCreate and
 * unregistered in onDestroy, matches the newest outgoing call against the pending call record and
 * closes it. mEntrega and mTelefonos are filled here and read by the base-class methods.
 */
package com.dorrito.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.dorrito.mobile.lib.Fecha;
import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.Util;
import com.dorrito.mobile.lib.log.Logs;

import java.util.ArrayList;
import java.util.Locale;

public class EntregaActivity extends EntregaBaseActivity {

	/**
	 * Intent extra keys: the caller passes the reference as a String and the network as an int.
	 */
	public static final String EXTRA_REFERENCIA="referencia";
    public static final String EXTRA_RED = "red";

	/**
	 * Bundle key under which mEntrega is saved as a Parcelable and read back on restore.
	 */
	public static final String SAVE_ENTREGA="entrega";
	
	Button btnEnviar;
	ImageButton btnLlamar;
	ImageButton btnMaps;
	/**
	 * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
	 */
	protected EntregaActivityCallLogObserver mEntregaActivityObserver;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Any failure during setup is only logged, so the activity stays open with whatever was
		// set up before the failure.
		try {
			super.onCreate(savedInstanceState);

			// --- Contenido de la vista
			setContentView(R.layout.entrega);
			
			// --- Prohibimos que cambie de orientacion el programa
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	   		// The fragment must be found before configuraSegunDatos runs, because that method
	   		// calls cargar on it.
	   		this.mFragment =(EntregaFichaFragment)this.getSupportFragmentManager().findFragmentById(R.id.entrega_fragment);
    		
			// Buttons must be bound before configuraSegunDatos, which enables or disables them
			// through configuraControles.
			establecerVistas();

			final Bundle lParams = this.getIntent().getExtras();
			// Without extras no record is loaded and configuraSegunDatos is not called from here.
			if (Util.isNotEmpty(lParams)) {
				
				final String lReferencia = lParams.getString(EntregaActivity.EXTRA_REFERENCIA);
                // A missing network extra defaults to 0.
                final int lRed = lParams.getInt(EntregaActivity.EXTRA_RED, 0);

				if (Util.isNotEmpty(lReferencia)) {
					// If the lookup throws, the outer catch skips configuraSegunDatos and the
					// observer registration below.
					this.buscaEntregaPorReferencia(lRed,lReferencia);
				}					
				
				this.configuraSegunDatos();
			}
			
			// --- Observador de llamadas
			mEntregaActivityObserver = new EntregaActivityCallLogObserver(new Handler(),this);
			// notifyForDescendants is true, so changes under any sub-URI of the call log also
			// trigger onChange.
			this.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, mEntregaActivityObserver);		
			
		} catch (Throwable t) {
			Logs.add(Logs.ERROR, "EntregaActivity.onCreate", null, t);
		}

	}
	
	@Override
    public void onSaveInstanceState(final Bundle savedInstance) {
	   	 super.onSaveInstanceState(savedInstance);
	   	 
	   	 try {
	   		// The record goes into the bundle as a Parcelable, so Record must implement
	   		// Parcelable.
	   		savedInstance.putParcelable(EntregaActivity.SAVE_ENTREGA, mEntrega);
	   	 } catch (Throwable t) {
	   		Logs.add(Logs.ERROR, "EntregaActivity.onSaveInstanceState",null,t);
	   	 }
	   }
	   
	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			// Exceptions are ignored, so a failed unregister never interrupts destruction.
			this.getContentResolver().unregisterContentObserver(mEntregaActivityObserver);
		} catch (Throwable t) {
			// --- 
		}
	}

	@Override
	public void onRestoreInstanceState(final Bundle savedInstance) {
    	 super.onRestoreInstanceState(savedInstance);
    	 
    	 try {
    		// The restored record replaces any record loaded in onCreate, then the phone list,
    		// buttons and fragment are rebuilt from it.
    		mEntrega = (Record) savedInstance.getParcelable(EntregaActivity.SAVE_ENTREGA);
     		this.configuraSegunDatos();
     		this.mFragment.cargar(mEntrega);
    	 } catch (final Throwable t) {
    		Logs.add(Logs.ERROR, "EntregaActivity.onRestoreInstanceState",null,t);
    	 }
    }
    
	protected void establecerVistas() {
		btnLlamar=(ImageButton)this.findViewById(R.id.entrega_btn_llamar);
		btnMaps=(ImageButton)this.findViewById(R.id.entrega_btn_maps);
		btnEnviar=(Button)this.findViewById(R.id.entrega_btn_confirmar);
	}
	
	/**
	 * The phone list is rebuilt from scratch, so repeated calls never accumulate duplicate
	 * numbers.
	 */
	protected void configuraSegunDatos() {
		
		// --- Inicializamos la coleccio de telefonos
    	mTelefonos=new ArrayList<String>();
		
    	
        if (Util.isNotEmpty(mEntrega)) {

    		// For "valija" deliveries no phone is collected, so the call button ends up disabled.
    		boolean lValija=mEntrega.getAsBoolean("valija");
    		if (!lValija) {
	    		String lTelefono=mEntrega.getAsString("destinatario_telefono");
	    		// Only numbers of exactly 9 characters are kept; a 12-character number with a
	    		// country prefix is dropped.
	    		if (Util.isNotEmpty(lTelefono)&&lTelefono.length()==9) mTelefonos.add(lTelefono);
	    		
	    		lTelefono=mEntrega.getAsString("destinatario_telefono2");
	    		if (Util.isNotEmpty(lTelefono)&&lTelefono.length()==9) mTelefonos.add(lTelefono);
    		}
         }
		
		this.configuraControles();
		this.mFragment.cargar(mEntrega);
	}
	
	protected void configuraControles() {
		// Maps is enabled only when a record exists and its "cargado" flag is true.
		boolean lCargado=Util.isNotEmpty(mEntrega)&&mEntrega.getAsBoolean("cargado");
		
		btnLlamar.setEnabled(mTelefonos.size()>0);
		btnMaps.setEnabled(lCargado);
	}
	
    public void onEnviarClick(View v) {
    	 // --- Aparece un mensaje con las acciones de la entrega
		final String lConcertarOpcion=mEntrega.getAsString("concertar_opcion");
		int lRetorno=0;
		if("pendiente".equals(lConcertarOpcion)) {
			lRetorno=1;
		}
		
		if("fecha".equals(lConcertarOpcion)) {
			lRetorno=2;
		}
		
		if(lRetorno==1) {
			// Both arranged cases only inform and return, so no screen is launched.
			final AlertDialog lEntregaConcertadaDialog=RouteApplication.getAlertDialog(this, "Entrega concertada", "La entrega est"+"á"+" pendiente de concertar por parte de ATC", null);
			lEntregaConcertadaDialog.show();
			return;
		}	
		if(lRetorno==2) {
			final String lFechaConcertada= mEntrega.getAsString("fecha_concertada");
			final AlertDialog lConertarEntregaDialog=RouteApplication.getAlertDialog(this, "Entrega concertada", "La entrega est"+"á"+" concertada para el "+lFechaConcertada, null);
			lConertarEntregaDialog.show();
			return;
		}
			
			// A non-empty state description asks for confirmation first, showing the state in
			// upper case. "Si" launches the search screen and "No" only closes the dialog. An
			// empty state launches the screen directly.
			String lEstado=mEntrega.getAsString("estado_descripcion");
			if (!Util.isEmpty(lEstado)) {
				AlertDialog.Builder mensaje=new AlertDialog.Builder(this); 

				// --- Creamos el mensaje
				final AlertDialog mensajeDialog=mensaje.create();
				mensajeDialog.setMessage("El envío aparece como "+lEstado.toUpperCase(Locale.getDefault())+ " ¿Continuar?");
				mensajeDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Si", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						// A null option means no "accion" extra is added to the intent.
						lanzaPantallaBuscarEntregar(null);
					}
				});
				mensajeDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
				mensajeDialog.show();
			} else {
				lanzaPantallaBuscarEntregar(null);
			}
    }
    
    /**
     * Opens the database only for the lookup and closes it in finally, even on failure. The
     * exception is logged and rethrown so the caller stops its setup.
     */
    protected void buscaEntregaPorReferencia(int pRed,String pReferencia) throws Throwable {
		SQLiteDatabase lDatabase=null;
		try {
			lDatabase=mApplication.getDataset().getWritableDatabase();
			mEntrega=mApplication.getDataset().getTablaEntregas().SelectByReferencia(lDatabase,pRed, pReferencia);
		} catch (Throwable t) {
			Logs.add(Logs.ERROR,"EntregaActivity.buscarEntregaPorReferencia","red="+Integer.toString(pRed)+" referencia="+pReferencia,t);
			throw t;
		} finally {
			mApplication.getDataset().close(lDatabase);
		}
	}
    
    public void onMapsClick(View view) {
    	String lDomicilio=mEntrega.getAsString("destinatario_domicilio");
    	
    	// A coordinate of 0 is treated as no position, and the map falls back to an address
    	// search.
    	Double lLatitud=mEntrega.getAsDouble("latitud");
    	Double lLongitud=mEntrega.getAsDouble("longitud");
    	
    	String lGeo;
    	
    	// With both coordinates set, the query is "lat,lon(label)". For example, 40.4 and -3.7
    	// with domicile "Calle X 1" give "geo:0,0?q=40.4,-3.7(Calle X 1)".
    	if (lLatitud!=0&&lLongitud!=0) {
    		// --- Si por los campos de latitud y longitud añadenos la posición en el mapa
    		lGeo="geo:0,0?q="+lLatitud.toString()+","+lLongitud.toString()+"("+lDomicilio+")"; 
    		
    	}  else {
    		// --- Si no buscamos por dirección
    		int lTipoEntrega=mEntrega.getAsInteger("tipo_entrega");
	   		// Private recipients are detected by testing the particular-delivery flag bit in
	   		// tipo_entrega.
	   		boolean esTipoParticular=(lTipoEntrega&RouteApplication.OPT_ES_TIPO_ENTREGA_PARTICULAR) != 0;
    		
    		// --- En maps se imprime el nombre de lo que se busca. Para una empresa es mas o menos la razón social y para un particular es su nombre
    		String lDestinatario=mEntrega.getAsString("destinatario");
    		String lPostal=mEntrega.getAsString("destinatario_postal");
    		String lPoblacion=mEntrega.getAsString("destinatario_poblacion");
    		
    		String lPais="ES";

    		// Non-private recipients get their name prepended, for example "Name, Calle X 1, 28001
    		// Town, ES". The country is always "ES".
    		lGeo="geo:0,0?q="+(esTipoParticular?"":(lDestinatario+", "))+lDomicilio+", "+lPostal+" "+lPoblacion+", "+lPais;	
    	} 
    	
        Uri uri = Uri.parse(lGeo);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent); 
    }
    
	@Override
	protected void procesaAccionCancelar() {
		// --- No se hace ninguna acción cuando cancelamos
	}

	@Override
	protected void onActivityResultEntrega(int pRequestCode, int pResultCode,Intent data) throws Throwable {
		// Any result from the search screen closes this activity, whatever the result code.
		finish();
	}

	@Override
	protected void haContactadoSi(Context pContext, String pHora, String pTelefono) throws Throwable {
		// Contact outcomes are both routed to the shared menu handler, each with its own menu id.
		haContactadoMenu(pContext,RouteApplication.MNU_ENTREGA_SI_CONTACTADO);
	}

	@Override
	protected void haContactadoNo(Context pContext, String pHora, String pTelefono) throws Throwable {
		haContactadoMenu(pContext,RouteApplication.MNU_ENTREGA_NO_CONTACTADO);
	}

    /**
     * Uses the same arrangement gating as onEnviarClick but with call-specific messages. Otherwise
     * llamar shows the phone chooser.
     */
    public void onLlamarClick(View view) {
    	// --- Aparece un mensaje con las acciones de la entrega
		final String lConcertarOpcion=mEntrega.getAsString("concertar_opcion");
		int lRetorno=0;
		if("pendiente".equals(lConcertarOpcion)) {
			lRetorno=1;
		}
		
		if("fecha".equals(lConcertarOpcion)) {
			lRetorno=2;
		}
		
		if(lRetorno==1) {
			final AlertDialog lEntregaConcertadaDialog=RouteApplication.getAlertDialog(this, "Entrega concertada", "No puedes llamar al destinatario, la entrega est"+"á"+" pendiente de concertar por parte de ATC", null);
			lEntregaConcertadaDialog.show();
			return;
		}	
		if(lRetorno==2) {
			final String lFechaConcertada= mEntrega.getAsString("fecha_concertada");
			final AlertDialog lConertarEntregaDialog=RouteApplication.getAlertDialog(this, "Entrega concertada", "No puedes llamar al destinatario, la entrega est"+"á"+" concertada para el "+lFechaConcertada, null);
			lConertarEntregaDialog.show();
			return;
		}
		llamar();
    }
    
    @Override
	protected int getId(){
		return RouteApplication.ACTIVITY_ENTREGA;
		
	}
    
    /**
     * The Handler is created in onCreate, so onChange is posted to the main thread.
     */
    class EntregaActivityCallLogObserver extends ContentObserver {
    	private Context mContext;
    	
		public EntregaActivityCallLogObserver(Handler handler, Context pContext) {
			super(handler);
			this.mContext=pContext;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Cursor lCallLogCursor = null;
			 try {
		         lCallLogCursor = EntregaActivity.this.getContentResolver().query( CallLog.Calls.CONTENT_URI, null, null,null, CallLog.Calls.DATE + " DESC");
		         
		         if (lCallLogCursor != null) {
		        	 
		        	 
		        	 if (lCallLogCursor.moveToFirst()) {
		        		 // --- Tomamos la última llamada del registro
		        			int lCallLogTipo = Integer.parseInt(lCallLogCursor.getString(lCallLogCursor.getColumnIndex(CallLog.Calls.TYPE)));
		        			
		        			// --- Si es una llamada saliente sigue el proceso
		        			if (lCallLogTipo==CallLog.Calls.OUTGOING_TYPE) {
		        				String lCallLogNumero = lCallLogCursor.getString(lCallLogCursor.getColumnIndex(CallLog.Calls.NUMBER));
		        				int lCallLogDuracion = lCallLogCursor.getInt(lCallLogCursor.getColumnIndex(CallLog.Calls.DURATION));
		        				
		        				// --- Si hemos pasado la llamada anteriormente
		        				// Another call screen in front (the deliver screen opened from this
		        				// card) closes the call itself.
		        				if (Util.isNotEmpty(mLlamada) && !(mApplication.mActivityActual instanceof FichaBaseActivity && mApplication.mActivityActual != EntregaActivity.this)) {
		        					// --- Comprobamos que sea la misma llamada
		        					String lLlamadaTelefono=mLlamada.getAsString("telefono");
		        					// The call matches when its number equals the pending call's
		        					// phone or the session extension.
		        					if (lCallLogNumero.equals(lLlamadaTelefono)||lCallLogNumero.equals(mApplication.mSesion.mTelefonoExtension)) {
		        						Fecha lHora=new Fecha();

		        						// --- Actualizamos el tiempo de conversación
		        						mLlamada.put("llamada_conversacion_segundos", lCallLogDuracion);
		        						
		        						// --- Atendemos al fin de la llamada
		        		        		mApplication.llamadaFin(mLlamada,lHora);
		        		        		
		    		        			// Read from the same record that was just passed to
		    		        			// llamadaFin.
		    		        			int lLlamadaSegundos=mLlamada.getAsInteger("llamada_segundos");
		    		        			
		        		        		// --- Si estamos en el proceso de consultar por ficha lo contectamos, considerando llamada contactada
		        		        		if (mApplication.mActivityActual instanceof FichaBaseActivity) {
		        		        			// If a FichaBaseActivity is in front, the call is
		        		        			// processed as a contact attempt with ring and talk
		        		        			// seconds. Otherwise an end-of-call action without
		        		        			// contact is stored.
		        		        			haContactado(mContext,lHora.getDateYYYY_MM_SSHH_NN_SS(),lLlamadaTelefono,lLlamadaSegundos,lCallLogDuracion);
		        		        		} else {
		        		        			insertaAccionLlamadaFin(lHora.getDateYYYY_MM_SSHH_NN_SS(),lLlamadaTelefono,lLlamadaSegundos,false,0);
		        		        		}
		        					}
		        				}		        		
		        			}
		        	 } 
		         } 
			 } catch (Throwable t) {
				 Logs.add(Logs.ERROR,"FicheBaseActivity.CallLogObserver.onChange",null,t);
			 } finally {
				 // The cursor is closed in finally, including after a parse or query failure.
				 if (lCallLogCursor != null) lCallLogCursor.close();
			 }
		}
    }
}
