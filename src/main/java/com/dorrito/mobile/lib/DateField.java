/*
 * Declares a date column as a text field of length 10, so Dao writes its values with toString and
 * reads them back with getString.
 */
package com.dorrito.mobile.lib;

public class DateField extends TextField {

	/**
	 * Constructor
	 * 
	 * @param psNombre
	 * @param pbNotNull
	 */
	public DateField(String psNombre, Boolean pbNotNull) {
		super(psNombre, pbNotNull, 10);
	}
	public DateField( int pVersion, String psNombre, Boolean pbNotNull){
		super( pVersion, psNombre, pbNotNull, 10 , "" );
	} 
}
