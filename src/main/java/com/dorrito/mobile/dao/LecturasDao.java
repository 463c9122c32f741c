/*
 * Describes the lecturas table of scanned barcodes. It has one required barcode column with the
 * index lecturas_idx1 on it, a lazily created single instance, static accessors, and deletion by
 * barcode.
 */
package com.dorrito.mobile.dao;

import android.database.sqlite.SQLiteDatabase;

import com.dorrito.mobile.lib.Dao;
import com.dorrito.mobile.lib.Field;
import com.dorrito.mobile.lib.Index;
import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.TextField;

import java.util.HashMap;
import java.util.Map;

public class LecturasDao extends Dao {

	public static final String f_barcode = "barcode";
	
	protected static LecturasDao instance;

	public static Map<String, Field> fields = new HashMap<String, Field>();
	
	static {
		addStaticField(fields, new TextField(f_barcode, true, 40));

	}
	
	public LecturasDao() {
		nombre = "lecturas";
		
		for ( Map.Entry<String, Field> entry : fields.entrySet() ) addField(entry.getValue());
		
		addIndex(new Index(
				nombre+"_idx1", true, new String[] {f_barcode}));
		
	}
	
	public static LecturasDao getInstance() {
		if ( instance == null ) instance = new LecturasDao();
		return instance;
	}
	
	public static TextField getF_barcode() {return (TextField)fields.get(f_barcode);}
	
	public static String getR_barcode(Record r) {return getF_barcode().getValue(r);}
	/**
	 * Changes only the in-memory record; nothing is written to the database here.
	 */
	public static void setR_barcode(Record r, String v) {getF_barcode().setValue(r, v);}
	
	/**
	 * Deletes every row whose barcode equals the argument, bound as a parameter, and returns the
	 * result of delete.
	 */
	public int deleteByBarcode(SQLiteDatabase database, String barcode) {
		return delete(database, f_barcode+"=?", new String[] {barcode});
	}

}
