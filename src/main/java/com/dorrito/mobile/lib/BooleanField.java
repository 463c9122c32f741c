/*
 * Boolean column declared with an integer type, with an optional default that only the
 * four-argument constructor sets.
 */
package com.dorrito.mobile.lib;

public class BooleanField extends AbstractIntegerField{
	
	protected Boolean mDefault;
	
	public BooleanField(String lsNombre, Boolean lbNotNull) {
		super(lsNombre, lbNotNull);
	}
	
	public BooleanField(int pVersion, String lsNombre, Boolean lbNotNull) {
		super(pVersion, lsNombre, lbNotNull);
	}
	
	public BooleanField(int pVersion, String lsNombre, Boolean lbNotNull, Boolean pDefault) {
		super(pVersion, lsNombre, lbNotNull);
		mDefault = pDefault;
	}

	public void setValue(Record pRecord, Boolean pValor) {
		if (pRecord != null){
			pRecord.put(nombre, pValor);	
		}
	}
	
	public Boolean getValue(Record pRecord) {
		// A null record reads as false rather than null.
		return pRecord == null ? new Boolean(false) : pRecord.getAsBoolean(nombre);
	}
	
	@Override
	public String getDefault() {
		// Gives " default 1" for true, " default 0" for false, and an empty string when no default
		// was set; the leading space lets it follow other column text.
		return mDefault != null ? (" default " + (mDefault ? 1 : 0)) : "";
	}
	
}
