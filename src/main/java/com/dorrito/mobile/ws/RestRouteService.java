package com.dorrito.mobile.ws;

import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.RestWebService;
import com.dorrito.mobile.lib.Util;
import com.dorrito.mobile.lib.log.Logs;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;

/**
 * Implements IRouteService over the REST endpoint. Every method follows one pattern: build a
 * Record of named parameters, call operation with OPT_JSON_PARAMETERS, and unwrap the payload
 * under a fixed key. The parameter key names and operation names must match what the server
 * expects, so renaming a Java parameter is harmless but renaming a key string is not. Connectivity
 * exceptions are logged at DEBUG and any other Throwable at ERROR. Nearly all of them are
 * rethrown; ubicacion and ping are the exceptions.
 */
public class RestRouteService extends RestWebService implements IRouteService
{

	/**
	 * The endpoint and the HTTP connection settings are passed unchanged to RestWebService, which
	 * owns mTimeout, mLongTimeout and the transport.
	 */
	public RestRouteService(String pEndpoint, boolean pWsHttpConnection, int pWsHttpConnectionBufferSize)
	{
		super(pEndpoint, pWsHttpConnection, pWsHttpConnectionBufferSize);
	}

	/**
	 * Envia al WS las lecturas realizadas por el conductor.
	 * @param conductor
	 * @param centro
	 * @param hora
	 * @param lecturas
	 * @return
	 */
	@Override
	public Record lecturas(String conductor, int centro, String hora, List<String> lecturas, int lectorTipo, String lectorCodigo, String guid)	throws Throwable
	{
		// lResult stays null when the response is empty. Each network exception is logged and then
		// rethrown unchanged, so the caller still sees its exact type.
		Record lResult = null;
		Record lParameters = new Record();
		lParameters.put("Conductor", conductor);
		lParameters.put("Centro", centro);
		lParameters.put("Hora", hora);
		lParameters.put("Lecturas", lecturas);
		lParameters.put("LectorTipo", lectorTipo);
		lParameters.put("LectorCodigo", lectorCodigo);
		lParameters.put("Guid", guid);
		try
		{
			// mTimeout applies to this send. Readings can be many, but the request still uses the
			// normal timeout, not mLongTimeout.
			Record lReturn = super.operation("lecturas", lParameters, OPT_JSON_PARAMETERS, mTimeout);
			if (Util.isNotEmpty(lReturn))
			{
				lResult = lReturn.getAsRecord("return");
			}
		}
		catch (UnknownHostException e)
		{
			// lecturas must be non-null. Its size is read while building the log message, so a
			// null list would raise a NullPointerException inside this handler in place of the
			// original exception.
			Logs.add(Logs.DEBUG, "RestRouteService.lecturas", "conductor=" + conductor + " lecturas=" + Integer.toString(lecturas.size()), e);
			throw e;
		}
		catch (HttpHostConnectException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.lecturas", "conductor=" + conductor + " lecturas=" + Integer.toString(lecturas.size()), e);
			throw e;
		}
		catch (NoHttpResponseException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.lecturas", "conductor=" + conductor + " lecturas=" + Integer.toString(lecturas.size()), e);
			throw e;
		}
		catch (ConnectTimeoutException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.lecturas", "conductor=" + conductor + " lecturas=" + Integer.toString(lecturas.size()), e);
			throw e;
		}
		catch (Throwable e)
		{
			Logs.add(Logs.ERROR, "RestRouteService.lecturas", "conductor=" + conductor + " lecturas=" + Integer.toString(lecturas.size()), e);
			throw e;
		}
		return lResult;
	}

	/**
	 * Desconexion un conductor de la aplicacion.
	 *
	 * @param pFecha Fecha del logout.
	 * @param pCentro Centro al que pertenece el conductor.
	 * @param pConductor Conductor.
	 * @param pLocalizacionAcepta Flag de indique si ha aceptado el envio de su posición al centro para este conductor.
	 * @param pHora Hora del logout.
	 *
	 * @return Devuelve un registro con el resultado del logout.
	 *
	 * @throws Throwable Genera una excepcion cualquiera.
	 */
	@Override
	public Record logout(String pConductor, String pHora, String pGuid, String pLocalizacionAcepta, String pFecha, int pCentro) throws Throwable
	{
		// The logout2 operation takes abbreviated keys, f, ct, cd, h, i and la, instead of the
		// full names used elsewhere. Its payload is read from "r", not "return". These keys must
		// be kept exactly as written.
		Record lResult = null;
		Record lParameters = new Record();
		lParameters.put("f", pFecha);
		lParameters.put("ct", pCentro);
		lParameters.put("cd", pConductor);
		lParameters.put("h", pHora);
		lParameters.put("i", pGuid);
		lParameters.put("la", pLocalizacionAcepta);
		try
		{
			Record lReturn = super.operation("logout2", lParameters, OPT_JSON_PARAMETERS, mTimeout);
			if (Util.isNotEmpty(lReturn))
			{
				// This is the only operation whose result is unwrapped from "r"; all others use
				// "return".
				lResult = lReturn.getAsRecord("r");
			}
		}
		catch (UnknownHostException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.logout", "conductor=" + pConductor + " guid=" + pGuid, e);
			throw e;
		}
		catch (HttpHostConnectException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.logout", "conductor=" + pConductor + " guid=" + pGuid, e);
			throw e;
		}
		catch (NoHttpResponseException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.logout", "conductor=" + pConductor + " guid=" + pGuid, e);
			throw e;
		}
		catch (ConnectTimeoutException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.logout", "conductor=" + pConductor + " guid=" + pGuid, e);
			throw e;
		}
		catch (Throwable e)
		{
			Logs.add(Logs.ERROR, "RestRouteService.logout", "conductor=" + pConductor + " guid=" + pGuid, e);
			throw e;
		}
		return lResult;
	}

