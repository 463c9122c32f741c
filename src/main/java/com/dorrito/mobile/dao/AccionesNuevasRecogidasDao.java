/*
 * Defines the acciones_nuevas_recogidas table as typed Field objects and offers static helpers to
 * read and write its columns on a Record. When the class loads, a static block fills one shared
 * name-to-Field map. The constructor sets the table name and registers every map entry with the
 * Dao base, and getInstance hands out one lazily built instance. The getF_ methods look up and
 * cast a Field from that map, and the getR_ and setR_ methods delegate to that Field's getValue or
 * setValue, so they need no instance.
 */
package com.dorrito.mobile.dao;

import com.dorrito.mobile.lib.BlobField;
import com.dorrito.mobile.lib.Dao;
import com.dorrito.mobile.lib.DateTimeField;
import com.dorrito.mobile.lib.DoubleField;
import com.dorrito.mobile.lib.Field;
import com.dorrito.mobile.lib.IntegerField;
import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.TextField;

import java.util.HashMap;
import java.util.Map;

/**
 * Modelo para almacenar las acciones sobre nuevas recogidas
 */
public class AccionesNuevasRecogidasDao extends Dao {
	
	// Datos de envio de la recogida
	public static final String	f_centro					= "centro";
	public static final String	f_conductor					= "conductor";
	public static final String	f_red						= "red";
	public static final String	f_numero					= "numero";

	// Datos de la accion sobre la recogida
	public static final String	f_hora						= "hora";
	public static final String	f_estado					= "estado";
	public static final String	f_pod_tipo					= "pod_tipo";
	public static final String	f_pod						= "pod";
	public static final String	f_latitud					= "latitud";
	public static final String	f_longitud					= "longitud";
	public static final String	f_precision					= "precision";
	public static final String	f_localizacion_hora			= "localizacion_hora";
	public static final String	f_localizacion_proveedor	= "localizacion_proveedor";
	
	/**
	 * Single instance handed out by getInstance; null until its first call.
	 */
	protected static AccionesNuevasRecogidasDao	instance	= null;
	
	/**
	 * Shared by every instance and by all the static accessors; the getF_ methods look entries up
	 * by the column name constants above.
	 */
	public static Map<String, Field> fields = null;
	
	static {
		// Runs once at class initialization, after the field initializers above, so the map is
		// full before the constructor or any accessor reads it.
		fields = new HashMap<String, Field>();
		addStaticField(fields, new IntegerField	(f_centro,					true));
		addStaticField(fields, new TextField		(f_conductor,				true, 6));
		addStaticField(fields, new IntegerField	(4,		f_red,						true, 0));
		addStaticField(fields, new TextField		(f_numero,					true, 40));
		addStaticField(fields, new DateTimeField	(f_hora,					true));
		addStaticField(fields, new TextField		(f_estado,					true, 2));
		addStaticField(fields, new IntegerField	(2,		f_pod_tipo,					false));
		addStaticField(fields, new BlobField		(2,		f_pod,						false));
		addStaticField(fields, new DoubleField 	(2,		f_latitud,					false));
		addStaticField(fields, new DoubleField 	(2,		f_longitud,					false));
		addStaticField(fields, new DoubleField  	(2,		f_precision,				false));
		addStaticField(fields, new DateTimeField	(9,		f_localizacion_hora,		false));
		addStaticField(fields, new TextField		(33,	f_localizacion_proveedor,	false, 1));	
	}
	
	public static AccionesNuevasRecogidasDao getInstance() {
		// Builds the instance on the first call and returns the same one on every later call.
		if (AccionesNuevasRecogidasDao.instance == null) {
			AccionesNuevasRecogidasDao.instance = new AccionesNuevasRecogidasDao();
		}
		return AccionesNuevasRecogidasDao.instance;
	}
	
