/*
 * Defines the route database file and binds each of its sixteen table names to a Dao object in the
 * inherited tablas map. The constructor fills that map. onCreate and onUpgrade then walk the same
 * sixteen entries in one fixed order, asking each Dao to create or upgrade its own table. The
 * typed getters give callers the Dao for a table by casting its map entry. Adding a table takes a
 * name constant, a put in the constructor, a create call, an upgrade call and usually a getter; a
 * Dao left out of onCreate or onUpgrade gets no create or upgrade call from this class.
 */
package com.dorrito.mobile.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dorrito.mobile.lib.Dao;
import com.dorrito.mobile.lib.Dataset;
import com.dorrito.mobile.lib.log.Logs;

import java.util.HashMap;

public class RouteDataset extends Dataset {

    /**
     * Schema version passed to the superclass; it is read only in the constructor, so changing
     * this non-final field later affects only datasets constructed afterwards.
     */
    public static int mVersionActual = 45;

    /**
     * Database file name, passed to the superclass constructor.
     */
    public static final String nombre = "route.db";

    /**
     * These names double as keys of the tablas map; each must match across the constructor put,
     * onCreate, onUpgrade and its getter, or the HashMap lookup returns null.
     */
    public static final String t_lecturas		    	= "lecturas";
    public static final String t_entregas		    	= "entregas";
    public static final String t_bultos		    	= "bultos";
    public static final String t_barcodes		    	= "barcodes";
    public static final String t_recogidas		    	= "recogidas";
    public static final String t_acciones_recogidas     = "acciones_recogidas";
    public static final String t_acciones_nuevas_recogidas     = "acciones_nuevas_recogidas";
    public static final String t_acciones_entregas     = "acciones_entregas";
    public static final String t_acciones_entregas_referencias     = "acciones_entregas_referencias";
    public static final String t_llamadas              = "llamadas";
    public static final String t_acciones              = "acciones";
    public static final String t_acciones_contactos     = "acciones_contactos";
    public static final String t_help     = "help";
    public static final String t_mensajes              = "mensajes";
    public static final String t_acciones_mensajes     = "acciones_mensajes";
    public static final String t_ubicaciones           = "ubicaciones";

    public RouteDataset(Context pContext){

        super(pContext, nombre, null, mVersionActual);

        // onCreate, onUpgrade and every getter read this map, so they only work once the
        // constructor has filled it.
        tablas = new HashMap<String, Dao>();
        // Each entry holds whatever that Dao's getInstance returns; for UbicacionesDao that is the
        // object kept in its static instance field, created on the first call.
        tablas.put(t_lecturas, LecturasDao.getInstance());
        tablas.put(t_entregas, EntregasDao.getInstance());
        tablas.put(t_bultos, BultosDao.getInstance());
        tablas.put(t_barcodes, BarcodesDao.getInstance());
        tablas.put(t_recogidas, RecogidasDao.getInstance());
        tablas.put(t_acciones_recogidas, AccionesRecogidasDao.getInstance());
        tablas.put(t_acciones_nuevas_recogidas, AccionesNuevasRecogidasDao.getInstance());
        tablas.put(t_acciones_entregas, AccionesEntregasDao.getInstance());
        tablas.put(t_acciones_entregas_referencias, AccionesEntregasReferenciasDao.getInstance());
        tablas.put(t_llamadas, LlamadasDao.getInstance());
        tablas.put(t_acciones, AccionesDao.getInstance());
        tablas.put(t_acciones_contactos, AccionesContactosDao.getInstance());
        tablas.put(t_help, HelpDao.getInstance());
        tablas.put(t_mensajes, MensajesDao.getInstance());
        tablas.put(t_acciones_mensajes, AccionesMensajesDao.getInstance());
        tablas.put(t_ubicaciones, UbicacionesDao.getInstance());

    }