	/**
	 *
	 * @param id
	 * @param conductor
	 * @param centro
	 * @param hora
	 * @param estado
	 * @param pRed
	 * @param numero
	 * @param comentario
	 * @param podTipo
	 * @param pod
	 * @param pLlamado
	 * @param pTelefono
	 * @param pLlamadaSegundos
	 * @param pContactado
	 * @param pConcertado
	 * @param pFechaConcertada
	 * @param pHorarioConcertadoInicio
	 * @param pHorarioConcertadoFin
	 * @param latitud
	 * @param longitud
	 * @param precision
	 * @param guid
	 * @param fecha
	 * @param pHaResuelto
	 * @param pObservaciones
	 * @return Record resultado de la operación
	 * @throws Throwable
	 */
	@Override
	public Record recogidasRealizar(
			int id, String conductor, int centro, String hora, String estado, int pRed, String numero, String comentario, Integer podTipo, String pod,
				Boolean pLlamado, String pTelefono, int pLlamadaSegundos, Boolean pContactado, Boolean pConcertado, String pFechaConcertada,
				String pHorarioConcertadoInicio, String pHorarioConcertadoFin, Double latitud, Double longitud, Double precision, String guid,
				String fecha, boolean pHaResuelto, String pObservaciones, String pLocalizacionHora, String pLocalizacionProveedor, Integer pBultos)
			throws Throwable
	{
		// Boxed parameters such as podTipo, pLlamado and latitud may be null. They are put into
		// the Record as is, and how a null is serialized is left to Record and operation.
		Record lResult = null;
		Record lParameters = new Record();
		lParameters.put("Id", id);
		lParameters.put("Conductor", conductor);
		lParameters.put("Centro", centro);
		lParameters.put("Hora", hora);
		lParameters.put("Estado", estado);
		lParameters.put("Red", pRed);
		lParameters.put("Numero", numero);
		lParameters.put("Comentario", comentario);
		lParameters.put("PodTipo", podTipo);
		lParameters.put("Pod", pod);
		lParameters.put("Llamado", pLlamado);
		lParameters.put("Telefono", pTelefono);
		lParameters.put("LlamadaSegundos", pLlamadaSegundos);
		lParameters.put("Contactado", pContactado);
		lParameters.put("Concertado", pConcertado);
		lParameters.put("FechaConcertada", pFechaConcertada);
		lParameters.put("HorarioConcertadoInicio", pHorarioConcertadoInicio);
		lParameters.put("HorarioConcertadoFin", pHorarioConcertadoFin);
		lParameters.put("Latitud", latitud);
		lParameters.put("Longitud", longitud);
		lParameters.put("Precision", precision);
		lParameters.put("Guid", guid);
		lParameters.put("Fecha", fecha);
		lParameters.put("Resuelto", pHaResuelto);
		lParameters.put("Observaciones", pObservaciones);
		lParameters.put("LocalizacionHora", pLocalizacionHora);
		lParameters.put("LocalizacionProveedor", pLocalizacionProveedor);
		lParameters.put("Bultos", pBultos);
		try
		{
			// The operation name carries a numeric suffix, recogidasRealizar1. The server-side
			// name must match exactly.
			Record lReturn = super.operation("recogidasRealizar1", lParameters, OPT_JSON_PARAMETERS, mTimeout);
			if (Util.isNotEmpty(lReturn))
			{
				lResult = lReturn.getAsRecord("return");
			}
		}
		catch (UnknownHostException e)
		{
			// The log identifies the pickup by conductor, numero and estado. Same-named values
			// from different calls look alike in the log.
			Logs.add(Logs.DEBUG, "RestRouteService.recogidasRealizar", "conductor=" + conductor + " numero=" + numero + " estado=" + estado, e);
			throw e;
		}
		catch (HttpHostConnectException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.recogidasRealizar", "conductor=" + conductor + " numero=" + numero + " estado=" + estado, e);
			throw e;
		}
		catch (NoHttpResponseException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.recogidasRealizar", "conductor=" + conductor + " numero=" + numero + " estado=" + estado, e);
			throw e;
		}
		catch (ConnectTimeoutException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.recogidasRealizar", "conductor=" + conductor + " numero=" + numero + " estado=" + estado, e);
			throw e;
		}
		catch (Throwable e)
		{
			Logs.add(Logs.ERROR, "RestRouteService.recogidasRealizar", "conductor=" + conductor + " numero=" + numero + " estado=" + estado, e);
			throw e;
		}
		return lResult;
	}

