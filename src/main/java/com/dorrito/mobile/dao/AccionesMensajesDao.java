/*
 * Describes the acciones_mensajes table. A static block registers six required-flagged columns in
 * a shared name-to-Field map when the class loads. The lazily created singleton sets its container
 * version to 26, names the table and copies every field in, with no index or foreign key.
 */
package com.dorrito.mobile.dao;

import com.dorrito.mobile.lib.Dao;
import com.dorrito.mobile.lib.DateTimeField;
import com.dorrito.mobile.lib.Field;
import com.dorrito.mobile.lib.IntegerField;
import com.dorrito.mobile.lib.TextField;

import java.util.HashMap;
import java.util.Map;

public class AccionesMensajesDao extends Dao {

	public static final String f_centro = "centro";
	public static final String f_conductor = "conductor";
	public static final String f_hora = "hora";
	public static final String f_estado = "estado";
	public static final String f_mensaje_id = "mensaje_id";
	public static final String f_tipo = "tipo";

	/**
	 * Null until getInstance first runs, and then the one shared object.
	 */
	protected static AccionesMensajesDao instance;

	public static Map<String, Field> fields = null;
	static {
		// fields
		fields = new HashMap<String, Field>();
		// campos del sistema
		addStaticField(fields, new IntegerField(f_centro, true));
		addStaticField(fields, new TextField(f_conductor, true, 6));
		addStaticField(fields, new DateTimeField(f_hora, true));
		addStaticField(fields, new TextField(f_estado, true, 2));
		addStaticField(fields, new IntegerField(f_mensaje_id, true));
		addStaticField(fields, new IntegerField(f_tipo, true));
	}

	// metodo constructor de singleton
	public AccionesMensajesDao() {
		// identificacion del contenedor
		version = 26;
		nombre = "acciones_mensajes";
		// campos de la base de datos
		for (Map.Entry<String, Field> entry : fields.entrySet()) {
			// Columns are added in HashMap iteration order, not in declaration order.
			addField(entry.getValue());
		}
	}

	// metodo estatico de singleton, para obtener una instancia
	public static AccionesMensajesDao getInstance() {
		// The first call builds the object; every later call returns the same one.
		if (instance == null)
			instance = new AccionesMensajesDao();
		return instance;
	}

}
