/*
 * Holds five boolean session options. Each setter takes a boxed Boolean and maps null to false, so
 * an option missing from the login answer reads as off.
 */
package com.dorrito.mobile;

/**
 * Opciones de la sesion que manda el login (se guardan con Gson junto a la sesion).
 */
public class SesionParams {

	private boolean mOpcionesDebug;
	private boolean mOpcionesTest;
	private boolean mOpcionesDevel;
	private boolean mUbicacionRegistrar;
	private boolean mFranjaHorariaActivar;

	public boolean getOpcionesDebug() {
		return mOpcionesDebug;
	}

	public void setOpcionesDebug(Boolean pValor) {
		// Example: null or Boolean.FALSE store false; Boolean.TRUE stores true.
		mOpcionesDebug = pValor != null && pValor;
	}

	public void setOpcionesTest(Boolean pValor) {
		mOpcionesTest = pValor != null && pValor;
	}

	public boolean getOpcionesDevel() {
		return mOpcionesDevel;
	}

	public void setOpcionesDevel(Boolean pValor) {
		mOpcionesDevel = pValor != null && pValor;
	}

	public boolean getUbicacionRegistrar() {
		return mUbicacionRegistrar;
	}

	public void setUbicacionRegistrar(Boolean pValor) {
		mUbicacionRegistrar = pValor != null && pValor;
	}

	public boolean getFranjaHorariaActivar() {
		return mFranjaHorariaActivar;
	}

	public void setFranjaHorariaActivar(Boolean pValor) {
		mFranjaHorariaActivar = pValor != null && pValor;
	}
}