	/**
	 *
	 * @param id
	 * @param conductor
	 * @param centro
	 * @param hora
	 * @param estado
	 * @param pRed
	 * @param numero
	 * @param podTipo
	 * @param pod
	 * @param latitud
	 * @param longitud
	 * @param precision
	 * @param guid
	 * @param fecha
	 * @return Record resultado de la operación
	 * @throws Throwable
	 */
	@Override
	public Record recogidasAceptar(int id, String conductor, int centro, String hora, String estado, int pRed,
                                   String numero, Integer podTipo, String pod, Double latitud, Double longitud, Double precision,
                                   String guid, String fecha, String pLocalizacionHora, String pLocalizacionProveedor) throws Throwable
	{
		Record lResult = null;
		Record lParameters = new Record();
		lParameters.put("Id", id);
		lParameters.put("Conductor", conductor);
		lParameters.put("Centro", centro);
		lParameters.put("Hora", hora);
		lParameters.put("Estado", estado);
		lParameters.put("Red", pRed);
		lParameters.put("Numero", numero);
		lParameters.put("PodTipo", podTipo);
		lParameters.put("Pod", pod);
		lParameters.put("Latitud", latitud);
		lParameters.put("Longitud", longitud);
		lParameters.put("Precision", precision);
		lParameters.put("Guid", guid);
		lParameters.put("Fecha", fecha);
		lParameters.put("LocalizacionHora", pLocalizacionHora);
		lParameters.put("LocalizacionProveedor", pLocalizacionProveedor);
		try
		{
			// recogidasAceptar1 sends the same identification and location keys as
			// recogidasRealizar1, but without the call, appointment and resolution fields.
			Record lReturn = super.operation("recogidasAceptar1", lParameters, OPT_JSON_PARAMETERS, mTimeout);
			if (Util.isNotEmpty(lReturn))
			{
				lResult = lReturn.getAsRecord("return");
			}
		}
		catch (UnknownHostException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.recogidasAceptar", "conductor=" + conductor + " numero=" + numero + " estado=" + estado, e);
			throw e;
		}
		catch (HttpHostConnectException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.recogidasAceptar", "conductor=" + conductor + " numero=" + numero + " estado=" + estado, e);
			throw e;
		}
		catch (NoHttpResponseException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.recogidasAceptar", "conductor=" + conductor + " numero=" + numero + " estado=" + estado, e);
			throw e;
		}
		catch (ConnectTimeoutException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.recogidasAceptar", "conductor=" + conductor + " numero=" + numero + " estado=" + estado, e);
			throw e;
		}
		catch (Throwable e)
		{
			Logs.add(Logs.ERROR, "RestRouteService.recogidasAceptar", "conductor=" + conductor + " numero=" + numero + " estado=" + estado, e);
			throw e;
		}
		return lResult;
	}

