/*
 * Column definition for binary values: getType gives "blob" or "blob not null". The accessors
 * store and read byte arrays in a Record under the field's name; a null record makes a write do
 * nothing and a read return null.
 */
package com.dorrito.mobile.lib;

public class BlobField extends Field{
	
	public BlobField(String pNombre, Boolean pNotNull) {
		super(pNombre, pNotNull);
	}
	
	public BlobField(int pVersion, String pNombre, Boolean pNotNull) {
		super(pVersion, pNombre, pNotNull);
	}
	
	@Override
	public String getType() {
		return "blob" + (notNull ? " not null" : "");
	}

	public void setValue(Record pRecord, byte[] pValor) {
		if (pRecord != null){
			pRecord.put(nombre, pValor);	
		}
	}
	
	public byte[] getValue(Record pRecord) {
		return pRecord == null ? null : pRecord.getAsByteArray(nombre);
	}
	
	@Override
	public String getDefault() {
		return "";
		
	}
}
