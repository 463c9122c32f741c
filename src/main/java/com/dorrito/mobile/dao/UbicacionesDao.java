/*
 * Describes the ubicaciones table as a Dao. A static block builds one shared map of column
 * definitions for fecha, hora, latitud, longitud, precision and proveedor. Each constructed Dao
 * passes those definitions to addField, and getInstance keeps one lazily created instance.
 * SelectAllLimit reads rows through the inherited select, using every registered column.
 */
package com.dorrito.mobile.dao;

import android.database.sqlite.SQLiteDatabase;

import com.dorrito.mobile.lib.Dao;
import com.dorrito.mobile.lib.DateField;
import com.dorrito.mobile.lib.DateTimeField;
import com.dorrito.mobile.lib.DoubleField;
import com.dorrito.mobile.lib.Field;
import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.TextField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UbicacionesDao extends Dao {

	public final static String f_fecha   = "fecha";
	public final static String f_hora   = "hora";
	public final static String f_longitud   = "longitud";
	public final static String f_latitud = "latitud";
	public final static String f_precision = "precision";
	public final static String f_proveedor = "proveedor";

	protected static UbicacionesDao instance;

	/**
	 * Filled once when the class loads; every constructor call hands these same Field objects to
	 * addField.
	 */
	public static Map<String, Field> fields = new HashMap<String, Field>();
	static {
		addStaticField(fields, new DateField(f_fecha, true));
		addStaticField(fields, new DateTimeField(f_hora, true));
		addStaticField(fields, new DoubleField(f_latitud, true));
		addStaticField(fields, new DoubleField(f_longitud, true));
		addStaticField(fields, new DoubleField(f_precision, true));
		addStaticField(fields, new TextField(f_proveedor, false, 1));

	}

	/**
	 * Creates the instance on the first call and returns the stored one on later calls.
	 */
	public static UbicacionesDao getInstance() {
		if (instance == null) {
			instance = new UbicacionesDao();
		}
		return instance;
	}

	public UbicacionesDao() {
		super();

		// This Dao's own version number, kept separately from the database version in
		// RouteDataset.
		this.version = 32;
		this.nombre  = "ubicaciones";

		// HashMap iteration order is unspecified, so fields reach addField in an order unrelated
		// to the static block.
		for (Map.Entry<String, Field> entry : fields.entrySet()) {
			addField(entry.getValue());
		}

	}

	/**
	 * The local fields array shadows the static map inside this method. No filter is passed, the
	 * _id argument orders the rows, and pLimit is sent as text, e.g. 20 becomes "20".
	 */
	public List<Record> SelectAllLimit(SQLiteDatabase pDatabase, int pLimit){
		String[] fields = getFieldsNames();
		List<Record> records = select(pDatabase, fields, null, null, null, null, "_id", String.valueOf(pLimit));
		return records;
	}

}
