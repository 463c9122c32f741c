/*
 * Defines the "recogidas" table, a subclass of RutaDao. Columns live in a static map built at
 * class load, and the constructor registers them together with two indexes. Query methods build
 * WHERE clauses from fixed column names and bind their variable parts as "?" arguments, with
 * booleans passed as "1" or "0". Static typed accessors cast map entries to their Field subclasses
 * to read or write values in a Record. completa_record copies the remitente address into generic
 * keys, and the getRa_ helpers read those keys back.
 */
package com.dorrito.mobile.dao;

import android.database.sqlite.SQLiteDatabase;

import com.dorrito.mobile.lib.BlobField;
import com.dorrito.mobile.lib.BooleanField;
import com.dorrito.mobile.lib.DateField;
import com.dorrito.mobile.lib.DateTimeField;
import com.dorrito.mobile.lib.DoubleField;
import com.dorrito.mobile.lib.Field;
import com.dorrito.mobile.lib.Index;
import com.dorrito.mobile.lib.IntegerField;
import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.TextField;
import com.dorrito.mobile.lib.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecogidasDao extends RutaDao {
	protected static RecogidasDao instance;
	public static final String f_red = "red";
	public static final String f_numero = "numero";
	public static final String f_etiqueta = "etiqueta";
	public static final String f_fecha = "fecha";
	public static final String f_remitente = "remitente";

	public static final String f_remitente_domicilio = "remitente_domicilio";
	public static final String f_remitente_poblacion = "remitente_poblacion";
	public static final String f_remitente_postal = "remitente_postal";
	public static final String f_remitente_telefono = "remitente_telefono";
	public static final String f_remitente_contacto = "remitente_contacto";

	public static final String f_bultos = "bultos";
	public static final String f_entrega = "entrega";
	public static final String f_valija = "valija";
	public static final String f_servicio_nombre = "servicio_nombre";
	public static final String f_observaciones = "observaciones";

	public static final String f_festivo = "festivo";
	public static final String f_hora_desde_m = "hora_desde_m";
	public static final String f_hora_hasta_m = "hora_hasta_m";
	public static final String f_hora_desde_t = "hora_desde_t";
	public static final String f_hora_hasta_t = "hora_hasta_t";

	public static final String f_destinatario = "destinatario";
	public static final String f_fija = "fija";
	public static final String f_aceptada = "aceptada";
	public static final String f_estado = "estado";
	public static final String f_mensaje = "mensaje";

	public static final String f_latitud = "latitud";
	public static final String f_longitud = "longitud";
	public static final String f_tipo = "tipo";
	public static final String f_fecha_concertada = "fecha_concertada";

	public static final String f_estado_descripcion = "estado_descripcion";
	public static final String f_albaran = "albaran";
	public static final String f_peso = "peso";
	public static final String f_cobrar = "cobrar";
	public static final String f_tipo_recogida = "tipo_recogida";
	
	public static final String f_ocultar = "ocultar";
	
	/**
	 * Shared column definitions keyed by column name. Every getF_ accessor reads from this map, so
	 * renaming a key or changing a Field subclass here breaks the matching cast below.
	 */
	public static Map<String, Field> fields = null;
	static {
		fields = new HashMap<String, Field>();
		addStaticField(fields,new IntegerField(4,f_red,true,0));
		addStaticField(fields,new TextField(f_numero,true,40));
		addStaticField(fields,new TextField(f_etiqueta,true,40));
		addStaticField(fields,new DateField(f_fecha,true));
		addStaticField(fields,new TextField(f_remitente,true,45));
		addStaticField(fields,new TextField(f_remitente_domicilio,true,45));	
		addStaticField(fields,new TextField(f_remitente_poblacion,true,40));
		
		addStaticField(fields,new TextField(f_remitente_postal,true,5));
		addStaticField(fields,new TextField(f_remitente_telefono,false,9));
		addStaticField(fields,new TextField(f_remitente_contacto,false,30));
		addStaticField(fields,new IntegerField(f_bultos,true));
		addStaticField(fields,new TextField(f_entrega,false,40));
		
		addStaticField(fields,new BooleanField(f_valija,true));
		addStaticField(fields,new TextField(f_servicio_nombre,true,40));	
		addStaticField(fields,new BlobField(f_observaciones,false));
		addStaticField(fields,new TextField(f_hora_desde_m,false,5));
		addStaticField(fields,new TextField(f_hora_hasta_m,false,5));
		
		addStaticField(fields,new TextField(f_hora_desde_t,false,5));
		addStaticField(fields,new TextField(f_hora_hasta_t,false,5));
		addStaticField(fields,new TextField(f_destinatario,false,45));
		addStaticField(fields,new BooleanField(f_fija,true));
		addStaticField(fields,new BooleanField(f_aceptada,true));
		
		addStaticField(fields,new TextField(f_estado,false,2));
		addStaticField(fields,new BlobField(3,f_mensaje,false));
		addStaticField(fields,new DoubleField(8,f_latitud,false));
		addStaticField(fields,new DoubleField(8,f_longitud,false));
		addStaticField(fields,new IntegerField(9,f_tipo,false));

		addStaticField(fields,new DateTimeField(10,f_fecha_concertada,false));
		addStaticField(fields,new TextField(13,f_estado_descripcion,false,40));
		addStaticField(fields,new TextField(23,f_albaran,false,40));
		addStaticField(fields,new DoubleField(34,f_peso,false));
		// The cast passes the last argument as a double instead of an int literal.
		addStaticField(fields,new DoubleField(39,f_cobrar,false,(double)0));
		addStaticField(fields,new IntegerField(42,f_tipo_recogida,false,0));
		addStaticField(fields,new BooleanField(43,f_festivo,false,false));
		addStaticField(fields,new IntegerField(45,f_ocultar,false,0));
	}

	/**
	 * The shared Field objects are registered first, then the indexes that name those columns.
	 */
	public RecogidasDao() {
		super();
		nombre = "recogidas";

		// Create fields
		for (Map.Entry<String, Field> entry : fields.entrySet()) {
			addField(entry.getValue());
		}

		// Create indexes
		addIndex(new Index(4, nombre + "_idx1", true, new String[] { f_red, f_numero }));
		// This index covers the "estado is null" and "estado is not null" filters used by the
		// pending queries.
		addIndex(new Index(nombre + "_idx2", false, new String[] { f_estado }));
	}

	/**
	 * This static instance field hides any inherited one, so this class keeps its own lazily
	 * created instance.
	 */
	public static RecogidasDao getInstance() {
		if (instance == null) {
			instance = new RecogidasDao();
		}
		return instance;
	}

	/**
	 * Counts rows still pending: no entrega, no estado, and aceptada equal to the argument.
	 * Unboxing the Boolean argument throws NullPointerException when it is null.
	 */
	public long SelectCountPendientes(SQLiteDatabase database, Boolean aceptada) {
		long count;
		count = selectCount(database, f_entrega + " is null and " + f_estado + " is null and " + f_aceptada + "=?", new String[] { aceptada?"1":"0" });
		return count;
	}
	
	/**
	 * Overrides the base hook. It copies remitente, domicilio, poblacion and postal into the
	 * generic keys nombre, domicilio, poblacion and postal, and sets tabla and etiqueta_tabla to
	 * "R". A null record is ignored.
	 */
	@Override
	public void completa_record(Record dato) {
		if( dato != null ) {
			dato.put("nombre", dato.get(f_remitente));
			dato.put("domicilio", dato.get(f_remitente_domicilio));
			dato.put("poblacion", dato.get(f_remitente_poblacion));
			dato.put("postal", dato.get(f_remitente_postal));
			dato.put("tabla", "R");
			dato.put("etiqueta_tabla", "R");
		}
	}
	
	/**
	 * Example: pValijas=false, pPendientes=true, pAceptada=true builds "valija=0 and entrega is
	 * null and estado is null and aceptada=?" bound to {"1"}. With pValijas=true the valija filter
	 * is dropped and both kinds are returned. With pPendientes=false, estado must be non-null.
	 */
	public ArrayList<Record> SelectByPendientes(SQLiteDatabase pDatabase, boolean pAceptada, boolean pPendientes, boolean pValijas ) {
		String lWhere;
		String[] lFields;

		// Construye where
		lWhere = (pValijas ? "" : f_valija+"=0 and "); // Filtro para excluir las valijas
		lWhere += f_entrega + " is null and " + f_estado + ( pPendientes ? " is null and " :  " is not null and " ) +   f_aceptada + "=?";

		// Lee datos
		lFields = getFieldsNames();
		ArrayList<Record> data = select(pDatabase, lFields, lWhere, new String[] { pAceptada ? "1" : "0" }, null, null,null, null);
		
		return data;
	}

	/**
	 * Valija is bound to "1", so only valijas are returned. Example: aceptada=false,
	 * pPendientes=false gives "entrega is null and estado is not null and valija=? and aceptada=?"
	 * with {"1","0"}.
	 */
	public List<Record> SelectByValijasPendientes(SQLiteDatabase database, boolean aceptada, boolean pPendientes ) {
		String lWhere;
		String[] lFields;

		lWhere = f_entrega + " is null and " + f_estado + ( pPendientes ? " is null and " :  " is not null and " ) + f_valija + "=? and " + f_aceptada + "=?";
		lFields = getFieldsNames();
		List<Record> data = select(database, lFields, lWhere, new String[] { "1", aceptada?"1":"0" }, null, null, null, null);
		return data;		
	}
	
	/**
	 * Filters on aceptada alone. A null argument throws NullPointerException when it is unboxed.
	 */
	public ArrayList<Record> SelectByAceptada(SQLiteDatabase database, Boolean aceptada) {
		String lWhere;
		String[] lFields;
		lWhere = f_aceptada + "=?";
		lFields = getFieldsNames();
		ArrayList<Record> data = select(database, lFields, lWhere, new String[] { aceptada?"1":"0" }, null, null, null, null);
		return data;		
	}

	/**
	 * Deletes every row whose fecha differs from the argument and returns how many rows went. The
	 * comparison is textual, so fecha must use the same string format stored in the column. In
	 * SQL, rows with a NULL fecha fail "<>" and are kept.
	 */
	public int deleteByNotFecha(SQLiteDatabase database, String fecha) {
		int filas = delete(database, f_fecha + "<>?", new String[] { fecha });
		return filas;
	}

	/**
	 * Example: red 3, numero "A1" runs "red=? and numero=?" with {"3","A1"}. The result is null
	 * when no single row matches.
	 */
	public Record SelectByNumero(SQLiteDatabase database, int pRed, String numero) {
		Record data = null;
		String[] lFields = null;
		List<Record> lCursor = null;
		
		lFields = getFieldsNames();
		lCursor = select(database, lFields, f_red + "=? and "+f_numero + "=?", new String[] { Integer.toString(pRed), numero } , null, null, null, null);
		if( lCursor.size()==1 ) {
			data=lCursor.get(0);
		}
		
		return data;
	}

	/**
	 * Typed accessors cast the shared map entry to its Field subclass. A missing key yields null
	 * and a changed subclass yields ClassCastException.
	 */
	public static IntegerField getF_red(){
		return (IntegerField)fields.get(f_red);
	}

	public static TextField getF_numero(){
		return (TextField)fields.get(f_numero);
	}

	public static TextField getF_etiqueta(){
		return (TextField)fields.get(f_etiqueta);
	}

	public static DateField getF_fecha(){
		return (DateField)fields.get(f_fecha);
	}

	public static TextField getF_remitente(){
		return (TextField)fields.get(f_remitente);
	}

	public static TextField getF_remitente_domicilio(){
		return (TextField)fields.get(f_remitente_domicilio);
	}

	public static TextField getF_remitente_poblacion(){
		return (TextField)fields.get(f_remitente_poblacion);
	}

	public static TextField getF_remitente_postal(){
		return (TextField)fields.get(f_remitente_postal);
	}

	public static TextField getF_remitente_telefono(){
		return (TextField)fields.get(f_remitente_telefono);
	}

	public static TextField getF_remitente_contacto(){
		return (TextField)fields.get(f_remitente_contacto);
	}

	public static IntegerField getF_bultos(){
		return (IntegerField)fields.get(f_bultos);
	}

	public static TextField getF_entrega(){
		return (TextField)fields.get(f_entrega);
	}

	public static BooleanField getF_valija(){
		return (BooleanField)fields.get(f_valija);
	}

	public static TextField getF_servicio_nombre(){
		return (TextField)fields.get(f_servicio_nombre);
	}

	public static BlobField getF_observaciones(){
		return (BlobField)fields.get(f_observaciones);
	}

	public static TextField getF_hora_desde_m(){
		return (TextField)fields.get(f_hora_desde_m);
	}

	public static TextField getF_hora_hasta_m(){
		return (TextField)fields.get(f_hora_hasta_m);
	}

	public static TextField getF_hora_desde_t(){
		return (TextField)fields.get(f_hora_desde_t);
	}

	public static TextField getF_hora_hasta_t(){
		return (TextField)fields.get(f_hora_hasta_t);
	}

	public static TextField getF_destinatario(){
		return (TextField)fields.get(f_destinatario);
	}

	public static BooleanField getF_fija(){
		return (BooleanField)fields.get(f_fija);
	}

	public static BooleanField getF_aceptada(){
		return (BooleanField)fields.get(f_aceptada);
	}

	public static TextField getF_estado(){
		return (TextField)fields.get(f_estado);
	}

	public static BlobField getF_mensaje(){
		return (BlobField)fields.get(f_mensaje);
	}

	/**
	 * Reads the value through the shared IntegerField and narrows it to int.
	 */
	public static int getR_red(Record r){
		return (int) getF_red().getValue(r);
	}

	public static String getR_numero(Record r){
		return getF_numero().getValue(r);
	}

	public static String getR_etiqueta(Record r){
		return getF_etiqueta().getValue(r);
	}

	public static String getR_fecha(Record r){
		return getF_fecha().getValue(r);
	}

	public static String getR_remitente(Record r){
		return getF_remitente().getValue(r);
	}

	public static String getR_remitente_domicilio(Record r){
		return getF_remitente_domicilio().getValue(r);
	}

	public static String getR_remitente_poblacion(Record r){
		return getF_remitente_poblacion().getValue(r);
	}

	public static String getR_remitente_postal(Record r){
		return getF_remitente_postal().getValue(r);
	}

	public static String getR_remitente_telefono(Record r){
		return getF_remitente_telefono().getValue(r);
	}

	public static String getR_remitente_contacto(Record r){
		return getF_remitente_contacto().getValue(r);
	}

	/**
	 * Same narrowing to int as getR_red.
	 */
	public static int getR_bultos(Record r){
		return (int)(getF_bultos().getValue(r));
	}

	public static String getR_entrega(Record r){
		return getF_entrega().getValue(r);
	}

	public static Boolean getR_valija(Record r){
		return getF_valija().getValue(r);
	}

	public static String getR_servicio_nombre(Record r){
		return getF_servicio_nombre().getValue(r);
	}

	public static String getR_hora_desde_m(Record r){
		return getF_hora_desde_m().getValue(r);
	}

	public static String getR_hora_hasta_m(Record r){
		return getF_hora_hasta_m().getValue(r);
	}

	public static String getR_hora_desde_t(Record r){
		return getF_hora_desde_t().getValue(r);
	}

	public static String getR_hora_hasta_t(Record r){
		return getF_hora_hasta_t().getValue(r);
	}

	public static String getR_destinatario(Record r){
		return getF_destinatario().getValue(r);
	}

	public static Boolean getR_fija(Record r){
		return getF_fija().getValue(r);
	}

	public static Boolean getR_aceptada(Record r){
		return getF_aceptada().getValue(r);
	}

	public static String getR_estado(Record r){
		return getF_estado().getValue(r);
	}

	/**
	 * The blob value is passed through Util.toString to return a String.
	 */
	public static String getR_mensaje(Record r){
		return Util.toString(getF_mensaje().getValue(r));
	}

	/**
	 * Setters write into the Record through the shared Field objects. Nothing reaches the database
	 * until the Record is saved elsewhere.
	 */
	public static void setR_red(Record r, int v) {
		getF_red().setValue(r,v);
	}

	public static void setR_numero(Record r, String v) {
		getF_numero().setValue(r,v);
		}

	public static void setR_etiqueta(Record r, String v) {
		getF_etiqueta().setValue(r,v);
		}

	public static void setR_fecha(Record r, String v) {
		getF_fecha().setValue(r,v);
		}

	public static void setR_remitente(Record r, String v) {
		getF_remitente().setValue(r,v);
		}

	public static void setR_remitente_domicilio(Record r, String v) {
		getF_remitente_domicilio().setValue(r,v);
		}

	public static void setR_remitente_poblacion(Record r, String v) {
		getF_remitente_poblacion().setValue(r,v);
		}

	public static void setR_remitente_postal(Record r, String v) {
		getF_remitente_postal().setValue(r,v);
		}

	public static void setR_remitente_telefono(Record r, String v) {
		getF_remitente_telefono().setValue(r,v);
		}

	public static void setR_remitente_contacto(Record r, String v) {
		getF_remitente_contacto().setValue(r,v);
		}

	public static void setR_bultos(Record r, int v) {
		getF_bultos().setValue(r,v);
		}

	public static void setR_entrega(Record r, String v) {
		getF_entrega().setValue(r,v);
		}

	public static void setR_valija(Record r, Boolean v) {
		getF_valija().setValue(r,v);
		}

	public static void setR_servicio_nombre(Record r, String v) {
		getF_servicio_nombre().setValue(r,v);
		}

	public static void setR_observaciones(Record r, String v) {
		// The text is stored as bytes from String.getBytes(), which uses the platform default
		// charset. A null v throws NullPointerException.
		getF_observaciones().setValue(r,v.getBytes());
		}

	public static void setR_hora_desde_m(Record r, String v) {
		getF_hora_desde_m().setValue(r,v);
		}

	public static void setR_hora_hasta_m(Record r, String v) {
		getF_hora_hasta_m().setValue(r,v);
		}

	public static void setR_hora_desde_t(Record r, String v) {
		getF_hora_desde_t().setValue(r,v);
		}

	public static void setR_hora_hasta_t(Record r, String v) {
		getF_hora_hasta_t().setValue(r,v);
		}

	public static void setR_destinatario(Record r, String v) {
		getF_destinatario().setValue(r,v);
		}

	public static void setR_fija(Record r, Boolean v) {
		getF_fija().setValue(r,v);
		}

	public static void setR_aceptada(Record r, Boolean v) {
		getF_aceptada().setValue(r,v);
		}

	public static void setR_estado(Record r, String v) {
		getF_estado().setValue(r,v);
		}

	public static void setR_mensaje(Record r, String v) {
		// Stored as bytes in the same way as observaciones, and read back as text through
		// getR_mensaje. v must not be null.
		getF_mensaje().setValue(r,v.getBytes());
		}

	// -- Métodos para recuperar variables ad-hoc que se añaden al Record --
	public static String getRa_domicilio(Record r) {
		// Returns null for a null record, and also when completa_record has not filled this key.
		return (r == null) ? null : r.getAsString("domicilio");
	}

	public static String getRa_poblacion(Record r) {
		return (r == null) ? null : r.getAsString("poblacion");
	}
	
	public static String getRa_postal(Record r) {
		return (r == null) ? null : r.getAsString("postal");
	}
	
	public static String getRa_tabla(Record r) {
		// After completa_record, both tabla and etiqueta_tabla read "R" for records from this
		// table.
		return (r == null) ? null : r.getAsString("tabla");
	}
	
	public static String getRa_etiqueta_tabla(Record r) {
		return (r == null) ? null : r.getAsString("etiqueta_tabla");
	}

}