	/**
	 *
	 * @param pId
	 * @param pConductor
	 * @param pCentro
	 * @param pHora
	 * @param pComentario
	 * @param pPodTipo
	 * @param pPod
	 * @param pLlamado
	 * @param pTelefono
	 * @param pLlamadaSegundos
	 * @param pContactado
	 * @param pConcertado
	 * @param pFechaConcertada
	 * @param pHorarioConcertadoInicio
	 * @param pHorarioConcertadoFin
	 * @param pLatitud
	 * @param pLongitud
	 * @param pPrecision
	 * @param pEntregas
	 * @param pGuid
	 * @param pHaResuelto
	 * @param pMotivo
	 * @param pDireccion
	 * @param pPostal
	 * @param pPoblacion
	 * @return Record resultado de la operación
	 */
	@Override
	public Record entregasRealizar(int pId, String pConductor, Integer pCentro, String pHora, String pEstado, String pComentario, Integer pPodTipo, String pPod, boolean pLlamado, String pTelefono, int pLlamadaSegundos, boolean pContactado, boolean pConcertado, String pFechaConcertada, String pHorarioConcertadoInicio, String pHorarioConcertadoFin, Double pLatitud, Double pLongitud, Double pPrecision, List<Record> pEntregas, String pGuid, String pFecha, boolean pHaResuelto, String pMotivo, String pDireccion, String pPostal, String pPoblacion, String pObservaciones, String pLocalizacionHora, String pHorarioInicio, String pHorarioFin, String pHorarioOpcion, String pLocalizacionProveedor, int pLlamadaConversacionSegundos) throws Throwable
	{
		// pCentro is an Integer here but an int in the other operations, so a null centro can be
		// passed through to the Record.
		Record lResult = null;
		Record lParameters = new Record();
		lParameters.put("Id", pId);
		lParameters.put("Conductor", pConductor);
		lParameters.put("Centro", pCentro);
		lParameters.put("Hora", pHora);
		lParameters.put("Estado", pEstado);
		lParameters.put("Comentario", pComentario);
		lParameters.put("PodTipo", pPodTipo);
		lParameters.put("Pod", pPod);
		lParameters.put("Llamado", pLlamado);
		lParameters.put("Telefono", pTelefono);
		lParameters.put("LlamadaSegundos", pLlamadaSegundos);
		lParameters.put("Contactado", pContactado);
		lParameters.put("Concertado", pConcertado);
		lParameters.put("FechaConcertada", pFechaConcertada);
		lParameters.put("HorarioConcertadoInicio", pHorarioConcertadoInicio);
		lParameters.put("HorarioConcertadoFin", pHorarioConcertadoFin);
		lParameters.put("Latitud", pLatitud);
		lParameters.put("Longitud", pLongitud);
		lParameters.put("Precision", pPrecision);
		lParameters.put("Entregas", pEntregas);
		lParameters.put("Guid", pGuid);
		lParameters.put("Fecha", pFecha);
		lParameters.put("Resuelto", pHaResuelto);
		lParameters.put("Motivo", pMotivo);
		lParameters.put("Direccion", pDireccion);
		lParameters.put("Postal", pPostal);
		lParameters.put("Poblacion", pPoblacion);
		lParameters.put("Observaciones", pObservaciones);
		lParameters.put("LocalizacionHora", pLocalizacionHora);
		lParameters.put("HorarioInicio", pHorarioInicio);
		lParameters.put("HorarioFin", pHorarioFin);
		lParameters.put("HorarioOpcion", pHorarioOpcion);
		lParameters.put("LocalizacionProveedor", pLocalizacionProveedor);
		lParameters.put("LlamadaConversacionSegundos", pLlamadaConversacionSegundos);
		try
		{
			// entregasRealizar also catches SocketTimeoutException separately, so a read timeout
			// is logged at DEBUG instead of ERROR before being rethrown.
			Record lReturn = super.operation("entregasRealizar1", lParameters, OPT_JSON_PARAMETERS, mTimeout);
			if (Util.isNotEmpty(lReturn))
			{
				lResult = lReturn.getAsRecord("return");
			}
		}
		catch (UnknownHostException e)
		{
			// Failures are logged by delivery id only, not by conductor.
			Logs.add(Logs.DEBUG, "RestRouteService.entregasRealizar", "entrega_id=" + pId, e);
			throw e;
		}
		catch (HttpHostConnectException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.entregasRealizar", "entrega_id=" + pId, e);
			throw e;
		}
		catch (SocketTimeoutException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.entregasRealizar", "entrega_id=" + pId, e);
			throw e;
		}
		catch (NoHttpResponseException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.entregasRealizar", "entrega_id=" + pId, e);
			throw e;
		}
		catch (ConnectTimeoutException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.entregasRealizar", "entrega_id=" + pId, e);
			throw e;
		}
		catch (Throwable e)
		{
			Logs.add(Logs.ERROR, "RestRouteService.entregasRealizar", "entrega_id=" + pId, e);
			throw e;
		}
		return lResult;
	}

	/**
	 *
	 * @param pFecha
	 * @param pHora
	 * @param pCentro
	 * @param pConductor
	 * @param pAceptar
	 * @param pGuid
	 * @return un registro con la información descargada
	 * @throws Throwable
	 */
	@Override
	public Record recogidasCargar(String pFecha, String pHora, int pCentro, String pConductor, Boolean pAceptar, String pGuid, int pVersionCode) throws Throwable
	{
		Record lResult = null;
		Record lParameters = new Record();
		lParameters.put("Fecha", pFecha);
		lParameters.put("Hora", pHora);
		lParameters.put("Conductor", pConductor);
		lParameters.put("Centro", pCentro);
		lParameters.put("Aceptar", pAceptar);
		lParameters.put("Guid", pGuid);
		lParameters.put("VersionCode", pVersionCode);
		try
		{
			// The bulk download operations, recogidasCargar and entregasCargar, use mLongTimeout.
			// Every other operation in this class uses mTimeout.
			Record lReturn = super.operation("recogidasCargar1", lParameters, OPT_JSON_PARAMETERS, mLongTimeout);
			// If the response is empty according to Util.isNotEmpty, lResult stays null and null
			// is returned without an exception. Callers must handle a null result on success paths
			// too.
			if (Util.isNotEmpty(lReturn))
			{
				lResult = lReturn.getAsRecord("return");
			}
		}
		catch (UnknownHostException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.recogidasCargar", "conductor=" + pConductor, e);
			throw e;
		}
		catch (HttpHostConnectException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.recogidasCargar", "conductor=" + pConductor, e);
			throw e;
		}
		catch (SocketException e)
		{
			// HttpHostConnectException, caught above, extends SocketException. That catch must
			// stay before this one, or the compiler rejects the now unreachable subclass handler.
			Logs.add(Logs.DEBUG, "RestRouteService.recogidasCargar", "conductor=" + pConductor, e);
			throw e;
		}
		catch (NoHttpResponseException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.recogidasCargar", "conductor=" + pConductor, e);
			throw e;
		}
		catch (ConnectTimeoutException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.recogidasCargar", "conductor=" + pConductor, e);
			throw e;
		}
		catch (SocketTimeoutException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.recogidasCargar", "conductor=" + pConductor, e);
			throw e;
		}
		catch (JSONException e)
		{
			// A JSONException from parsing the response is treated like a connectivity failure. It
			// is logged at DEBUG rather than ERROR, but it is still rethrown.
			Logs.add(Logs.DEBUG, "RestRouteService.recogidasCargar", "conductor=" + pConductor, e);
			throw e;
		}
		catch (Throwable e)
		{
			Logs.add(Logs.ERROR, "RestRouteService.recogidasCargar", "conductor=" + pConductor, e);
			throw e;
		}
		return lResult;
	}

