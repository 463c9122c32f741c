/*
 * Base for a column description that holds a name, a not-null flag and a version, and builds the
 * column's creation text as name, two spaces, the subclass type and its default clause.
 */
package com.dorrito.mobile.lib;

public abstract class Field {
	protected String nombre;
	protected boolean notNull;
	protected int version;
	
	/**
	 * A null lbNotNull throws on unboxing into the primitive field.
	 */
	public Field(String lsNombre, Boolean lbNotNull) {
		this.nombre = lsNombre;
		this.notNull = lbNotNull;
		this.version = 1;
	}
	
	public Field(int pVersion, String lsNombre, Boolean lbNotNull) {
		this.nombre = lsNombre;
		this.notNull = lbNotNull;
		this.version = pVersion;
	}

	public String getNombre() {
		return nombre;
	}
	
	public int getVersion(){
		return version;
	}
	
	public abstract String getType(); 
	public abstract String getDefault();

	public String getCreate() {
		return nombre + "  " + getType() + getDefault();
	}
}
