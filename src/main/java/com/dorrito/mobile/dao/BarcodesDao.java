/*
 * Maps the barcodes table, where each row ties a lectura string to a row of the BultosDao table
 * through bulto_id, and looks barcodes up by either column.
 */
package com.dorrito.mobile.dao;

import android.database.sqlite.SQLiteDatabase;

import com.dorrito.mobile.lib.Dao;
import com.dorrito.mobile.lib.Field;
import com.dorrito.mobile.lib.ForeignKey;
import com.dorrito.mobile.lib.Index;
import com.dorrito.mobile.lib.IntegerField;
import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.TextField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Modelo de "barcodes"
 */
public class BarcodesDao extends Dao {
		
	public static final String	f_bulto_id	= "bulto_id";
	public static final String	f_lectura   = "lectura";
	
	protected static BarcodesDao	instance	= null;
	
	public static Map<String, Field> fields = null;
	
	static {
		fields = new HashMap<String, Field>();
		addStaticField(fields, new IntegerField		(f_bulto_id, 	true));
		addStaticField(fields, new TextField		(f_lectura,		true, 40));
	}
	
	public static BarcodesDao getInstance() {
		if (BarcodesDao.instance == null) {
			BarcodesDao.instance = new BarcodesDao();
		}
		return BarcodesDao.instance;
	}
	
	public BarcodesDao() {
		super();
		
		nombre = "barcodes";
		for( Map.Entry<String, Field> field: fields.entrySet() ) {
			addField(field.getValue());
		}
		
		// Index names come from nombre, giving barcodes_idx1 and barcodes_idx2, so nombre must be
		// set before these calls.
		addIndex(new Index(nombre+"_idx1", false, new String[]{f_bulto_id}));
		addIndex(new Index(nombre+"_idx2", true,  new String[]{f_lectura}));
		
		// Calling BultosDao.getInstance here creates that singleton if needed, and its own
		// constructor in turn creates the EntregasDao one.
		addForeign(new ForeignKey(new String[]{f_bulto_id}, BultosDao.getInstance().getNombre(), new String[]{"_id"}));
	}
	
	
	/**
	 * Returns all rows whose bulto_id matches. An id of 17 is bound as the string "17" to the
	 * single placeholder.
	 */
	public List<Record> SelectByBultoId( SQLiteDatabase db, int bultoId ) {
		String[] columns = getFieldsNames();
		return select(db, columns, f_bulto_id+"=?", new String[]{Integer.toString(bultoId)}, null, null, null, null);
	}
	

	// Devuelve el barcode solo si la lectura coincide con un unico registro
	public Record SelectByLectura( SQLiteDatabase db, String lectura ) {
		String[] columns = getFieldsNames();
		List<Record> barcodes = select(db, columns, f_lectura+"=?", new String[]{lectura}, null, null, null, null);
		
		Record barcode = null;
		// Zero matches and several matches both leave null, so a null result does not tell the two
		// apart.
		if( barcodes.size() == 1 )
			barcode = barcodes.get(0);
		return barcode;
	}
	

	public static IntegerField getF_bulto_id() {
		return (IntegerField)(fields.get(f_bulto_id));
	}
	public static TextField getF_lectura() {
		return (TextField)(fields.get(f_lectura));
	}
	
}
