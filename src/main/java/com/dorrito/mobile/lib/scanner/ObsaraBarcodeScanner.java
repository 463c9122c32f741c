/*
 * Connects the app to a barcode reader through an external manager service bound over AIDL.
 * conectar starts and binds the service. On binding, the callback is registered, application
 * acknowledgement and raw mode are switched off, and conectarLector starts a ConectarThread that
 * connects the bonded device and retries until it is connected. Service events are posted to
 * messageHandler, which reports connection changes to mActivity and passes scanned text on only
 * when this scanner's activity is in front. The fields obsaraService and conectarThread are shared
 * between the main thread and the retry thread. cerrar ends the cycle by stopping retries,
 * unregistering and unbinding.
 */
package com.dorrito.mobile.lib.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;

import com.obsara.android.baracodamanager.IObsaraReaderService;
import com.obsara.android.baracodamanager.IObsaraReaderServiceCallback;
import com.dorrito.mobile.lib.Util;

/**
 * Drives the Obsara manager service through a bound AIDL interface. Service callbacks arrive on
 * a binder thread and are handed to messageHandler, which runs them on the thread that created
 * this scanner.
 */
public class ObsaraBarcodeScanner extends BluetoothBarcodeScanner {
	private static final String TAG = "OBSARA_SCANNER";
	
	/**
	 * Values for Message.what. arg1 carries either a connection state or the data type.
	 */
	private static final int MESSAGE_ON_READER_CHANGED 			= 1;
	private static final int MESSAGE_ON_CONNECTION_STATE_CHANGED 	= 2;
	private static final int MESSAGE_ON_AUTOCONNECT_STATE_CHANGED 	= 3;
	private static final int MESSAGE_ON_DATA_READ 					= 4;


	/**
	 * Returned by getDeviceClass and sent to the configuration activity as the device class extra.
	 */
	protected static int       OBSARA_DEVICE_CLASS = 0x500;
	public static String EXTRA_DEVICE = "device";

