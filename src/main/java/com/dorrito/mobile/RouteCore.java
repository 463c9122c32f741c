/*
 * Moves data both ways between a local SQLite store and a remote IRouteService. The sincronizar
 * methods drain four local action queues (mensajes, nuevas recogidas, recogidas, entregas) by
 * sending each row to the service and deleting it once the reply confirms it, and they break off
 * early when a projected finish time passes the deadline they are given. The cargar methods go the
 * other way, turning service records into rows of the recogidas, entregas, bultos, barcodes and
 * acciones tables. The cierra methods queue closing actions for rows still pending, and
 * borrarDatosJornada empties the working tables. Most methods use the caller's open database,
 * while cargarAcciones, borrarDatosJornada and cierraPendientes open and close their own writable
 * one through the dataset.
 */
package com.dorrito.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.dorrito.mobile.dao.AccionesNuevasRecogidasDao;
import com.dorrito.mobile.dao.AccionesRecogidasDao;
import com.dorrito.mobile.dao.RouteDataset;
import com.dorrito.mobile.lib.Fecha;
import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.Util;
import com.dorrito.mobile.lib.log.Logs;
import com.dorrito.mobile.ws.IRouteService;
import com.dorrito.mobile.ws.WebServiceResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static methods; being abstract, it cannot be instantiated directly.
 */
public abstract class RouteCore
{	
	/**
	 * Sends each queued message action to the service and deletes the row when the reply has Ok
	 * set. Returns 0 when every row was tried, 1 when it stopped early because the time projection
	 * passed pTimestamp, and -1 on a service or read failure. pTimestamp is compared with absolute
	 * Fecha milliseconds, so it is a deadline, not a duration.
	 */
	public static int sincronizarAccionesMensajes(
		IRouteService pRouteService,
		RouteDataset pDataset, 
		SQLiteDatabase pDatabase,
		long pTimestamp,
		String pGuid)
	{
		// Stays 0 when the queue is empty or every row is handled within the deadline.
		int lResult = 0;
		long lInicio = new Fecha().getMillis(); 
		try
		{
			int lCuantos = 0;
			Record lAccionesMensajesResponse;
			
			// Read once up front, so rows added while the loop runs wait for the next call.
			List<Record> lAccionesMensajes = pDataset.getTablaAccionesMensajes().select(pDatabase);
			for(Record lAccionMensaje : lAccionesMensajes)
			{
				try
				{
					lAccionesMensajesResponse = pRouteService.mensajes(
						lAccionMensaje.getAsInteger("_id"),
						pGuid,
						lAccionMensaje.getAsString("conductor"),
						lAccionMensaje.getAsInteger("centro"),
						lAccionMensaje.getAsString("hora"),
						lAccionMensaje.getAsString("estado"),
						lAccionMensaje.getAsInteger("mensaje_id"),
						lAccionMensaje.getAsInteger("tipo"));
				}
				catch(Throwable e)
				{
					// The rethrow leaves the loop, and the outer catch turns it into a
					// return of -1. Rows after the failing one are not tried in this run.
					lResult = -1;
					Logs.add(Logs.ERROR, "RouteCore.sincronizarAccionesEntregas", "error en el servicio", e);
					throw e;
				}
				
				// An empty reply, or one without Ok, leaves the row in place so it is sent again
				// on the next run.
				if(Util.isNotEmpty(lAccionesMensajesResponse))
				{
					boolean lOk = WebServiceResponse.getAsBoolean(lAccionesMensajesResponse, "Ok");
					if(lOk)
					{
						try
						{
							// The delete runs in its own transaction; if it fails, endTransaction
							// rolls it back and the row stays queued while the loop goes on.
							pDatabase.beginTransaction();
							pDataset.getTablaAccionesMensajes().deleteById(pDatabase, lAccionMensaje.getAsInteger("_id"));
							pDatabase.setTransactionSuccessful();
						}
						catch(Throwable e)
						{
							Logs.add(Logs.ERROR, "RouteCore.sincronizarAccionesEntregas", null, e);
						}
						finally
						{
							pDatabase.endTransaction();
						}
					}				
				}
				// Counted after each row, so the divisor below is at least 1.
				lCuantos++;
				long lAhora = new Fecha().getMillis();
				long lTranscurrido = lAhora - lInicio; 
				// Projects the finish time as now plus (count + 1) times the average time per row
				// so far. Example: 2 rows done, 1000 ms elapsed, now = T: next = T + 3 * 1000 / 2
				// = T + 1500. The product is computed in long because the elapsed time is long.
				long lSiguiente = lAhora + ((lCuantos + 1) * lTranscurrido / lCuantos); 
				// Stops before the next row would likely overrun the deadline; the untried rows
				// stay queued for a later call.
				if(lSiguiente > pTimestamp)
				{
					lResult = 1;
					break;
				}
			}
		}
		catch(Throwable e)
		{
			lResult = -1;
			Logs.add(Logs.ERROR, "RouteCore.sincronizarAccionesMensajes", null, e);
		}
		return(lResult);
	}

	/**
	 * Runs the four queue syncs in a fixed order, all against the same deadline, and merges their
	 * codes: any -1 wins, otherwise any 1 gives 1, otherwise 0. Each sub-sync measures its own
	 * elapsed time from its own start, so a late queue may get little or no time left.
	 */
	public static int sincronizarAcciones(
		IRouteService pRouteService, 
		RouteDataset pDataset, 
		SQLiteDatabase pDatabase, 
		long pTimeout,
		String pGuid,
		String pFecha)
	{
		int lResult;
		try
		{
			// All four calls always run; a -1 from an earlier one does not skip the later ones.
			int lAccionesMensajesResult = sincronizarAccionesMensajes(pRouteService, pDataset, pDatabase, pTimeout, pGuid);
			int lAccionesNuevasRecogidasResult = sincronizarAccionesNuevasRecogidas(pRouteService, pDataset, pDatabase, pTimeout, pGuid, pFecha);  
			int lAccionesRecogidasResult = sincronizarAccionesRecogidas(pRouteService, pDataset, pDatabase, pTimeout, pGuid, pFecha);
			int lAccionesEntregasResult = sincronizarAccionesEntregas(pRouteService, pDataset, pDatabase, pTimeout, pGuid, pFecha);
			// Errors outrank time-outs, so a caller seeing 1 knows that nothing failed and that
			// some rows simply stayed queued.
			if(
				(lAccionesEntregasResult == -1) ||
				(lAccionesRecogidasResult == -1) ||
				(lAccionesNuevasRecogidasResult == -1) ||
				(lAccionesMensajesResult == -1))
				lResult = -1;
			else
				if((lAccionesEntregasResult == 1) || (lAccionesRecogidasResult == 1) || (lAccionesNuevasRecogidasResult == 1) || (lAccionesMensajesResult == 1))
					lResult = 1;
				else
					lResult = 0;
		}
		catch(Throwable e)
		{
			lResult = -1;
			Logs.add(Logs.ERROR, "RouteCore.sincronizarAcciones", "", e);
		}
		return(lResult);
	}
	