    /**
     * A key with no entry makes get return null, and the resulting NullPointerException takes the
     * same log-and-rethrow path as a failed create.
     */
    @Override
    public void onCreate(SQLiteDatabase pDatabase) {
        // Tables are created in this fixed order. If one create throws, the remaining tables are
        // skipped. The exception is logged and rethrown, so the database is not stamped with the
        // new version and creation is retried on the next open.
        try {
            // Explicit calls are used instead of a loop over tablas because HashMap iteration has
            // no defined order, and these calls fix the order in which tables are created.
            tablas.get(t_lecturas).create(pDatabase);
            tablas.get(t_entregas).create(pDatabase);
            tablas.get(t_bultos).create(pDatabase);
            tablas.get(t_barcodes).create(pDatabase);
            tablas.get(t_recogidas).create(pDatabase);
            tablas.get(t_acciones_recogidas).create(pDatabase);
            tablas.get(t_acciones_nuevas_recogidas).create(pDatabase);
            tablas.get(t_acciones_entregas).create(pDatabase);
            tablas.get(t_acciones_entregas_referencias).create(pDatabase);
            tablas.get(t_llamadas).create(pDatabase);
            tablas.get(t_acciones).create(pDatabase);
            tablas.get(t_acciones_contactos).create(pDatabase);
            tablas.get(t_help).create(pDatabase);
            tablas.get(t_mensajes).create(pDatabase);
            tablas.get(t_acciones_mensajes).create(pDatabase);
            tablas.get(t_ubicaciones).create(pDatabase);
        } catch (Exception ex) {
            Logs.add(Logs.ERROR, "RouteDataset.onUpgrade", null, ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase pDatabase, int pOldVersion,
                          int pNewVersion) {
        // Each Dao gets both versions and decides for itself what to change. As in onCreate, the
        // first failure skips every later table and is logged and rethrown, so the version is not bumped.
        try {
            // Each Dao gets a single call spanning the whole gap, for example old 40 and new 45,
            // not one call per step, so its upgrade must handle any old version it can meet.
            tablas.get(t_lecturas).upgrade(pDatabase, pOldVersion, pNewVersion);
            tablas.get(t_entregas).upgrade(pDatabase, pOldVersion, pNewVersion);
            tablas.get(t_bultos).upgrade(pDatabase, pOldVersion, pNewVersion);
            tablas.get(t_barcodes).upgrade(pDatabase, pOldVersion, pNewVersion);
            tablas.get(t_recogidas).upgrade(pDatabase, pOldVersion, pNewVersion);
            tablas.get(t_acciones_recogidas).upgrade(pDatabase, pOldVersion, pNewVersion);
            tablas.get(t_acciones_nuevas_recogidas).upgrade(pDatabase, pOldVersion, pNewVersion);
            tablas.get(t_acciones_entregas).upgrade(pDatabase, pOldVersion, pNewVersion);
            tablas.get(t_acciones_entregas_referencias).upgrade(pDatabase, pOldVersion, pNewVersion);
            tablas.get(t_llamadas).upgrade(pDatabase, pOldVersion, pNewVersion);
            tablas.get(t_acciones).upgrade(pDatabase, pOldVersion, pNewVersion);
            tablas.get(t_acciones_contactos).upgrade(pDatabase, pOldVersion, pNewVersion);
            tablas.get(t_help).upgrade(pDatabase, pOldVersion, pNewVersion);
            tablas.get(t_mensajes).upgrade(pDatabase, pOldVersion, pNewVersion);
            tablas.get(t_acciones_mensajes).upgrade(pDatabase, pOldVersion, pNewVersion);
            tablas.get(t_ubicaciones).upgrade(pDatabase, pOldVersion, pNewVersion);
        } catch (Exception ex) {
            Logs.add(Logs.ERROR, "RouteDataset.onUpgrade", null, ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Each getter casts the map entry to its concrete class; a key bound to another class would
     * throw ClassCastException, and a key with no entry yields null.
     */
    public LecturasDao getTablaLecturas() {
        return (LecturasDao) tablas.get(t_lecturas);
    }

    public EntregasDao getTablaEntregas() {
        return (EntregasDao) tablas.get(t_entregas);
    }

    public BultosDao getTablaBultos() {
        return (BultosDao) tablas.get(t_bultos);
    }

    public BarcodesDao getTablaBarcodes() {
        return (BarcodesDao) tablas.get(t_barcodes);
    }

    public RecogidasDao getTablaRecogidas() {
        return (RecogidasDao) tablas.get(t_recogidas);
    }

    public AccionesEntregasDao getTablaAccionesEntregas() {
        return (AccionesEntregasDao) tablas.get(t_acciones_entregas);
    }

    public AccionesEntregasReferenciasDao getTablaAccionesEntregasReferencias() {
        return (AccionesEntregasReferenciasDao) tablas.get(t_acciones_entregas_referencias);
    }

    public AccionesRecogidasDao getTablaAccionesRecogidas() {
        return (AccionesRecogidasDao) tablas.get(t_acciones_recogidas);
    }

    public AccionesNuevasRecogidasDao getTablaAccionesNuevasRecogidas() {
        return (AccionesNuevasRecogidasDao) tablas.get(t_acciones_nuevas_recogidas);
    }

    public LlamadasDao getTablaLlamadas() {
        return (LlamadasDao) tablas.get(t_llamadas);
    }

    public AccionesDao getTablaAcciones() {
        return (AccionesDao) tablas.get(t_acciones);
    }

    public AccionesContactosDao getTablaAccionesContactos() {
        return (AccionesContactosDao) tablas.get(t_acciones_contactos);
    }

    public HelpDao getTablaHelp() {
        return (HelpDao) tablas.get(t_help);
    }

    public MensajesDao getTablaMensajes() {
        return (MensajesDao) tablas.get(t_mensajes);
    }

    public AccionesMensajesDao getTablaAccionesMensajes() {
        return (AccionesMensajesDao) tablas.get(t_acciones_mensajes);
    }

    public UbicacionesDao getTablaUbicaciones() {
        return (UbicacionesDao) tablas.get(t_ubicaciones);
    }


}
