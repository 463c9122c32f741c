/*
 * Maps the bultos table, whose rows point to an EntregasDao row through entrega_id and carry a
 * bulto number and a puede_entregar flag. It selects rows per entrega, or by entrega and bulto
 * together.
 */
package com.dorrito.mobile.dao;

import android.database.sqlite.SQLiteDatabase;

import com.dorrito.mobile.lib.BooleanField;
import com.dorrito.mobile.lib.Dao;
import com.dorrito.mobile.lib.Field;
import com.dorrito.mobile.lib.ForeignKey;
import com.dorrito.mobile.lib.Index;
import com.dorrito.mobile.lib.IntegerField;
import com.dorrito.mobile.lib.Record;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Modelo de "bultos"
 */
public class BultosDao extends Dao {
		
	public static final String	f_entrega_id			= "entrega_id";
	public static final String	f_bulto					= "bulto";
	public static final String	f_puede_entregar        = "puede_entregar";
	
	protected static BultosDao	instance	= null;
	
	public static Map<String, Field> fields = null;
	
	static {
		fields = new HashMap<String, Field>();
		// These literals must stay equal to the f_ constants, which the getF_ methods and the
		// index use.
		addStaticField(fields, new IntegerField("entrega_id", 			true));
		addStaticField(fields, new IntegerField("bulto", 				true));
		addStaticField(fields, new BooleanField("puede_entregar", 		true));
	}
	
	public static BultosDao getInstance() {
		if (BultosDao.instance == null) {
			BultosDao.instance = new BultosDao();
		}
		return BultosDao.instance;
	}
	
	public BultosDao() {
		super();
		
		nombre = "bultos";
		for( Map.Entry<String, Field> field: fields.entrySet() ) {
			addField(field.getValue());
		}
		
		// bultos_idx1 spans entrega_id and bulto together, the same pair SelectByBulto filters on.
		addIndex(new Index(nombre+"_idx1", true,  new String[]{f_entrega_id, f_bulto}));
		
		// Builds the EntregasDao singleton if needed, to take its table name for the reference to
		// its _id column.
		addForeign(new ForeignKey(new String[]{f_entrega_id}, EntregasDao.getInstance().getNombre(), new String[]{"_id"}));
	}
	
	
	public List<Record> SelectByEntregaId( SQLiteDatabase db, long entregaId ) {
		String[] columns = getFieldsNames();
		// The long id is bound as text, so entrega 42 is passed as "42" to the single placeholder.
		List<Record> bultos = select(db, columns, f_entrega_id+"=?", new String[]{Long.toString(entregaId)}, null, null, null, null);
		return bultos;
	}
	

	// Devuelve el bulto solo si coincide con un unico registro
	public Record SelectByBulto( SQLiteDatabase db, long entregaId, int bulto ) {
		String[] columns = getFieldsNames();
		List<Record> bultos = select(db, columns, f_entrega_id+"=? and "+f_bulto+"=?", new String[]{Long.toString(entregaId), Integer.toString(bulto)}, null, null, null, null);
		
		Record bulto_record = null;
		// Only a single match is returned; no match and several matches both give null.
		if( bultos.size() == 1 )
			bulto_record = bultos.get(0);
		return bulto_record;
	}
	

	public static IntegerField getF_entrega_id() {
		return (IntegerField)(fields.get(f_entrega_id));
	}
	public static IntegerField getF_bulto() {
		return (IntegerField)(fields.get(f_bulto));
	}
	public static BooleanField getF_puede_entregar() {
		return (BooleanField)(fields.get(f_puede_entregar));
	}
	
}
