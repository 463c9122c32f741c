/*
 * A Date that prints, through toString, as day/month/year with time and milliseconds, using
 * Fecha's formatter; each constructor copies its argument's millisecond value.
 */
package com.dorrito.mobile.lib;

import java.util.Date;

public class FechaSeg extends Date {

	private static final long serialVersionUID = -1015356789596549779L;
	
	public FechaSeg()
	{
		super(new Date().getTime());
	}
	public FechaSeg(Date date)
	{
		super(date.getTime());
	}
	public FechaSeg(java.sql.Date date)
	{
		super(date.getTime());
	}
	public FechaSeg(long millis)
	{
		super(millis);
	}
	
	public String toString()
	{
		return Fecha.Fecha2StrDD_MM_YYYY_HH_MM_SS_MS(this);
	}
}
