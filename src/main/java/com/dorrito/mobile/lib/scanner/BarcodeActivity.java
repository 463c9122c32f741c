package com.dorrito.mobile.lib.scanner;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import com.dorrito.mobile.R;
import com.dorrito.mobile.RouteActionBarActivity;
import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.Util;
import com.dorrito.mobile.lib.log.Logs;

/**
 * Base activity that creates, starts and stops the barcode scanners chosen in the preferences and
 * routes their reads to onDataRead. Subclasses override onDataRead and onScannerActivate.
 */
public abstract class BarcodeActivity extends RouteActionBarActivity {

   public static final String  EXTRA_SCANNER_MODO  = "scanner_mode";
   public static final int     MODO_DISABLED       = -1;
   public static final int     MODO_NORMAL         = 0;
   public static final int     MODO_CONFIG         = 1;
   public static final int     MODO_TEST         = 2;
   
   public static final String  EXTRA_SCANNER_NO_DISCONNECT_ON_PAUSE = "scanner_no_disconnect_on_pause";
   public static final String  EXTRA_SCANNER_TIPO  					= "scanner_tipo";
   
   IBarcodeScanner mScannerZxing;  
   IBarcodeScanner mScannerKeyboard;  
   IBarcodeScanner mScannerObsara;  
   IBarcodeScanner mScannerBTKeyboard;
   IBarcodeScanner mScannerBTSpp;
   protected View          mBtCheckView        = null;
   
   /**
    *  Modo de trabajo de la actividad.
    *  MODO_DISABLED : Escaner desactivado.
    *  MODO_NORMAL   : La actividad debe utilizar todos los escaners disponibles.
    *  MODO_CONFIG   : La actividad es para configurar los lectores bluetooth.
    */
   protected int mMode = MODO_NORMAL;
   /**
    * Solo para modo normal, indica que no se debe desconectar el escaner bluetooth al ejecutar onpause.
    * Por defecto es desconecta.
    */
   protected boolean mNoDisconnectOnPause = false;
   /**
    * Indica si se ha hecho conectar el escaner bluetooth.
    */
   protected boolean mConectado = false;
   /**
    * Control para evitar que se bloquee el smartphone.
    */
   protected PowerManager.WakeLock wakelock;
   /**
    * Indicador de lectura continuada de códigos de barras en el scanner ZXing.
    */
   private boolean mScannerZxingRepeat;
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This stays -1 when the extra is absent, so in config or test mode no type matches and
        // only the keyboard scanner is used.
        int lScannerTestTipo = BarcodeScanner.TYPE_NONE;
        
        Bundle lExtras = getIntent().getExtras();
        if (Util.isNotEmpty(lExtras)){
            // A missing mode extra defaults to 0, which is MODO_NORMAL.
            mMode = lExtras.getInt(BarcodeActivity.EXTRA_SCANNER_MODO, MODO_NORMAL);
            mNoDisconnectOnPause = lExtras.getBoolean(BarcodeActivity.EXTRA_SCANNER_NO_DISCONNECT_ON_PAUSE, false);
            lScannerTestTipo = lExtras.getInt(BarcodeActivity.EXTRA_SCANNER_TIPO, BarcodeScanner.TYPE_NONE);
        }
        
        // Recuperar parametros del scanner desde las preferencias.        
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        boolean lScannerZxing = appSharedPrefs.getBoolean(this.getString(R.string.pref_scanner_zxing), false);
        mScannerZxingRepeat = appSharedPrefs.getBoolean(this.getString(R.string.pref_scanner_zxing_repeat), false);
        boolean lScannerObsara = appSharedPrefs.getBoolean(this.getString(R.string.pref_scanner_obsara), false);
        boolean lScannerBTKeyboard = appSharedPrefs.getBoolean(this.getString(R.string.pref_scanner_bt_keyboard), false);
        boolean lScannerBTSpp = appSharedPrefs.getBoolean(this.getString(R.string.pref_scanner_bt_spp), false);
        // The keyboard scanner is always enabled in normal mode.
        boolean lScannerKeyboard = true;
        // The type is stored as text and must parse as an integer. This runs before the try block,
        // so a parse failure is not caught there.
        int lScannerKeyboardTipo = Integer.parseInt(appSharedPrefs.getString(this.getResources().getString(R.string.pref_scanner_keyboard_type), Integer.toString(BarcodeScanner.TYPE_COMPACT_KEYBOARD)));
                        