	/**
	 * Sends each queued delivery action together with all its reference rows as one service call.
	 * On a non-zero Cuantos in the reply, it deletes the action and its references. Returns 0, 1
	 * or -1 with the same meaning as the other sync methods.
	 */
	public static int sincronizarAccionesEntregas(
		IRouteService pRouteService,
		RouteDataset pDataset, 
		SQLiteDatabase pDatabase, 
		long pTimeout, 
		String pGuid,
		String pFecha)
	{
		long lInicio = new Fecha().getMillis(); 
		int lCuantos = 0, lResultCuantos;
		int lResult = 0;
		long lAhora, lTranscurrido, lSiguiente;

		Record lAccionEntregaRow;
		Record lAccionEntregaReferenciaRow;
		Record lEntregasRealizarResponse;
		
		List<Record> lAccionesEntregasReferencias;
		Record lEntrega;
		String lFecha;
		int lRed;
		String lReferencia;
		int lIncidencia;
		List<Record> lEntregas;
		
		try
		{
			// Each action row is a header. Its references live in a separate table, keyed by
			// accion_entrega_id.
			List<Record> lAccionesEntregas = pDataset.getTablaAccionesEntregas().select(pDatabase);
			for(Record record : lAccionesEntregas)
			{
				lAccionEntregaRow = record;
				
				lAccionesEntregasReferencias = pDataset.getTablaAccionesEntregasReferencias().SelectByAccionEntregaId(pDatabase, lAccionEntregaRow.getAsInteger("_id"));
				// Rebuilt for every action so that references never leak from one action into the
				// next.
				lEntregas = new ArrayList<Record>();

				for(Record record2 : lAccionesEntregasReferencias)
				{
					lAccionEntregaReferenciaRow = record2;
						
					lEntrega = new Record();
					
					lFecha = lAccionEntregaReferenciaRow.getAsString("fecha");
					lRed = lAccionEntregaReferenciaRow.getAsInteger("red");
					lReferencia = lAccionEntregaReferenciaRow.getAsString("referencia");
					lIncidencia = lAccionEntregaReferenciaRow.getAsInteger("incidencia");
					
					lEntrega.put("Red", lRed);
					lEntrega.put("Referencia", lReferencia);
					lEntrega.put("Fecha", lFecha);
					// Incidencia is sent only when positive; 0 or less leaves the key out of the
					// record.
					if(lIncidencia > 0)
						lEntrega.put("Incidencia", lIncidencia);
					
					
					// An empty referencia is only logged; the entry is still added and sent.
					if(Util.isEmpty(lReferencia))
					{
						Logs.add(Logs.ERROR, "RouteCore.sincronizarAccionesEntregas", "referencia vacia");
					}
						
					lEntregas.add(lEntrega);
				}
				
				try
				{
					// pod, when present, is Base64 encoded with no '=' padding and no line breaks
					// before it is sent; an empty value is sent as null, and so is an empty
					// pod_tipo, latitud, longitud or precision.
					byte lPod[] = lAccionEntregaRow.getAsByteArray("pod");
					Integer lPod_Tipo = lAccionEntregaRow.getAsInteger("pod_tipo");
					
					Double latitud = lAccionEntregaRow.getAsDouble("latitud");
					Double longitud = lAccionEntregaRow.getAsDouble("longitud");
					Double precision = lAccionEntregaRow.getAsDouble("precision");
					
					lEntregasRealizarResponse = pRouteService.entregasRealizar(
						lAccionEntregaRow.getAsInteger("_id"),
						lAccionEntregaRow.getAsString("conductor"),
						lAccionEntregaRow.getAsInteger("centro"),
						lAccionEntregaRow.getAsString("hora"),
						lAccionEntregaRow.getAsString("estado"),
						lAccionEntregaRow.getAsString("comentario"),
						Util.isNotEmpty(lPod_Tipo) ? lPod_Tipo : null,
						Util.isNotEmpty(lPod) ? Base64.encodeToString(lPod, Base64.NO_PADDING | Base64.NO_WRAP) : null,
						lAccionEntregaRow.getAsBoolean("llamado"),
						lAccionEntregaRow.getAsString("telefono"),
						lAccionEntregaRow.getAsInteger("llamada_segundos"),
						lAccionEntregaRow.getAsBoolean("contactado"),
						lAccionEntregaRow.getAsBoolean("concertado"),
						lAccionEntregaRow.getAsString("fecha_concertada"),
						lAccionEntregaRow.getAsString("horario_concertado_inicio"),
						lAccionEntregaRow.getAsString("horario_concertado_fin"),
						Util.isNotEmpty(latitud) ? latitud : null,
						Util.isNotEmpty(longitud) ? longitud : null,
						Util.isNotEmpty(precision) ? precision : null,
						lEntregas,
						pGuid,
						pFecha,
						lAccionEntregaRow.getAsBoolean("resuelto"),
						lAccionEntregaRow.getAsString("motivo"),
						lAccionEntregaRow.getAsString("direccion"),
						lAccionEntregaRow.getAsString("postal"),
						lAccionEntregaRow.getAsString("poblacion"),
						lAccionEntregaRow.getAsString("observaciones"),
						lAccionEntregaRow.getAsString("localizacion_hora"),
						lAccionEntregaRow.getAsString("horario_inicio"),
						lAccionEntregaRow.getAsString("horario_fin"),
						lAccionEntregaRow.getAsString("horario_opcion"),
						lAccionEntregaRow.getAsString("localizacion_proveedor"),
						lAccionEntregaRow.getAsInteger("llamada_conversacion_segundos"));
				}
				catch(Throwable e)
				{
					// Rethrown to stop the loop. The outer catch then returns -1, and this
					// action and the ones after it stay queued.
					Logs.add(Logs.ERROR, "RouteCore.sincronizarAccionesEntregas", "Error en el servicio");
					lResult = -1;
					throw e;
				}
				
				// An empty reply keeps the action and its references queued for the next run.
				if(Util.isNotEmpty(lEntregasRealizarResponse))
				{
					// Any non-zero count, including -1, counts as accepted and triggers the
					// delete; only 0 keeps the rows.
					lResultCuantos = WebServiceResponse.getAsInteger(lEntregasRealizarResponse, "Cuantos");
					if(lResultCuantos != 0)
					{
						try
						{
							// References are deleted before their header in one transaction, so a
							// failure rolls back both and never leaves references without their
							// action.
							pDatabase.beginTransaction();
							pDataset.getTablaAccionesEntregasReferencias().delete(pDatabase, "accion_entrega_id=?", new String[]{lAccionEntregaRow.getAsString("_id")});
							pDataset.getTablaAccionesEntregas().deleteById(pDatabase, lAccionEntregaRow.getAsInteger("_id"));
							pDatabase.setTransactionSuccessful();
						}
						catch(Throwable e)
						{
							Logs.add(Logs.ERROR, "RouteCore.sincronizarAccionesEntregas", "Error al borrar registro");
						}
						finally
						{
							pDatabase.endTransaction();
						}
						
						// For -1 the row's content is written to the debug log after its delete.
						if(lResultCuantos == -1)
	                    {
							Logs.add(Logs.DEBUG, "RouteCore.sincronizarAccionesEntregas", lAccionEntregaRow.toString());
	                    }
					}
				}
				lCuantos++;
				lAhora = new Fecha().getMillis();
				lTranscurrido = lAhora - lInicio; 
				// Same projection as in sincronizarAccionesMensajes: now + (count + 1) * elapsed /
				// count, checked against the absolute deadline pTimeout.
				lSiguiente = lAhora + ((lCuantos + 1) * lTranscurrido / lCuantos); 
				
				if(lSiguiente > pTimeout)
				{
					lResult = 1;
					break;
				}
			}
		}
		catch(Throwable e)
		{
			lResult = -1;
			Logs.add(Logs.ERROR, "RouteCore.sincronizarAccionesEntregas", null, e);
		}
		return(lResult);
	}
	
