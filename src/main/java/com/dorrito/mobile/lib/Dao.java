package com.dorrito.mobile.lib;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorrito.mobile.lib.log.Logs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * La clase java que representa una tabla de base de datos. <br>
 */
public class Dao {

	/**
	 * Name of the key column every table gets from the constructor; deleteById, update and
	 * selectById all filter on it.
	 */
	public static final String f_id = "_id";

	protected String nombre;
	protected int version = 1;

	/**
	 * HashMap, so column order in CREATE TABLE and in getFieldsNames follows hash order, not the
	 * order fields were added.
	 */
	protected Map<String, Field> campos = new HashMap<String, Field>();
	protected Map<String, Index> indices = new HashMap<String, Index>();
	protected ArrayList<ForeignKey> foreign_keys = new ArrayList<>();

	public String getNombre() {
		return nombre;
	}

	// CONSTRUCTOR
	public Dao() {
		// Adding the id first means campos is never empty, so create() always has a first column
		// before the foreign key clauses that start with ", ".
		IdField id = new IdField(f_id);
		addField(id);
	}

	protected static void addStaticField(Map<String, Field> pFields, Field field) {
		pFields.put(field.getNombre(), field);
	}

	public void addField(Field poCampo) {
		String lsNombre = poCampo.getNombre();
		campos.put(lsNombre, poCampo);
	}

	public Field getIdField() {
		return campos.get(f_id);
	}

	public Field getField(String psNombre) {
		return campos.get(psNombre);
	}

	public void addIndex(Index poIndice) {
		String lsNombre = poIndice.getNombre();
		// The index takes the table name current at this call, so nombre must be set before any
		// addIndex.
		poIndice.setTabla(nombre);
		indices.put(lsNombre, poIndice);
	}

	public void addForeign(ForeignKey poForeign) {
		foreign_keys.add(poForeign);
	}

	// METODOS ESTANDAR
	/**
	 * Crea la tabla en la base de datos
	 * 
	 * @param db
	 * @throws Exception
	 */
	public void create(SQLiteDatabase db) throws Exception {
		String lCadena = "";

		for (Field campo : campos.values()) {
			if (lCadena.equals("")) {
				lCadena = campo.getCreate();
			} else {
				lCadena += ", " + campo.getCreate();
			}
		}
		
		for (ForeignKey foreign : foreign_keys) {
			lCadena += ", "+foreign.getCreate();
		}

		lCadena = "CREATE TABLE " + nombre + " ( " + lCadena + " ); ";
		try {
			db.execSQL(lCadena);
		} catch (Throwable e) {
			Logs.add(Logs.ERROR, "Dao.create", lCadena, e);
			// Any Throwable, even an Error, is logged with the SQL text and rethrown as a checked
			// Exception; the indices are then skipped.
			throw new Exception(e);
		}

		// creamos los indices
		for (Index indice : indices.values()) {
			lCadena = indice.getCreate();
			try {
				db.execSQL(lCadena);
			} catch (Throwable e) {
				Logs.add(Logs.ERROR, "Dao.create", lCadena, e);
				throw new Exception(e);
			}
		}
	}

	/**
	 * Crea la tabla o anade los campos e indices nuevos entre las dos versiones.
	 */
	public void upgrade(SQLiteDatabase pDatabase, 
					int oldVersion, 
					int newVersion ) throws Exception {
		String lCadena;
		
		// validamos cuando se va a hacer un upgrade
		if( version>oldVersion && version<=newVersion ){
			create(pDatabase);
			return;
		}		

		// si es necesario hacemos los ALTER para los campos nuevos
		for (Field campo : campos.values()) {
			// A column is added only if its version is in (oldVersion, newVersion]; with old 2 and
			// new 4, fields of version 3 or 4 are altered in.
			if( campo.version>oldVersion && campo.version<=newVersion ){
				lCadena = "ALTER TABLE "+nombre+" ADD COLUMN "+campo.getCreate()+";";
				try {
					pDatabase.execSQL(lCadena);
				} catch (Throwable e) {
					Logs.add(Logs.ERROR, "Dao.upgrade", lCadena, e);
					throw new Exception(e);
				}
			}
		}
		
		// creamos los indices si no existen
		for (Index indice : indices.values()) {
			if(indice.mVersion>oldVersion && indice.mVersion<=newVersion ){
				lCadena = indice.getCreate();
				try {
					pDatabase.execSQL(lCadena);
				} catch (Throwable e) {
					// Unlike columns, a failed index is only logged and the upgrade carries on.
					Logs.add(Logs.ERROR, "Dao.upgrade", lCadena, e);
				}
			}
		}
		
	}
	
