/*
 * Describes the help table, with title, text and read-flag columns, hands it out as a lazily
 * created single instance, and reports the largest _id stored in it.
 */
package com.dorrito.mobile.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorrito.mobile.lib.BooleanField;
import com.dorrito.mobile.lib.Dao;
import com.dorrito.mobile.lib.Field;
import com.dorrito.mobile.lib.TextField;

import java.util.HashMap;
import java.util.Map;

public class HelpDao extends Dao {

	public static final String f_titulo = "titulo";
	public static final String f_texto = "texto";
	public static final String f_leido = "leido";

	protected static HelpDao instance;

	public static Map<String, Field> fields = new HashMap<String, Field>();

	static {

		addStaticField(fields, new TextField(f_titulo, true, 40));
		addStaticField(fields, new TextField(f_texto, true, 255));
		addStaticField(fields, new BooleanField(f_leido, false));

	}

	public HelpDao() {

		version = 7;
		nombre = "help";

		for (Map.Entry<String, Field> entry : fields.entrySet())
			addField(entry.getValue());

	}

	public static HelpDao getInstance() {
		if (instance == null)
			instance = new HelpDao();
		return instance;
	}

	/**
	 * Runs max(_id) over the table, so it relies on a _id column. The aggregate yields a single
	 * row, and the isAfterLast guard keeps 0 if no row comes back. The cursor is closed before the
	 * value is returned.
	 */
	public long SelectMaxId(SQLiteDatabase pDatabase) {

		long lMax = 0;

		Cursor cursor = pDatabase.query(nombre, new String[] { "max(_id)" }, null,
				null, null, null, null);

		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			lMax = cursor.getLong(0);
		}

		cursor.close();

		return lMax;

	}


}