	/**
	 * Sends each queued recogida action and deletes it when the reply has Ok set. Unlike the other
	 * queue methods, a failed service call does not end the loop: the row is skipped and the next
	 * is tried. Most fields are read through AccionesRecogidasDao getters; the rest are read by
	 * column name.
	 */
	public static int sincronizarAccionesRecogidas(
		IRouteService pRouteService,
		RouteDataset pDataset, 
		SQLiteDatabase pDatabase, 
		long pTimeout, 
		String pGuid,
		String pFecha)
	{
		long lInicio = new Fecha().getMillis(); 
		int lCuantos = 0;
		int lResult = 0;


		try
		{
			long lAhora, lTranscurrido, lSiguiente;

			Record lAccion;
			List<Record> accionesRecogidas = pDataset.getTablaAccionesRecogidas().select(pDatabase);
			for(Record accionRecogida : accionesRecogidas)
			{
				lAccion = accionRecogida;
				// Reset to null for every row so that a failed call for this row cannot reuse the
				// previous row's reply.
				Record lRecogidasRealizarResponse = null;
				
				// Read outside the service try, so a failure here is caught by the outer catch and
				// ends the whole loop with -1.
				byte[] pod = AccionesRecogidasDao.getR_pod(lAccion);
				
				try
				{
					lRecogidasRealizarResponse = pRouteService.recogidasRealizar(
						lAccion.getAsInteger("_id"),
						AccionesRecogidasDao.getR_conductor(lAccion),
						AccionesRecogidasDao.getR_centro(lAccion),
						AccionesRecogidasDao.getR_hora(lAccion),
						AccionesRecogidasDao.getR_estado(lAccion),
						AccionesRecogidasDao.getR_red(lAccion),
						AccionesRecogidasDao.getR_numero(lAccion),
						AccionesRecogidasDao.getR_comentario(lAccion),
						AccionesRecogidasDao.getR_pod_tipo(lAccion),
						Util.isNotEmpty(pod) ? Base64.encodeToString(pod, Base64.NO_PADDING | Base64.NO_WRAP) : null,
						lAccion.getAsBoolean("llamado"),
						lAccion.getAsString("telefono"),
						lAccion.getAsInteger("llamada_segundos"),
						lAccion.getAsBoolean("contactado"),
						lAccion.getAsBoolean("concertado"),
						lAccion.getAsString("fecha_concertada"),
						lAccion.getAsString("horario_concertado_inicio"),
						lAccion.getAsString("horario_concertado_fin"),
						AccionesRecogidasDao.getR_latitud(lAccion),
						AccionesRecogidasDao.getR_longitud(lAccion),
						AccionesRecogidasDao.getR_precision(lAccion),
						pGuid,
						pFecha,
						lAccion.getAsBoolean("resuelto"),
						lAccion.getAsString("observaciones"),
						lAccion.getAsString("localizacion_hora"),
						lAccion.getAsString("localizacion_proveedor"),
						lAccion.getAsInteger("bultos"));
				}
				catch(Throwable e)
				{
					// Marks -1 but goes on with the next row. A later time-out break can still
					// overwrite this with 1, and the caller then sees 1.
					lResult = -1;
					Logs.add(Logs.ERROR, "RouteCore.sincronizarAccionesRecogidas", "error en servicio", e);
				}
				
				// A null reply from the failed call above lands here and leaves the row queued.
				if(Util.isNotEmpty(lRecogidasRealizarResponse))
				{
					boolean lOk = WebServiceResponse.getAsBoolean(lRecogidasRealizarResponse, "Ok");
					if(lOk)
					{
						try
						{
							// Delete goes through the DAO singleton, not through pDataset. A
							// failed delete is rolled back by endTransaction and leaves no log
							// entry.
							pDatabase.beginTransaction();
							AccionesRecogidasDao.getInstance().deleteById(pDatabase, lAccion.getAsInteger("_id"));
							pDatabase.setTransactionSuccessful();
						}
						catch(Throwable e)
						{
							
						}
						finally
						{
							pDatabase.endTransaction();
						}
					}				
				}
				lCuantos++;
				lAhora = new Fecha().getMillis();
				lTranscurrido = lAhora - lInicio; 
				// now + (count + 1) * elapsed / count; example: 4 rows in 2000 ms gives now + 5 *
				// 2000 / 4 = now + 2500.
				lSiguiente = lAhora + ((lCuantos + 1) * lTranscurrido / lCuantos);
				if(lSiguiente > pTimeout)
				{
					lResult = 1;
					break;
				}
			}
		}
		catch(Throwable e)
		{
			lResult = -1;
			Logs.add(Logs.ERROR, "RouteCore.sincronizarAccionesRecogidas", null, e);
		}
		return(lResult);
	}

	/**
	 * Sends each queued nueva recogida action through recogidasAceptar and deletes the row when
	 * the reply has Ok set. The first failing call ends the loop with -1, as in the mensajes and
	 * entregas queues. Returns 0, 1 or -1 like the others.
	 */
	public static int sincronizarAccionesNuevasRecogidas(
		IRouteService pRouteService,
		RouteDataset pDataset,
		SQLiteDatabase pDatabase, 
		long pTimestamp, 
		String lGuid,
		String pFecha)
	{
		long lInicio = new Fecha().getMillis(); 
		int lCuantos = 0;
		int lResult = 0; 
		long lAhora, lTranscurrido, lSiguiente;

		Record lAccion;
		
		try
		{
			Record lRecogidasAceptarResponse;
			List<Record> lAccionesNuevasRecogidas = pDataset.getTablaAccionesNuevasRecogidas().select(pDatabase);
			for(Record record : lAccionesNuevasRecogidas)
			{
				lAccion = record;
				try
				{
					byte[] pod = AccionesNuevasRecogidasDao.getR_pod(lAccion);
					
					// pod is Base64 encoded with no padding and no line breaks, or sent as null
					// when empty.
					lRecogidasAceptarResponse = pRouteService.recogidasAceptar
					(
						lAccion.getAsInteger("_id"),
						lAccion.getAsString("conductor"),
						lAccion.getAsInteger("centro"),
					    lAccion.getAsString("hora"),
					    lAccion.getAsString("estado"),
					    lAccion.getAsInteger("red"),
					    lAccion.getAsString("numero"),
					    AccionesNuevasRecogidasDao.getR_pod_tipo(lAccion),
					    Util.isNotEmpty(pod) ? Base64.encodeToString(pod, Base64.NO_PADDING | Base64.NO_WRAP) : null,
					    AccionesNuevasRecogidasDao.getR_latitud(lAccion),
					    AccionesNuevasRecogidasDao.getR_longitud(lAccion),
					    AccionesNuevasRecogidasDao.getR_precision(lAccion),
					    lGuid,
					    pFecha,
						lAccion.getAsString("localizacion_hora"),
						lAccion.getAsString("localizacion_proveedor")
					);
				}
				catch(Throwable e)
				{
					lResult = -1;
					Logs.add(Logs.ERROR, "RouteCore.sincronizarAccionesNuevasRecogidas", "error en servicio", e);
					// Caught by the outer catch, which returns -1 and leaves the remaining
					// rows queued.
					throw e;
				}
				
				// Rows with an empty reply or Ok false stay queued and are sent again on the next
				// run.
				if(Util.isNotEmpty(lRecogidasAceptarResponse))
				{
					boolean lOk = WebServiceResponse.getAsBoolean(lRecogidasAceptarResponse, "Ok");
					if(lOk)
					{
						try
						{
							pDatabase.beginTransaction();
							// If this delete fails, the row is rolled back, logged and kept; the
							// loop goes on.
							pDataset.getTablaAccionesNuevasRecogidas().deleteById(pDatabase, lAccion.getAsInteger("_id"));
							pDatabase.setTransactionSuccessful();
						}
						catch(Throwable e)
						{
							Logs.add(Logs.ERROR, "RouteCore.sincronizarAccionesNuevasRecogidas", "error al borrar registro", e);
						}
						finally
						{
							pDatabase.endTransaction();
						}
					}				
				}
				lCuantos++;
				lAhora = new Fecha().getMillis();
				lTranscurrido = lAhora - lInicio; 
				// Time check shared with the other queues: it breaks with 1 once now + (count + 1)
				// * elapsed / count exceeds pTimestamp.
				lSiguiente = lAhora + ((lCuantos + 1) * lTranscurrido / lCuantos); 
				if(lSiguiente > pTimestamp)
				{
					lResult = 1;
					break;
				}
			}
		}
		catch(Throwable e)
		{
			lResult = -1;
			Logs.add(Logs.ERROR, "RouteCore.sincronizarAccionesNuevasRecogidas", null, e);
		}
		return(lResult);
	}
	
