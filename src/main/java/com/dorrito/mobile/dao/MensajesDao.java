/*
 * Defines the "mensajes" SQLite table and its queries. A static map, built once when the class
 * loads, holds the column definitions. Each new instance copies those definitions into itself and
 * adds three indexes. getInstance hands out one lazily created shared instance. Both queries go
 * through the inherited select with every declared column, and the lookup binds its key as a "?"
 * argument.
 */
package com.dorrito.mobile.dao;

import android.database.sqlite.SQLiteDatabase;

import com.dorrito.mobile.lib.BlobField;
import com.dorrito.mobile.lib.BooleanField;
import com.dorrito.mobile.lib.Dao;
import com.dorrito.mobile.lib.DateTimeField;
import com.dorrito.mobile.lib.Field;
import com.dorrito.mobile.lib.Index;
import com.dorrito.mobile.lib.IntegerField;
import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.TextField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MensajesDao extends Dao {
	protected static MensajesDao instance;
	public static final String f_mensaje_id = "mensaje_id";
	public static final String f_fecha_alta = "fecha_alta";
	public static final String f_texto = "texto";
	public static final String f_fecha_caducidad = "fecha_caducidad";
	public static final String f_leido = "leido";

	public static final String f_fecha_envio = "fecha_envio";
	public static final String f_remitente = "remitente";
	public static final String f_tipo = "tipo";
	public static final String f_fecha_recepcion = "fecha_recepcion";
	public static final String f_mensaje = "mensaje";

	public static final String f_fecha_lectura = "fecha_lectura";
	/**
	 * Column definitions keyed by column name and shared by every instance. Because it is a
	 * HashMap, the constructor registers the columns in no fixed order.
	 */
	public static Map<String, Field> fields = null;
	static {
		fields = new HashMap<String, Field>();
		addStaticField(fields,new IntegerField(f_mensaje_id,true));
		addStaticField(fields,new DateTimeField(f_fecha_alta,true));
		addStaticField(fields,new TextField(f_texto,true,255));
		addStaticField(fields,new DateTimeField(f_fecha_caducidad,true));
		addStaticField(fields,new BooleanField(f_leido,false));
		addStaticField(fields,new DateTimeField(25,f_fecha_envio,false));
		addStaticField(fields,new TextField(25,f_remitente,false,40));
		addStaticField(fields,new IntegerField(25,f_tipo,false));
		addStaticField(fields,new BlobField(25,f_mensaje,false));
		addStaticField(fields,new DateTimeField(26,f_fecha_recepcion,false));
		addStaticField(fields,new DateTimeField(26,f_fecha_lectura,false));
	}

	/**
	 * Each instance registers the same Field objects held in the static map rather than new ones,
	 * then declares its indexes.
	 */
	public MensajesDao() {
		super();
		version = 10;
		nombre = "mensajes";

		// Create fields
		for (Map.Entry<String, Field> entry : fields.entrySet()) {
			addField(entry.getValue());
		}

		// Create indexes
		addIndex(new Index(nombre + "_idx1", true, new String[] { f_mensaje_id }));
		addIndex(new Index(nombre + "_idx2", false, new String[] { f_leido }));
		// The descending index on fecha_alta matches the ordering requested by
		// selectAllOrderByFechaAltaDesc.
		addIndex(new Index(26, nombre + "_idx3", false, new String[] { f_fecha_alta + " desc" }));
	}

	/**
	 * Created on the first call and reused by every later call.
	 */
	public static MensajesDao getInstance() {
		if (instance == null) {
			instance = new MensajesDao();
		}
		return instance;
	}

	/**
	 * For id 7 the filter is "mensaje_id=?" bound to {"7"}. A row is returned only when exactly
	 * one matches, otherwise null.
	 */
	public Record selectByMensajeId(SQLiteDatabase pDatabase, int pMensajeId) {
		Record lData = null;
		String[] lFields = getFieldsNames();
		List<Record> lCursor = select(pDatabase, lFields, f_mensaje_id + "=?", new String[] { Integer.toString(pMensajeId) }, null, null, null, null);
		if (lCursor.size() == 1) {
			lData = lCursor.get(0);
		}
		return lData;
	}
	
	/**
	 * No filter or limit is applied, so every row comes back, newest fecha_alta first.
	 */
	public ArrayList<Record> selectAllOrderByFechaAltaDesc(SQLiteDatabase pDatabase) {
		String[] lFields = getFieldsNames();
		ArrayList<Record> lRecords;
		lRecords = select(pDatabase, lFields, null, null, null, null, f_fecha_alta + " desc", null);
		return lRecords;
	}

}
