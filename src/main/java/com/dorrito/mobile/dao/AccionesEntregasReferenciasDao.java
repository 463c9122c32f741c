/*
 * Describes the acciones_entregas_referencias table, whose rows each point by accion_entrega_id to
 * a row of acciones_entregas. A static block registers its five columns once. The singleton
 * constructor copies them in and adds an index and a foreign key on that column.
 * SelectByAccionEntregaId fetches one parent's references, and static getF_, getR_ and setR_
 * helpers read and write three of the columns on a Record.
 */
package com.dorrito.mobile.dao;

import android.database.sqlite.SQLiteDatabase;

import com.dorrito.mobile.lib.Dao;
import com.dorrito.mobile.lib.DateField;
import com.dorrito.mobile.lib.Field;
import com.dorrito.mobile.lib.ForeignKey;
import com.dorrito.mobile.lib.Index;
import com.dorrito.mobile.lib.IntegerField;
import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.TextField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccionesEntregasReferenciasDao extends Dao {

	public static final String f_accion_entrega_id = "accion_entrega_id";
	public static final String f_red = "red";
	public static final String f_referencia = "referencia";
	public static final String f_fecha = "fecha";
	public static final String f_incidencia = "incidencia";

	protected static AccionesEntregasReferenciasDao instance;

	public static Map<String, Field> fields = null;
	static {
		fields = new HashMap<String, Field>();
		addStaticField(fields, new IntegerField(f_accion_entrega_id, true));
		// red, fecha and incidencia carry the leading version numbers 4, 13 and 23; red also gets
		// a trailing 0.
		addStaticField(fields, new IntegerField(4, f_red, true, 0));
		addStaticField(fields, new TextField(f_referencia, true, 40));
		addStaticField(fields, new DateField(13, f_fecha, false));
		addStaticField(fields, new IntegerField(23, f_incidencia, false));
	}

	public AccionesEntregasReferenciasDao() {
		nombre = "acciones_entregas_referencias";
		for (Map.Entry<String, Field> entry : fields.entrySet()) {
			addField(entry.getValue());
		}
		addIndex(new Index(nombre + "_idx1", false, new String[] { f_accion_entrega_id }));
		// Fetching AccionesEntregasDao's singleton here builds it if needed. Its table name,
		// acciones_entregas, becomes the reference target, and the index above is named
		// acciones_entregas_referencias_idx1.
		addForeign(new ForeignKey(new String[] { f_accion_entrega_id }, AccionesEntregasDao.getInstance().getNombre(),
				new String[] { "_id" }));
	}

	public static AccionesEntregasReferenciasDao getInstance() {
		// The first call runs the constructor and so also initializes AccionesEntregasDao; later
		// calls reuse the object.
		if (instance == null)
			instance = new AccionesEntregasReferenciasDao();
		return instance;
	}

	public List<Record> SelectByAccionEntregaId(SQLiteDatabase pDatabase, int pAccionEntregaId) {
		String[] lFields = this.getFieldsNames();
		// Binds the id as text, so 12 gives accion_entrega_id=12, and the index on that column
		// matches this filter. No ordering column is passed.
		List<Record> lData = this.select(pDatabase, lFields, AccionesEntregasReferenciasDao.f_accion_entrega_id + "=?", new String[] { Integer
			.toString(pAccionEntregaId) }, null, null, null, null);
		return lData;
	}

	public static IntegerField getF_accion_entrega_id() {
		// Each getF_ method casts the Field stored under its constant to the type the static block
		// registered.
		return (IntegerField) fields.get(f_accion_entrega_id);
	}

	public static IntegerField getF_red() {
		return (IntegerField) fields.get(f_red);
	}

	public static TextField getF_referencia() {
		return (TextField) fields.get(f_referencia);
	}

	public static int getR_accion_entrega_id(Record pRecord) {
		return AccionesEntregasReferenciasDao.getF_accion_entrega_id().getValue(pRecord);
	}

	public static int getR_red(Record pRecord) {
		return AccionesEntregasReferenciasDao.getF_red().getValue(pRecord);
	}

	public static String getR_referencia(Record pRecord) {
		return AccionesEntregasReferenciasDao.getF_referencia().getValue(pRecord);
	}

	/**
	 * Each setter writes through the same Field its matching getR_ reads, so set and get stay
	 * symmetric for accion_entrega_id, red and referencia.
	 */
	public static void setR_accion_entrega_id(Record pRecord, int pValue) {
		AccionesEntregasReferenciasDao.getF_accion_entrega_id().setValue(pRecord, pValue);
	}

	public static void setR_red(Record pRecord, int pValue) {
		AccionesEntregasReferenciasDao.getF_red().setValue(pRecord, pValue);
	}

	public static void setR_referencia(Record pRecord, String pValue) {
		AccionesEntregasReferenciasDao.getF_referencia().setValue(pRecord, pValue);
	}

}
