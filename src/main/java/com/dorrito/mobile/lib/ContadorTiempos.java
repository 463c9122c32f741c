/*
 * Collects timing notes, one per line. Each add records the milliseconds since the previous add,
 * the last reiniciar or the construction, followed by the description. toString and toLog return
 * or log the collected text.
 */
package com.dorrito.mobile.lib;

import java.util.Date;

public class ContadorTiempos{

	private long last_millis = (new Date()).getTime();
	private StringBuilder anotaciones;


	public ContadorTiempos(){
		anotaciones = new StringBuilder();
	}


	/**
	 * Resets only the baseline; notes already recorded are kept.
	 */
	public void reiniciar(){
    	last_millis = (new Date()).getTime();
    }

	public void add(String descripcion){
    	long millis = (new Date()).getTime();
    	if (anotaciones.length() > 0) anotaciones.append("\n");
    	// Created at 1000 ms, add("a") at 1250 and then add("b") at 1300 give "250 a" and "50 b"
    	// on separate lines.
    	anotaciones.append(millis - last_millis).append(" ").append(descripcion);
    	last_millis = millis;
    }

	@Override
	public String toString() {
		return anotaciones.toString();
	}

	public void toLog(){
		Util.Log_i("logtiempos", anotaciones.toString());
	}

}