	/**
	 *
	 * @param pFecha
	 * @param pHora
	 * @param pCentro
	 * @param pConductor
	 * @param pGuid
	 * @return un registro con la información descargada
	 * @throws Throwable
	 */
	@Override
	public Record entregasCargar(String pFecha, String pHora, int pCentro, String pConductor, String pGuid, int pVersionCode) throws Throwable
	{
		Record lResult = null;
		Record lParameters = new Record();
		lParameters.put("Fecha", pFecha);
		lParameters.put("Hora", pHora);
		lParameters.put("Conductor", pConductor);
		lParameters.put("Centro", pCentro);
		lParameters.put("Guid", pGuid);
		lParameters.put("VersionCode", pVersionCode);
		try
		{
			// Same timeout choice as recogidasCargar.
			Record lReturn = super.operation("entregasCargar1", lParameters, OPT_JSON_PARAMETERS, mLongTimeout);
			if (Util.isNotEmpty(lReturn))
			{
				lResult = lReturn.getAsRecord("return");
			}
		}
		catch (UnknownHostException e)
		{
			// Like the other methods, entregasCargar logs and rethrows UnknownHostException,
			// NoHttpResponseException, HttpHostConnectException and ConnectTimeoutException, so a
			// null result here means an empty response.
			Logs.add(Logs.DEBUG, "RestRouteService.entregasCargar", "conductor=" + pConductor, e);
			throw e;
		}
		catch (NoHttpResponseException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.entregasCargar", "conductor=" + pConductor, e);
			throw e;
		}
		catch (HttpHostConnectException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.entregasCargar", "conductor=" + pConductor, e);
			throw e;
		}
		catch (ConnectTimeoutException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.entregasCargar", "conductor=" + pConductor, e);
			throw e;
		}
		catch (Throwable e)
		{
			// Failures outside the four connectivity types above reach this handler, are logged
			// at ERROR and propagate out of entregasCargar.
			Logs.add(Logs.ERROR, "RestRouteService.entregasCargar", "conductor=" + pConductor, e);
			throw e;
		}
		return lResult;
	}

	/**
	 * Identifica un conductor en la aplicacion
	 *
	 * @param pConductor Conductor que accede al movil.
	 * @param pUid Identificador unico del movil que accede.
	 * @param pVersion Identificador de la version de la aplicacion.
	 * @param pTerminal Identificador del tipo de terminal
	 * @param pVersionCode Identificador de la version de la aplicacion.
	 * @param pScannerTipo Tipo de scanner del terminal.
	 * @param pSdkVersion Version de Android SDK.
	 * @param pGooglePlayServices Version de GooglePlayServices.
	 * @param pDeviceName Modelo del dispositivo.
	 * @param pBddVersion Versión de base de datos de la aplicacion.
	 *
	 * @param pHora Hora del login.
	 *
	 * @return
	 */
	@Override
	public Record login(String pConductor, String pPin, String pUid, String pVersion, String pTerminal, String pVersionCode, String pScannerTipo, int pSdkVersion, int pGooglePlayServices, String pDeviceName, int pBddVersion, String pLocalizacionAcepta, String pHora, String pAccionesFechaActualizacion, String pTelefono) throws Throwable
	{
		Record lResult = null;
		Record lParameters = new Record();
		// The conductor is sent under "Id" and the device uid under "Guid", not under "Conductor"
		// as in the other operations.
		lParameters.put("Id", pConductor);
		lParameters.put("Pin", pPin);
		lParameters.put("Guid", pUid);
		lParameters.put("Version", pVersion);
		// "SO" is a fixed value sent on every login and does not come from any parameter.
		lParameters.put("SO", "AND");
		lParameters.put("Terminal", pTerminal);
		lParameters.put("VersionCode", pVersionCode);
		lParameters.put("ScannerTipo", pScannerTipo);
		lParameters.put("SdkVersion", pSdkVersion);
		lParameters.put("GooglePlayServices", pGooglePlayServices);
		lParameters.put("DeviceName", pDeviceName);
		lParameters.put("BddVersion", pBddVersion);
		lParameters.put("LocalizacionAcepta", pLocalizacionAcepta);
		lParameters.put("Hora", pHora);
		lParameters.put("AccionesFechaActualizacion", pAccionesFechaActualizacion);
		lParameters.put("Telefono", pTelefono);
		try
		{
			// The payload is read from "return". If the response is empty, login returns null
			// without throwing, so callers must check for null before reading it.
			Record lReturn = super.operation("login", lParameters, OPT_JSON_PARAMETERS, mTimeout);
			if (Util.isNotEmpty(lReturn))
			{
				lResult = lReturn.getAsRecord("return");
			}
		}
		catch (UnknownHostException e)
		{
			// Only the conductor and uid are logged; the PIN is never written to the log.
			Logs.add(Logs.DEBUG, "RestRouteService.login", "conductor=" + pConductor + " uid=" + pUid, e);
			throw e;
		}
		catch (HttpHostConnectException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.login", "conductor=" + pConductor + " uid=" + pUid, e);
			throw e;
		}
		catch (NoHttpResponseException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.login", "conductor=" + pConductor + " uid=" + pUid, e);
			throw e;
		}
		catch (ConnectTimeoutException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.login", "conductor=" + pConductor + " uid=" + pUid, e);
			throw e;
		}
		catch (Throwable e)
		{
			Logs.add(Logs.ERROR, "RestRouteService.login", "conductor=" + pConductor + " uid=" + pUid, e);
			throw e;
		}
		return lResult;
	}

