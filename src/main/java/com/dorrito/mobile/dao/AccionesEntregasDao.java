/*
 * Describes the acciones_entregas table and gives typed, static access to its columns. A static
 * block registers each column once in a shared name-to-Field map, grouped by the version that
 * added it. The singleton constructor copies those fields into the instance under the table name.
 * The getF_ methods look up a column by its name constant and cast it to its concrete Field type,
 * and the getR_ and setR_ methods use those lookups to read or write that column in a Record.
 * AccionesEntregasReferenciasDao points its foreign key at this table.
 */
package com.dorrito.mobile.dao;

import com.dorrito.mobile.lib.BlobField;
import com.dorrito.mobile.lib.BooleanField;
import com.dorrito.mobile.lib.Dao;
import com.dorrito.mobile.lib.DateTimeField;
import com.dorrito.mobile.lib.DoubleField;
import com.dorrito.mobile.lib.Field;
import com.dorrito.mobile.lib.IntegerField;
import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.TextField;

import java.util.HashMap;
import java.util.Map;

public class AccionesEntregasDao extends Dao {

	/**
	 * Each constant is both the key under which its Field is stored in fields and the name passed
	 * to that Field's constructor, so the getF_ lookups depend on these strings staying identical.
	 */
	public static final String f_centro = "centro";
	public static final String f_conductor = "conductor";
	public static final String f_hora = "hora";
	public static final String f_estado = "estado";
	public static final String f_comentario = "comentario";
	public static final String f_pod_tipo = "pod_tipo";
	public static final String f_pod = "pod";
	public static final String f_concertado = "concertado";
	public static final String f_fecha_concertada = "fecha_concertada";
	public static final String f_latitud = "latitud";
	public static final String f_longitud = "longitud";
	public static final String f_precision = "precision";
	public static final String f_contactado = "contactado";
	public static final String f_llamado = "llamado";
	public static final String f_telefono = "telefono";
	public static final String f_llamada_segundos = "llamada_segundos";
	public static final String f_resuelto = "resuelto";
	public static final String f_motivo = "motivo";
	public static final String f_direccion = "direccion";
	public static final String f_postal = "postal";
	public static final String f_poblacion = "poblacion";
	public static final String f_observaciones = "observaciones";
	public static final String f_localizacion_hora = "localizacion_hora";
	public static final String f_horario_inicio = "horario_inicio";
	public static final String f_horario_fin = "horario_fin";
	public static final String f_horario_concertado_inicio = "horario_concertado_inicio";
	public static final String f_horario_concertado_fin = "horario_concertado_fin";
	public static final String f_horario_opcion = "horario_opcion";
	public static final String f_localizacion_proveedor = "localizacion_proveedor";
	public static final String f_llamada_conversacion_segundos = "llamada_conversacion_segundos";

	/**
	 * Null until getInstance first runs.
	 */
	protected static AccionesEntregasDao instance;

	public static Map<String, Field> fields = null;
	static {
		// fields
		fields = new HashMap<String, Field>();
		// campos del sistema
		addStaticField(fields, new IntegerField(f_centro, true));
		addStaticField(fields, new TextField(f_conductor, true, 6));
		addStaticField(fields, new DateTimeField(f_hora, true));
		addStaticField(fields, new TextField(f_estado, true, 2));
		addStaticField(fields, new TextField(f_comentario, false, 40));
		addStaticField(fields, new IntegerField(f_pod_tipo, false));
		addStaticField(fields, new BlobField(f_pod, false));
		addStaticField(fields, new BooleanField(f_concertado, false));
		addStaticField(fields, new DateTimeField(f_fecha_concertada, false));
		addStaticField(fields, new DoubleField(2, f_latitud, false));
		addStaticField(fields, new DoubleField(2, f_longitud, false));
		addStaticField(fields, new DoubleField(2, f_precision, false));
		// campos de las nuevas versiones
		addStaticField(fields, new BooleanField(6, f_contactado, false, false));
		addStaticField(fields, new BooleanField(7, f_llamado, false, false));
		addStaticField(fields, new TextField(7, f_telefono, false, 9));
		addStaticField(fields, new IntegerField(7, f_llamada_segundos, false));
		addStaticField(fields, new BooleanField(7, f_resuelto, false, false));
		addStaticField(fields, new TextField(7, f_motivo, false, 40));
		addStaticField(fields, new TextField(7, f_direccion, false, 60));
		addStaticField(fields, new TextField(7, f_postal, false, 5));
		addStaticField(fields, new TextField(7, f_poblacion, false, 40));
		addStaticField(fields, new TextField(7, f_observaciones, false, 256));
		addStaticField(fields, new DateTimeField(9, f_localizacion_hora, false));
		// campos de la version 21
		addStaticField(fields, new TextField(21, f_horario_inicio, false, 5));
		addStaticField(fields, new TextField(21, f_horario_fin, false, 5));
		addStaticField(fields, new TextField(21, f_horario_concertado_inicio, false, 5));
		addStaticField(fields, new TextField(21, f_horario_concertado_fin, false, 5));
		// campos de la version 24
		addStaticField(fields, new TextField(24, f_horario_opcion, false, 2));
		// campos de la version 33
		addStaticField(fields, new TextField(33, f_localizacion_proveedor, false, 1));
		// campos de la version 44
		addStaticField(fields, new IntegerField(44, f_llamada_conversacion_segundos, false));
	}

