/*
 * Receives push-messaging callbacks. onMessage reads the id, type, send date, sender and text
 * extras, passes them to the application's mensajeProcesar and stamps the session's message
 * timestamp. onRegistered stores the registration id in the session, saves it and pings the server
 * with it, marking the registration on the server according to the reply's Ok flag. onUnregistered
 * clears that mark.
 */
package com.dorrito.mobile;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dorrito.mobile.lib.Fecha;
import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.Util;
import com.dorrito.mobile.lib.log.Logs;
import com.dorrito.mobile.ws.IRouteService;
import com.dorrito.mobile.ws.RouteService;
import com.dorrito.mobile.ws.WebServiceResponse;

public class GCMIntentService extends GCMBaseIntentService {


    public static final String mApiKey = "YOUR_GCM_SENDER_ID";

    /**
     * The base service is built with this sender id.
     */
    public GCMIntentService(){
        super(mApiKey);
    }

    @Override
    protected void onError(Context context, String iErrorId) {
        Logs.add(Logs.ERROR, "GCMIntentService.onError", "Error id: " + iErrorId);
    }

    @Override
    protected void onMessage(Context pContext, Intent pIntent) {
        try {
            RouteApplication lApplication = (RouteApplication)pContext;
            // id and tipo arrive as strings; a missing or non-numeric value makes parseInt throw,
            // and the message is then only logged.
            int lMensajeId = Integer.parseInt(pIntent.getStringExtra(GCMMensaje.EXTRA_ID));
            int lTipo = Integer.parseInt(pIntent.getStringExtra(GCMMensaje.EXTRA_TIPO));
            String lFechaEnvio = pIntent.getStringExtra(GCMMensaje.EXTRA_FECHA_ENVIO);
            // A missing send date falls back to the current time, and a missing sender to
            // "DORRITO".
            if (Util.isEmpty(lFechaEnvio)) {
            	Fecha lFecha = new Fecha();
            	lFechaEnvio = lFecha.getDateYYYY_MM_SSHH_NN_SS();
            }
            String lRemitente = pIntent.getStringExtra(GCMMensaje.EXTRA_REMITENTE);
            if (Util.isEmpty(lRemitente))
            	lRemitente = "DORRITO";
            String lMensaje = pIntent.getStringExtra(GCMMensaje.EXTRA_MENSAJE);
            lApplication.mensajeProcesar(lTipo, lMensajeId, lFechaEnvio, lRemitente, lMensaje);
            // Reached only after mensajeProcesar returns, so a failed message leaves the timestamp
            // unchanged.
            lApplication.mSesion.mServicioMensajesTimestamp = new Fecha().getMillis();
		} catch (Throwable iEx) {
            Logs.add(Logs.ERROR, "GcmIntentService.onMessage", null, iEx);
		}
    }

    @Override
    protected void onRegistered(Context pContext, String regId) {
        this.registroServidor((RouteApplication)pContext, regId);
    }

    @Override
    protected void onUnregistered(Context pContext, String regId) {
        this.desregistroServidor((RouteApplication)pContext, regId);
    }

    private void registroServidor(RouteApplication pApplication, String pRegId) {
        try {
            // An empty registration id is only logged; nothing is stored or sent.
            if (Util.isNotEmpty(pRegId)) {
            	// Saved before the ping, so the key persists even if the server cannot be reached.
            	pApplication.mSesion.setGcmKey(pRegId);
            	pApplication.sesionGuardar();
                final IRouteService lRouteService = RouteService.getInstance(pApplication.mSesion.mWsEndpoint, pApplication.mSesion.mWsHttpConnection, pApplication.mSesion.mWsHttpConnectionBufferSize);
                lRouteService.setTimeout(pApplication.mSesion.mWsTimeout, pApplication.mSesion.mWsLongTimeout);
				// The ping reports device id, user code, current time, registration key, app
				// version, Play Services availability and battery level.
				final Record lPingResponse = lRouteService.ping(pApplication.getIMEI(),
	  					 										pApplication.mSesion.usuario.codigo,
	  					 										new Fecha().getDateYYYY_MM_SSHH_NN_SS(),
	  					 										pApplication.mSesion.getGcmKey(),
	  					 										pApplication.getVersionCode(),
	  					 										GooglePlayServicesUtil.isGooglePlayServicesAvailable(pApplication),
	  					 										pApplication.getBateriaNivel());
                // A null or empty reply leaves the on-server mark as it was.
                if (Util.isNotEmpty(lPingResponse)) {
                	Boolean lOk = WebServiceResponse.getAsBoolean(lPingResponse, "Ok");
		            GCMRegistrar.setRegisteredOnServer(pApplication, lOk);
		            if(lOk){
		            	Logs.add(Logs.DEBUG,"GCMIntentService.registroServidor",pRegId);
	                }else{
	                	Logs.add(Logs.WARNING, "GCMIntentService.registroServidor", "ERROR " + pRegId);
	                }
                 }
            } else {
                Logs.add(Logs.DEBUG,"GCMIntentService.registroServidor","regId vacía");
            }
        } catch (Throwable iEx) {
        	// Any failure, including a network error, is logged at debug level only.
        	Logs.add(Logs.DEBUG,"GCMIntentService.registroServidor",pRegId, iEx);
        }
    }

    private void desregistroServidor(RouteApplication pApplication, String regId) {
        GCMRegistrar.setRegisteredOnServer(pApplication, false);
    }
}
