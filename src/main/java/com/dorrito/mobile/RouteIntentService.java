/*
 * Runs the app's background exchanges with the route server on the IntentService worker thread,
 * one intent at a time. Each call builds the web-service client from the session's endpoint and
 * timeouts, then takes one of three paths by the intent's extras: close-session, send-now, or the
 * periodic pass. In the periodic pass each task runs only when its own interval has passed since
 * its timestamp in the session. The send, message, location and ping tasks set their timestamp
 * even when they fail, some replace their interval with the server's "Siguiente", and
 * sesionGuardar then stores that session state.
 */
package com.dorrito.mobile;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.common.GoogleApiAvailability;
import com.dorrito.mobile.lib.Fecha;
import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.Util;
import com.dorrito.mobile.lib.log.Logs;
import com.dorrito.mobile.ws.IRouteService;
import com.dorrito.mobile.ws.RouteService;
import com.dorrito.mobile.ws.WebServiceResponse;

import java.util.List;

/**
 * Servicio de fondo con el servidor. Con EXTRA_ENVIAR_DATOS envía ya las acciones pendientes; con
 * EXTRA_CERRAR_SESION envía lo que queda, hace el logout y cierra la sesión; sin extras (el timer
 * de RouteApplication) hace cada tarea cuyo intervalo ha pasado: acciones, recogidas, mensajes,
 * localización y ping.
 */
public class RouteIntentService extends IntentService {

	public static final String EXTRA_ENVIAR_DATOS = "enviar_datos";
	public static final String EXTRA_CERRAR_SESION = "cerrar_sesion";

	private RouteApplication mApplication;
	private IRouteService mRouteService;

	public RouteIntentService() {
		super("RouteIntentService");
	}

	/**
	 * Intervalo en segundos a partir del "Siguiente" del servidor; si no indica uno, 300.
	 */
	public static int setIntervalo(Integer pSiguiente) {
		return pSiguiente != null && pSiguiente > 0 ? pSiguiente : 300;
	}

	@Override
	protected void onHandleIntent(Intent pIntent) {
		mApplication = (RouteApplication) getApplication();
		RouteApplication.Sesion lSesion = mApplication.mSesion;
		mRouteService = RouteService.getInstance(lSesion.mWsEndpoint, lSesion.mWsHttpConnection, lSesion.mWsHttpConnectionBufferSize);
		mRouteService.setTimeout(lSesion.mWsTimeout, lSesion.mWsLongTimeout);

		// Close-session wins if both extras are set. Pending actions and locations are sent before
		// the logout and before location is turned off.
		if (pIntent.getBooleanExtra(EXTRA_CERRAR_SESION, false)) {
			enviarAcciones();
			enviarLocalizacion();
			mApplication.logout();
			mApplication.localizacionDesactivar();
			mApplication.mHandler.cerrarSesion();
		} else if (pIntent.getBooleanExtra(EXTRA_ENVIAR_DATOS, false)) {
			enviarAcciones();
			mApplication.mHandler.refrescarPendientes();
		} else {
			if (vencido(lSesion.mServicioAccionesTimestamp, lSesion.mServicioAccionesIntervalo)) {
				enviarAcciones();
				mApplication.mHandler.refrescarPendientes();
			}
			// A failure loading pickups is only logged at DEBUG, and the pending counts are
			// refreshed either way.
			if (vencido(lSesion.mServicioRecogidasTimestamp, lSesion.mServicioRecogidasIntervalo)) {
				try {
					mApplication.cargarRecogidas();
				} catch (Throwable pException) {
					Logs.add(Logs.DEBUG, "RouteIntentService.recogidas", null, pException);
				}
				mApplication.mHandler.refrescarPendientes();
			}
			if (vencido(lSesion.mServicioMensajesTimestamp, lSesion.mServicioMensajesIntervalo))
				buscarMensajes();
			if (vencido(lSesion.mServicioLocalizacionTimestamp, lSesion.mServicioLocalizacionIntervalo))
				enviarLocalizacion();
			if (vencido(lSesion.mServicioPingTimestamp, lSesion.mServicioPingIntervalo))
				ping();
		}
		// Runs after every path, so the timestamps and intervals set above are stored.
		mApplication.sesionGuardar();
	}

	/**
	 * Due once at least the interval has passed since the timestamp. With an interval of 300 and a
	 * timestamp 299,999 ms old it is not due; at 300,000 ms it is. The 1000L keeps the product a
	 * long.
	 */
	private boolean vencido(long pTimestamp, int pIntervalo) {
		return new Fecha().getMillis() - pTimestamp >= pIntervalo * 1000L;
	}

