/*
 * Builds the FOREIGN KEY clause of a table definition from local columns, a referenced table and
 * its columns. For {"a","b"}, "t", {"x","y"} it gives "FOREIGN KEY ( a,b ) REFERENCES t ( x,y )".
 * Empty arrays leave the parentheses empty.
 */
package com.dorrito.mobile.lib;

public class ForeignKey {
	protected String[] campos;
	protected String tablaReferenciada; 
	protected String[] camposReferenciados; 
	
	public ForeignKey(String[] paCampos, String poTablaReferenciada, String[] paCamposReferenciados){
		campos = paCampos;
		tablaReferenciada = poTablaReferenciada;
		camposReferenciados = paCamposReferenciados; 
	}

	
	public String getCreate() {
		String cadena = "";
		String cadena_campos = "";
		String cadena_campos1 = "";
		cadena = "FOREIGN KEY ( " ;

		// The first name starts the list and later names are prefixed with a comma.
		for (String campo : this.campos){
			if(cadena_campos.equals("")) cadena_campos = campo;
			else cadena_campos += "," + campo;
		}
		cadena += cadena_campos + " ) REFERENCES " + tablaReferenciada + " ( ";
		for (String campo : this.camposReferenciados){
			if(cadena_campos1.equals("")) cadena_campos1 = campo;
			else cadena_campos1 += "," + campo;
		}
		cadena += cadena_campos1 + " )";
		return cadena;
	}
	
}
