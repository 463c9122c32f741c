/*
 * Shared stateless comparator that orders any Comparable values; getInstance returns its single
 * instance.
 */
package com.dorrito.mobile.lib.comparator;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compara dos objetos Comparable por su orden natural; los nulos van primero.
 */
public class ComparableComparator implements Comparator, Serializable {
	private static final long serialVersionUID = 1L;

	private static final ComparableComparator INSTANCE = new ComparableComparator();

	public static ComparableComparator getInstance() {
		return INSTANCE;
	}

	@SuppressWarnings("unchecked")
	public int compare(Object pObject1, Object pObject2) {
		// Example: (null, "a") gives 0 - 1 = -1, ("a", null) gives 1, and two nulls give 0.
		if (pObject1 == null || pObject2 == null) return (pObject1 == null ? 0 : 1) - (pObject2 == null ? 0 : 1);
		return ((Comparable<Object>) pObject1).compareTo(pObject2);
	}
}
