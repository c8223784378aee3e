/*
 * Saves one client upload unchanged to a temporary .prn file in the cache share directory until
 * the client closes the stream, then closes the socket. Uploads over 15 bytes go to
 * documentReceived and the file is kept; shorter ones, and any setup error, end with the file
 * deleted and onDisconnect reported.
 */
package jalvivia.p910nd.connections;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;

import jalvivia.p910nd.ConnectionCallback;

public class RawConnection extends Connection {

    public RawConnection(Context context, Socket socket, ConnectionCallback delegate) {
        super(context, socket, delegate);
    }

    @Override
    public void run() {
        super.run();
        // The client address is read first so it can be shown in the connect message.
        InetAddress address=socket.getInetAddress();
        String ip=address.getHostAddress();
        File f = null;
        FileOutputStream fos = null;
        try {
            File shareDir = new File(getContext().getCacheDir(), "share");
            shareDir.mkdir();

            f = File.createTempFile("temp_", ".prn", shareDir);

            mDelegate.onConnect(this, "Connected to "+ip);

            InputStream is = socket.getInputStream();
            fos = new FileOutputStream(f);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            byte[] buf=new byte[32768];
            int len;
            int total=0;
            try {
                // A read error only ends the loop; whatever arrived before it is kept.
                while ((len = is.read(buf)) != -1) {
                    if(len> 0) {
                        bos.write(buf, 0, len);
                        total+=len;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            bos.flush();
            bos.close();
            fos.close();

            socket.close();

            // 16 bytes is the smallest upload passed on; a 15-byte upload is discarded.
            if(total >15) {
                mDelegate.documentReceived(this, f);
                return;
            }
        } catch (Exception e) {
            mDelegate.onConnect(this, e.getLocalizedMessage());
            e.printStackTrace();
        }

        // Also covers a failure between createTempFile and the close calls, when the file or
        // socket may still be open.
        closeAll(fos);
        if (f != null) {
            f.delete();
        }
        mDelegate.onDisconnect(this);
    }
}