	public AccionesNuevasRecogidasDao() {
		super();
		
		// Table name kept by the Dao base.
		nombre = "acciones_nuevas_recogidas";
		// The map is a HashMap, so fields reach addField in hash order rather than in the order
		// written in the static block.
		for( Map.Entry<String, Field> field: fields.entrySet() ) {
			addField(field.getValue());
		}
	}
	
	
	/**
	 * Each cast must match the Field class used for that name in the static block, or the lookup
	 * throws ClassCastException; a name absent from the map yields null, and the caller then fails
	 * on use.
	 */
	public static IntegerField getF_centro() {
		return (IntegerField)(fields.get(f_centro));
	}
	public static TextField getF_conductor() {
		return (TextField)(fields.get(f_conductor));
	}
	public static IntegerField getF_red() {
		return (IntegerField)(fields.get(f_red));
	}
	public static TextField getF_numero() {
		return (TextField)(fields.get(f_numero));
	}
	public static DateTimeField getF_hora() {
		return (DateTimeField)(fields.get(f_hora));
	}
	public static TextField getF_estado() {
		return (TextField)(fields.get(f_estado));
	}
	public static IntegerField getF_pod_tipo() {
		return (IntegerField)(fields.get(f_pod_tipo));
	}
	public static BlobField getF_pod() {
		return (BlobField)(fields.get(f_pod));
	}
	public static DoubleField getF_latitud() {
		return (DoubleField)(fields.get(f_latitud));
	}
	public static DoubleField getF_longitud() {
		return (DoubleField)(fields.get(f_longitud));
	}
	public static DoubleField getF_precision() {
		return (DoubleField)(fields.get(f_precision));
	}
	
	/**
	 * Returns a primitive int, so it can never yield null, while pod_tipo, latitud, longitud and
	 * precision come back boxed.
	 */
	public static int getR_centro(Record r) {
		return getF_centro().getValue(r);
	}
	public static String getR_conductor(Record r) {
		return getF_conductor().getValue(r);
	}
	public static int getR_red(Record r) {
		return getF_red().getValue(r);
	}
	public static String getR_numero(Record r) {
		return getF_numero().getValue(r);
	}
	/**
	 * The date-time column travels as a String in both directions, in whatever form DateTimeField
	 * uses.
	 */
	public static String getR_hora(Record r) {
		return getF_hora().getValue(r);
	}
	public static String getR_estado(Record r) {
		return getF_estado().getValue(r);
	}
	public static Integer getR_pod_tipo(Record r) {
		return getF_pod_tipo().getValue(r);
	}
	/**
	 * The blob column comes back as a byte array from BlobField.
	 */
	public static byte[] getR_pod(Record r) {
		return getF_pod().getValue(r);
	}
	public static Double getR_latitud(Record r) {
		return getF_latitud().getValue(r);
	}
	public static Double getR_longitud(Record r) {
		return getF_longitud().getValue(r);
	}
	public static Double getR_precision(Record r) {
		return getF_precision().getValue(r);
	}
	
	
	/**
	 * Each setter passes its value to the matching Field's setValue on the given Record, taking
	 * the same Java type its getter returns.
	 */
	public static void setR_centro(Record r, int centro) {
		getF_centro().setValue(r, centro);
	}
	public static void setR_conductor(Record r, String conductor) {
		getF_conductor().setValue(r, conductor);
	}
	public static void setR_red(Record r, int red) {
		getF_red().setValue(r, red);
	}
	public static void setR_numero(Record r, String numero) {
		getF_numero().setValue(r, numero);
	}
	public static void setR_hora(Record r, String hora) {
		getF_hora().setValue(r, hora);
	}
	public static void setR_estado(Record r, String estado) {
		getF_estado().setValue(r, estado);
	}
	/**
	 * Boxed parameter, so a caller may pass null; how null is stored is left to IntegerField.
	 */
	public static void setR_pod_tipo(Record r, Integer pod_tipo) {
		getF_pod_tipo().setValue(r, pod_tipo);
	}
	public static void setR_pod(Record r, byte[] pod) {
		getF_pod().setValue(r, pod);
	}
	public static void setR_latitud(Record r, Double latitud) {
		getF_latitud().setValue(r, latitud);
	}
	public static void setR_longitud(Record r, Double longitud) {
		getF_longitud().setValue(r, longitud);
	}
	public static void setR_precision(Record r, Double precision) {
		getF_precision().setValue(r, precision);
	}
	
}
