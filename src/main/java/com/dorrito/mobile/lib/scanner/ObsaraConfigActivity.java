/*
 * Lets the user pick, pair, assign and remove Obsara readers, using the device lists and helpers
 * of BluetoothConfigActivity. The scan button hands device choice to an external selection
 * activity, and its result starts pairing. A bond-state receiver, live only between onStart and
 * onStop, then supplies the PIN and stores the address once bonding completes. Context menus on
 * the paired and selected lists assign a paired device as the reader or unpair devices, and each
 * action refreshes the lists afterwards.
 */
package com.dorrito.mobile.lib.scanner;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.dorrito.mobile.R;

/**
 * Configuration screen for Obsara readers. A device is picked through an external selection
 * activity, then bonded, and its address is stored as the reader.
 */
public class ObsaraConfigActivity extends BluetoothConfigActivity {	
	public static int PAIRING_METHOD_OBSARA_MANAGER = 100;
	
	   @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        	        
	        // Both lists are registered so that a long press reaches onCreateContextMenu, which
	        // chooses the menu by view id.
	        registerForContextMenu(lstSelectedDevices);
	        registerForContextMenu(lstPairedDevices);
	        
	        btnScan.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                // Request code 0 is the one onActivityResult checks before reading the chosen
	                // device.
	                Intent lIntent = new Intent("com.obsara.android.baracodamanager.SelectDeviceActivity");
	                startActivityForResult(lIntent, 0);
	            }
	        });	        
	        
	        // Configuracion del actionbar
            getSupportActionBar().setTitle("Lectores Obsara");            
	    }
	   
	    @Override
	    public void onStart() {	        
	        super.onStart();
	        
	        // Registrarse para los eventos de estado del bluetooth.
	        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);	        
	        // Registration here and removal in onStop must stay paired, because unregistering a
	        // receiver that was never registered throws. Bond changes that arrive while the screen
	        // is stopped are missed, so their address is not stored.
	        registerReceiver(mReceiver, filter);
	    }
	    
	    @Override
	    public void onStop() {
	        super.onStop();
	        // Cancelar el registro de los eventos de estado del bluetooth.
	        unregisterReceiver(mReceiver);
	    }
	    
	    @Override
	    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {	        
	        super.onCreateContextMenu(menu, v, menuInfo);
	        
	        // Two separate switches let each list's view id inflate only its own menu; any other
	        // view gets only what the parent added.
	        switch(v.getId()){
	        case R.id.bluetooth_config_selected_list:
	            getMenuInflater().inflate(R.menu.bluetooth_config_selected_item, menu);
	        }
	        
	        switch(v.getId()){
            case R.id.bluetooth_config_paired_list:
                getMenuInflater().inflate(R.menu.bluetooth_config_paired_item, menu);
            }
	    }
	    
	    @Override
	    public boolean onContextItemSelected(MenuItem item) {
	        boolean lRet = true;
	        // The row id of the long-pressed item is used as the index into the adapter.
	        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
	            
	        switch(item.getItemId()){
	        case R.id.bluetooth_config_paired_item_mnu_asignar:
                 // Assigning stores the paired device's address as the reader without pairing it
                 // again.
                 BluetoothDevice lDeviceToAdd = mPairedDevicesAdapter.getItem((int)info.id);
                 String lAddress = lDeviceToAdd.getAddress(); 
                 guardarLector(lAddress);
                 refrescarListas();                 
                 break;
	        case R.id.bluetooth_config_paired_item_mnu_borrar:
	                 BluetoothDevice lDeviceToDelete = mPairedDevicesAdapter.getItem((int)info.id);                 
	                 desemparejarLector(lDeviceToDelete);
	                 refrescarListas();                	                	    
	                 break;
	        case R.id.bluetooth_config_selected_item_mnu_borrar:
                 BluetoothDevice lSelectedDeviceToDelete = mSelectedDevicesAdapter.getItem((int)info.id);                 
                 desemparejarLector(lSelectedDeviceToDelete);
                 // After unpairing, an empty address is stored, so no reader remains assigned.
                 guardarLector("");
                 refrescarListas();
                 break;
            default:
                lRet = super.onContextItemSelected(item);
	        }
	        
	        return lRet;
	    }
	    
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        
	        if (requestCode == 0) { // Gestion de la informacion devuelta por el escaner.         
	            if (resultCode == RESULT_OK) {
	            	// The selection activity returns the device in the "device" extra; pairing it
	            	// produces the bond-state broadcasts handled by mReceiver.
	            	BluetoothDevice lSelectedScannerDevice = data.getParcelableExtra("device");
	            	emparejarLector(lSelectedScannerDevice);
	            }
	        }
	    }	    	  
	    
	    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
	        
	    	@Override
	        public void onReceive(Context pContext, Intent pIntent) {
	            String lAction = pIntent.getAction();
	                        
	            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(lAction)) {
	                
	            	BluetoothDevice lDevice = pIntent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	                                        	    	
	                // Missing extras count as BOND_NONE.
	                int lNewBondState = pIntent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
	                int lOldBondState = pIntent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);
	                
	                // A new bonding attempt is answered with a fixed PIN. Finished bonding stores
	                // the device as the reader, a device that is unpaired only refreshes the
	                // lists, and a failed attempt (bonding back to none) is ignored.
	                if (lNewBondState == BluetoothDevice.BOND_BONDING && lOldBondState == BluetoothDevice.BOND_NONE){
	                    setPin(lDevice, "0000");
	                }
	                else if (lNewBondState == BluetoothDevice.BOND_BONDED && lOldBondState == BluetoothDevice.BOND_BONDING)
	                {	                	
	                    String lAddress = lDevice.getAddress();
	                    Toast.makeText(ObsaraConfigActivity.this, lAddress + " emparejado correctamente", Toast.LENGTH_SHORT).show();
	                    guardarLector(lAddress);
	                    refrescarListas();
	                }               	                	                
	                else if (lNewBondState == BluetoothDevice.BOND_NONE && lOldBondState == BluetoothDevice.BOND_BONDING)
	                {	                	
	                }
	                else if (lNewBondState == BluetoothDevice.BOND_NONE && lOldBondState == BluetoothDevice.BOND_BONDED)
	                {
	                    refrescarListas();
	                }	                                                            
	            }
	        }
	    };
}
