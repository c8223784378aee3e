/*
 * Base thread for one accepted client socket: subclasses override run to handle the session and
 * report progress, received files and its end to the shared ConnectionCallback. It keeps the
 * context, the socket and the settings, which are injected after construction. It also offers
 * helpers for hex dumps, a timed polling read, and closing the socket together with any open
 * streams.
 */
package jalvivia.p910nd.connections;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import jalvivia.p910nd.ConnectionCallback;
import jalvivia.p910nd.Settings;

public abstract class Connection  extends Thread{

    final Context context;

    /**
     * Stays null until injectSettings; subclasses that read settings in run need it set before the
     * thread starts.
     */
    Settings settings=null;

    public Connection(Context context, Socket socket, ConnectionCallback delegate) {
        this.context = context;
        this.socket = socket;
        mDelegate = delegate;
    }

    /**
     * close sets this to null, so it must not be used after close.
     */
    public Socket socket=null;

    final ConnectionCallback mDelegate;

    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte becomes two upper-case hex digits and a space, so count bytes give 3*count
     * characters with a trailing space; {0x1B, 0x40} gives "1B 40 ". count must not exceed
     * bytes.length.
     */
    public static String bytesToHex(byte[] bytes, int count) {
        char[] hexChars = new char[count * 3];
        for (int j = 0; j < count; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            hexChars[j * 3 + 2] = ' ';
        }
        return new String(hexChars);
    }

    /**
     * Fills b from whatever is available until b is full or the timeout passes, sleeping 50 ms
     * when nothing is waiting, and returns the number of bytes read, 0 if none arrived.
     */
    public static int readInputStreamWithTimeout(InputStream is, byte[] b, int timeoutMillis)
            throws IOException  {
        int bufferOffset = 0;
        long maxTimeMillis = System.currentTimeMillis() + timeoutMillis;
        // For example, with a 1000 ms timeout and a silent client the loop sleeps about 20 times
        // and returns 0.
        while (System.currentTimeMillis() < maxTimeMillis && bufferOffset < b.length) {
            int available=is.available();
            if(available> b.length-bufferOffset)
                available=b.length-bufferOffset;
            if (available > 0) {
                int readLength = is.read(b, bufferOffset, available);
                bufferOffset += readLength;
            }
            else {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        return bufferOffset;
    }

    public void close(){
        try {
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        socket=null;
    }

    /**
     * Closes the socket and each stream given that is open, as a failed session may have left
     * them; failures are ignored.
     */
    void closeAll(Closeable... streams){
        close();
        for (Closeable stream : streams) {
            try {
                if (stream != null) stream.close();
            } catch (Exception ignored) {}
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Must be called before start for subclasses whose run reads settings.
     */
    public void injectSettings(Settings settings) {
        this.settings=settings;
    }
}
