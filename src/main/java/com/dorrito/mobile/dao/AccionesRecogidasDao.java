/*
 * Defines the acciones_recogidas table as typed Field objects, with the columns of
 * AccionesNuevasRecogidasDao plus comentario, llamado through observaciones, the
 * horario_concertado pair and bultos. A static block fills one shared name-to-Field map at class
 * load. The constructor sets the table name and registers every entry with the Dao base, and
 * getInstance returns one lazily created instance. Static getF_ lookups cast map entries to their
 * Field class, and the getR_ and setR_ helpers delegate to that Field's getValue or setValue on a
 * Record. Columns from llamado to bultos have no static helpers here and can be reached through
 * fields.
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

/**
 * Modelo para almacenar las acciones sobre recogidas
 */
public class AccionesRecogidasDao extends Dao {
	
	// Datos de envio de la recogida
	public static final String	f_centro					= "centro";
	public static final String	f_conductor					= "conductor";
	public static final String	f_red						= "red";
	public static final String	f_numero					= "numero";

	// Datos de la accion sobre la recogida
	public static final String	f_hora						= "hora";
	public static final String	f_estado					= "estado";
	public static final String	f_comentario				= "comentario";
	public static final String	f_pod_tipo					= "pod_tipo";
	public static final String	f_pod						= "pod";
	public static final String	f_latitud					= "latitud";
	public static final String	f_longitud					= "longitud";
	public static final String	f_precision					= "precision";
	public static final String	f_llamado					= "llamado";
	public static final String	f_telefono					= "telefono";
	public static final String	f_llamada_segundos			= "llamada_segundos";
	public static final String	f_contactado				= "contactado";
	public static final String	f_concertado				= "concertado";
	public static final String	f_fecha_concertada			= "fecha_concertada";
	public static final String	f_resuelto					= "resuelto";
	public static final String	f_observaciones				= "observaciones";
	public static final String	f_localizacion_hora			= "localizacion_hora";
	public static final String	f_horario_concertado_inicio	= "horario_concertado_inicio";
	public static final String	f_horario_concertado_fin	= "horario_concertado_fin";
	public static final String	f_localizacion_proveedor	= "localizacion_proveedor";
	public static final String	f_bultos					= "bultos";
	
	/**
	 * Single instance from getInstance; null until the first call.
	 */
	protected static AccionesRecogidasDao	instance	= null;
	
	/**
	 * Filled by the static block and shared by all instances. The constructor walks it only once,
	 * so entries added after an instance is built are never passed to that instance's addField.
	 */
	public static Map<String, Field> fields = null;
	
	static {
		// Runs once at class initialization, so every later reader, including the constructor's
		// loop, sees all entries.
		fields = new HashMap<String, Field>();
		addStaticField(fields, new IntegerField		(f_centro,					true));
		addStaticField(fields, new TextField		(f_conductor,				true, 6));
		addStaticField(fields, new IntegerField		(4,		f_red,						true,  0));
		addStaticField(fields, new TextField		(f_numero,					true, 40));
		addStaticField(fields, new DateTimeField	(f_hora,					true));
		addStaticField(fields, new TextField		(f_estado,					true, 2));
		addStaticField(fields, new TextField		(2,		f_comentario,				false, 40));
		addStaticField(fields, new IntegerField		(2,		f_pod_tipo,					false));
		addStaticField(fields, new BlobField		(2,		f_pod,						false));
		addStaticField(fields, new DoubleField		(2,		f_latitud,					false));
		addStaticField(fields, new DoubleField		(2,		f_longitud,					false));
		addStaticField(fields, new DoubleField		(2,		f_precision,				false));
		// llamado, contactado and resuelto use the four-argument BooleanField constructor with a
		// trailing false, while concertado uses the three-argument one.
		addStaticField(fields, new BooleanField		(7,		f_llamado,					false, false));
		addStaticField(fields, new TextField		(7,		f_telefono,					false, 9));
		addStaticField(fields, new IntegerField		(7,		f_llamada_segundos,			false));
		addStaticField(fields, new BooleanField		(7,		f_contactado,				false, false));
		addStaticField(fields, new BooleanField		(7,		f_concertado,				false));
		addStaticField(fields, new DateTimeField	(7,		f_fecha_concertada,			false));
		addStaticField(fields, new BooleanField		(7,		f_resuelto,					false, false));
		addStaticField(fields, new TextField		(7,		f_observaciones,			false, 256));
		addStaticField(fields, new DateTimeField	(9,		f_localizacion_hora,		false));
		addStaticField(fields, new TextField		(21,	f_horario_concertado_inicio,false, 5));
		addStaticField(fields, new TextField		(21,	f_horario_concertado_fin,	false, 5));
		addStaticField(fields, new TextField		(33,	f_localizacion_proveedor,	false, 1));	
		addStaticField(fields, new IntegerField		(35,	f_bultos,					false));
	}
	
	public static AccionesRecogidasDao getInstance() {
		// Builds the instance on the first call and returns the same object afterwards.
		if (AccionesRecogidasDao.instance == null) {
			AccionesRecogidasDao.instance = new AccionesRecogidasDao();
		}
		return AccionesRecogidasDao.instance;
	}
	
	public AccionesRecogidasDao() {
		super();
		
		nombre = "acciones_recogidas";
		// HashMap iteration order applies, so fields are registered in hash order, not in the
		// order of the static block.
		for( Map.Entry<String, Field> field: fields.entrySet() ) {
			addField(field.getValue());
		}
	}
	
	
	/**
	 * Each cast must match the Field class given to that name in the static block. A mismatch
	 * throws ClassCastException, and a name not in the map returns null.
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
	/**
	 * comentario is a TextField, read and written as a String by getR_comentario and
	 * setR_comentario.
	 */
	public static TextField getF_comentario() {
		return (TextField)(fields.get(f_comentario));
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
	 * Returns a primitive int, so it never yields null; pod_tipo, latitud, longitud and precision
	 * come back boxed instead.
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
	 * The hora column is a DateTimeField yet travels as a String in both directions.
	 */
	public static String getR_hora(Record r) {
		return getF_hora().getValue(r);
	}
	public static String getR_estado(Record r) {
		return getF_estado().getValue(r);
	}
	public static String getR_comentario(Record r) {
		return getF_comentario().getValue(r);
	}
	/**
	 * Boxed Integer from the same IntegerField.getValue that getR_centro and getR_red return as an
	 * int.
	 */
	public static Integer getR_pod_tipo(Record r) {
		return getF_pod_tipo().getValue(r);
	}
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
	 * Each setter hands its value to the matching Field's setValue on the given Record, with the
	 * same Java type the getter returns.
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
	public static void setR_comentario(Record r, String comentario) {
		getF_comentario().setValue(r, comentario);
	}
	/**
	 * Boxed parameters here and in the Double setters below let a caller pass null; what is stored
	 * then is up to the Field class.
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