	// metodo constructor de singleton
	public AccionesEntregasDao() {
		// identificacion del contenedor
		nombre = "acciones_entregas";
		// campos de la base de datos
		for (Map.Entry<String, Field> entry : fields.entrySet()) {
			// Unlike the other DAOs in this package, this constructor sets no version, index or
			// foreign key. It only names the table and adds every field from the shared map, in
			// HashMap order.
			addField(entry.getValue());
		}
	}

	// metodo estatico de singleton, para obtener una instancia
	public static AccionesEntregasDao getInstance() {
		// Lazy creation: the first call builds the object, and AccionesEntregasReferenciasDao's
		// constructor triggers this when it needs the table name.
		if (instance == null)
			instance = new AccionesEntregasDao();
		return instance;
	}

	public static IntegerField getF_centro() {
		// The cast relies on the static block having stored an IntegerField under f_centro; any
		// other type would throw ClassCastException here. Each getF_ method below works the same
		// way against its own key.
		return (IntegerField) fields.get(f_centro);
	}

	public static TextField getF_conductor() {
		return (TextField) fields.get(f_conductor);
	}

	public static DateTimeField getF_hora() {
		return (DateTimeField) fields.get(f_hora);
	}

	public static TextField getF_estado() {
		return (TextField) fields.get(f_estado);
	}

	public static TextField getF_comentario() {
		return (TextField) fields.get(f_comentario);
	}

	public static IntegerField getF_pod_tipo() {
		return (IntegerField) fields.get(f_pod_tipo);
	}

	/**
	 * pod is registered as a BlobField, so getR_pod below returns raw bytes.
	 */
	public static BlobField getF_pod() {
		return (BlobField) fields.get(f_pod);
	}

	public static BooleanField getF_concertado() {
		return (BooleanField) fields.get(f_concertado);
	}

	public static DateTimeField getF_fecha_concertada() {
		return (DateTimeField) fields.get(f_fecha_concertada);
	}

	public static DoubleField getF_latitud() {
		return (DoubleField) fields.get(f_latitud);
	}

	public static DoubleField getF_longitud() {
		return (DoubleField) fields.get(f_longitud);
	}

	public static DoubleField getF_precision() {
		return (DoubleField) fields.get(f_precision);
	}

	public static BooleanField getF_contactado() {
		return (BooleanField) fields.get(f_contactado);
	}

	public static BooleanField getF_llamado() {
		return (BooleanField) fields.get(f_llamado);
	}

	public static int getR_centro(Record pRecord) {
		// Delegates to the IntegerField registered for centro, so the column name and type are set
		// only in the static block, and every getR_ reader follows this pattern.
		return AccionesEntregasDao.getF_centro().getValue(pRecord);
	}

	public static String getR_conductor(Record pRecord) {
		return AccionesEntregasDao.getF_conductor().getValue(pRecord);
	}

	public static String getR_hora(Record pRecord) {
		// Although hora is registered as a DateTimeField, its value comes back as a String, as
		// with fecha_concertada.
		return AccionesEntregasDao.getF_hora().getValue(pRecord);
	}

	public static String getR_estado(Record pRecord) {
		return AccionesEntregasDao.getF_estado().getValue(pRecord);
	}

	public static String getR_comentario(Record pRecord) {
		return AccionesEntregasDao.getF_comentario().getValue(pRecord);
	}

	/**
	 * Returns a boxed Integer, unlike getR_centro, which returns an int.
	 */
	public static Integer getR_pod_tipo(Record pRecord) {
		return AccionesEntregasDao.getF_pod_tipo().getValue(pRecord);
	}

	public static byte[] getR_pod(Record pRecord) {
		return AccionesEntregasDao.getF_pod().getValue(pRecord);
	}

	/**
	 * Returns a boxed Boolean read through the BooleanField registered for concertado.
	 */
	public static Boolean getR_concertado(Record pRecord) {
		return AccionesEntregasDao.getF_concertado().getValue(pRecord);
	}

	public static String getR_fecha_concertada(Record pRecord) {
		return AccionesEntregasDao.getF_fecha_concertada().getValue(pRecord);
	}

	/**
	 * Writes through the same IntegerField that getR_centro reads, so a value set here reads back
	 * through getR_centro.
	 */
	public static void setR_centro(Record pRecord, int pValue) {
		AccionesEntregasDao.getF_centro().setValue(pRecord, pValue);
	}
}
