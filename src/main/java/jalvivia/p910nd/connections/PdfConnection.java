package jalvivia.p910nd.connections;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Socket;

import jalvivia.p910nd.ConnectionCallback;

/**
 * Saves one client upload to a temp file and passes it on only when it starts with "%PDF".
 */
public class PdfConnection extends Connection {

    public PdfConnection(Context context, Socket socket, ConnectionCallback delegate) {
        super(context, socket, delegate);
    }

    @Override
    public void run() {
        super.run();
        File f = null;
        try {
            File shareDir = new File(getContext().getCacheDir(), "share");
            shareDir.mkdir();

            f = File.createTempFile("temp_", ".pdf", shareDir);
            mDelegate.onConnect(this, "Connected");

            InputStream is = socket.getInputStream();
            FileOutputStream fos = new FileOutputStream(f);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            byte[] buf=new byte[32768];
            int len;
            long total=0;
            boolean isPdf=false;
            try {
                // The socket is read to end of stream. A read error ends the loop but keeps what
                // arrived, so a partial upload can still be handled.
                while ((len = is.read(buf)) != -1) {
                    if(len> 0)
                        bos.write(buf, 0, len);
                    total+=len;

                    // The signature is checked only while the total is between 6 and 32768, so the
                    // match has to be on the first chunk read. total < 32769 holds only for the
                    // first read.
                    if(total>5 && total < 32769 ) {
                        if(buf[0] == (byte) '%' && buf[1] == (byte) 'P' && buf[2] == (byte) 'D' && buf[3] == (byte) 'F' ) {
                            isPdf=true;
                        }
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

            if(isPdf) {
                mDelegate.documentReceived(this, f);
                // Return here keeps the file: the callback takes it over and onDisconnect is not
                // called on this path.
                return;
            }
            else {
                mDelegate.onConnect(this, "Received not PDF");
            }
        } catch (Exception e) {
            mDelegate.onConnect(this, e.getLocalizedMessage());
            e.printStackTrace();
        }

        if (f != null) {
            f.delete();
        }
        mDelegate.onDisconnect(this);

    }
}