	/**
	 * Cambia PIN para un conductor.
	 *
	 * @param conductor
	 * @param oldPin
	 * @param newPin
	 * @return
	 */
	@Override
	public Record pinCambiar(String conductor, String oldPin, String newPin) throws Throwable
	{
		Record lResult = null;
		Record lParameters = new Record();
		lParameters.put("Conductor", conductor);
		lParameters.put("Old", oldPin);
		lParameters.put("New", newPin);
		try
		{
			// The PIN change result is read from "return". A null result means the server's
			// response was empty, not that the change failed.
			Record lReturn = super.operation("pinCambiar", lParameters, OPT_JSON_PARAMETERS, mTimeout);
			if (Util.isNotEmpty(lReturn))
			{
				lResult = lReturn.getAsRecord("return");
			}
		}
		catch (UnknownHostException e)
		{
			// Only the conductor is logged; oldPin and newPin are never included in the log
			// message.
			Logs.add(Logs.DEBUG, "RestRouteService.pinCambiar", "conductor=" + conductor, e);
			throw e;
		}
		catch (HttpHostConnectException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.pinCambiar", "conductor=" + conductor, e);
			throw e;
		}
		catch (NoHttpResponseException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.pinCambiar", "conductor=" + conductor, e);
			throw e;
		}
		catch (ConnectTimeoutException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.pinCambiar", "conductor=" + conductor, e);
			throw e;
		}
		catch (Throwable e)
		{
			Logs.add(Logs.ERROR, "RestRouteService.pinCambiar", "conductor=" + conductor, e);
			throw e;
		}
		return lResult;
	}

	/**
	 * Obtiene las acciones del conductor.
	 *
	 * @param pGuid Identificador del movil.
	 * @param pConductor Conductor.
	 * @param pCentro Centro al que pertenece el conductor.
	 * @param pVersionCode Identificador de la version de la aplicacion.
	 *
	 * @return Devuelve un array con los datos de acciones del conductor.
	 */
	@Override
	public List<Record> acciones(String pGuid, String pConductor, int pCentro, int pVersionCode) throws Throwable
	{
		List<Record> lResult = null;
		Record lParameters = new Record();
		lParameters.put("Guid", pGuid);
		lParameters.put("Conductor", pConductor);
		lParameters.put("Centro", pCentro);
		lParameters.put("VersionCode", pVersionCode);
		try
		{
			Record lReturn = super.operation("acciones", lParameters, OPT_JSON_PARAMETERS, mTimeout);
			if (Util.isNotEmpty(lReturn))
			{
				// This operation returns a list, so the payload is read with getAsListRecord. If
				// the response is empty, null is returned, not an empty list.
				lResult = lReturn.getAsListRecord("return");
			}
		}
		catch (UnknownHostException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.acciones", "conductor=" + pConductor + "centro=" + Integer.toString(pCentro), e);
			throw e;
		}
		catch (ConnectTimeoutException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.acciones", "conductor=" + pConductor + "centro=" + Integer.toString(pCentro), e);
			throw e;
		}
		catch (NoHttpResponseException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.acciones", "conductor=" + pConductor + "centro=" + Integer.toString(pCentro), e);
			throw e;
		}
		catch (HttpHostConnectException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.acciones", "conductor=" + pConductor + "centro=" + Integer.toString(pCentro), e);
			throw e;
		}
		catch (Throwable e)
		{
			Logs.add(Logs.ERROR, "RestRouteService.acciones", "conductor=" + pConductor + "centro=" + Integer.toString(pCentro), e);
			throw e;
		}
		return lResult;
	}

	@Override
	public Record msgCheck(String pGuid, String pConductor, int pId, boolean pOk) throws Throwable
	{
		Record lResult = null;
		Record lParameters = new Record();
		lParameters.put("Guid", pGuid);
		lParameters.put("Conductor", pConductor);
		lParameters.put("Id", pId);
		lParameters.put("Ok", pOk);
		try
		{
			// msgCheck and mensajes log every failure at DEBUG with a null message, because they
			// have a single catch-all handler. None of them are logged at ERROR.
			Record lReturn = super.operation("msgCheck", lParameters, OPT_JSON_PARAMETERS, mTimeout);
			if (Util.isNotEmpty(lReturn))
			{
				lResult = lReturn.getAsRecord("return");
			}
		}
		catch (Throwable e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.msgCheck", null, e);
			throw e;
		}
		return (lResult);
	}

