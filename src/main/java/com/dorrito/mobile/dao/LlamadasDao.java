/*
 * Describes the llamadas table of phone calls, holding start and end times, two durations in
 * seconds, the number, a result and an option. It provides a lazily created single instance and
 * queries by one number or by a list of numbers. Both queries return all registered columns
 * ordered by _id ascending.
 */
package com.dorrito.mobile.dao;

import android.database.sqlite.SQLiteDatabase;

import com.dorrito.mobile.lib.Dao;
import com.dorrito.mobile.lib.DateTimeField;
import com.dorrito.mobile.lib.Field;
import com.dorrito.mobile.lib.IntegerField;
import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.TextField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LlamadasDao extends Dao {
	
	public static final String f_hora_inicio = "hora_inicio";
	public static final String f_llamada_segundos = "llamada_segundos";
	public static final String f_telefono = "telefono";
	public static final String f_resultado = "resultado";
	public static final String f_opcion = "opcion";
	public static final String f_hora_fin = "hora_fin";
	public static final String f_llamada_conversacion_segundos = "llamada_conversacion_segundos";

	protected static LlamadasDao instance;
	
	/**
	 * Column definitions shared by every instance, filled once when the class loads. The
	 * constructor registers them in HashMap iteration order.
	 */
	public static Map<String, Field> fields = new HashMap<String, Field>();
	
	static {
		
			addStaticField(fields, new DateTimeField(f_hora_inicio, true));
			addStaticField(fields, new IntegerField(f_llamada_segundos, false));
			addStaticField(fields, new TextField(f_telefono, false, 9));
			addStaticField(fields, new IntegerField(f_resultado, false));
			addStaticField(fields, new IntegerField(f_opcion, false));
			addStaticField(fields, new DateTimeField(41, f_hora_fin, false));
			addStaticField(fields, new IntegerField(44, f_llamada_conversacion_segundos, false));

	}
		
	/**
	 * version and nombre are assigned before the columns are registered.
	 */
	public LlamadasDao() {
			
		version = 7;		
		nombre = "llamadas";
		
		for ( Map.Entry<String, Field> entry : fields.entrySet() ) addField(entry.getValue());
		
	}
	
	public static LlamadasDao getInstance() {
		if ( instance == null ) instance = new LlamadasDao();
		return instance;
	}
	
	/**
	 * Matches the number exactly, bound as an argument, and orders the rows by _id ascending.
	 */
	public List<Record> SelectByTelefono(SQLiteDatabase database, String lTelefono) {
		
		return select(database, getFieldsNames(), f_telefono+"=?", new String[] {lTelefono}, null, null, "_id", null);
		 
	}
	
	/**
	 * Builds one ? per number and binds the list in the same order; for example, ["a","b","c"]
	 * gives "telefono in (?,?,?)" with arguments a, b, c. An empty list gives "telefono in ()",
	 * which SQLite accepts and which matches no rows.
	 */
	public List<Record> SelectByListaTelefonos(SQLiteDatabase database, List<String> lTelefonos) {
		
		StringBuilder lPlaceholders = new StringBuilder();
		for ( int i = 0; i < lTelefonos.size(); i++ ) {
			if ( i > 0 ) lPlaceholders.append(",");
			lPlaceholders.append("?");
		}
		String[] lArgs = lTelefonos.toArray(new String[lTelefonos.size()]);
			
		return select(database, getFieldsNames(), f_telefono+" in ("+lPlaceholders.toString()+")", lArgs, null, null, "_id", null);
		 
	}
	
	/**
	 * Each cast relies on the type chosen for that column in the static block.
	 */
	public static DateTimeField getF_hora_inicio(){return (DateTimeField)fields.get(f_hora_inicio); }
	public static TextField getF_telefono(){return (TextField)fields.get(f_telefono); }
	public static IntegerField getF_resultado(){return (IntegerField)fields.get(f_resultado); }
	public static IntegerField getF_opcion(){return (IntegerField)fields.get(f_opcion); }
	
	/**
	 * Each reads one column from a record through its field definition; the return type follows
	 * that field's getValue.
	 */
	public static String getR_hora_inicio(Record r){ return getF_hora_inicio().getValue(r); }
	public static String getR_telefono(Record r){ return getF_telefono().getValue(r); }
	public static int getR_resultado(Record r){ return getF_resultado().getValue(r); }
	public static int getR_opcion(Record r){ return getF_opcion().getValue(r); }


	
}
