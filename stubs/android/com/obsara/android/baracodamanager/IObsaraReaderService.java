/*
 * STAND-IN: the bound-service interface of the Obsara reader manager, another app on the device
 * that is not available here. Written from this app's callers (ObsaraBarcodeScanner, UploadTool,
 * RfidTool) in the shape Android gives a bound-service interface. Only in-process binders are
 * served (asInterface returns the local interface), which is what Robolectric hands over.
 */
package com.obsara.android.baracodamanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IObsaraReaderService extends IInterface {

	void registerCallback(IObsaraReaderServiceCallback callback) throws RemoteException;

	void unregisterCallback(IObsaraReaderServiceCallback callback) throws RemoteException;

	boolean getApplicationAck() throws RemoteException;

	void setApplicationAck(boolean applicationAck) throws RemoteException;

	boolean getRawMode() throws RemoteException;

	void setRawMode(boolean rawMode) throws RemoteException;

	boolean getAutoConnect() throws RemoteException;

	void setAutoConnect(boolean autoConnect) throws RemoteException;

	/** 0 disconnected, 1 connecting, 2 connected. */
	int getConnectionState() throws RemoteException;

	void connect(String address) throws RemoteException;

	void disconnect() throws RemoteException;

	int getModel() throws RemoteException;

	int rawWrite(byte[] buffer, int offset, int length) throws RemoteException;

	abstract class Stub extends Binder implements IObsaraReaderService {
		private static final String DESCRIPTOR = "com.obsara.android.baracodamanager.IObsaraReaderService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IObsaraReaderService asInterface(IBinder obj) {
			return obj == null ? null : (IObsaraReaderService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