	@Override
	public Record mensajes(int pId, String pGuid, String pConductor, int pCentro, String pHora, String pEstado, int pMensajeId, int pTipo) throws Throwable
	{
		Record lResult = null;
		Record lParameters = new Record();
		lParameters.put("Id", pId);
		lParameters.put("Guid", pGuid);
		lParameters.put("Conductor", pConductor);
		lParameters.put("Centro", pCentro);
		lParameters.put("Hora", pHora);
		lParameters.put("Estado", pEstado);
		lParameters.put("MensajeId", pMensajeId);
		lParameters.put("Tipo", pTipo);
		try
		{
			// The operation name is mensajes1, with a numeric suffix. pId and pMensajeId are sent
			// under separate keys, "Id" and "MensajeId".
			Record lReturn = super.operation("mensajes1", lParameters, OPT_JSON_PARAMETERS, mTimeout);
			if (Util.isNotEmpty(lReturn))
			{
				lResult = lReturn.getAsRecord("return");
			}
		}
		catch (Throwable e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.mensajes", null, e);
			throw e;
		}
		return (lResult);
	}

	/**
	 * Devuelve la informacion de un postal buscado.
	 *
	 * @param pGuid Identificador del movil.
	 * @param pCentro Centro al que pertenece el conductor.
	 * @param pConductor Conductor.
	 * @param pPostal Postal a buscar.
	 *
	 * @return Devuelve un array con los datos de los postales.
	 */
	@Override
	public List<Record> postal(String pGuid, int pCentro, String pConductor, String pPostal) throws Throwable
	{
		List<Record> lResult = null;
		Record lParameters = new Record();
		lParameters.put("Guid", pGuid);
		lParameters.put("Centro", pCentro);
		lParameters.put("Conductor", pConductor);
		lParameters.put("Postal", pPostal);
		try
		{
			Record lReturn = super.operation("postal", lParameters, OPT_JSON_PARAMETERS, mTimeout);
			if (Util.isNotEmpty(lReturn))
			{
				// As in acciones, an empty response yields null rather than an empty list.
				lResult = lReturn.getAsListRecord("return");
			}
		}
		catch (UnknownHostException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.postal", "conductor=" + pConductor + "centro=" + Integer.toString(pCentro), e);
			throw e;
		}
		catch (ConnectTimeoutException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.postal", "conductor=" + pConductor + "centro=" + Integer.toString(pCentro), e);
			throw e;
		}
		catch (NoHttpResponseException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.postal", "conductor=" + pConductor + "centro=" + Integer.toString(pCentro), e);
			throw e;
		}
		catch (HttpHostConnectException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.postal", "conductor=" + pConductor + "centro=" + Integer.toString(pCentro), e);
			throw e;
		}
		catch (Throwable e)
		{
			Logs.add(Logs.ERROR, "RestRouteService.postal", "conductor=" + pConductor + "centro=" + Integer.toString(pCentro), e);
			throw e;
		}
		return lResult;
	}

	@Override
	public Record mensajesBuscar(String pGuid, int pCentro, String pConductor) throws Throwable
	{
		Record lResult = null;
		Record lParameters = new Record();
		lParameters.put("Guid", pGuid);
		lParameters.put("Centro", pCentro);
		lParameters.put("Conductor", pConductor);
		try
		{
			// The operation name is mensajesBuscar1, with a numeric suffix. The result is a single
			// Record, not a list.
			Record lReturn = super.operation("mensajesBuscar1", lParameters, OPT_JSON_PARAMETERS, mTimeout);
			if (Util.isNotEmpty(lReturn))
			{
				lResult = lReturn.getAsRecord("return");
			}
		}
		catch (UnknownHostException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.mensajesBuscar", "conductor=" + pConductor + "centro=" + Integer.toString(pCentro), e);
			throw e;
		}
		catch (ConnectTimeoutException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.mensajesBuscar", "conductor=" + pConductor + "centro=" + Integer.toString(pCentro), e);
			throw e;
		}
		catch (NoHttpResponseException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.mensajesBuscar", "conductor=" + pConductor + "centro=" + Integer.toString(pCentro), e);
			throw e;
		}
		catch (HttpHostConnectException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.mensajesBuscar", "conductor=" + pConductor + "centro=" + Integer.toString(pCentro), e);
			throw e;
		}
		catch (SocketException e)
		{
			// This SocketException handler must stay after the HttpHostConnectException catch,
			// which is its subclass. It is rethrown like the rest, so the split only changes
			// nothing but ordering constraints.
			Logs.add(Logs.DEBUG, "RestRouteService.mensajesBuscar", "conductor=" + pConductor + "centro=" + Integer.toString(pCentro), e);
			throw e;
		}
		catch (Throwable e)
		{
			Logs.add(Logs.ERROR, "RestRouteService.mensajesBuscar", "conductor=" + pConductor + "centro=" + Integer.toString(pCentro), e);
			throw e;
		}
		return lResult;
	}

