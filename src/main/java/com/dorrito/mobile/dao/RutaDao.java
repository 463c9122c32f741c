/*
 * Abstract Dao base that declares six shared column-name constants and redeclares completa_record
 * as abstract, so every concrete subclass must supply its own version.
 */
package com.dorrito.mobile.dao;

import com.dorrito.mobile.lib.Dao;
import com.dorrito.mobile.lib.Record;

public abstract class RutaDao extends Dao {

    public final static String fa_etiqueta_tabla = "etiqueta_tabla";
    public final static String fa_tabla = "tabla";
    public final static String fa_nombre = "nombre";
    public final static String fa_domicilio = "domicilio";
    public final static String fa_postal = "postal";
    public final static String fa_poblacion = "poblacion";

	@Override
	public abstract void completa_record(Record record);


}
