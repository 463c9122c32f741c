/*
 * Orders objects either directly or by a named bean property, passing the actual ordering to a
 * wrapped comparator. That comparator defaults to the instance from
 * ComparableComparator.getInstance() when none, or null, is given. With a property set, compare
 * reads that property from both objects through Util.beanPropertyValueObject and compares the two
 * values. Two BeanComparators are equal when both their comparator and property match.
 */
package com.dorrito.mobile.lib.comparator;

import com.dorrito.mobile.lib.Util;

import java.io.Serializable;
import java.util.Comparator;

public class BeanComparator implements Comparator, Serializable {
  private static final long serialVersionUID = 7199533099661052717L;
  
  	private String property;
    private Comparator comparator;

    public BeanComparator() {
        this(null);
    }

    public BeanComparator(String property) {
        this(property, ComparableComparator.getInstance());
    }
    
    public BeanComparator(String property, Comparator comparator) {
        setProperty(property);
        if (comparator!= null) {
        		this.comparator = comparator;
        } else {  // use a ComparableComparator
            this.comparator = ComparableComparator.getInstance();
        }
    }
    
    public void setProperty(String property) {
        this.property = property;
    }

    public String getProperty() {
        return property;
    }

    public Comparator getComparator() {
        return comparator;
    }

    @Override
    public int compare(Object o1, Object o2) {
        int result;
        // A null property, as the no-argument constructor leaves it, makes the comparison work on
        // the whole objects.
        if (property == null) {
            // compare the actual objects
            result = comparator.compare(o1, o2);    
        } else { 
            // get properties
            Object value1 = Util.beanPropertyValueObject(o1, property);
            Object value2 = Util.beanPropertyValueObject(o2, property);
            result = comparator.compare(value1, value2);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
        	return true;
        }
        if (!(o instanceof BeanComparator)) {
        	return false;
        }
        BeanComparator cmp = (BeanComparator) o;

        return comparator.equals(cmp.comparator) &&
               ((property == null) ? cmp.property == null : property.equals(cmp.property));
    }

    @Override
    public int hashCode() {
        int result;
        // The hash uses only the comparator, so instances that differ only in property share a
        // hash, which stays consistent with equals.
        result = comparator.hashCode();
        return result;
    }
}