	/**
	 * Envia la ubicacion del conductor.
	 *
	 * @param pGuid Identificador del movil.
	 * @param pCentro Centro al que pertenece el conductor.
	 * @param pConductor Conductor.
	 *
	 * @param pPuntos Lista de puntos con las ubicaciones del conductor.
	 *
	 * @return Devuelve un registro con el resultado de la acción.
	 */
	@Override
	public Record ubicacion(String pGuid, int pCentro, String pConductor, List<Record> pPuntos) throws Throwable
	{
		Record lResult = null;
		// The point list is sent whole under "Puntos" in a single request.
		Record lUbicacionRow = new Record();
		lUbicacionRow.put("Conductor", pConductor);
		lUbicacionRow.put("Centro", pCentro);
		lUbicacionRow.put("Guid", pGuid);
		lUbicacionRow.put("Puntos", pPuntos);
		try
		{
			Record lReturn = super.operation("ubicacion1", lUbicacionRow, OPT_JSON_PARAMETERS, mTimeout);
			if (Util.isNotEmpty(lReturn))
			{
				lResult = lReturn.getAsRecord("return");
			}
		}
		catch (UnknownHostException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.ubicacion", null, e);
			throw e;
		}
		catch (HttpHostConnectException e)
		{
			// HttpHostConnectException is a subclass of java.net.SocketException through
			// ConnectException. Its catch must stay above the SocketException catch below. If it
			// were dropped, refused connections would be swallowed and return null instead of
			// being rethrown. If it were moved below, the code would not compile.
			Logs.add(Logs.DEBUG, "RestRouteService.ubicacion", null, e);
			throw e;
		}
		catch (SocketTimeoutException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.ubicacion", null, e);
			throw e;
		}
		catch (NoHttpResponseException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.ubicacion", null, e);
			throw e;
		}
		catch (ConnectTimeoutException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.ubicacion", null, e);
			throw e;
		}
		catch (SocketException e)
		{
			// El error de socket solo se registra; se devuelve null
			Logs.add(Logs.DEBUG, "RestRouteService.ubicacion", null, e);
		}
		catch (Throwable e)
		{
			// Anything not matched above is logged at ERROR and rethrown. A null return from
			// ubicacion means either an empty response or a swallowed SocketException.
			Logs.add(Logs.ERROR, "RestRouteService.ubicacion", null, e);
			throw e;
		}
		return lResult;
	}

	/**
	 * El metodo lo llama la aplicación movil para el heartbeat.
	 *
	 * @param pGuid Identificador del movil.
	 * @param pConductor Conductor.
	 *
	 * @param pHora Hora actual.
	 * @param pGcmKey El identificador de GCM.
	 * @param pVersionCode Identificador de la version de la aplicacion.
	 * @param pGooglePlayServices Versión de Google Play Services.
	 * @param pBateriaNivel Nivel de batería del terminal
	 *
	 * @return Devuelve un registro con el resultado de la acción.
	 */
	@Override
	public Record ping(String pGuid, String pConductor, String pHora, String pGcmKey, int pVersionCode, int pGooglePlayServices, int pBateriaNivel) throws Throwable
	{
		Record lResult = null;
		Record lParameters = new Record();
		lParameters.put("Guid", pGuid);
		lParameters.put("Conductor", pConductor);
		lParameters.put("Hora", pHora);
		lParameters.put("GcmKey", pGcmKey);
		lParameters.put("VersionCode", pVersionCode);
		lParameters.put("GooglePlayServices", pGooglePlayServices);
		lParameters.put("BateriaNivel", pBateriaNivel);
		try
		{
			// The operation name is ping1. pGcmKey, pGooglePlayServices and pBateriaNivel are sent
			// unchanged on every heartbeat.
			Record lReturn = super.operation("ping1", lParameters, OPT_JSON_PARAMETERS, mTimeout);
			if (Util.isNotEmpty(lReturn))
			{
				lResult = lReturn.getAsRecord("return");
			}
		}
		catch (UnknownHostException e)
		{
			// ping rethrows every connectivity failure except a plain SocketException, which is
			// handled below.
			Logs.add(Logs.DEBUG, "RestRouteService.ping", "conductor=" + pConductor + " guid=" + pGuid, e);
			throw e;
		}
		catch (SocketTimeoutException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.ping", "conductor=" + pConductor + " guid=" + pGuid, e);
			throw e;
		}
		catch (HttpHostConnectException e)
		{
			// HttpHostConnectException is a SocketException subclass. Catching it here, above the
			// SocketException handler, keeps refused connections rethrown while other socket
			// errors are swallowed and return null.
			Logs.add(Logs.DEBUG, "RestRouteService.ping", "conductor=" + pConductor + " guid=" + pGuid, e);
			throw e;
		}
		catch (NoHttpResponseException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.ping", "conductor=" + pConductor + " guid=" + pGuid, e);
			throw e;
		}
		catch (ConnectTimeoutException e)
		{
			Logs.add(Logs.DEBUG, "RestRouteService.ping", "conductor=" + pConductor + " guid=" + pGuid, e);
			throw e;
		}
		catch (SocketException e)
		{
			// El error de socket solo se registra; se devuelve null
			Logs.add(Logs.DEBUG, "RestRouteService.ping", "conductor=" + pConductor + " guid=" + pGuid, e);
		}
		catch (Throwable e)
		{
			// Anything not matched above is logged at ERROR and rethrown. A null return from ping
			// means either an empty response or a swallowed SocketException.
			Logs.add(Logs.ERROR, "RestRouteService.ping", "conductor=" + pConductor + " guid=" + pGuid, e);
			throw e;
		}
		return lResult;
	}
}
