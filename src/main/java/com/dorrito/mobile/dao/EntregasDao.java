/*
 * Describes the entregas table for a delivery route: a shared static map of typed column
 * definitions, a lazily created single instance that registers those columns and two indexes,
 * filtered queries over pending or finished rows, and static typed accessors for record values. A
 * row counts as pending while estado is null and as finished once estado is set. The query methods
 * combine that test with valija, scheduling or horario_indicar conditions. completa_record copies
 * recipient columns into the generic keys nombre, domicilio, poblacion, postal, tabla and
 * etiqueta_tabla, and the getRa_ accessors read those keys, so they find nothing on a record until
 * completa_record has run on it.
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

public class EntregasDao extends RutaDao {
	
	/**
	 * Each constant is both the column name used in the SQL selections below and the key into
	 * fields.
	 */
	public static final String f_red = "red";
	public static final String f_referencia = "referencia";
	public static final String f_etiqueta = "etiqueta";
	public static final String f_albaran = "albaran";
	public static final String f_fecha = "fecha";
	public static final String f_servicio_nombre = "servicio_nombre";
	public static final String f_servicio_hora = "servicio_hora";
	public static final String f_remitente = "remitente";
	public static final String f_destinatario = "destinatario";
	public static final String f_destinatario_domicilio = "destinatario_domicilio";
	public static final String f_destinatario_poblacion = "destinatario_poblacion";
	public static final String f_destinatario_postal = "destinatario_postal";
	public static final String f_destinatario_telefono = "destinatario_telefono";
	public static final String f_cobrar = "cobrar";
	public static final String f_bultos = "bultos";
	public static final String f_recogida = "recogida";
	public static final String f_valija = "valija";
	public static final String f_tipo_porte = "tipo_porte";
	public static final String f_observaciones = "observaciones";
	public static final String f_mensaje = "mensaje";

	public static final String f_entrega_parcial = "entrega_parcial";
	public static final String f_pod_tipo = "pod_tipo";

	public static final String f_estado = "estado";
	public static final String f_destinatario_telefono2 = "destinatario_telefono2";

	public static final String f_destinatario_email = "destinatario_email";
	
	public static final String f_latitud = "latitud";
	public static final String f_longitud = "longitud";
	public static final String f_cargado = "cargado";

	public static final String f_tipo = "tipo";
	
	public static final String f_fecha_concertada = "fecha_concertada";

	public static final String f_estado_descripcion = "estado_descripcion";
	
	public static final String f_concertar_mensaje = "concertar_mensaje";
	public static final String f_horario_concertado = "horario_concertado";
	public static final String f_concertar_opcion = "concertar_opcion";
	public static final String f_concertar_aviso = "concertar_aviso";
	public static final String f_concertar_observaciones = "concertar_observaciones";
	public static final String f_horario_pendiente = "horario_pendiente";

	public static final String f_horario_inicio = "horario_inicio";
	public static final String f_horario_fin = "horario_fin";

	public static final String f_horario_concertado_hma1 = "horario_concertado_hma1";
	public static final String f_horario_concertado_hma2 = "horario_concertado_hma2";
	public static final String f_horario_concertado_hta1 = "horario_concertado_hta1";
	public static final String f_horario_concertado_hta2 = "horario_concertado_hta2";

	public static final String f_horario_concertado_max = "horario_concertado_max";
	public static final String f_horario_concertado_comparar = "horario_concertado_comparar";
	
	public static final String f_horario_indicar = "horario_indicar";
	public static final String f_horario_opcion = "horario_opcion";
		
	public static final String f_tipo_entrega = "tipo_entrega";
	
	public static final String f_ocultar = "ocultar";
	
	public static final String f_punto_id = "punto_id";
	public static final String f_contacto = "contacto";
	public static final String f_festivo = "festivo";
	
	/**
	 * Single instance handed out by getInstance; it is null until the first call.
	 */
	protected static EntregasDao instance;

	/**
	 * Column definitions shared by every instance and by the static getF_ accessors, filled once
	 * by the static block below when the class loads. Because it is a HashMap, the constructor
	 * registers columns in hash order, not in declaration order.
	 */
	public static Map<String, Field> fields = new HashMap<String, Field>();
	
	static {
		// Each definition's Java type must match the cast in its getF_ accessor. For example,
		// f_red is an IntegerField and getF_red casts to IntegerField; a mismatch would throw
		// ClassCastException on the first call to that accessor.
		addStaticField(fields, new IntegerField(4, f_red, true, 0));
		addStaticField(fields, new TextField(f_referencia, true, 40));
		addStaticField(fields, new TextField(f_etiqueta, true, 40));
		addStaticField(fields, new TextField(f_albaran, false, 40));
		addStaticField(fields, new DateField(f_fecha, true));
		addStaticField(fields, new TextField(f_servicio_nombre, false, 40));
		addStaticField(fields, new TextField(f_servicio_hora, false, 16));
		addStaticField(fields, new TextField(f_remitente, false, 45));
		addStaticField(fields, new TextField(f_destinatario, false, 45));
		addStaticField(fields, new TextField(f_destinatario_domicilio, false, 45));
		addStaticField(fields, new TextField(f_destinatario_poblacion, false, 40));
		addStaticField(fields, new TextField(f_destinatario_postal, false, 5));
		addStaticField(fields, new TextField(f_destinatario_telefono, false, 9));
		addStaticField(fields, new DoubleField(f_cobrar, true));
		addStaticField(fields, new IntegerField(f_bultos, true));
		addStaticField(fields, new TextField(f_recogida, false, 40));
		addStaticField(fields, new BooleanField(f_valija, true));
		addStaticField(fields, new TextField(f_tipo_porte, false, 1));
		addStaticField(fields, new BlobField(f_observaciones, false));
		addStaticField(fields, new BlobField(f_mensaje, false));
		addStaticField(fields, new BooleanField(f_entrega_parcial, true));
		addStaticField(fields, new IntegerField(f_pod_tipo, true));
		addStaticField(fields, new TextField(f_estado, false, 2));
		addStaticField(fields, new TextField(3, f_destinatario_telefono2, false, 9));
		addStaticField(fields, new TextField(5, f_destinatario_email, false, 200));
		addStaticField(fields, new DoubleField(8, f_latitud, false));
		addStaticField(fields, new DoubleField(8, f_longitud, false));
		addStaticField(fields, new BooleanField(9, f_cargado, false));
		addStaticField(fields, new IntegerField(9, f_tipo, false));
		addStaticField(fields, new DateField(10, f_fecha_concertada, false));
		addStaticField(fields, new TextField(13, f_estado_descripcion, false, 40));
		// The length expression evaluates to 16*7+8 = 120 characters, and f_concertar_aviso uses
		// the same value.
		addStaticField(fields, new TextField(16, f_concertar_mensaje, false, 16*7+8));
		addStaticField(fields, new TextField(17, f_horario_concertado, false, 40));
		addStaticField(fields, new TextField(18, f_concertar_opcion, false, 20));
		addStaticField(fields, new TextField(19, f_concertar_aviso, false, 16*7+8));
		addStaticField(fields, new BlobField(20, f_concertar_observaciones, false));
		addStaticField(fields, new BooleanField(21, f_horario_pendiente, false));
		addStaticField(fields, new TextField(21, f_horario_inicio, false, 5));
		addStaticField(fields, new TextField(21, f_horario_fin, false, 5));
		
		addStaticField(fields, new TextField(22, f_horario_concertado_hma1, false, 5));
		addStaticField(fields, new TextField(22, f_horario_concertado_hma2, false, 5));
		addStaticField(fields, new TextField(22, f_horario_concertado_hta1, false, 5));
		addStaticField(fields, new TextField(22, f_horario_concertado_hta2, false, 5));

		addStaticField(fields, new IntegerField(24, f_horario_indicar, false));
		addStaticField(fields, new TextField(24, f_horario_opcion, false, 2));

		addStaticField(fields, new DateTimeField(26, f_horario_concertado_max, false));
		addStaticField(fields, new BooleanField(26, f_horario_concertado_comparar, false));

		addStaticField(fields, new IntegerField(37, f_tipo_entrega, false, 0));
		
		addStaticField(fields, new IntegerField(38, f_ocultar, false, 0));

		addStaticField(fields, new IntegerField(41, f_punto_id, false));
		addStaticField(fields, new TextField(42, f_contacto, false, 40));

		addStaticField(fields, new BooleanField(43, f_festivo, false, false));

	}
	
	/**
	 * nombre is set before the indexes are added because their names are built from it, giving
	 * entregas_idx1 on (red, referencia) and entregas_idx2 on estado.
	 */
	public EntregasDao() {
		nombre = "entregas";
		
		// Registers every definition from the static map on this instance.
		for ( Map.Entry<String, Field> entry : fields.entrySet() ) addField(entry.getValue());
		
		addIndex(new Index(
			4, 
			nombre+"_idx1", true, new String[] {f_red, f_referencia}));

		addIndex(new Index(
				nombre+"_idx2", false, new String[] {f_estado}));

	}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static EntregasDao getInstance() {
		if ( instance == null ) instance = new EntregasDao();
		return instance;
	}

	/**
	 * Adds derived keys to a record. The recipient's name, address, town and postcode go under
	 * generic names, and tabla is fixed to E. etiqueta_tabla is E when recogida is empty according
	 * to Util.isEmpty and ER otherwise; for example, a recogida of "R1" gives ER. A null record is
	 * left alone.
	 */
	@Override
	public void completa_record(Record r) {
		
		if ( r != null ) {
			
			r.put("nombre", r.get(f_destinatario));
			r.put("domicilio", r.get(f_destinatario_domicilio));
			r.put("poblacion", r.get(f_destinatario_poblacion));
			r.put("postal", r.get(f_destinatario_postal));
			r.put("tabla", "E");
			r.put("etiqueta_tabla", Util.isEmpty(getR_recogida(r)) ? "E" : "ER");
					
		}

	}
	
	/**
	 * Selects valija rows by state. pPendientes true yields "estado is null and valija=1", and
	 * false yields "estado is not null and valija=1". There are no selection arguments and no
	 * ordering.
	 */
	public List<Record> SelectByValijasPendientes(SQLiteDatabase database, boolean pPendientes) {
		
		String selection = f_estado+(pPendientes ? " is null and " : " is not null and ")+f_valija+"=1";
	
		return select(database, getFieldsNames(), selection, null, null, null, null, null);
		
	}

	public List<Record> SelectByPrioritariosPendientes(SQLiteDatabase pDatabase, boolean pPendientes) {
		
		// For pPendientes true this builds "(estado is  null) and (...)", where the empty string
		// leaves a double space that SQL ignores; for false it builds "(estado is not null) and
		// (...)". The second part keeps rows where at least one of servicio_hora,
		// horario_concertado, concertar_opcion, punto_id or horario_inicio is set. Valija rows are
		// not excluded.
		String lSelection = "("+f_estado+" is "+(pPendientes ? "" : "not")+" null) and ((" +
				f_servicio_hora+" is not null) or (" +
				f_horario_concertado+" is not null) or (" +
				f_concertar_opcion+" is not null) or (" +
				f_punto_id+" is not null) or (" +
				f_horario_inicio+ " is not null))";

		return select(pDatabase, getFieldsNames(), lSelection, null, null, null, null, null);
		
	}
	
	/**
	 * pValijas true applies only the estado test, while false prefixes valija=0. For example,
	 * (true, false) gives "valija=0 and estado is null". A row with a null valija fails valija=0
	 * and is left out.
	 */
	public ArrayList<Record> SelectByPendientes(SQLiteDatabase pDatabase, boolean pPendientes, boolean pValijas) {
		return select(pDatabase, getFieldsNames(), 
				(pValijas ? "" : f_valija+"=0 and ") + f_estado+(pPendientes ? " is null" : " is not null"), 
				null, null, null, null, null);
	}

	/**
	 * Binds 0 as the argument, so only rows with horario_indicar greater than 0 match. A null
	 * horario_indicar fails the comparison and is excluded. The estado test splits pending rows
	 * from finished ones as in the other queries.
	 */
	public ArrayList<Record> SelectByPendientesHorario(SQLiteDatabase pDatabase, boolean pPendientes) {

		return select(pDatabase, getFieldsNames(),
			f_horario_indicar+">? and "+f_estado+(pPendientes?" is null":" is not null"), 
			new String[] {Integer.toString(0)}, null, null, null, null);
	}

	/**
	 * Counts the same rows that SelectByPendientesHorario returns for the same pPendientes, using
	 * the same bound 0.
	 */
	public long SelectCountPendientesHorario(SQLiteDatabase pDatabase, boolean pPendientes) {

		return selectCount(pDatabase,
			f_horario_indicar+">? and "+f_estado+(pPendientes?" is null":" is not null"), 
			new String[] {Integer.toString(0)});
	}
	
	/**
	 * Counts every pending row, valija or not, unlike SelectByPendientes with pValijas false.
	 */
	public long SelectCountPendientes(SQLiteDatabase pDatabase) {
		return selectCount(pDatabase, f_estado+" is null", null);
	}

	/**
	 * Looks a row up by red and referencia, both bound as arguments; these are the columns of
	 * entregas_idx1. The record is returned only when exactly one row matches, so zero or several
	 * matches give null.
	 */
	public Record SelectByReferencia(SQLiteDatabase database, int pRed, String pReferencia) {
		
		Record r = null;
		
		List<Record> list = select(database, getFieldsNames(), f_red+"=? and "+f_referencia+"=?", 
				new String[] {Integer.toString(pRed), pReferencia}, null, null, null, null);
		
		if ( list.size() == 1 ) r = list.get(0);
		
		return r;
	}
	
	/**
	 * Deletes every row whose fecha differs from the given text and returns what delete returns.
	 * The comparison is textual, so fecha must be passed in the same form the column stores. A row
	 * with a null fecha is kept, because null<>? is not true.
	 */
	public int deleteByNotFecha(SQLiteDatabase database, String fecha) {
		return delete(database, f_fecha+"<>?", new String[] {fecha});
	}
	  
	/**
	 * Typed views of the shared definitions; each cast relies on the type chosen in the static
	 * block.
	 */
	public static IntegerField getF_red() {return (IntegerField)fields.get(f_red);}
	public static TextField getF_referencia() {return (TextField)fields.get(f_referencia);}
	public static DateField getF_fecha() {return (DateField)fields.get(f_fecha);}
	public static TextField getF_servicio_nombre() {return (TextField)fields.get(f_servicio_nombre);}
	public static TextField getF_servicio_hora() {return (TextField)fields.get(f_servicio_hora);}
	public static TextField getF_remitente() {return (TextField)fields.get(f_remitente);}	
	public static TextField getF_destinatario() {return (TextField)fields.get(f_destinatario);}
	public static TextField getF_destinatario_domicilio() {return (TextField)fields.get(f_destinatario_domicilio);}
	public static TextField getF_destinatario_poblacion() {return (TextField)fields.get(f_destinatario_poblacion);}
	public static TextField getF_destinatario_postal() {return (TextField)fields.get(f_destinatario_postal);}
	public static TextField getF_destinatario_telefono() {return (TextField)fields.get(f_destinatario_telefono);}
	public static DoubleField getF_cobrar() {return (DoubleField)fields.get(f_cobrar);}
	public static TextField getF_recogida() {return (TextField)fields.get(f_recogida);}
	public static BooleanField getF_valija() {return (BooleanField)fields.get(f_valija);}
	public static TextField getF_tipo_porte() {return (TextField)fields.get(f_tipo_porte);}
	public static BooleanField getF_entrega_parcial() {return (BooleanField)fields.get(f_entrega_parcial);}
	public static IntegerField getF_pod_tipo() {return (IntegerField)fields.get(f_pod_tipo);}
	public static TextField getF_estado() {return (TextField)fields.get(f_estado);}
	public static TextField getF_destinatario_telefono2() {return (TextField)fields.get(f_destinatario_telefono2);}
	public static TextField getF_destinatario_email() {return (TextField)fields.get(f_destinatario_email);}
	
	/**
	 * Each reads one column's value from a record through its field definition, and the Java
	 * return type follows that field's getValue.
	 */
	public static String getR_fecha(Record r) {return getF_fecha().getValue(r);}
	public static String getR_servicio_nombre(Record r) {return getF_servicio_nombre().getValue(r);}
	public static String getR_remitente(Record r) {return getF_remitente().getValue(r);}
	public static String getR_destinatario(Record r) {return getF_destinatario().getValue(r);}
	public static String getR_destinatario_domicilio(Record r) {return getF_destinatario_domicilio().getValue(r);}
	public static String getR_destinatario_poblacion(Record r) {return getF_destinatario_poblacion().getValue(r);}
	public static String getR_destinatario_postal(Record r) {return getF_destinatario_postal().getValue(r);}
	public static String getR_destinatario_telefono(Record r) {return getF_destinatario_telefono().getValue(r);}
	public static Double getR_cobrar(Record r) {return getF_cobrar().getValue(r);}
	public static String getR_recogida(Record r) {return getF_recogida().getValue(r);}
	public static Boolean getR_valija(Record r) {return getF_valija().getValue(r);}
	public static String getR_tipo_porte(Record r) {return getF_tipo_porte().getValue(r);}
	public static Boolean getR_entrega_parcial(Record r) {return getF_entrega_parcial().getValue(r);}
	public static int getR_pod_tipo(Record r) {return getF_pod_tipo().getValue(r);}
	public static String getR_estado(Record r) {return getF_estado().getValue(r);}
	public static String getR_destinatario_telefono2(Record r) {return getF_destinatario_telefono2().getValue(r);}
	public static String getR_destinatario_email(Record r) {return getF_destinatario_email().getValue(r);}
	
	/**
	 * These read the derived keys written by completa_record and return null for a null record. On
	 * a record that has not passed through completa_record, none of these keys has been set here.
	 */
	public static String getRa_nombre(Record r){ return r == null ? null : r.getAsString("nombre"); }
	public static String getRa_domicilio(Record r){ return r == null ? null : r.getAsString("domicilio"); }
	public static String getRa_poblacion(Record r){ return r == null ? null : r.getAsString("poblacion"); }
	public static String getRa_postal(Record r){ return r == null ? null : r.getAsString("postal"); }
	public static String getRa_tabla(Record r){ return r == null ? null : r.getAsString("tabla"); }
	public static String getRa_etiqueta_tabla(Record r){ return r == null ? null : r.getAsString("etiqueta_tabla"); }

	
}