	private void enviarAcciones() {
		SQLiteDatabase lDatabase = null;
		try {
			lDatabase = mApplication.getDataset().getWritableDatabase();
			// Passes RouteCore the current time plus 300000 ms (five minutes ahead), together with
			// the device IMEI and the session's process date.
			RouteCore.sincronizarAcciones(mRouteService, mApplication.getDataset(), lDatabase, 300000L + new Fecha().getMillis(), mApplication.getIMEI(), mApplication.mSesion.mFechaProceso);
		} catch (Throwable pException) {
			Logs.add(Logs.ERROR, "RouteIntentService.enviarAcciones", null, pException);
		} finally {
			mApplication.getDataset().close(lDatabase);
			// Set in finally, so a failed send also waits a full interval before the next try.
			mApplication.mSesion.mServicioAccionesTimestamp = new Fecha().getMillis();
		}
	}

	private void buscarMensajes() {
		RouteApplication.Sesion lSesion = mApplication.mSesion;
		try {
			Record lRespuesta = mRouteService.mensajesBuscar(mApplication.getIMEI(), lSesion.usuario.centro, lSesion.usuario.codigo);
			if (Util.isNotEmpty(lRespuesta)) {
				lSesion.mServicioMensajesIntervalo = setIntervalo(lRespuesta.getAsInteger("Siguiente"));
				List<Record> lMensajes = lRespuesta.getAsListRecord("Mensajes");
				// Each message is processed and then acknowledged with msgCheck. The flag is false
				// when processing returned false or threw, so one bad message does not stop the
				// rest.
				for (Record lMensaje : lMensajes) {
					int lId = lMensaje.getAsInteger("Id");
					boolean lOk = false;
					try {
						lOk = mApplication.mensajeProcesar(lMensaje.getAsInteger("Tipo"), lId, lMensaje.getAsString("Fecha"), lMensaje.getAsString("Remitente"), lMensaje.getAsString("Msg"));
					} catch (Throwable pException) {
						Logs.add(Logs.ERROR, "RouteIntentService.buscarMensajes", "id=" + lId, pException);
					}
					mRouteService.msgCheck(mApplication.getIMEI(), lSesion.usuario.codigo, lId, lOk);
				}
			}
		} catch (Throwable pException) {
			// A failure of the search or of an acknowledgement ends the loop and is logged only at
			// DEBUG.
			Logs.add(Logs.DEBUG, "RouteIntentService.buscarMensajes", null, pException);
		} finally {
			lSesion.mServicioMensajesTimestamp = new Fecha().getMillis();
		}
	}

	private void enviarLocalizacion() {
		RouteApplication.Sesion lSesion = mApplication.mSesion;
		if (mApplication.esLocalizacionActiva()) {
			SQLiteDatabase lDatabase = null;
			try {
				lDatabase = mApplication.getDataset().getWritableDatabase();
				Record lRespuesta;
				// Sends locations in batches of mLocalizacionLote and repeats while the server
				// answers with a positive "Cuantos". An empty answer ends the loop.
				do {
					lRespuesta = RouteCore.localizacionEnviar(mRouteService, mApplication.getDataset(), lDatabase, lSesion.mFechaProceso, mApplication.getIMEI(), lSesion.usuario.centro, lSesion.usuario.codigo, lSesion.mLocalizacionLote);
					if (Util.isNotEmpty(lRespuesta))
						lSesion.mServicioLocalizacionIntervalo = setIntervalo(lRespuesta.getAsInteger("Siguiente"));
				} while (Util.isNotEmpty(lRespuesta) && lRespuesta.getAsInteger("Cuantos") > 0);
			} catch (Throwable pException) {
				Logs.add(Logs.ERROR, "RouteIntentService.enviarLocalizacion", null, pException);
			} finally {
				mApplication.getDataset().close(lDatabase);
			}
		}
		// Set even when location is inactive, so the check waits a full interval instead of coming
		// up on every timer pass.
		lSesion.mServicioLocalizacionTimestamp = new Fecha().getMillis();
	}

	private void ping() {
		RouteApplication.Sesion lSesion = mApplication.mSesion;
		try {
			// The ping carries the device time, the push key, the app version code, the Play
			// Services status and the battery level.
			Record lRespuesta = mRouteService.ping(mApplication.getIMEI(), lSesion.usuario.codigo, new Fecha().getDateYYYY_MM_SSHH_NN_SS(), lSesion.getGcmKey(),
					mApplication.getVersionCode(), GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mApplication), mApplication.getBateriaNivel());
			// mUltimoPing changes only when the server answers Ok with a non-empty "Hora".
			if (Util.isNotEmpty(lRespuesta) && WebServiceResponse.getAsBoolean(lRespuesta, "Ok")) {
				String lHora = WebServiceResponse.getAsDateTime(lRespuesta, "Hora");
				if (Util.isNotEmpty(lHora))
					lSesion.mUltimoPing = lHora;
			}
		} catch (Throwable pException) {
			Logs.add(Logs.DEBUG, "RouteIntentService.ping", null, pException);
		} finally {
			lSesion.mServicioPingTimestamp = new Fecha().getMillis();
		}
	}
}
