/*
 * Describes the acciones_contactos table. A static block fills a shared map from column name to
 * Field once, when the class loads. The lazily created singleton copies every entry into its own
 * columns and adds a two-column index and a foreign key to the acciones table. SelectByMenu then
 * reads the rows for one action and POD type.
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

public class AccionesContactosDao extends Dao {

	public static final String f_accion_id = "accion_id";
	public static final String f_pod_tipo = "pod_tipo";
	public static final String f_contacto = "contacto";
	public static final String f_contacto_etiqueta = "contacto_etiqueta";
	public static final String f_dni = "dni";
	public static final String f_dni_etiqueta = "dni_etiqueta";

	/**
	 * Stays null until the first getInstance call, and every later call returns this same object.
	 */
	protected static AccionesContactosDao instance;

	public static Map<String, Field> fields = null;
	static {
		// fields
		fields = new HashMap<String, Field>();
		// campos del sistema
		addStaticField(fields, new IntegerField(f_accion_id, true));
		addStaticField(fields, new IntegerField(f_pod_tipo, true));
		addStaticField(fields, new IntegerField(f_contacto, true));
		addStaticField(fields, new TextField(f_contacto_etiqueta, false, 40));
		addStaticField(fields, new IntegerField(f_dni, true));
		addStaticField(fields, new TextField(f_dni_etiqueta, false, 40));
	}

	// metodo constructor de singleton
	public AccionesContactosDao() {
		// identificacion del contenedor
		version = 7;
		// The table name also builds the index name, giving acciones_contactos_idx1. The foreign
		// key call below fetches AccionesDao's singleton, so building this object first builds
		// AccionesDao if it does not exist yet, and the key's target table name, acciones, comes
		// from there.
		nombre = "acciones_contactos";
		// campos de la base de datos
		for (Map.Entry<String, Field> entry : fields.entrySet()) {
			// HashMap iteration order is unspecified, so columns are added in an order unrelated
			// to their order in the static block.
			addField(entry.getValue());
		}
		// indices
		addIndex(new Index(nombre + "_idx1", false, new String[] { f_accion_id, f_pod_tipo }));
		// claves foraneas
		addForeign(new ForeignKey(new String[] { f_accion_id }, AccionesDao.getInstance().getNombre(),
				new String[] { "_id" }));
	}

	// metodo estatico de singleton, para obtener una instancia
	public static AccionesContactosDao getInstance() {
		if (instance == null)
			instance = new AccionesContactosDao();
		return instance;
	}

	// obtiene los contactos de una accion y un tipo de pod
	public List<Record> SelectByMenu(SQLiteDatabase pDatabase, int pAccionId, int pPodTipo) {
		String[] lFields = this.getFieldsNames();
		// The two placeholders are bound in order from the string forms of the arguments, so
		// pAccionId 5 and pPodTipo 2 give accion_id=5 and pod_tipo=2. Both conditions must hold,
		// and no ordering column is passed.
		List<Record> lData = this.select(pDatabase, lFields, AccionesContactosDao.f_accion_id + "=? and " + AccionesContactosDao.f_pod_tipo + "=?", new String[] {
				Integer.toString(pAccionId), Integer.toString(pPodTipo) }, null, null, null, null);
		return lData;
	}

}