        try {
        	// In config and test mode the preferences are ignored. Only the scanner named by
        	// EXTRA_SCANNER_TIPO is enabled, plus the keyboard one whenever none of Obsara,
        	// ZXing or Bluetooth keyboard was named.
        	if (mMode == MODO_CONFIG || mMode == MODO_TEST){        	    
            	lScannerZxing = (lScannerTestTipo == BarcodeScanner.TYPE_ZXING);
            	lScannerObsara = (lScannerTestTipo == BarcodeScanner.TYPE_OBSARA);
            	lScannerBTKeyboard = (lScannerTestTipo == BarcodeScanner.TYPE_BT_KEYBOARD);
            	lScannerBTSpp = (lScannerTestTipo == BarcodeScanner.TYPE_BT_SPP);
            	lScannerKeyboard = !(lScannerObsara || lScannerZxing || lScannerBTKeyboard);
        	}
        	        	        	   
            // Crear y verificar escaner Android.
            if (lScannerKeyboard){
                // Any stored type other than the compact keyboard falls back to the plain keyboard
                // scanner.
                mScannerKeyboard = BarcodeScanner.createBarcodeScanner(this, (lScannerKeyboardTipo == BarcodeScanner.TYPE_COMPACT_KEYBOARD) ? BarcodeScanner.TYPE_COMPACT_KEYBOARD   : BarcodeScanner.TYPE_KEYBOARD, null);
	            // A scanner whose driver app is missing stays created but is neither configured
	            // nor started. The user gets the download dialog instead.
	            if (checkDriver(mScannerKeyboard)){
	                switch(mMode){
	                case MODO_CONFIG:
	                    mScannerKeyboard.configurar();
	                    break;
	                case MODO_TEST:
	                	// Test mode ends here once the driver check passes.
	                	finish();
	                	break;
	                default:
	                    mScannerKeyboard.inicializar();
	                    break;
	                }
	            }
            }
            
            // Verificar escaner ZXing.
            if (lScannerZxing){
	            mScannerZxing = BarcodeScanner.createBarcodeScanner(this, BarcodeScanner.TYPE_ZXING, null);
	            if (checkDriver(mScannerZxing)){
	                switch(mMode){
	                case MODO_CONFIG:
	                    mScannerZxing.configurar();
	                    break;
                    case MODO_TEST:
                    	finish();
                    	break;
                    default:
	                    mScannerZxing.inicializar();
	                    break;
	                }
	            }
            }
                        
            // Verificar escaner Obsara.
            if (lScannerObsara){                
            	mScannerObsara = BarcodeScanner.createBarcodeScanner(this, BarcodeScanner.TYPE_OBSARA, null);
                if (checkDriver(mScannerObsara)){
                    switch(mMode){
                    case MODO_CONFIG:
                        mScannerObsara.configurar();
                        break;
                    case MODO_TEST:
                    	finish();
                    	break;
                    default:
                        mScannerObsara.inicializar();
                        break;
                    }
                }
            }
            
            // Verificar escaner Keyboard (teclado).
            if (lScannerBTKeyboard){
                mScannerBTKeyboard = BarcodeScanner.createBarcodeScanner(this, BarcodeScanner.TYPE_BT_KEYBOARD, null);
                if (checkDriver(mScannerBTKeyboard)){
                    switch(mMode){
                    case MODO_CONFIG:
                        mScannerBTKeyboard.configurar();
                        break;
                    case MODO_TEST:
                    	finish();
                    	break;
                    default:
                        mScannerBTKeyboard.inicializar();
                        break;
                    }
                }
            }
            // Lector SPP
            if (lScannerBTSpp){                
            	mScannerBTSpp = BarcodeScanner.createBarcodeScanner(this, BarcodeScanner.TYPE_BT_SPP, null);
                if (checkDriver(mScannerBTSpp)){
                    switch(mMode){
                    case MODO_CONFIG:
                        mScannerBTSpp.configurar();
                        break;
                    case MODO_TEST:
                    	finish();
                    	break;
                    default:
                        mScannerBTSpp.inicializar();
                        break;
                    }
                }
            }
            
            // The screen is kept on, dimmed, only in normal mode. onPause releases this lock and
            // onResume acquires it again.
            if (mMode == MODO_NORMAL){
        		// No permitir que se bloque el smartphone
        		PowerManager lPowerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        		wakelock = lPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "etiqueta");
        		wakelock.acquire();
            }
            
        } catch (Exception e) {
            // An exception from any scanner constructor or call skips every scanner after it, and
            // the wake lock as well.
            Logs.add(Logs.ERROR, "BarcodeActivity.OnCreate", null, e);
        }
    }
        
    /**
     * Returns true when the scanner needs no driver package or the package is installed. Otherwise
     * it offers a download described by the dependency record for that package and returns false.
     * Either answer ends the activity.
     */
    public boolean checkDriver(IBarcodeScanner pScanner){
        boolean lRet = true;
        String lDriver = pScanner.getDriver();  
        if (Util.isNotEmpty(lDriver) && !Util.isAppInstaled(mApplication, lDriver)) {
        	final Record lPaquete = mApplication.mSesion.mDependencias.get(lDriver); 
        	final String lNombre = lPaquete.getAsString("Nombre");
            final String lArchivo = lPaquete.getAsString("Archivo");
            final String lUrl = lPaquete.getAsString("Url");
            lRet = false;
            final AlertDialog logoutDialog = new AlertDialog.Builder(this).create();
            logoutDialog.setTitle("Escaner");
            logoutDialog.setMessage("El software " + lPaquete.getAsString("Nombre") + " no est\u00e1\t instalado \u00bfDeseas descargarlo ahora?");
            logoutDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Si", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {                    
                	instalarSoftware(lNombre, lArchivo, lUrl);
                }
            });
            logoutDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {                    
                    finish(); 
                }
            });
            logoutDialog.show();
        }
        return lRet;
    }    

    @Override
    public void onStart() {        
        super.onStart();
        
        // mConectado stops conectar from running again when onStop left the reader connected
        // because of mNoDisconnectOnPause.
        if (mMode == MODO_NORMAL && Util.isNotEmpty(mScannerObsara)){
        	if (!mConectado){
        		mScannerObsara.conectar();
        		mConectado = true;
        	}
            onScannerActivate(mScannerObsara.esManual());
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        
        // With mNoDisconnectOnPause the reader stays connected across stops and is released only
        // in onDestroy.
        if (mMode == MODO_NORMAL && !mNoDisconnectOnPause && mConectado){
            // Desconectar el lector bluetooth.                
            if (Util.isNotEmpty(mScannerObsara)) mScannerObsara.desconectar();
            mConectado = false;
        }
    }
    
    public void onDestroy() {    	
        super.onDestroy();
        
        if (mMode == MODO_NORMAL){        	
        	// A reader still connected (mNoDisconnectOnPause) is disconnected; the scanner built in
        	// onCreate is always closed, even when onStop already disconnected it.
        	if (Util.isNotEmpty(mScannerObsara)){
        		if (mConectado) mScannerObsara.desconectar();
        		mScannerObsara.cerrar();
        	}
        	// The Bluetooth keyboard scanner was started in onCreate; closing it lets Bluetooth go
        	// off as the preferences say.
        	if (Util.isNotEmpty(mScannerBTKeyboard)) mScannerBTKeyboard.cerrar();
        	if (Util.isNotEmpty(mScannerBTSpp)) mScannerBTSpp.cerrar();
        	
        	if (Util.isNotEmpty(wakelock)){
        		wakelock.release();
        	}
        }
   }
    
    protected void onResume() {
      super.onResume();
      
      if (Util.isNotEmpty(wakelock)){
    	  // Acquired on every resume to pair with the release in onPause.
    	  wakelock.acquire();
      }
    }
    
    protected void onPause() {
        super.onPause();
        
        if (Util.isNotEmpty(wakelock)){
            wakelock.release();
        }
    }
    
    // Callback de metodos que son utilizados por los escaneres.
    
    /**
     * Indica si se debe arrancar la lectura en modo manual o no. Por defecto se arranca automaticamente.
     * @param pEsManual true en caso de arrancar en modo manual, false si se debe arrancar en modo automatico.
     */
    public void onScannerActivate(boolean pEsManual){        
    }	
    /**
     * Obtiene el estado de activado o desactivado del escaner ZXing.
     * @return true si esta activado, false en caso contrario.
     */
    public boolean isScannerZxingEnabled(){
        return Util.isNotEmpty(mScannerZxing);
    }
    
    /**
     * Obtiene el estado de activado o desactivado del escaner Teclado.
     * @return true si esta activado, false en caso contrario.
     */
    public boolean isScannerKeyboardEnabled(){
        return Util.isNotEmpty(mScannerKeyboard);
    }
    
    /**
     * Obtiene el estado de activado o desactivado del escaner Obsara.
     * @return true si esta activado, false en caso contrario.
     */
    public boolean isScannerObsaraEnabled(){
        return Util.isNotEmpty(mScannerObsara);
    }
    
    /**
     * Devuelta por la funcion startActivityForResult al ejecutar la actividad de lectura de codigo de barras. 
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);        
        String lCodigo;
        
        if (mMode == MODO_NORMAL){
	        // Keyboard and ZXing results are handled only in normal mode. A cancelled or empty
	        // read is ignored.
	        if (requestCode == BarcodeScanner.ACTION_KEYBOARD_READ) { // Gestion de la informacion devuelta por el escaner tipo keyboard.         
	            if (resultCode == RESULT_OK && Util.isNotEmpty(mScannerKeyboard)) {
	                lCodigo = mScannerKeyboard.getCodigoFromIntent(data);
	                if (Util.isNotEmpty(lCodigo)){
	                    onDataRead(mScannerKeyboard, lCodigo);
	                }
	            }
	        }
	        if (requestCode == BarcodeScanner.ACTION_ZXING_READ) { // Gestion de la informacion devuelta por el escaner Zxing.         
	            if (resultCode == RESULT_OK && Util.isNotEmpty(mScannerZxing)) {
	                lCodigo = mScannerZxing.getCodigoFromIntent(data);
	                if (Util.isNotEmpty(lCodigo)){
	                    onDataRead(mScannerZxing, lCodigo);
	                    // With the repeat preference on, a new ZXing read is launched after every
	                    // non-empty code.
	                    if (mScannerZxingRepeat) mScannerZxing.leerCodigo();
	                }
	            }
	        }
        }
        if (requestCode == BarcodeScanner.ACTION_CONFIGURE) {        	
        	if (mMode == MODO_NORMAL){
	            if (Util.isNotEmpty(mScannerObsara)){
	            	// Result code 1 passes the returned intent to reconectar, and 2 disconnects.
	            	// Any other code leaves the reader as it is.
	            	if (resultCode == BluetoothConfigActivity.RESULT_CONNECTED) mScannerObsara.reconectar(data);
	            	if (resultCode == BluetoothConfigActivity.RESULT_DISCONNECTED) mScannerObsara.desconectar();
	            }
        	}
        	else {
        		// En el resto de modos al terminar la configuracion se vuelve al main.
        		finish();
        	}
        }
    }
    
    /**
    * Control de cambios de estados de la conexion del lector bluetooth.
    */
    protected void onConnectionStateChanged(int pState){
        // Recolours the view set through setBtCheckView using a STATE_* value. Nothing happens
        // without a Obsara scanner.
        if (Util.isNotEmpty(mScannerObsara))
        	mScannerObsara.refreshView(mBtCheckView, pState);
    } 

    /**
     * Informacion leida del codigo de barras.
     */ 
    protected void onDataRead(IBarcodeScanner pScanner, String codigo){
    }
    
    /**
     * Procedimiento comun para la lectura del codigo de barras.
     */
    protected void readZxing(){        
        try {
            // Does nothing when ZXing is disabled. Failures are logged without the exception
            // object.
            if (Util.isNotEmpty(mScannerZxing))
            	mScannerZxing.leerCodigo();
        } catch (Exception e) {
            Logs.add(Logs.ERROR, "BarcodeActivity.leerCodigo", null);
        }   
    }
    
    protected void readKeyboard(){
        try {
            // Does nothing when the keyboard scanner is absent. Failures are logged without the
            // exception object.
            if (Util.isNotEmpty(mScannerKeyboard))
                mScannerKeyboard.leerCodigo();
        } catch (Exception e) {
            Logs.add(Logs.ERROR, "BarcodeActivity.leerCodigo", null);
        }
    }
    
    /**
     * Establecer la vista que sera utilizada para controlar el estado del escaner.
     * @param pView Vista sobre la que se debe monitorizar el estado.
     */
    protected void setBtCheckView(View pView) {    
        mBtCheckView = pView;
        // The indicator is hidden when there is no Obsara scanner.
        if (Util.isEmpty(mScannerObsara)) mBtCheckView.setVisibility(View.GONE);
    }    
    
	public void instalarSoftware(String lNombre, String lArchivo, String lUrl) {
        try {
            DownloadManager lManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            Uri Download_Uri = Uri.parse(lUrl);
            DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
            // The download is allowed over Wi-Fi or mobile data but not while roaming. The file is
            // saved in this app's external Downloads directory under the name lArchivo.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setAllowedOverRoaming(false);
            request.setTitle(lNombre);
            request.setDescription("Descargando " + lNombre);
            request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, lArchivo);
            
            // Queue download request
            lManager.enqueue(request);            
            Intent intent = new Intent();
            intent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
            // Opens the system download list so the user can follow the download.
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The activity ends whether or not the download was queued.
        finish();
    }
	
	public boolean dispatchKeyEvent(KeyEvent pEvent) {
		boolean lRet = false;
		
		// The Bluetooth keyboard scanner sees every key first. A key it consumes never reaches the
		// activity.
		if (Util.isNotEmpty(mScannerBTKeyboard)) lRet = mScannerBTKeyboard.dispatchKeyEvent(pEvent);
		if (!lRet) lRet = super.dispatchKeyEvent(pEvent);
	    return lRet;
	}
}
