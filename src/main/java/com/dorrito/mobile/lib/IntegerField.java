/*
 * Integer column that stores and reads its value in a Record under the column name and may declare
 * a default clause for creation.
 */
package com.dorrito.mobile.lib;

public class IntegerField extends AbstractIntegerField {


	protected Integer mDefault;
	
	public IntegerField(String lsNombre,Boolean lbNotNull) {
		super(lsNombre, lbNotNull);
	}
	public IntegerField(int pVersion, String lsNombre, Boolean lbNotNull) {
		super(pVersion, lsNombre, lbNotNull);
	}
	public IntegerField(int pVersion, String lsNombre, Boolean lbNotNull, Integer pDefault) {
		super(pVersion, lsNombre, lbNotNull);
		mDefault = pDefault;
	}
	/**
	 * A null record is ignored silently.
	 */
	public void setValue(Record record, int value) {
		
		if (record != null){
			record.put(nombre, value);
		}
	}

	public Integer getValue(Record record) {
		
		// A null record yields null, as does a missing value if getAsInteger returns null for it.
		return (record == null ? null : record.getAsInteger(nombre));
	}
	@Override
	public String getDefault() {
		
		// When Util.isNotEmpty accepts the default, such as 5, the clause is " default 5";
		// otherwise it is empty.
		return (Util.isNotEmpty(mDefault) ? " default " + mDefault : "");
	}
}