	/**
	 * Null until the binding completes, and null again after onServiceDisconnected or cerrar.
	 * ConectarThread also reads it from its own thread.
	 */
	private IObsaraReaderService obsaraService = null;
	/**
	 * Records the values the service held when bound, before onServiceConnected forces them off.
	 */
	private boolean applicationAckAtStartup = false;
	private boolean rawModeAtStartup 		= false;
	/**
	 * Volatile so the retry thread sees reassignment. Replacing or nulling it makes the running
	 * thread leave its loop at the next check.
	 */
	private volatile ConectarThread conectarThread = null;
	private final ServiceConnection obsaraServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			obsaraService = IObsaraReaderService.Stub.asInterface(service);
			try {
				Util.Log_d(TAG, "Obsara.onserviceconnected");
				// The callback is registered before connecting so the first state changes are
				// received. Ack and raw mode are switched off because the callbacks for
				// acknowledged and raw reads are empty, so reads in those modes would be lost.
				obsaraService.registerCallback(obsaraServiceCallback);
				applicationAckAtStartup = obsaraService.getApplicationAck();
				obsaraService.setApplicationAck(false);
				rawModeAtStartup = obsaraService.getRawMode();
				obsaraService.setRawMode(false);
				conectarLector();
			} catch (RemoteException e) {
				Util.Log_e(TAG, "Obsara.onserviceconnected: " + e.getMessage());
			}
		}
		public void onServiceDisconnected(ComponentName className) {
			obsaraService = null;
		}
	};

	
	// Lanza la conexion y la reintenta cada 5 segundos mientras no quede conectado
	class ConectarThread extends Thread {
		protected String  mDeviceAddress;
		private int mIntentos = 0;
		private Boolean mConnected;
		
		/**
		 * The first connect is sent at once on the constructing thread, before start(). run only
		 * checks the result after its first 5-second sleep.
		 */
		ConectarThread(String pDeviceAddress) {
			mDeviceAddress = pDeviceAddress;
			try {
				if (Util.isNotEmpty(obsaraService)) {
					obsaraService.connect(mDeviceAddress);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Waits 5 s before the first check, then disconnects unless the state is 2 and retries
		 * every 5 s. mIntentos only advances on a connected pass, so retries continue until
		 * isConectado() is true, with no limit, or until cerrar or a newer thread replaces this one.
		 */
		public void run(){
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			mConnected = isConectado();

			boolean buscar = (mConnected)?false:true;;
			while (buscar && conectarThread == this) {
				try {
					if (Util.isNotEmpty(obsaraService)) {
						if (getConnectionState() != STATE_CONNECTED) obsaraService.disconnect() ;
						obsaraService.connect(mDeviceAddress);
					}
					Thread.sleep(5000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mConnected = isConectado();
				if (!mConnected || mIntentos++ > 30) {
					buscar = true;
				} else {
					buscar = false;
				}
			}
		}
	}

	

	
	private final IObsaraReaderServiceCallback.Stub obsaraServiceCallback = new IObsaraReaderServiceCallback.Stub() {
		@Override
		public void onAutoConnectChanged() throws RemoteException {
			// arg1 is always 0 here, not a state read from the service, so the handler's
			// autoconnect branch always switches on 0.
			messageHandler.obtainMessage(MESSAGE_ON_AUTOCONNECT_STATE_CHANGED, 0, 0).sendToTarget();
		}
		@Override
		public void onConnectionStateChanged(int connectionState) throws RemoteException {
			messageHandler.obtainMessage(MESSAGE_ON_CONNECTION_STATE_CHANGED, connectionState, 0).sendToTarget();
		}
		@Override
		public void onDataRead(int dataType, String dataText) throws RemoteException {
			// arg2 is a filler value. The scanned text travels in obj and the data type in arg1.
			messageHandler.obtainMessage(MESSAGE_ON_DATA_READ, dataType, -1, dataText).sendToTarget();
		}
		// Image, prefix, separator, suffix, ack and raw events are accepted and ignored.
		@Override
		public void onImageRead(byte[] image) throws RemoteException {
		}
		@Override
		public void onPrefixChanged() throws RemoteException {
		}
		@Override
		public void onReaderChanged() throws RemoteException {
			messageHandler.obtainMessage(MESSAGE_ON_READER_CHANGED).sendToTarget();
		}
		@Override
		public void onSeparatorChanged() throws RemoteException {
		}
		@Override
		public void onSuffixChanged() throws RemoteException {
		}
		@Override
		public void onApplicationAckChanged() throws RemoteException {
		}
		@Override
		public void onRawModeChanged() throws RemoteException {
		}
		@Override
		public void onDataReadWithApplicationAck(int dataType, int id, String dataText) throws RemoteException {
		}
		@Override
		public void onRawDataRead(byte[] buffer) throws RemoteException {
		}
	};

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the scanner, so that
	 * thread needs a Looper.
	 */
	private final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
		case MESSAGE_ON_CONNECTION_STATE_CHANGED:
				// Any state other than the two known ones is reported to the activity as
				// disconnected.
				switch (msg.arg1) {
					case STATE_CONNECTING:
						Util.Log_d(TAG, "Obsara.onConnectionStateChanged: 1");
						mActivity.onConnectionStateChanged(STATE_CONNECTING);
					break;
					case STATE_CONNECTED:
						Util.Log_d(TAG, "Obsara.onConnectionStateChanged: 2");
						mActivity.onConnectionStateChanged(STATE_CONNECTED);
					break;
					default:
						Util.Log_d(TAG, "Obsara.onConnectionStateChanged: 0");
						mActivity.onConnectionStateChanged(STATE_DISCONNECTED);
				}
			break;
				 
			case MESSAGE_ON_AUTOCONNECT_STATE_CHANGED:

				switch (msg.arg1) {
					case STATE_CONNECTING:
						mActivity.onConnectionStateChanged(STATE_CONNECTING);
					break;
					case STATE_CONNECTED:
						mActivity.onConnectionStateChanged(STATE_CONNECTED);
					break;
					default:
						mActivity.onConnectionStateChanged(STATE_DISCONNECTED);
			}
			break;
				case MESSAGE_ON_DATA_READ:
					StringBuilder lBuffer = new StringBuilder((String)msg.obj);
					// Only data type 0 is delivered, and only while this scanner's activity is the
					// application's current activity. Reads that arrive while another activity is
					// in front are dropped.
					if (msg.arg1 == 0 && mActivity == mActivity.mApplication.getActivityActual()) mActivity.onDataRead(ObsaraBarcodeScanner.this, lBuffer.toString());
					break;
			}
		}
	};
	
	/**
	 * startService keeps the service alive beyond this binding, and BIND_AUTO_CREATE creates it if
	 * needed. setPackage makes the intent explicit, which Android requires for bindService. The
	 * method returns before binding completes, and the work continues in onServiceConnected.
	 */
	public void conectar() {
		Util.Log_d(TAG, "Obsara.conectar");
		Intent obsaraServiceIntent = new Intent(IObsaraReaderService.class.getName());
		obsaraServiceIntent.setPackage("com.obsara.android.baracodamanager");
		mActivity.getApplicationContext().startService(obsaraServiceIntent);
		mActivity.getApplicationContext().bindService(obsaraServiceIntent, obsaraServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Only when mInstanceCount is 1 does this instance drive the reader. It turns autoconnect off
	 * so reconnection runs through ConectarThread, and it returns false. Any other count only
	 * reports the current state to the activity and returns true.
	 */
	protected boolean conectarLector() {
		boolean lOk = false;
		if (mInstanceCount == 1) {
			try {
				Util.Log_d(TAG, "Obsara.onserviceconnected: autoconnect off");
				setAutoconnect(false);
				if (Util.isNotEmptyString(mDeviceAddress)) {
					Util.Log_d(TAG, "Obsara.onserviceconnected: " + mDeviceAddress);
					BluetoothDevice lDevice = bluetoothAdapter.getRemoteDevice(mDeviceAddress);
					int lBondState = lDevice.getBondState();
					Util.Log_d(TAG, "Obsara.onserviceconnected: bond state " + String.valueOf(lBondState));
					if (lBondState == BluetoothDevice.BOND_BONDED) {
						int connectionState = getConnectionState();
						Util.Log_d(TAG, "Obsara.onserviceconnected: connection state " + String.valueOf(connectionState));
						// An existing or pending connection is dropped before the fresh retry
						// thread starts.
						if (connectionState != STATE_DISCONNECTED) {
							obsaraService.disconnect() ;
						}
						conectarThread = new ConectarThread(mDeviceAddress);
						conectarThread.start();
					} else {
						// An unbonded device has its address cleared, so no retry thread is
						// started for it.
						mDeviceAddress = ""; 
					}
				}
				
				
			} catch (RemoteException e1) {
				
			}
		} else {
			lOk = true;
			mActivity.onConnectionStateChanged(getConnectionState());
		}
		return lOk;
	}
	
	/**
	 * Keeps the binding and callback in place. Autoconnect is turned off for every instance, but
	 * only the instance with mInstanceCount of 1 actually disconnects the reader.
	 */
	public void desconectar() {
		if (obsaraService != null) {
			try {
				Util.Log_d(TAG, "Obsara.desconectar: autoconnect off");
				setAutoconnect(false);
				if (mInstanceCount == 1) {
					Util.Log_d(TAG, "Obsara.desconectar: liberar recursos");
					int state = getConnectionState();
					if (state != STATE_DISCONNECTED) {
						Util.Log_d(TAG, "Obsara.desconectar: desconectar");
						obsaraService.disconnect();
					}
				}
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
		}
	}

	
	public void reconectar(Intent pIntent) {
		Util.Log_d(TAG, "Obsara.reconectar");
		super.reconectar(pIntent);
		try {
			Util.Log_d(TAG, "Obsara.reconectar: " + mDeviceAddress);
			
			if (getConnectionState() != STATE_DISCONNECTED) {
				Util.Log_d(TAG, "Obsara.reconectar: desconectado");
				obsaraService.disconnect();
			}
			// Assigning a new thread stops any earlier ConectarThread at its next loop check,
			// because that thread compares conectarThread with itself.
			conectarThread = new ConectarThread(mDeviceAddress);
			conectarThread.start(); 
		} catch (RemoteException e) {
			Util.Log_e(TAG, "Obsara.conectar: " + e.getMessage());
		}
	}
	
	public void cerrar() {
		Util.Log_d(TAG, "Obsara.cerrar");
		
		super.cerrar();
		// Nulled first so a running retry loop exits before the service is released.
		conectarThread = null;

		if (obsaraService != null) {
			try {
				obsaraService.unregisterCallback(obsaraServiceCallback);
				obsaraService.setRawMode(false);
				obsaraService.setApplicationAck(false);

			} catch (RemoteException e) {
				Util.Log_e(TAG, "Obsara.desconectar: " + e.getMessage());
			}
			Util.Log_d(TAG, "Obsara.desconectar: unbind");
			// Unbinding comes after the callback is unregistered, because the service reference is
			// no longer usable once it is unbound.
			mActivity.getApplicationContext().unbindService(obsaraServiceConnection);
			if (mInstanceCount == 0) {
				Util.Log_d(TAG, "Obsara.desconectar: deteniendo servicio");
			}
			obsaraService = null;
		}
		
	}

	/**
	 * Reads the current setting and writes it only when it differs. A RemoteException leaves the
	 * setting as it was.
	 */
	private void setAutoconnect(boolean pAutoconnect) {
		boolean lAutoconnect;
		try {
			lAutoconnect = obsaraService.getAutoConnect();
			if (pAutoconnect != lAutoconnect) {
				obsaraService.setAutoConnect(pAutoconnect);
			}
		} catch (RemoteException e) {
		}
	}

	public ObsaraBarcodeScanner(BarcodeActivity pActivity, Bundle pBundle) throws Exception {
		super(pActivity, pBundle);
		Util.Log_d(TAG, "Obsara.constructor");
	}

	@Override
	public boolean esManual() {
		return false;
	}

	@Override
	public void leerCodigo() {
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent pEvent) {
		return false;
	}
	
	@Override
	public String getCodigoFromIntent(Intent data) {
		return null;
	}

	@Override
	public boolean esConfigurable() {
		return true;
	}

	@Override
	public int getDeviceClass() {
		return OBSARA_DEVICE_CLASS;
	}


	@Override
	public void configurar() {
		// If Bluetooth is off, it is either enabled silently (btStackNoPrompt) or requested
		// through the system dialog. The configuration activity is launched straight away in both
		// cases, without waiting for the enable result.
		btStackAtStartup = bluetoothAdapter.isEnabled();
		if(btStackAtStartup == false) {
			if(btStackNoPrompt) {
				bluetoothAdapter.enable();
			}
			else {
				mActivity.startActivityForResult(
						new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 
						ACTION_REQUEST_ENABLE_BT_RESULT);
			}
		}
		Intent lIntent = new Intent(mActivity, ObsaraConfigActivity.class);
		lIntent.putExtra(BluetoothConfigActivity.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
		lIntent.putExtra(BluetoothConfigActivity.EXTRA_DEVICE_CLASS, this.getDeviceClass());
		mActivity.startActivityForResult(lIntent, ACTION_CONFIGURE);
	}

		public int getConnectionState() {
			// Returns 0 when unbound or when the remote call fails, so callers cannot tell these
			// cases from a service that reports 0.
			int lState = 0;
			try {
				if (obsaraService != null) lState = obsaraService.getConnectionState();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return lState;
		}

	@Override
	public boolean isConectado() {
		// True only while bound and when the service reports STATE_CONNECTED. A remote failure
		// gives false.
		boolean lOk = false;
		try {
			if (obsaraService != null) {
				if (obsaraService.getConnectionState() == STATE_CONNECTED) 
					lOk = true;
				else
					lOk = false;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return lOk;
	}

	@Override
	public String getDriver() {
		// The same package name that conectar uses to address the service.
		return "com.obsara.android.baracodamanager";
	}

}
