/*
 * Describes the acciones table, whose rows are the options of a menu. A static block builds one
 * shared map from column name to Field when the class loads. The singleton constructor copies
 * every entry into the instance, names the table and adds an index on menu. SelectByMenu then
 * reads all columns of one menu's rows in option order. AccionesContactosDao calls getInstance
 * here to get this table's name for its foreign key.
 */
package com.dorrito.mobile.dao;

import android.database.sqlite.SQLiteDatabase;

import com.dorrito.mobile.lib.BooleanField;
import com.dorrito.mobile.lib.Dao;
import com.dorrito.mobile.lib.Field;
import com.dorrito.mobile.lib.Index;
import com.dorrito.mobile.lib.IntegerField;
import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.TextField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccionesDao extends Dao {

	public static final String f_menu = "menu";
	public static final String f_opcion = "opcion";
	public static final String f_descripcion = "descripcion";
	public static final String f_accion = "accion";
	public static final String f_confirmar = "confirmar";
	/**
	 * Declared here beside confirmar, but its Field is registered further down with the
	 * later-version group, under the leading number 28.
	 */
	public static final String f_confirmar2 = "confirmar2";
	public static final String f_pod = "pod";
	public static final String f_pod_tipo = "pod_tipo";
	public static final String f_llamar = "llamar";
	public static final String f_llamar_intentos = "llamar_intentos";
	public static final String f_llamar_intervalo = "llamar_intervalo";
	public static final String f_concertar = "concertar";
	public static final String f_concertar_mensaje = "concertar_mensaje";
	public static final String f_contacto = "contacto";
	public static final String f_contacto_etiqueta = "contacto_etiqueta";
	public static final String f_motivo = "motivo";
	public static final String f_motivo_etiqueta = "motivo_etiqueta";
	public static final String f_direccion = "direccion";
	public static final String f_localizacion = "localizacion";
	public static final String f_mensaje = "mensaje";
	public static final String f_observaciones = "observaciones";
	public static final String f_ha_llamado = "ha_llamado";
	public static final String f_ha_contactado = "ha_contactado";
	public static final String f_ha_concertado = "ha_concertado";
	public static final String f_ha_resuelto = "ha_resuelto";
	public static final String f_accion_descripcion = "accion_descripcion";
	public static final String f_ha_resuelto2 = "ha_resuelto2";
	public static final String f_horario = "horario";
	public static final String f_horario_mensaje = "horario_mensaje";
	public static final String f_avisar = "avisar";
	public static final String f_avisar_mensaje = "avisar_mensaje";
	public static final String f_concertar_opcion = "concertar_opcion";
	public static final String f_bultos = "bultos";
	public static final String f_bultos_mensaje = "bultos_mensaje";
	public static final String f_horario_restringir = "horario_restringir";
	public static final String f_horario_restringir_mensaje = "horario_restringir_mensaje";
	public static final String f_tipos_excluidos = "tipos_excluidos";
	public static final String f_ocultar = "ocultar";
	public static final String f_bultos1_ocultar = "bultos1_ocultar";

	/**
	 * Null until getInstance first runs, and then the single shared object.
	 */
	protected static AccionesDao instance;

	/**
	 * Filled once by the static block below and shared by every instance. The constructor reads
	 * it, and Java class initialization runs that block before any constructor, so the map is
	 * complete when the first object is built.
	 */
	public static Map<String, Field> fields = null;
	static {
		// fields
		fields = new HashMap<String, Field>();
		// campos del sistema
		addStaticField(fields, new IntegerField(f_menu, true));
		addStaticField(fields, new IntegerField(f_opcion, true));
		addStaticField(fields, new TextField(f_descripcion, true, 40));
		addStaticField(fields, new TextField(f_accion, true, 2));
		addStaticField(fields, new BooleanField(f_confirmar, true));
		addStaticField(fields, new IntegerField(f_pod, true));
		addStaticField(fields, new IntegerField(f_pod_tipo, true));
		addStaticField(fields, new IntegerField(f_llamar, true));
		addStaticField(fields, new IntegerField(f_llamar_intentos, true));
		addStaticField(fields, new IntegerField(f_llamar_intervalo, true));
		addStaticField(fields, new IntegerField(f_concertar, true));
		addStaticField(fields, new TextField(f_concertar_mensaje, false, 40));
		addStaticField(fields, new IntegerField(f_contacto, true));
		addStaticField(fields, new TextField(f_contacto_etiqueta, false, 40));
		addStaticField(fields, new IntegerField(f_motivo, true));
		addStaticField(fields, new TextField(f_motivo_etiqueta, false, 40));
		addStaticField(fields, new IntegerField(f_direccion, true));
		addStaticField(fields, new IntegerField(f_localizacion, true));
		addStaticField(fields, new TextField(f_mensaje, false, 40));
		addStaticField(fields, new IntegerField(f_observaciones, true));
		addStaticField(fields, new BooleanField(f_ha_llamado, true));
		addStaticField(fields, new BooleanField(f_ha_contactado, true));
		addStaticField(fields, new BooleanField(f_ha_concertado, true));
		addStaticField(fields, new BooleanField(f_ha_resuelto, true));
		// campos de las nuevas versiones
		addStaticField(fields, new TextField(13, f_accion_descripcion, false, 40));
		// From here on each field takes a leading number. By the grouping comments in these files,
		// that number is the version that added the column, so confirmar2 and ha_resuelto2 both
		// belong to version 28 and horario and horario_mensaje to 29.
		addStaticField(fields, new IntegerField(28, f_confirmar2, false));
		addStaticField(fields, new IntegerField(28, f_ha_resuelto2, false));
		addStaticField(fields, new IntegerField(29, f_horario, false));
		addStaticField(fields, new TextField(29, f_horario_mensaje, false, 40));
		addStaticField(fields, new IntegerField(30, f_avisar, false));
		addStaticField(fields, new TextField(30, f_avisar_mensaje, false, 150));
		addStaticField(fields, new TextField(31, f_concertar_opcion, false, 30));
		// Starting with version 34, the IntegerField calls pass a trailing argument of 0, which
		// the earlier IntegerFields in this block leave out.
		addStaticField(fields, new IntegerField(34, f_bultos, false, 0));
		addStaticField(fields, new TextField(34, f_bultos_mensaje, false, 40));
		addStaticField(fields, new IntegerField(36, f_horario_restringir, false, 0));
		addStaticField(fields, new TextField(36, f_horario_restringir_mensaje, false, 150));
		addStaticField(fields, new IntegerField(37, f_tipos_excluidos, false, 0));
		addStaticField(fields, new IntegerField(38, f_ocultar, false, 0));
		// campos de la version 40
		addStaticField(fields, new IntegerField(40, f_bultos1_ocultar, false, 0));
	}

	// metodo constructor de singleton
	public AccionesDao() {
		// identificacion del contenedor
		version = 7;
		// This name feeds the index name, giving acciones_idx2, and it is what
		// AccionesContactosDao reads through getNombre as its foreign key target.
		nombre = "acciones";
		// campos de la base de datos
		for (Map.Entry<String, Field> entry : fields.entrySet()) {
			// Iterating a HashMap gives no fixed order, so columns are registered in an order
			// unrelated to the declarations above.
			addField(entry.getValue());
		}
		// indices
		addIndex(new Index(nombre + "_idx2", false, new String[] { f_menu }));
	}

	// metodo estatico de singleton, para obtener una instancia
	public static AccionesDao getInstance() {
		// The first call runs the constructor and so registers this table's fields and index;
		// later calls reuse that object.
		if (instance == null)
			instance = new AccionesDao();
		return instance;
	}

	// obtiene las acciones de un menu ordenadas por opcion
	public List<Record> SelectByMenu(SQLiteDatabase pDatabase, int pMenu) {
		String[] lFields = this.getFieldsNames();
		// The menu number is bound as text through the placeholder, so pMenu 3 gives menu=3.
		// opcion is passed as the ordering column, so options come back sorted by it. The menu
		// index built in the constructor is on the same column this filter uses.
		List<Record> lData = this.select(pDatabase, lFields, AccionesDao.f_menu + "=?", new String[] { Integer.toString(pMenu) }, null, null, AccionesDao.f_opcion, null);
		return lData;
	}

}
