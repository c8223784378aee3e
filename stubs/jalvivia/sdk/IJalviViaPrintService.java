/*
 * Stand-in for the main app's SDK, which no registry serves: its print service, as an in-process
 * Binder interface with only the members called here.
 */
package jalvivia.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IJalviViaPrintService extends IInterface {
    void registerConsole(IConsole console) throws RemoteException;

    void unregisterConsole(IConsole console) throws RemoteException;

    void printerConnectByName(String name) throws RemoteException;

    void printerSend(byte[] data) throws RemoteException;

    void printerDisconnect() throws RemoteException;

    abstract class Stub extends Binder implements IJalviViaPrintService {
        static final String DESCRIPTOR = "jalvivia.sdk.IJalviViaPrintService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Remote binders yield null here; AIDL-generated code would return a proxy.
         */
        public static IJalviViaPrintService asInterface(IBinder binder) {
            return binder == null ? null : (IJalviViaPrintService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
