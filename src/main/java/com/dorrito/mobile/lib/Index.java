/*
 * Describes a table index and produces its CREATE and DROP statements. The table name is set
 * separately through setTabla and must be set before getCreate, or the text reads "ON null".
 */
package com.dorrito.mobile.lib;

public class Index {
	protected String mNombre;
	protected Boolean mUnique;
	protected String[] mCampos;
	protected String mTabla;
	protected int mVersion;
	
	public Index(int pVersion, String pNombre, Boolean pUnique, String[] pCampos) {
		// Chaining sets the version to 1, which is then replaced by pVersion.
		this(pNombre, pUnique, pCampos);
		mVersion = pVersion;
	}
	public Index(String pNombre, Boolean pUnique, String[] pCampos) {
		mNombre   = pNombre;
		mUnique   = pUnique;
		mCampos   = pCampos;
		mVersion  = 1;
	}
	public String getNombre() {
		return mNombre;
	}
	public void setTabla(String tabla) {
		mTabla = tabla;
	}
	public String getCreate() {
		String lCadena       = "";
		String lCadenaCampos = "";
		
		// For name "ix", unique, table "t", fields {"a","b"} the result is "CREATE UNIQUE INDEX ix
		// ON t (a,b);"; a null mUnique throws on unboxing.
		lCadena = "CREATE " + (mUnique ? "UNIQUE INDEX " : "INDEX ") + mNombre + " ON " + mTabla + " (";

		for (String lCampo : mCampos){
			if (lCadenaCampos.equals("")) lCadenaCampos = lCampo;
			else lCadenaCampos += "," + lCampo;
		}
		return lCadena + lCadenaCampos + ");";
	}

	public String getDrop() {
		String lCadena = "DROP INDEX " + mNombre + ";";
		return lCadena;
	}	
}