	/**
	 * Devuelve un array con los nombres de los campos.
	 * 
	 * @return
	 */
	public String[] getFieldsNames() {
		// TODO que se guarde la lista en el constructor
		String[] archivo_campos = new String[campos.size()];
		campos.keySet().toArray(archivo_campos);
		return archivo_campos;
	}

	public int delete(SQLiteDatabase pDatabase, String pWhereClause, String[] pWhereArgs) {
		return pDatabase.delete(nombre, pWhereClause, pWhereArgs);
	}

	public int deleteById(SQLiteDatabase pDatabase, long pId) {
		// The id is passed as a bound argument, not concatenated into the clause.
		return delete(pDatabase, f_id + "=?", new String[] { Long.toString(pId) });
	}

	public int deleteAll(SQLiteDatabase pDatabase) {
		// A null where clause deletes every row; the result is the number of rows removed.
		return delete(pDatabase, null, null);
	}

	public long insert(SQLiteDatabase pDatabase, Record pRecord) throws Exception {
		ContentValues values = record2content(pRecord);
		// insertOrThrow throws on failure instead of returning -1; the new row id is written back
		// into the record.
		long lId = pDatabase.insertOrThrow(nombre, null, values);
		pRecord.put(f_id, lId);
		return lId;
	}

	public long update(SQLiteDatabase pDatabase, Record pRecord) {
		ContentValues values = record2content(pRecord);

		// The record must hold _id, or unboxing the null from getAsLong throws. It is removed so
		// the SET clause never rewrites the key.
		long lId = values.getAsLong(f_id);
		values.remove(f_id);

		long lRetorno = pDatabase.update(nombre, values, f_id + "=?", new String[] { Long.toString(lId) });
		return lRetorno;
	}

	/**
	 * Devuelve todos los registros de la tabla con todos sus campos.
	 * 
	 * @param pDatabase
	 * @return La coleccion de resultados.
	 */
	public ArrayList<Record> select(SQLiteDatabase pDatabase) {
		String[] pFields = getFieldsNames();
		ArrayList<Record> lRetorno = select(pDatabase, pFields, null, null, null, null, null, null);
		return lRetorno;
	}

	public ArrayList<Record> select(SQLiteDatabase pDatabase, String[] pFields, String pSelection, String[] pSelectionArgs, String pGroupBy, String pHaving,
			String pOrderBy, String pLimit) {

		ArrayList<Record> lRetorno = new ArrayList<Record>();

		Cursor lCursor = pDatabase.query(nombre, pFields, pSelection, pSelectionArgs, pGroupBy, pHaving, pOrderBy, pLimit);
		// completa_record runs for every row so subclasses can fill in blob data.
		lCursor.moveToFirst();
		while (!lCursor.isAfterLast()) {
			Record record = cursor2record(lCursor);
			completa_record(record);
			lRetorno.add(record);
			lCursor.moveToNext();
		}
		lCursor.close();

		return lRetorno;
	}

	/**
	 * Seleccion de un registro de la tabla por su id
	 * 
	 * @param pDatabase
	 * @param pId
	 * @return
	 */
	public Record selectById(SQLiteDatabase pDatabase, long pId) {
		Record record = null;
		String[] pFields = getFieldsNames();
		Cursor lCursor = pDatabase.query(nombre, pFields, f_id + "=?", new String[] { Long.toString(pId) }, null, null, null);
		lCursor.moveToFirst();
		// Only the first row is read; null is returned when nothing matches.
		if (!lCursor.isAfterLast()) {
			record = cursor2record(lCursor);
			completa_record(record);
		}
		lCursor.close();

		return record;
	}
	
	/**
	 * Metodo sobreescrito por los hijos de Dao para completar el tema de los blob.
	 * @param dato
	 */
	public void completa_record( Record dato ){
		
	}
	
