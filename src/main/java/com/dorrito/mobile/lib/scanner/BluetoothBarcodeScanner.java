/*
 * Shared base for Bluetooth barcode readers. It refuses to build without a Bluetooth adapter,
 * loads the Bluetooth preferences and the stored reader address, and turns the radio on in
 * inicializar and possibly off in cerrar. A static counter shared by every instance of every
 * subclass tracks open readers, so the radio is only switched off when the last one closes.
 * refreshView paints a connection indicator from a STATE_* value.
 */
package com.dorrito.mobile.lib.scanner;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.dorrito.mobile.R;
import com.dorrito.mobile.lib.Util;

public abstract class BluetoothBarcodeScanner extends BarcodeScanner {
    
    public static final int ACTION_REQUEST_ENABLE_BT_RESULT = 2;
    
    // Adaptador bluetooth.
    protected BluetoothAdapter bluetoothAdapter = null;
    
    // Definicion de los parametros bluetooth por defecto.    
    public Boolean btStackNoPrompt = false;    
    protected boolean btStackAtStartup = false;
    public Boolean btStackAlwaysActive = true;

    // Direccion MAC del dispositivo.
    protected String mDeviceAddress;    
    
    protected static int mInstanceCount = 0;
    
    public BluetoothBarcodeScanner(BarcodeActivity pActivity, Bundle pData)  throws Resources.NotFoundException, Exception{        
        super(pActivity, pData);        
                
        // Verificar escaner bluetooth.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            // Construction fails here when the device has no adapter, so every instance can rely
            // on bluetoothAdapter being non-null.
            throw new Exception(mActivity.getResources().getString(R.string.bt_unsupported));
        }
        
        // Recuperar parametros bluetooth desde las preferencias.        
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(pActivity.getApplicationContext());        
        // With no stored preferences, the radio is kept on after closing, the user is asked before
        // enabling, and no reader address is set.
        btStackAlwaysActive = appSharedPrefs.getBoolean(pActivity.getString(R.string.pref_bt_always_active), true);
        btStackNoPrompt = appSharedPrefs.getBoolean(pActivity.getString(R.string.pref_bt_no_prompt), false);
        mDeviceAddress = appSharedPrefs.getString(pActivity.getString(R.string.pref_bt_scanner_address),""); 
    }        
        
    @Override
    public void refreshView(View lView, int pState){
        // Refrescar un view con el aspecto de la funcionalidad bt.
        if (Util.isNotEmpty(lView) && lView instanceof TextView){

            ((TextView)lView).setText("BT");
            // Any value other than STATE_CONNECTING or STATE_CONNECTED, STATE_DISCONNECTED
            // included, gets the disconnected colour.
            switch(pState){
                case STATE_CONNECTING:
                    ((TextView)lView).setTextColor(mActivity.getResources().getColor(R.color.scanner_bt_connecting));
                    break;
                case STATE_CONNECTED:
                    ((TextView)lView).setTextColor(mActivity.getResources().getColor(R.color.scanner_bt_connected));
                    break;
                default:
                    ((TextView)lView).setTextColor(mActivity.getResources().getColor(R.color.scanner_bt_disconnected));
            }                
        }
    }
    
    @Override
    public void reconectar(Intent data) {
        // Obetener la direccion del dispositivo bluetooth.
        mDeviceAddress = data.getStringExtra(BluetoothConfigActivity.EXTRA_DEVICE_ADDRESS);
    }
    
    @Override
    public void inicializar() {
        // Encendido del bluetooth.
        mInstanceCount = mInstanceCount + 1;
        // Records whether the radio was already on, so cerrar will not switch off a radio that was
        // on before this reader started.
        btStackAtStartup = bluetoothAdapter.isEnabled();
        
        if (!btStackAtStartup){
            // With no-prompt set, the adapter is enabled directly; otherwise the system dialog
            // opens and its answer returns to the activity's onActivityResult under
            // ACTION_REQUEST_ENABLE_BT_RESULT.
            if (btStackNoPrompt){            
                bluetoothAdapter.enable();
            }            
            else {            
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                mActivity.startActivityForResult(enableBtIntent, ACTION_REQUEST_ENABLE_BT_RESULT);
            }
        }
    }
    
    @Override
    public void cerrar() {
        // Apagado del bluetooth.
        mInstanceCount = mInstanceCount - 1;
        // Example: a Bluetooth keyboard and an SPP reader both initialised bring the count to 2.
        // Closing one leaves 1 and nothing happens. Closing the other reaches 0 and disables the
        // radio only if always-active is off and that instance found the radio off at startup.
        if (mInstanceCount == 0 && !btStackAlwaysActive && !btStackAtStartup){
            bluetoothAdapter.disable();
        }
    }
    
    // Obtener la clase del dispositivo.
    public abstract int getDeviceClass();
}
