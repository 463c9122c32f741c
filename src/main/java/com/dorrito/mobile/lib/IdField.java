/*
 * Column that is always not null and typed as an autoincrement integer primary key.
 */
package com.dorrito.mobile.lib;

public class IdField extends IntegerField {

	public IdField(String lsNombre) {
		super(lsNombre, true);
	}
	@Override
	public String getType() {
		return "integer primary key autoincrement";
	}
}
