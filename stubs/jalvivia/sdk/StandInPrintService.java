/*
 * Plain stand-in for the main app's print service and its printer (a host program and a device,
 * neither rebuilt). The README's start command and the tests bind it as the main app's service.
 */
package jalvivia.sdk;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInPrintService extends IJalviViaPrintService.Stub {
    private final List<IConsole> consoles = new CopyOnWriteArrayList<>();
    /** What the printer got. */
    public final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /** The printer connected last. */
    public volatile String printer;

    @Override
    public void registerConsole(IConsole console) {
        consoles.add(console);
    }

    @Override
    public void unregisterConsole(IConsole console) {
        consoles.remove(console);
    }

    @Override
    public void printerConnectByName(String name) throws android.os.RemoteException {
        for (IConsole console : consoles) {
            if (name == null || name.isEmpty()) {
                console.onError("no printer name");
            } else {
                printer = name;
                console.onPrinterConnect();
            }
        }
    }

    /** Keeps the bytes and, as a printer answering its host, reports them back. */
    @Override
    public void printerSend(byte[] data) throws android.os.RemoteException {
        synchronized (printed) {
            printed.write(data, 0, data.length);
        }
        for (IConsole console : consoles) {
            console.onDeviceReceived(data);
        }
    }

    @Override
    public void printerDisconnect() throws android.os.RemoteException {
        for (IConsole console : consoles) {
            console.onPrinterDisconnect();
        }
    }
}
