/*
 * STAND-IN: the callback interface of the Obsara reader manager's bound service (another app,
 * not available here), written from ObsaraBarcodeScanner's implementation of it.
 */
package com.obsara.android.baracodamanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IObsaraReaderServiceCallback extends IInterface {

	void onDataRead(int dataType, String dataText) throws RemoteException;

	void onImageRead(byte[] image) throws RemoteException;

	void onConnectionStateChanged(int connectionState) throws RemoteException;

	void onReaderChanged() throws RemoteException;

	void onAutoConnectChanged() throws RemoteException;

	void onSeparatorChanged() throws RemoteException;

	void onPrefixChanged() throws RemoteException;

	void onSuffixChanged() throws RemoteException;

	void onApplicationAckChanged() throws RemoteException;

	void onDataReadWithApplicationAck(int dataType, int id, String dataText) throws RemoteException;

	void onRawModeChanged() throws RemoteException;

	void onRawDataRead(byte[] buffer) throws RemoteException;

	/**
	 * Unlike an AIDL-generated Stub, this one has no onTransact or asInterface, so only in-process
	 * callers reach its methods.
	 */
	abstract class Stub extends Binder implements IObsaraReaderServiceCallback {
		private static final String DESCRIPTOR = "com.obsara.android.baracodamanager.IObsaraReaderServiceCallback";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
