package com.dorrito.mobile.lib.scanner;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

/**
 * Contract every reader implements for BarcodeActivity. It covers connection handling,
 * configuration, reading a code and routing key events.
 */
public interface IBarcodeScanner {

	// Metodos

	/***************************************************************************
	 * Solo se pretende ejecutar de forma implicita por BarcodeActivity
	 * En aquellos lectores que no necesiten conectarse se dejara vacio
	 * Construccion de objetos necesarios
	 ***************************************************************************/
	public abstract void inicializar();

	/***************************************************************************
	 * Solo se pretende ejecutar de forma implicita por BarcodeActivity
	 * En aquellos lectores no necesiten desconectarse se dejara vacio
	 * Destruccion de objetos relacionados con el lector
	 ***************************************************************************/
	public abstract void cerrar();

	/***************************************************************************
	 * Realiza la conexion con el lector
	 ***************************************************************************/
	public abstract void conectar();

	/***************************************************************************
	 * Indica el estado de la conexion con el lector
	 ***************************************************************************/
	public abstract boolean isConectado();
	
	/***************************************************************************
	 * Se ejecuta al desbloquear la pantalla del dispositivo
	 ***************************************************************************/
	public abstract void reconectar(Intent pData);

	/***************************************************************************
	 * Desconecta el lector
	 ***************************************************************************/
	public abstract void desconectar();

	/***************************************************************************
	 * Devuelve true si el lector se puede configurar
	 ***************************************************************************/
	public abstract boolean esConfigurable();

	/***************************************************************************
	 * Realiza la configuracion del lector
	 ***************************************************************************/
	public abstract void configurar();

	/**
	 * True when the code is typed by hand rather than read by hardware.
	 * CompactKeyboardBarcodeScanner returns true and the Bluetooth readers return false.
	 */
	public abstract boolean esManual();

	/***************************************************************************
	 * Se ejecuta al pulsar sobre el button de escaneo
	 ***************************************************************************/
	public abstract void leerCodigo();

	/***************************************************************************
	 * Recoge el codigo de barras de la respuesta
	 ***************************************************************************/
	public abstract String getCodigoFromIntent(Intent pData);

	/***************************************************************************
	 * Refresca el view asociado al estado dell lector
	 * 
	 * @param pView Vista que hay que refrescar
	 * @param pState Estado de la conexion
	 ***************************************************************************/
	public abstract void refreshView(View pView, int pState);

	// Getters y Setters
	public abstract String getDriver();

	/**
	 * Returns true when the reader consumed the key. Keyboard-style readers build the code here,
	 * and the others return false so the event continues.
	 */
	public abstract boolean dispatchKeyEvent(KeyEvent pEvent);

}
