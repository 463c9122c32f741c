/*
 * Shows the bonded Bluetooth devices as two lists: the one whose address matches the address
 * passed in the launch intent, and all the others, optionally narrowed to a device class also
 * passed as an extra. onCreate reads the extras and presets the result, then inflates the layout.
 * It then calls establecerVistas, which builds the adapters and binds them to the list views, and
 * refrescarListas, which fills them from the adapter's bonded set. guardarLector writes a chosen
 * address to the default shared preferences and sets the activity result from it. The pairing
 * helpers call BluetoothDevice methods looked up by name through reflection and only print
 * failures.
 */
package com.dorrito.mobile.lib.scanner;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrito.mobile.R;
import com.dorrito.mobile.lib.Util;

import java.lang.reflect.Method;
import java.util.Set;

public class BluetoothConfigActivity extends AppCompatActivity {
	/**
	 * Result codes for the caller: RESULT_CONNECTED always carries the address extra,
	 * RESULT_DISCONNECTED carries no extra.
	 */
	public static final int RESULT_CONNECTED = 1;
	public static final int RESULT_DISCONNECTED = 2;

	/**
	 * Extra keys used both to read the launch configuration and, for the address, to build the
	 * result intent.
	 */
	public static String EXTRA_DEVICE_CLASS = "extra_device_class";
	public static String EXTRA_DEVICE_ADDRESS = "extra_device_address";
	
	protected BluetoothAdapter mBtAdapter;
	
	protected BluetoothDeviceAdapter mSelectedDevicesAdapter;
	protected BluetoothDeviceAdapter mPairedDevicesAdapter;

	/**
	 * Device class to filter by; -1 means no filter and is the default when the extra is missing.
	 * Being static, the value is shared across instances and survives from an earlier launch when
	 * a later intent has no extras.
	 */
	protected static int mDeviceClass = -1;

	/**
	 * Address of the reader shown in the selected list; when null, String.equals never matches it,
	 * so every device lands in the paired list.
	 */
	protected String mDeviceAddress;
	