	/**
	 * Inserts service recogida records into the recogidas table and returns how many new rows were
	 * inserted. Rows that already exist are not counted; with pAceptar set, an existing row with
	 * no estado that is not yet accepted is marked accepted instead. Returns 0 for a null or empty
	 * list.
	 */
	public static int cargarRecogidas(RouteDataset pDataset, SQLiteDatabase pDatabase, List<Record> pRecogidas, boolean pAceptar, boolean pValijas)
	{
		int lCuantos;
		boolean lValija;
		String lHoraDesdeM, lHoraHastaM, lHoraDesdeT, lHoraHastaT;
		String estado;
		Boolean aceptada;
		
		if(Util.isEmpty(pRecogidas))
		{
			lCuantos = 0;
		}
		else
		{
			lCuantos = 0;
			for(Record lRecogida : pRecogidas)
			{
				// Read before the filter below, because it is also stored in the row.
				lValija = WebServiceResponse.getAsBoolean(lRecogida, "Valija");
				lHoraDesdeM = WebServiceResponse.getAsString(lRecogida, "HoraDesdeM");
				lHoraHastaM = WebServiceResponse.getAsString(lRecogida, "HoraHastaM");
				lHoraDesdeT = WebServiceResponse.getAsString(lRecogida, "HoraDesdeT");
				lHoraHastaT = WebServiceResponse.getAsString(lRecogida, "HoraHastaT");
				
				// Keep only the HH:mm part of full date-time values
				if(Util.isNotEmpty(lHoraDesdeM) && (lHoraDesdeM.length() > 15))
 					lHoraDesdeM = lHoraDesdeM.substring(11, 16);
				// Values longer than 15 characters are assumed to look like yyyy-MM-ddTHH:mm:ss,
				// and substring(11, 16) keeps the HH:mm at positions 11 to 15; shorter values are
				// stored unchanged.
				if(Util.isNotEmpty(lHoraHastaM) && (lHoraHastaM.length() > 15))
 					lHoraHastaM = lHoraHastaM.substring(11, 16);
				if(Util.isNotEmpty(lHoraDesdeT) && (lHoraDesdeT.length() > 15))
 					lHoraDesdeT = lHoraDesdeT.substring(11, 16);
				if(Util.isNotEmpty(lHoraHastaT) && (lHoraHastaT.length() > 15))
 					lHoraHastaT = lHoraHastaT.substring(11, 16);
				
				// valija records are loaded only when pValijas is true; all other records are
				// always loaded.
				if(pValijas || !lValija)
				{
					Record lRecogidaRow = new Record();
					lRecogidaRow.put("red", WebServiceResponse.getAsInteger(lRecogida, "Red"));
					lRecogidaRow.put("numero", WebServiceResponse.getAsString(lRecogida, "Numero"));
					lRecogidaRow.put("etiqueta", WebServiceResponse.getAsString(lRecogida, "Etiqueta"));
					lRecogidaRow.put("fecha", WebServiceResponse.getAsDate(lRecogida, "Fecha"));
					lRecogidaRow.put("remitente", WebServiceResponse.getAsString(lRecogida, "Remitente"));
					lRecogidaRow.put("remitente_domicilio", WebServiceResponse.getAsString(lRecogida, "RemitenteDomicilio"));
					lRecogidaRow.put("remitente_poblacion", WebServiceResponse.getAsString(lRecogida, "RemitentePoblacion"));
					lRecogidaRow.put("remitente_postal", WebServiceResponse.getAsString(lRecogida, "RemitentePostal"));
					lRecogidaRow.put("remitente_telefono", WebServiceResponse.getAsString(lRecogida, "RemitenteTelefono"));
					lRecogidaRow.put("remitente_contacto", WebServiceResponse.getAsString(lRecogida, "Contacto"));
					lRecogidaRow.put("bultos", WebServiceResponse.getAsInteger(lRecogida, "Bultos"));
					lRecogidaRow.put("entrega", WebServiceResponse.getAsString(lRecogida, "Entrega"));
					lRecogidaRow.put("valija", lValija);
					lRecogidaRow.put("servicio_nombre", WebServiceResponse.getAsString(lRecogida, "ServicioNombre"));
					lRecogidaRow.put("observaciones", WebServiceResponse.getAsString(lRecogida, "Observaciones"));
					lRecogidaRow.put("mensaje", WebServiceResponse.getAsString(lRecogida, "Mensaje"));
					lRecogidaRow.put("hora_desde_m", lHoraDesdeM);
					lRecogidaRow.put("hora_hasta_m", lHoraHastaM);
					lRecogidaRow.put("hora_desde_t", lHoraDesdeT);
					lRecogidaRow.put("hora_hasta_t", lHoraHastaT);
					lRecogidaRow.put("destinatario", WebServiceResponse.getAsString(lRecogida, "Destinatario"));
					lRecogidaRow.put("fija", WebServiceResponse.getAsBoolean(lRecogida, "Fija"));
					lRecogidaRow.put("latitud", WebServiceResponse.getAsDouble(lRecogida, "Latitud"));
					lRecogidaRow.put("longitud", WebServiceResponse.getAsDouble(lRecogida, "Longitud"));
					// Every new row gets the caller's pAceptar, whatever the service sent.
					lRecogidaRow.put("aceptada", pAceptar);
					lRecogidaRow.put("tipo", WebServiceResponse.getAsInteger(lRecogida, "Tipo"));
					lRecogidaRow.put("fecha_concertada", WebServiceResponse.getAsDateTime(lRecogida, "FechaConcertada"));
					lRecogidaRow.put("albaran", WebServiceResponse.getAsString(lRecogida, "Albaran"));
					lRecogidaRow.put("peso", WebServiceResponse.getAsDouble(lRecogida, "Peso"));
					lRecogidaRow.put("cobrar", WebServiceResponse.getAsDouble(lRecogida, "Cobrar"));
					lRecogidaRow.put("tipo_recogida", WebServiceResponse.getAsInteger(lRecogida, "TipoRecogida"));
					lRecogidaRow.put("festivo", WebServiceResponse.getAsBoolean(lRecogida, "Festivo"));
					lRecogidaRow.put("ocultar", WebServiceResponse.getAsInteger(lRecogida, "Ocultar"));
					
					try
					{
						try
						{
							// A constraint failure marks a duplicate; the count goes up only on a
							// successful insert.
							pDataset.getTablaRecogidas().insert(pDatabase, lRecogidaRow);
							lCuantos++;
						} 
						catch(SQLiteConstraintException e)
						{
							// Without pAceptar, a duplicate is left untouched.
							if(pAceptar)
							{
								//comprobamos si existe y está pendiente para planificarla como aceptada
								Record recogidaRowExiste = pDataset.getTablaRecogidas().SelectByNumero(pDatabase, 0, WebServiceResponse.getAsString(lRecogida, "Numero"));
								estado = recogidaRowExiste.getAsString("estado");
								aceptada = recogidaRowExiste.getAsBoolean("aceptada");
								
								// Only a row that has no estado yet and is not accepted is
								// changed; rows already worked on keep their state.
								if(Util.isEmptyString(estado) && !aceptada) /*marcamos como que está aceptada*/
								{
									recogidaRowExiste.put("aceptada", true);
									pDataset.getTablaRecogidas().update(pDatabase, recogidaRowExiste);
								}
							}
						}
					}
					catch(Throwable t)
					{
						// Any other failure, including one while looking up or updating the
						// existing row, is logged and only skips this record.
						Logs.add(Logs.ERROR, "RouteCore.cargarRecogidasDatos", null, t);
					}
				}
			}
		}
		
		return lCuantos;
	}
	
