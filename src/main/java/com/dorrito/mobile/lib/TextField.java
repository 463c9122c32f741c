package com.dorrito.mobile.lib;

/**
 * A text column. Values are trimmed and passed with mSize to Util.getCadenaIzq both when stored
 * and when read.
 */
public class TextField extends Field {
	// atributos propios del campo de bbdd
	protected int mSize; // tamaño máximo 
	protected String mDefault; // valor por defecto

	/**
	 * 
	 * @param pVersion número de versión
	 * @param pNombre nombre del campo
	 * @param pNotNull si no puede ser nulo o no
	 * @param pSize tamaño máximo a mostar
	 */
	public TextField(int pVersion, String pNombre, Boolean pNotNull, int pSize) {
		super(pVersion, pNombre, pNotNull);
		mSize = pSize;
	}

	/**
	 * 
	 * @param psNombre nombre del campo
	 * @param pbNotNull si no puede ser nulo o no
	 * @param pSize tamaño máximo a mostar
	 */
	public TextField(String psNombre, Boolean pbNotNull, int pSize) {
		super (psNombre, pbNotNull);
		mSize = pSize;
	}

	/**
	 * 
	 * @param pVersion número de versión
	 * @param psNombre nombre del campo
	 * @param pbNotNull si no puede ser nulo o no
	 * @param pSize tamaño máximo a mostar
	 * @param psDefault valor por defecto
	 */
	public TextField(int pVersion, String psNombre, Boolean pbNotNull, int pSize, String psDefault) {
		super(pVersion, psNombre, pbNotNull);
		mSize = pSize;
		mDefault = psDefault;
	}

	@Override
	public String getType () {
		// The type is always plain "text": mSize never appears in it and is applied only in
		// setValue and getValue. With notNull set this gives "text not null".
		return new StringBuilder("text").append(notNull ? " not null" : "").toString();
	}
	
	@Override
	public String getDefault () {
		// Only a non-empty default is emitted, and it is wrapped in double quotes, e.g. abc gives
		// ` default "abc"`.
		return (Util.isNotEmpty(mDefault)) ? " default \"" + mDefault +"\"" :  "";
	}
	
	/**
	 * Pone valor al campo
	 */
	public void setValue(Record record, String value) {
		// A null record is ignored. A null value is stored as null, and any other value is trimmed
		// first.
		if (record != null)
			record.put(nombre, (value == null) ? null : Util.getCadenaIzq(value.trim(), mSize));
	}

	/**
	 * Devuelve el valor del campo
	 * @return String
	 */
	public String getValue(Record record) {
		String sRet;
		if (record == null) {
			sRet = null;
		} else {
			sRet = record.getAsString(nombre);
			// Null or empty stored values are returned unchanged.
			if (Util.isNotEmpty(sRet))
				sRet = Util.getCadenaIzq(sRet.trim(), mSize);
		}
		return sRet;
	}
}
