/*
 * Stand-in for the main app's SDK, which no registry serves: the console through which its print
 * service reports to a client, as an in-process Binder interface with only the members called here.
 */
package jalvivia.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IConsole extends IInterface {
    void onDeviceReceived(byte[] data) throws RemoteException;

    void onDeviceSent(byte[] data) throws RemoteException;

    void onPrinterConnect() throws RemoteException;

    void onPrinterDisconnect() throws RemoteException;

    void onNotify(String error) throws RemoteException;

    void onError(String error) throws RemoteException;

    abstract class Stub extends Binder implements IConsole {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