	/**
	 * Shows one notification with the count of pending recogidas, or removes it when there are
	 * none. The same id is used each time, so repeat calls replace the shown notification instead
	 * of stacking new ones.
	 */
	public static void notificacionNuevasRecogidas(Context contexto, RouteDataset dataset, SQLiteDatabase database)
	{
		NotificationManager notificationManager = (NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE);
		// The false argument is passed through to the DAO as given; the count it returns drives
		// both the text and the badge number.
		long cuantas = dataset.getTablaRecogidas().SelectCountPendientes(database, false);
		
		
		if(cuantas > 0)
		{
			int icon = R.drawable.ic_dorrito;
			CharSequence tickerText = null;
			long when = System.currentTimeMillis();

			Notification notification = new Notification(icon, tickerText, when);
			// The notification is shown once without re-alerting on update, and it is dismissed
			// when the user taps it.
			notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE|Notification.FLAG_AUTO_CANCEL;

			Context context = contexto;
			CharSequence contentTitle = "Recogidas pendientes";
			// Singular text only for exactly 1; for example 3 gives "Tienes 3 recogidas
			// pendientes".
			String contentText = "Tienes " + String.valueOf(cuantas) + ((cuantas == 1) ? " recogida pendiente" : " recogidas pendientes");
			Intent notificationIntent = new Intent(contexto, NotificationNuevaRecogidaActivity.class);
			// Tapping the notification opens NotificationNuevaRecogidaActivity, with request code
			// 0 and no flags.
			PendingIntent contentIntent = PendingIntent.getActivity(contexto, 0, notificationIntent, 0);

			notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
			// number and defaults are set on the built object after build, so they apply to what
			// is posted.
			notification.number = (int) cuantas;
			notification.defaults = Notification.DEFAULT_ALL;
			int id = RouteApplication.NOTIFICACION_RECOGIDAS;
			
			notificationManager.notify(id, notification);
		}
		else
		{
			// Cancelling by the same id clears any notification left from an earlier count.
			notificationManager.cancel(RouteApplication.NOTIFICACION_RECOGIDAS);
		}
	}

