/*
 * A pair of schedule code and display label. The code is either one of four special values with
 * fixed text or eight digits HHMMHHMM. getInstance(9, 0, 14, 30) builds "09001430", whose label is
 * "09:00 a 14:30", and toString returns the label, so list widgets show it.
 */
package com.dorrito.mobile;

import android.util.Pair;

class HorarioItem extends Pair<String, String> {
	public static final String NULL = "NULL";
	public static final String PARTIDA_INCOMPLETA = "PI";
	public static final String NO_CARGADO = "NC";
	public static final String ES_FESTIVO = "21";

	public HorarioItem(String pIndice){
		super(pIndice, getLabel(pIndice));
	}

	public static HorarioItem getInstance(String pIndex) {
		return new HorarioItem(pIndex);
	}

	public static HorarioItem getInstance(int pInicioHora, int pInicioMinutos, int pFinHora, int pFinMinutos) {
		return new HorarioItem(String.format("%02d", pInicioHora) + String.format("%02d", pInicioMinutos) + String.format("%02d", pFinHora) + String.format("%02d", pFinMinutos));
	}

	/**
	 * Anything not matching a special code is parsed as a time range, so it must have at least
	 * eight characters or substring throws.
	 */
	public static String getLabel(String pIndice) {
		return NULL.equals(pIndice) ? "Debes indicar horario" :
			   PARTIDA_INCOMPLETA.equals(pIndice) ? "Es partida incompleta" :
			   NO_CARGADO.equals(pIndice) ? "No llevo el envío" :
			   ES_FESTIVO.equals(pIndice) ? "Es festivo en el destino" :
			   getHorarioLabel(pIndice);
	}

	public static String getHorarioLabel(String pIndice) {
		return getHorarioInicioLabel(pIndice) + " a " + getHorarioFinLabel(pIndice);
	}
	
	public static String getHorarioInicioLabel(String pIndice) {
		String lHorarioInicioHora = pIndice.substring(0, 2);
		String lHorarioInicioMinutos = pIndice.substring(2, 4);
		return lHorarioInicioHora + ':' + lHorarioInicioMinutos;
	}
	
	public static String getHorarioFinLabel(String pIndice) {
		// Characters four to eight hold the end time; "09001430" gives "14:30".
		String lHorarioFinHora = pIndice.substring(4, 6);
		String lHorarioFinMinutos = pIndice.substring(6, 8);
		return lHorarioFinHora + ':' + lHorarioFinMinutos;
	}

	@Override
	public String toString() {
		return second;
	}
}
