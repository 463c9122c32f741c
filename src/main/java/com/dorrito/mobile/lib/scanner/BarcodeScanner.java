package com.dorrito.mobile.lib.scanner;

import android.os.Bundle;

/**
 * Clase abstracta compartida por todas las clases que desean implementar funcionalidad de leer codigo de barras.
 */
public abstract class BarcodeScanner implements IBarcodeScanner {

    // Acciones
    public static final int ACTION_CONFIGURE       = 0;
    /**
     * These values are compared against requestCode in BarcodeActivity.onActivityResult.
     */
    public static final int ACTION_ZXING_READ      = 1;
    public static final int ACTION_KEYBOARD_READ   = 2;
       
    // Tipos de escaner.
    public static final int TYPE_NONE              = -1;
    /**
     * The same values are used for the keyboard-type preference and for EXTRA_SCANNER_TIPO.
     */
    public static final int TYPE_OBSARA          = 0;    
    public static final int TYPE_ZXING             = 1;
    public static final int TYPE_KEYBOARD          = 2;
    public static final int TYPE_COMPACT_KEYBOARD  = 3;
    public static final int TYPE_BT_KEYBOARD       = 4;
    public static final int TYPE_BT_SPP            = 5;
               
    // Variables generales para todos los tipos de escaners.
    protected BarcodeActivity mActivity;
    protected Bundle          mData;    
        
    // Estados de la conexion bluetooth.
    public static final int STATE_DISCONNECTED      = 0;
    public static final int STATE_CONNECTING        = 1;
    public static final int STATE_CONNECTED         = 2;    
    
    /**
    * Constructor.
    * @param pActivity Actividad que utiliza el escaner de etiquetas.
    * @param pData Datos adicionales para cada tipo de escaner.
    */
    public BarcodeScanner(BarcodeActivity pActivity, Bundle pData){
        this.mActivity = pActivity;
        this.mData = pData;
    }
    
    /** 
    * Crear el escanner segun el tipo.
    * @param pActivity Actividad que utiliza el escaner de etiquetas.
    * @param pType Tipo de escaner (TYPE_*).
    */
    public static IBarcodeScanner createBarcodeScanner (BarcodeActivity pActivity, int pType, Bundle pData) throws Exception {        
    	IBarcodeScanner lBarcodeScanner = null;
    	
    	// A null bundle is replaced, so every scanner receives a non-null mData.
    	if (pData == null) pData = new Bundle();
    	    	
        switch (pType){
        case TYPE_OBSARA:
            lBarcodeScanner = new ObsaraBarcodeScanner(pActivity, pData);
            break;
        case TYPE_ZXING:
        	lBarcodeScanner = new ZXingBarcodeScanner(pActivity, pData);
            break;
        case TYPE_COMPACT_KEYBOARD:
            lBarcodeScanner = new CompactKeyboardBarcodeScanner(pActivity, pData);
            break;
        case TYPE_BT_KEYBOARD:
        	lBarcodeScanner = new BluetoothKeyboardBarcodeScanner(pActivity, pData);
        	break;
        case TYPE_BT_SPP:
        	lBarcodeScanner = new BluetoothSppBarcodeScanner(pActivity, pData);
        	break;
        // Any other type, TYPE_KEYBOARD included, builds a KeyboardBarcodeScanner.
        default:
            lBarcodeScanner = new KeyboardBarcodeScanner(pActivity, pData);
            break;
        }
        return lBarcodeScanner;
    }
    
    public static IBarcodeScanner createDefaultBarcodeScanner (BarcodeActivity pActivity) throws Exception {
        // The default scanner is the plain keyboard one, with an empty data bundle.
        return createBarcodeScanner (pActivity, TYPE_KEYBOARD, null);
    }
        
    @Override
    public void inicializar(){
    	// Acciones de inicializacion del escaner.
        // A desarrollar por las clases especificas de cada escaner.
    }
}
