/*
 * Declares a real column: Dao writes its values through Double.parseDouble and reads them with
 * getDouble, while setValue and getValue give typed access to a Record and an optional default
 * feeds the column clause.
 */
package com.dorrito.mobile.lib;

public class DoubleField extends Field {

	protected Double mDefault;
	
	/**
	 * Constructor
	 * @param lsNombre
	 * @param lbNotNull
	 */
	public DoubleField( String lsNombre, Boolean lbNotNull){
		super( lsNombre, lbNotNull);
	}
	public DoubleField( int pVersion, String lsNombre, Boolean lbNotNull){
		super( pVersion, lsNombre, lbNotNull);
	}
	public DoubleField( int pVersion, final String lsNombre, final Boolean lbNotNull, final Double lDefault ) {
		super( pVersion, lsNombre, lbNotNull);
		this.mDefault = lDefault;
	}

	@Override
	public String getType() {
		// Example: with notNull true the type is "real not null"; otherwise it is just "real".
		return "real"+(notNull?" not null":"");
	}
	
	public void setValue( Record record, Double value ){
		if( record==null ) return;
		record.put( nombre, value );
	}
	public Double getValue( Record record ){
		if( record==null ) return null;
		return record.getAsDouble(nombre);
	}
	
	@Override
	public String getDefault(){
		// When Util.isNotEmpty accepts mDefault, e.g. 2.5, this yields " default 2.5"; otherwise
		// nothing is added to the column clause.
		return Util.isNotEmpty(mDefault) ? " default "+mDefault : "";
	}
	
}
