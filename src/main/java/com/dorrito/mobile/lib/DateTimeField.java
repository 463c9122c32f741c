/*
 * Declares a date-time column as a text field of length 26, so Dao stores and reads its values as
 * plain strings.
 */
package com.dorrito.mobile.lib;

public class DateTimeField extends TextField {

	/**
	 * Constructor
	 * @param pNombre
	 */
	public DateTimeField(String pNombre, Boolean pNotNull) {
		super( pNombre, pNotNull, 26);
	}

	public DateTimeField( int pVersion, String pNombre, Boolean pNotNull) {
		super( pVersion, pNombre, pNotNull, 26 );
	}

}