	/**
	 * Inserts service entrega records, with their bultos and barcodes, and returns how many
	 * entregas were newly inserted. Any exception outside the handled constraint cases stops the
	 * whole load and returns -1, while rows already inserted are kept. A null list also ends up as
	 * -1, because iterating it throws inside the try.
	 */
	public static int cargarEntregas(RouteDataset pDataset, SQLiteDatabase pDatabase, List<Record> pEntregas, boolean pValijas)
	{
		String lFecha;
		String lConcertarOpcion;
		String lFechaConcertada;
		int lCuantos = 0;
		boolean lValija;
		Boolean lExiste = false;
		
		try
		{
			for(Record lEntrega : pEntregas)
			{
				lValija = WebServiceResponse.getAsBoolean(lEntrega, "Valija");
				// valija records are loaded only when pValijas is true.
				if(pValijas || !lValija)
				{
					lFecha = WebServiceResponse.getAsDate(lEntrega, "Fecha");
					lConcertarOpcion = WebServiceResponse.getAsString(lEntrega, "ConcertarOpcion");
					lFechaConcertada = WebServiceResponse.getAsDate(lEntrega, "FechaConcertada");
					
					lExiste = false;
					Record lEntregaRow = new Record();
					lEntregaRow.put("red", WebServiceResponse.getAsInteger(lEntrega, "Red"));
					lEntregaRow.put("referencia", WebServiceResponse.getAsString(lEntrega, "Referencia"));
					lEntregaRow.put("etiqueta", WebServiceResponse.getAsString(lEntrega, "Etiqueta"));
					lEntregaRow.put("albaran", WebServiceResponse.getAsString(lEntrega, "Albaran"));
					lEntregaRow.put("fecha", lFecha);
					lEntregaRow.put("servicio_nombre", WebServiceResponse.getAsString(lEntrega, "ServicioNombre"));
					lEntregaRow.put("servicio_hora", WebServiceResponse.getAsString(lEntrega, "ServicioHora"));
					lEntregaRow.put("remitente", WebServiceResponse.getAsString(lEntrega, "Remitente"));
					lEntregaRow.put("destinatario", WebServiceResponse.getAsString(lEntrega, "Destinatario"));
					lEntregaRow.put("destinatario_domicilio", WebServiceResponse.getAsString(lEntrega, "DestinatarioDomicilio"));
					lEntregaRow.put("destinatario_poblacion", WebServiceResponse.getAsString(lEntrega, "DestinatarioPoblacion"));
					lEntregaRow.put("destinatario_postal", WebServiceResponse.getAsString(lEntrega, "DestinatarioPostal"));
					lEntregaRow.put("destinatario_telefono", WebServiceResponse.getAsString(lEntrega, "DestinatarioTelefono"));
					lEntregaRow.put("destinatario_telefono2", WebServiceResponse.getAsString(lEntrega, "DestinatarioTelefono2"));
					lEntregaRow.put("destinatario_email", WebServiceResponse.getAsString(lEntrega, "DestinatarioEmail"));
					lEntregaRow.put("cobrar", WebServiceResponse.getAsDouble(lEntrega, "Cobrar"));
					lEntregaRow.put("bultos", WebServiceResponse.getAsInteger(lEntrega, "Bultos"));
					lEntregaRow.put("recogida", WebServiceResponse.getAsString(lEntrega, "Recogida"));
					lEntregaRow.put("valija", lValija);
					lEntregaRow.put("tipo_porte", WebServiceResponse.getAsString(lEntrega, "TipoPorte"));
					lEntregaRow.put("observaciones", WebServiceResponse.getAsString(lEntrega, "Observaciones"));
					lEntregaRow.put("mensaje", WebServiceResponse.getAsString(lEntrega, "Mensaje"));
					lEntregaRow.put("latitud", WebServiceResponse.getAsDouble(lEntrega, "Latitud"));
					lEntregaRow.put("longitud", WebServiceResponse.getAsDouble(lEntrega, "Longitud"));
					lEntregaRow.put("entrega_parcial", false);
					lEntregaRow.put("pod_tipo", WebServiceResponse.getAsInteger(lEntrega, "Firma"));
					lEntregaRow.put("tipo", WebServiceResponse.getAsInteger(lEntrega, "Tipo"));
					lEntregaRow.put("fecha_concertada", lFechaConcertada);
					lEntregaRow.put("concertar_mensaje", WebServiceResponse.getAsString(lEntrega, "ConcertarMensaje"));
					lEntregaRow.put("horario_concertado", WebServiceResponse.getAsString(lEntrega, "HorarioConcertado"));
					lEntregaRow.put("estado", WebServiceResponse.getAsString(lEntrega, "Estado"));
					lEntregaRow.put("estado_descripcion", WebServiceResponse.getAsString(lEntrega, "EstadoDescripcion"));
					lEntregaRow.put("concertar_opcion", lConcertarOpcion);
					lEntregaRow.put("concertar_aviso", WebServiceResponse.getAsString(lEntrega, "ConcertarAviso"));
					lEntregaRow.put("concertar_observaciones", WebServiceResponse.getAsString(lEntrega, "ConcertarObservaciones"));
					lEntregaRow.put("horario_pendiente", false);
					lEntregaRow.put("horario_inicio", WebServiceResponse.getAsString(lEntrega, "HorarioInicio"));
					lEntregaRow.put("horario_fin", WebServiceResponse.getAsString(lEntrega, "HorarioFin"));
					lEntregaRow.put("horario_concertado_hma1", WebServiceResponse.getAsString(lEntrega, "HorarioConcertadoHma1"));
					lEntregaRow.put("horario_concertado_hma2", WebServiceResponse.getAsString(lEntrega, "HorarioConcertadoHma2"));
					lEntregaRow.put("horario_concertado_hta1", WebServiceResponse.getAsString(lEntrega, "HorarioConcertadoHta1"));
					lEntregaRow.put("horario_concertado_hta2", WebServiceResponse.getAsString(lEntrega, "HorarioConcertadoHta2"));
					lEntregaRow.put("horario_indicar", WebServiceResponse.getAsInteger(lEntrega, "HorarioIndicar"));
					lEntregaRow.put("horario_concertado_max", WebServiceResponse.getAsDateTime(lEntrega, "HorarioConcertadoMax"));
					lEntregaRow.put("horario_concertado_comparar", WebServiceResponse.getAsBoolean(lEntrega, "HorarioConcertadoComparar"));
					lEntregaRow.put("tipo_entrega", WebServiceResponse.getAsInteger(lEntrega, "TipoEntrega"));
					lEntregaRow.put("ocultar", WebServiceResponse.getAsInteger(lEntrega, "Ocultar"));
					lEntregaRow.put("punto_id", WebServiceResponse.getAsInteger(lEntrega, "PuntoId"));
					lEntregaRow.put("contacto", WebServiceResponse.getAsString(lEntrega, "Contacto"));
					lEntregaRow.put("festivo", WebServiceResponse.getAsBoolean(lEntrega, "Festivo"));
					
					// Marks the row as loaded from the service.
					lEntregaRow.put("cargado", true);
					
					try
					{
						// After insert, the code reads _id back from lEntregaRow, so insert is
						// expected to store the new key in the row.
						pDataset.getTablaEntregas().insert(pDatabase, lEntregaRow);
						lCuantos++;
					} 
					catch(SQLiteConstraintException e)
					{
						// A duplicate entrega is not counted, and its barcodes are skipped below.
						lExiste = true;
					}
					
					// Bultos and barcodes are written only for a freshly inserted entrega; this
					// keeps duplicates from adding children again.
					if(!lExiste)
					{
						List<Record> lBarcodes = WebServiceResponse.getAsListRecord(lEntrega, "Barcodes");
						for(Record lBarcode : lBarcodes)
						{
							long lBultoId = -1;
							Record lBultoRow = new Record();
							// Links the bulto to the new entrega through the _id that insert put
							// into lEntregaRow.
							lBultoRow.put("entrega_id", lEntregaRow.getAsInteger("_id"));
							lBultoRow.put("bulto", WebServiceResponse.getAsInteger(lBarcode, "Bulto"));
							lBultoRow.put("puede_entregar", WebServiceResponse.getAsBoolean(lBarcode, "Entregar"));
							try
							{
								pDataset.getTablaBultos().insert(pDatabase , lBultoRow);
								lBultoId = lBultoRow.getAsInteger("_id");
							}
							catch(SQLiteConstraintException e)
							{
								// A duplicate bulto is looked up by entrega and bulto number, so
								// its barcode can still be attached; if none is found, the id
								// stays -1.
								Record lBultoRow1 = pDataset.getTablaBultos().SelectByBulto(pDatabase , lEntregaRow.getAsInteger("_id"), WebServiceResponse.getAsInteger(lBarcode, "Bulto"));
								if(lBultoRow1 != null)
									lBultoId = lBultoRow1.getAsInteger("_id");
							}
							
							// -1 means no bulto row could be found or made, and this barcode is
							// skipped.
							if(lBultoId != -1)
							{
								Record lBarcodeRow = new Record();
								lBarcodeRow.put("bulto_id", lBultoId);
								lBarcodeRow.put("lectura", WebServiceResponse.getAsString(lBarcode, "Lectura"));
								try
								{
									pDataset.getTablaBarcodes().insert(pDatabase, lBarcodeRow);
								}
								catch(SQLiteConstraintException e)
								{
									
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// The -1 tells a failed load apart from a list that produced 0 new rows.
			lCuantos = -1;
			Logs.add(Logs.ERROR, "RouteCore.cargarEntregasDatos", null, e);
		}
		return(lCuantos);
	}

	/**
	 * Replaces the local acciones and acciones-contactos tables with the list returned by the
	 * service. An empty list leaves both tables as they were and returns false; true means the
	 * tables were rebuilt. Errors are logged and rethrown, and the database opened here is always
	 * closed.
	 */
	public static boolean cargarAcciones(
		IRouteService pRouteService, 
		RouteDataset pDataset, 
		String pConductor, 
		int pCentro, 
		String pGuid,
		int pVersionCode) throws Throwable
	{
		boolean lOk;
		SQLiteDatabase lDatabase = null;
		try
		{
			lOk = false;
			lDatabase = pDataset.getWritableDatabase();
			List<Record> lAcciones = pRouteService.acciones(pGuid, pConductor, pCentro, pVersionCode);
			// The delete happens only once the service has returned at least one action, so an
			// empty reply cannot wipe the configuration.
			if(lAcciones.size() > 0)
			{
				// Contacts are deleted before the acciones they point to through accion_id.
				pDataset.getTablaAccionesContactos().deleteAll(lDatabase);
				pDataset.getTablaAcciones().deleteAll(lDatabase);
				for(Record lAccion : lAcciones)
				{
					List<Record> lContactos;
						
					Record lAccionRow = new Record();
					// The row keeps the service's Id as its own _id, so accion_id below matches
					// the service's id.
					lAccionRow.put("_id", WebServiceResponse.getAsInteger(lAccion, "Id"));
					lAccionRow.put("menu", WebServiceResponse.getAsInteger(lAccion, "Menu"));
					lAccionRow.put("opcion", WebServiceResponse.getAsInteger(lAccion, "Opcion"));
					lAccionRow.put("descripcion", WebServiceResponse.getAsString(lAccion, "Descripcion"));
					lAccionRow.put("accion", WebServiceResponse.getAsString(lAccion, "Accion"));
					lAccionRow.put("confirmar", WebServiceResponse.getAsBoolean(lAccion, "Confirmar"));
					lAccionRow.put("confirmar2", WebServiceResponse.getAsInteger(lAccion, "Confirmar2"));
					lAccionRow.put("pod", WebServiceResponse.getAsInteger(lAccion, "Pod"));
					lAccionRow.put("pod_tipo", WebServiceResponse.getAsInteger(lAccion, "PodTipo"));
					lAccionRow.put("llamar", WebServiceResponse.getAsInteger(lAccion, "Llamar"));
					lAccionRow.put("llamar_intentos", WebServiceResponse.getAsInteger(lAccion, "LlamarIntentos"));
					lAccionRow.put("llamar_intervalo", WebServiceResponse.getAsInteger(lAccion, "LlamarIntervalo"));
					lAccionRow.put("concertar", WebServiceResponse.getAsInteger(lAccion, "Concertar"));
					lAccionRow.put("concertar_mensaje", WebServiceResponse.getAsString(lAccion, "ConcertarMensaje"));
					lAccionRow.put("contacto", WebServiceResponse.getAsInteger(lAccion, "Contacto"));
					lAccionRow.put("contacto_etiqueta", WebServiceResponse.getAsString(lAccion, "ContactoEtiqueta"));
					lAccionRow.put("motivo", WebServiceResponse.getAsInteger(lAccion, "Motivo"));
					lAccionRow.put("motivo_etiqueta", WebServiceResponse.getAsString(lAccion, "MotivoEtiqueta"));
					lAccionRow.put("direccion", WebServiceResponse.getAsInteger(lAccion, "Direccion"));
					lAccionRow.put("localizacion", WebServiceResponse.getAsInteger(lAccion, "Localizacion"));
					lAccionRow.put("mensaje", WebServiceResponse.getAsString(lAccion, "Mensaje"));
					lAccionRow.put("observaciones", WebServiceResponse.getAsInteger(lAccion, "Observaciones"));
					lAccionRow.put("ha_llamado", WebServiceResponse.getAsBoolean(lAccion, "HaLlamado"));
					lAccionRow.put("ha_contactado", WebServiceResponse.getAsBoolean(lAccion, "HaContactado"));
					lAccionRow.put("ha_concertado", WebServiceResponse.getAsBoolean(lAccion, "HaConcertado"));
					lAccionRow.put("ha_resuelto", WebServiceResponse.getAsBoolean(lAccion, "HaResuelto"));
					lAccionRow.put("ha_resuelto2", WebServiceResponse.getAsInteger(lAccion, "HaResuelto2"));
					lAccionRow.put("accion_descripcion", WebServiceResponse.getAsString(lAccion, "AccionDescripcion"));
					lAccionRow.put("horario", WebServiceResponse.getAsInteger(lAccion, "Horario"));
					lAccionRow.put("horario_mensaje", WebServiceResponse.getAsString(lAccion, "HorarioMensaje"));
					lAccionRow.put("avisar", WebServiceResponse.getAsInteger(lAccion, "Avisar"));
					lAccionRow.put("avisar_mensaje", WebServiceResponse.getAsString(lAccion, "AvisarMensaje"));
					lAccionRow.put("concertar_opcion", WebServiceResponse.getAsString(lAccion, "ConcertarOpcion"));
					lAccionRow.put("bultos", WebServiceResponse.getAsInteger(lAccion, "Bultos"));
					lAccionRow.put("bultos_mensaje", WebServiceResponse.getAsString(lAccion, "BultosMensaje"));
					lAccionRow.put("horario_restringir", WebServiceResponse.getAsInteger(lAccion, "HorarioRestringir"));
					lAccionRow.put("horario_restringir_mensaje", WebServiceResponse.getAsString(lAccion, "HorarioRestringirMensaje"));
					lAccionRow.put("tipos_excluidos", WebServiceResponse.getAsInteger(lAccion, "TiposExcluidos"));
					lAccionRow.put("ocultar", WebServiceResponse.getAsInteger(lAccion, "Ocultar"));
					lAccionRow.put("bultos1_ocultar", WebServiceResponse.getAsInteger(lAccion, "Bultos1Ocultar"));
					
					// Read before the insert; contacts are written only after the parent row
					// exists, so the parent's _id is known.
					lContactos = WebServiceResponse.getAsListRecord(lAccion, "Contactos");
					pDataset.getTablaAcciones().insert(lDatabase, lAccionRow);
					if(lContactos.size() > 0 )
					{
						// Taken from the row after insert, which here is the Id the service sent.
						long lAccionId = lAccionRow.getAsLong("_id");
						for(Record lContacto : lContactos)
						{
							Record lAccionContactoRow = new Record();
							lAccionContactoRow.put("accion_id", lAccionId);
							lAccionContactoRow.put("pod_tipo", WebServiceResponse.getAsInteger(lContacto, "PodTipo"));
							lAccionContactoRow.put("contacto", WebServiceResponse.getAsInteger(lContacto, "Contacto"));
							lAccionContactoRow.put("contacto_etiqueta", WebServiceResponse.getAsString(lContacto, "ContactoEtiqueta"));
							lAccionContactoRow.put("dni", WebServiceResponse.getAsInteger(lContacto, "Dni"));
							lAccionContactoRow.put("dni_etiqueta", WebServiceResponse.getAsString(lContacto, "DniEtiqueta"));
							pDataset.getTablaAccionesContactos().insert(lDatabase, lAccionContactoRow);
						}
					}
				}
				// Set only after every action and contact is written; any exception skips it and
				// is rethrown.
				lOk = true;
			}
		}
		catch(Throwable e)
		{
			Logs.add(Logs.ERROR, "RouteCore.cargarAcciones", null, e);
			throw(e);
		}
		finally
		{
			// Runs on success and on failure; lDatabase may still be null if getWritableDatabase
			// failed.
			pDataset.close(lDatabase);
		}
		
		return(lOk);
	}

	/**
	 * Empties the day's tables. The four queues of pending actions are also emptied only when
	 * pLimpiarPendientes is true, so unsent actions survive by default. The first failure stops
	 * the remaining deletes, and it is logged rather than thrown.
	 */
	public static void borrarDatosJornada(RouteDataset pDataset, Boolean pLimpiarPendientes)
	{
		SQLiteDatabase lDatabase = null;
		try
		{
			lDatabase = pDataset.getWritableDatabase();
			if(pLimpiarPendientes)
			{
				pDataset.getTablaAccionesNuevasRecogidas().deleteAll(lDatabase);
				pDataset.getTablaAccionesRecogidas().deleteAll(lDatabase);
				// References go before their entregas action headers.
				pDataset.getTablaAccionesEntregasReferencias().deleteAll(lDatabase);
				pDataset.getTablaAccionesEntregas().deleteAll(lDatabase);
			}
			// Children go before parents: barcodes, then bultos, then entregas.
			pDataset.getTablaBarcodes().deleteAll(lDatabase);
			pDataset.getTablaBultos().deleteAll(lDatabase);
			pDataset.getTablaEntregas().deleteAll(lDatabase);
			pDataset.getTablaRecogidas().deleteAll(lDatabase);
			pDataset.getTablaLecturas().deleteAll(lDatabase);
			pDataset.getTablaLlamadas().deleteAll(lDatabase);
		}
		catch(Throwable e)
		{
			Logs.add(Logs.ERROR, "RouteCore.limpiarTablas", null, e);
		}
		finally
		{
			pDataset.close(lDatabase);
		}
	}
	
	public static void setMobileDataEnabled(Context context, boolean enabled)
	{
	}

	/**
	 * Queues closing actions for everything still open, in a set order: recogidas not accepted,
	 * then pending recogidas, then pending entregas. All three share one writable database that is
	 * closed at the end, and a failure in one step skips the steps after it.
	 */
	public static void cierraPendientes(RouteDataset pDataset, int pCentro, String pUsuario)
	{
		SQLiteDatabase lDatabase = null;
		
		try
		{	
			lDatabase = pDataset.getWritableDatabase();
			cierraRecogidasPendientesAceptar(pDataset, lDatabase, pCentro, pUsuario);
			cierraRecogidasPendientes(pDataset, lDatabase, pCentro, pUsuario);
			cierraEnviosPendientes(pDataset, lDatabase, pCentro, pUsuario);
		}
		catch(Throwable e)
		{
			Logs.add(Logs.ERROR, "RouteCore.volcarDatosPendientes", null, e);
		}
		finally
		{
			pDataset.close(lDatabase);
		}
	}
	
	/**
	 * For each recogida not accepted, queues a recogidas action with estado NA and sets the local
	 * row to NA. Each row has its own try, so one failure does not stop the rest.
	 */
	public static void cierraRecogidasPendientesAceptar(
		RouteDataset pDataset, 
		SQLiteDatabase pDatabase,
		int pCentro, 
		String pUsuario)
	{
		ArrayList<Record> lRecogidas = pDataset.getTablaRecogidas().SelectByAceptada(pDatabase, false);
		for(Record lRecogida : lRecogidas)
		{
			try
			{
				Record registro = new Record();
				registro.put("centro", pCentro);
				registro.put("conductor", pUsuario);
				registro.put("red", lRecogida.getAsInteger("red"));
				registro.put("numero", lRecogida.getAsString("numero"));
				// Stamps the action with the current time from Fecha.
				registro.put("hora", new Fecha().getDateYYYY_MM_SSHH_NN_SS());
				registro.put("estado", "NA");
				
				// The action is inserted before the local update; if the update then fails, the
				// action stays queued while the local row keeps its old estado.
				pDataset.getTablaAccionesRecogidas().insert(pDatabase, registro);
				lRecogida.put("estado", "NA");
				
				pDataset.getTablaRecogidas().update(pDatabase, lRecogida);
			}
			catch(Throwable e)
			{
				Logs.add(Logs.ERROR, "RouteCore.cierraRecogidasPendientesAceptar", null, e);
			}
		}
	}
	
	/**
	 * Same pattern as cierraRecogidasPendientesAceptar, but for recogidas chosen by
	 * SelectByPendientes with the three true flags, and with estado NC.
	 */
	public static void cierraRecogidasPendientes(
		RouteDataset pDataset, 
		SQLiteDatabase pDatabase, 
		int pCentro, 
		String pUsuario)
	{
		ArrayList<Record> lRecogidas = pDataset.getTablaRecogidas().SelectByPendientes(pDatabase, true, true, true);
		for(Record lRecogida : lRecogidas)
		{
			try
			{
				Record registro = new Record();
				registro.put("centro", pCentro);
				registro.put("conductor", pUsuario);
				registro.put("red", lRecogida.getAsInteger("red"));
				registro.put("numero", lRecogida.getAsString("numero"));
				registro.put("hora", new Fecha().getDateYYYY_MM_SSHH_NN_SS());
				registro.put("estado", "NC");
				
				// Queued in the same table that sincronizarAccionesRecogidas later drains and
				// sends.
				pDataset.getTablaAccionesRecogidas().insert(pDatabase, registro);
				lRecogida.put("estado", "NC");
				pDataset.getTablaRecogidas().update(pDatabase, lRecogida);
			}
			catch(Throwable e)
			{
				Logs.add(Logs.ERROR, "RouteCore.cierraRecogidasPendientes", null, e);
			}
		}
	}
	
	/**
	 * Queues one NC entregas action that covers every pending entrega at once, with one reference
	 * row per entrega linked to it. Nothing is queued when no entrega is pending. A failure part
	 * way through stops the remaining references and is logged.
	 */
	public static void cierraEnviosPendientes(
		RouteDataset pDataset, 
		SQLiteDatabase pDatabase, 
		int pCentro, 
		String pUsuario)
	{
		try
		{			
			ArrayList<Record> lEntregas = pDataset.getTablaEntregas().SelectByPendientes(pDatabase, true, true);
			if(lEntregas.size() > 0)
			{
				Record lRegistro = new Record();
				lRegistro.put("centro", pCentro);
				lRegistro.put("conductor", pUsuario);
				lRegistro.put("hora", new Fecha().getDateYYYY_MM_SSHH_NN_SS());
				lRegistro.put("estado", "NC");
				
				// The header is inserted first so that its new _id can be written into every
				// reference row.
				pDataset.getTablaAccionesEntregas().insert(pDatabase, lRegistro);
				for(Record lEntrega : lEntregas)
				{					
				    Record lRegistro2 = new Record();		
				    // sincronizarAccionesEntregas later gathers these rows by accion_entrega_id
				    // and sends them all in one call.
				    lRegistro2.put("accion_entrega_id", lRegistro.getAsInteger("_id"));
				    lRegistro2.put("red", lEntrega.getAsInteger("red"));
				    lRegistro2.put("referencia", lEntrega.getAsString("referencia"));
				    lRegistro2.put("fecha", lEntrega.getAsString("fecha"));
				    
				    pDataset.getTablaAccionesEntregasReferencias().insert(pDatabase, lRegistro2);
				}
			}
		}
		catch(Throwable e)
		{
			Logs.add(Logs.ERROR, "RouteCore.cierraEntregasPendientes", null, e);
		}
	}
	
	/**
	 * Sends up to pLimit stored ubicaciones in one call and deletes them once the reply reports a
	 * positive Cuantos. It returns the service reply, or null when there were no points or the
	 * call failed; failures are logged at DEBUG level only.
	 */
	public static Record localizacionEnviar(
		IRouteService pRouteService, 
		RouteDataset pDataset,
		SQLiteDatabase pDatabase,
		String pFecha, 
		String pGuid,
		int pCentro, 
		String pConductor,
		int pLimit)
	{
		Record lResult = null;
		
		long lId;
		
		try
		{
			// pLimit caps the batch size, so a large backlog is sent over several calls.
			List<Record> lPuntos = pDataset.getTablaUbicaciones().SelectAllLimit(pDatabase, pLimit);
			if(lPuntos.size() > 0)
			{
				lResult = pRouteService.ubicacion(pGuid, pCentro, pConductor, lPuntos);
				if(Util.isNotEmpty(lResult))
				{
					int lCuantos = lResult.getAsInteger("Cuantos");
					// Any positive count removes the whole batch just sent, whatever the exact
					// number in the reply.
					if(lCuantos > 0)
					{
						for(Record record : lPuntos)
						{
							lId = record.getAsLong("_id");
							pDataset.getTablaUbicaciones().deleteById(pDatabase, lId);
						}
					}
				}
			}
		}
		catch(Throwable e)
		{
			Logs.add(Logs.DEBUG, "RouteCore.localizacionEnviar", null, e);
		}
		// May be a reply whose Cuantos is 0 or less; in that case the points stay stored for a
		// retry.
		return(lResult);
	}

	/**
	 * Formats the morning and afternoon windows of a recogida row as text: both, only one, or null
	 * when all four times are empty. For example, a morning of 09:00 to 13:00 with no afternoon
	 * gives "09:00 a 13:00".
	 */
	public static String getRecogidaHorarioAsString(Record mRecogida)
	{
		String lHorario;
		String lHoraDesdeM, lHoraHastaM, lHoraDesdeT, lHoraHastaT;
		
		lHorario = null;
		
		lHoraDesdeM = mRecogida.getAsString("hora_desde_m");
		lHoraHastaM = mRecogida.getAsString("hora_hasta_m");
		lHoraDesdeT = mRecogida.getAsString("hora_desde_t");
		lHoraHastaT = mRecogida.getAsString("hora_hasta_t");
		
		// A window is shown when either of its two ends is set. A null end is written as the text
		// "null" by string concatenation.
		if(Util.isNotEmpty(lHoraDesdeM) || Util.isNotEmpty(lHoraHastaM))
		{
			if(Util.isNotEmpty(lHoraDesdeT) || Util.isNotEmpty(lHoraHastaT))
			{
				// Both windows are set; for example 09:00/13:00 and 16:00/19:00 give "09:00 a
				// 13:00 Y 16:00 a 19:00".
				lHorario = lHoraDesdeM + " a " + lHoraHastaM + " Y " + lHoraDesdeT + " a " + lHoraHastaT;
			}
			else
			{
				lHorario = lHoraDesdeM + " a " + lHoraHastaM;
			}
		}
		else 
		{
			if(Util.isNotEmpty(lHoraDesdeT) || Util.isNotEmpty(lHoraHastaT))
			{
				lHorario = lHoraDesdeT + " a " + lHoraHastaT;
			}
		}
		// null when neither window has any time set.
		return(lHorario);
	}
}
