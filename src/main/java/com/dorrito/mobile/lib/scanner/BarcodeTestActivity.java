package com.dorrito.mobile.lib.scanner;

/**
 * Actividad para probar los escaneres instalados en el dispositivo.
 * No realiza ningun proceso al leer el codigo de barras, ya que solo se utiliza para
 * comprobar su funcionalidad.
 */
public class BarcodeTestActivity  extends BarcodeActivity {           
    
}