	protected Button btnScan;
	protected TextView lblSelectedDevices;
	protected ListView lstSelectedDevices;
	protected TextView lblPairedDevices;
	protected ListView lstPairedDevices;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the local Bluetooth adapter
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// With extras present the result is preset to connected with the incoming address, so
		// finishing without calling guardarLector reports that same address.
		Bundle lData = this.getIntent().getExtras();
		if (lData != null) {
			mDeviceClass = lData.getInt(EXTRA_DEVICE_CLASS, -1);
			mDeviceAddress = lData.getString(EXTRA_DEVICE_ADDRESS);
			Intent lIntent = new Intent();
			lIntent.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
			setResult(RESULT_CONNECTED, lIntent);
		}
		// Set up the window layout
		setContentView(R.layout.bluetooth_config);
		// Must run before refrescarListas, which clears and fills the adapters created here.
		establecerVistas();
		// Get a set of currently paired devices
		refrescarListas();
	}

	protected void establecerVistas() {
		/***************************
		 * Lista de lectores seleccionados
		 ***************************/
		btnScan = (Button) findViewById(R.id.bluetooth_config_btn_scan);
		mSelectedDevicesAdapter = new BluetoothDeviceAdapter(this, R.layout.bluetooth_config_list_item);
		lblSelectedDevices = (TextView) findViewById(R.id.bluetooth_config_selected_title);
		lstSelectedDevices = (ListView) findViewById(R.id.bluetooth_config_selected_list);
		lstSelectedDevices.setAdapter(mSelectedDevicesAdapter);
		/***************************
		 * Lista de dispositivos emparejados
		 ***************************/
		mPairedDevicesAdapter = new BluetoothDeviceAdapter(this, R.layout.bluetooth_config_list_item);
		lblPairedDevices = (TextView) findViewById(R.id.bluetooth_config_paired_title);
		lstPairedDevices = (ListView) findViewById(R.id.bluetooth_config_paired_list);
		lstPairedDevices.setAdapter(mPairedDevicesAdapter);
	}
	
	/**
	 * Rebuilds both lists on each call: a bonded device goes to the selected list when its address
	 * equals mDeviceAddress, and to the paired list otherwise. With a class filter set, devices of
	 * any other class go to neither list. Example: filter X; bonded A (class X, selected address),
	 * B (class X), C (class Y) gives selected [A], paired [B], and C is dropped.
	 */
	protected void refrescarListas() {
		// Clearing first keeps repeated refreshes from duplicating entries.
		mSelectedDevicesAdapter.clear();
		mPairedDevicesAdapter.clear();
        Set<BluetoothDevice> lPairedDevices = mBtAdapter.getBondedDevices();
        for (BluetoothDevice lDevice : lPairedDevices) {
        	int deviceClass = lDevice.getBluetoothClass().getDeviceClass();
        	if (mDeviceClass != -1) {
        		if (deviceClass == mDeviceClass) {
        			if (lDevice.getAddress().equals(mDeviceAddress))
        				mSelectedDevicesAdapter.add(lDevice);
        			else mPairedDevicesAdapter.add(lDevice);
        		}
        	}
        	else {
    			if (lDevice.getAddress().equals(mDeviceAddress))
    				mSelectedDevicesAdapter.add(lDevice);
    			else mPairedDevicesAdapter.add(lDevice);
        	}
        }
        // The visibility is reset to VISIBLE before the count check, so a section hidden by one
        // refresh can reappear on a later one.
        lblSelectedDevices.setVisibility(View.VISIBLE);
        lstSelectedDevices.setVisibility(View.VISIBLE);
        if (mSelectedDevicesAdapter.getCount() == 0) {
            lblSelectedDevices.setVisibility(View.GONE);
            lstSelectedDevices.setVisibility(View.GONE);
        }
	}


    /**
     * Records the address as current and commits it synchronously under the
     * pref_bt_scanner_address key. The result is CONNECTED with the address when Util.isNotEmpty
     * accepts it, otherwise DISCONNECTED with no data.
     */
    protected void guardarLector(String pDeviceAddress) {
		mDeviceAddress = pDeviceAddress;
		final SharedPreferences lSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor lEditor = lSharedPrefs.edit();
		lEditor.putString(getString(R.string.pref_bt_scanner_address), mDeviceAddress);
		lEditor.commit();
		if (Util.isNotEmpty(mDeviceAddress)) {
			Intent lIntent = new Intent();
			lIntent.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
			setResult(RESULT_CONNECTED, lIntent);
		} else setResult(RESULT_DISCONNECTED);
    }

    /**
     * Invokes the device's setPin(byte[]) by reflection with the PIN encoded as UTF-8. Any
     * exception, including a missing method, is printed and swallowed, so the caller gets no
     * signal of failure.
     */
    protected void setPin(BluetoothDevice pDevice, String pPin) {
    	try {
    		Method lMethod = pDevice.getClass().getMethod("setPin", byte[].class);
    		lMethod.invoke(pDevice, pPin.getBytes("UTF-8"));
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Starts bonding through a reflective createBond call; errors are only printed, so the caller
     * cannot tell whether bonding began.
     */
    protected void emparejarLector(BluetoothDevice pDevice) {
    	try {
    		Method lMethod = pDevice.getClass().getMethod("createBond");
    		lMethod.invoke(pDevice);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Removes the bond through a reflective removeBond call, with failures handled the same way as
     * in emparejarLector.
     */
    protected void desemparejarLector(BluetoothDevice pDevice) {
    	try {
    		Method lMethod = pDevice.getClass().getMethod("removeBond");
    		lMethod.invoke(pDevice);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
		

	/**
	 * Inner adapter that renders each BluetoothDevice as a name and address row from
	 * bluetooth_config_list_item; it keeps the owning Activity to get its layout inflater.
	 */
	public class BluetoothDeviceAdapter extends ArrayAdapter<BluetoothDevice>  {
	  
	  Activity context; 
	  
	  public BluetoothDeviceAdapter(Activity context, int textViewResourceId) {    
	    super(context, textViewResourceId);
	    this.context = context;
	  }
	  
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, and a new one is inflated only when none is offered.
		View view = convertView;
	    if (view == null) {
	      LayoutInflater inflater = context.getLayoutInflater();	
	      view = inflater.inflate(R.layout.bluetooth_config_list_item, null);
	    }
	    BluetoothDevice lDevice = getItem(position);
	    // Name and address are written only for items that Util.isNotEmpty accepts; otherwise the
	    // row is returned unchanged.
	    if (Util.isNotEmpty(lDevice)) {
	    	String lDeviceAddress = lDevice.getAddress();
	        TextView lblName = (TextView) view.findViewById(R.id.device_list_item_name);
	        lblName.setText(lDevice.getName());
	    	TextView lblAddress = (TextView) view.findViewById(R.id.device_list_item_address);
	    	lblAddress.setText(lDeviceAddress);
	    }
	    return view;
	  }
	}

}
