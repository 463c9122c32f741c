/*
 * Gives integer-backed fields their column type: "integer", plus " not null" when the inherited
 * notNull flag is set. Value handling is left to subclasses.
 */
package com.dorrito.mobile.lib;

public abstract class AbstractIntegerField extends Field {

	public AbstractIntegerField(String pNombre, Boolean pNotNull) {
		super(pNombre, pNotNull);
	}

	public AbstractIntegerField(int pVersion, String pNombre, Boolean pNotNull) {
		super(pVersion, pNombre, pNotNull);
	}

	@Override
	public String getType() {
		return ("integer" + (notNull ? " not null" : ""));
	}

}
