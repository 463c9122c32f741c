/*
 * STAND-IN: the reader service of the Obsara reader manager, another app on the device that is
 * not available here (nor the Bluetooth reader it drives). A plain in-process binder that a test
 * or a run hands to bindService: connect and disconnect change the connection state (0
 * disconnected, 1 connecting, 2 connected) and report each change to the registered callbacks
 * with onConnectionStateChanged; read(code) stands for the connected reader reading a code and
 * calls back onDataRead(0, code); a reader not connected reads nothing. rawWrite answers 0 when
 * written.
 */
package com.obsara.android.baracodamanager;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class ObsaraReaderService extends IObsaraReaderService.Stub {

	private final List<IObsaraReaderServiceCallback> mCallbacks = new ArrayList<IObsaraReaderServiceCallback>();
	private boolean mApplicationAck = true;
	private boolean mRawMode = false;
	private boolean mAutoConnect = true;
	private int mConnectionState = 0;
	private String mAddress;

	/** The reader reads a code. */
	public void read(String pCode) throws RemoteException {
		if (getConnectionState() != 2) return;
		for (IObsaraReaderServiceCallback lCallback : callbacks()) lCallback.onDataRead(0, pCode);
	}

	/** Address of the reader connected or being connected, null when disconnected. */
	public synchronized String getAddress() {
		return mAddress;
	}

	public synchronized List<IObsaraReaderServiceCallback> callbacks() {
		return new ArrayList<IObsaraReaderServiceCallback>(mCallbacks);
	}

	public synchronized void registerCallback(IObsaraReaderServiceCallback pCallback) {
		mCallbacks.add(pCallback);
	}

	public synchronized void unregisterCallback(IObsaraReaderServiceCallback pCallback) {
		mCallbacks.remove(pCallback);
	}

	public synchronized boolean getApplicationAck() {
		return mApplicationAck;
	}

	public synchronized void setApplicationAck(boolean pApplicationAck) {
		mApplicationAck = pApplicationAck;
	}

	public synchronized boolean getRawMode() {
		return mRawMode;
	}

	public synchronized void setRawMode(boolean pRawMode) {
		mRawMode = pRawMode;
	}

	public synchronized boolean getAutoConnect() {
		return mAutoConnect;
	}

	public synchronized void setAutoConnect(boolean pAutoConnect) {
		mAutoConnect = pAutoConnect;
	}

	public synchronized int getConnectionState() {
		return mConnectionState;
	}

	public void connect(String pAddress) throws RemoteException {
		synchronized (this) {
			mAddress = pAddress;
		}
		setConnectionState(1);
		setConnectionState(2);
	}

	public void disconnect() throws RemoteException {
		synchronized (this) {
			mAddress = null;
		}
		setConnectionState(0);
	}

	public int getModel() {
		return 0;
	}

	public int rawWrite(byte[] pBuffer, int pOffset, int pLength) {
		return 0;
	}

	private void setConnectionState(int pState) throws RemoteException {
		synchronized (this) {
			mConnectionState = pState;
		}
		for (IObsaraReaderServiceCallback lCallback : callbacks()) lCallback.onConnectionStateChanged(pState);
	}
}