	/**
	 * Devuelve el numero de registros en la tabla
	 * 
	 * @return
	 */
	public long selectCount(SQLiteDatabase pDatabase) {
		return selectCount(pDatabase, null, null);
	}
	/**
	 * Cuenta la cantidad de registro que hay en la tabla con determinado where.
	 * 
	 * @param pDatabase
	 * @param nFieldWhere
	 * @param sValueWhere
	 * @return
	 */
	public long selectCount(SQLiteDatabase pDatabase, String nFieldWhere, String[] sValueWhere) {
		// Stays -1 only when the query returns no row at all.
		long cuantos = -1;
		Cursor lCursor = pDatabase.query(nombre, new String[] { "count(*)" }, nFieldWhere, sValueWhere, null, null, null);
		lCursor.moveToFirst();
		if (!lCursor.isAfterLast()) {
			cuantos = lCursor.getLong(0);
		}
		lCursor.close();
		return cuantos;
	}

	/**
	 * Pasa un Hash DATO a un ContentValue
	 * 
	 * @param pDato
	 * @return
	 */
	protected ContentValues record2content(Record pDato) {
		ContentValues lContentValues = new ContentValues();

		for (Map.Entry<String, Object> item : pDato.valueSet()) {

			String lsClave = item.getKey();
			Object loObjeto = item.getValue();

			Field loCampo = getField(lsClave);

			// Null values are left out, so update can never set a column to NULL and insert leaves
			// it to the column default.
			if (loObjeto == null) {
				// no hacemos nada
			} else {

				// Keys with no Field are dropped because instanceof is false for null. DateField
				// and DateTimeField match here as TextField.
				if (loCampo instanceof TextField) {
					lContentValues.put(lsClave, loObjeto.toString());
				}
				if (loCampo instanceof IntegerField) {
					// Throws NumberFormatException for non-numeric text or values beyond int
					// range.
					lContentValues.put(lsClave, Integer.parseInt(loObjeto.toString()));
				}
				if (loCampo instanceof BooleanField) {
					// The value must already be a Boolean or the cast throws; it is read back as
					// an int in cursor2record.
					lContentValues.put(lsClave, (Boolean) loObjeto);
				}
				if (loCampo instanceof DoubleField) {
					lContentValues.put(lsClave, Double.parseDouble(loObjeto.toString()));
				}
				if (loCampo instanceof BlobField) {
					if (loObjeto instanceof byte[]) {
						lContentValues.put(lsClave, (byte[]) loObjeto);
					} else if (loObjeto instanceof String) {
						lContentValues.put(lsClave, (String) loObjeto);
					} else if (loObjeto instanceof Integer) {
						lContentValues.put(lsClave, (Integer) loObjeto);
					} else {
						lContentValues.put(lsClave, Util.toString(loObjeto));
					}
				}
			}
		}
		return lContentValues;
	}

	/**
	 * Pasa la fila actual del cursor a un Record segun el tipo de cada campo.
	 * 
	 * @param poCursor
	 * @return
	 */
	protected Record cursor2record(Cursor poCursor) {
		Record loDatos = new Record();

		for (int contador = 0; contador < poCursor.getColumnCount(); contador++) {
			String lsClave = poCursor.getColumnName(contador);
			Field loCampo = getField(lsClave);

			// Columns with no Field, such as count(*), are not copied into the record.
			if (loCampo instanceof IntegerField) {
				loDatos.put(lsClave, poCursor.getInt(contador));
			}
			if (loCampo instanceof BooleanField) {
				loDatos.put(lsClave, poCursor.getInt(contador) != 0);
			}
			if (loCampo instanceof BlobField) {
				loDatos.put(lsClave, poCursor.getBlob(contador));
			}
			if (loCampo instanceof DoubleField) {
				loDatos.put(lsClave, poCursor.getDouble(contador));
			}
			if (loCampo instanceof TextField) {
				loDatos.put(lsClave, poCursor.getString(contador));

				// Both date types are TextFields, so this puts the same string read just above.
				if (loCampo instanceof DateField) {
					loDatos.put(lsClave, poCursor.getString(contador));
				}
				if (loCampo instanceof DateTimeField) {
					loDatos.put(lsClave, poCursor.getString(contador));
				}
			}

		} // end for

		return loDatos;
	}

}
