/*
 * Saves one client upload to a temporary .pdf file in the cache share directory and hands it to
 * the callback only if it starts with the PDF signature. Reading goes on until the client closes
 * the stream or a read fails; then the streams and socket are closed. A file that passes the check
 * goes to documentReceived and is kept; otherwise, or after a setup error, the file is deleted and
 * onDisconnect reported.
 */
package jalvivia.p910nd.connections;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Socket;

import jalvivia.p910nd.ConnectionCallback;

public class PdfConnection extends Connection {

    public PdfConnection(Context context, Socket socket, ConnectionCallback delegate) {
        super(context, socket, delegate);
    }

    @Override
    public void run() {
        super.run();
        File f = null;
        FileOutputStream fos = null;
        try {
            File shareDir = new File(getContext().getCacheDir(), "share");
            // mkdir fails quietly when the directory already exists; a directory that truly cannot
            // be made shows up as an exception from createTempFile.
            shareDir.mkdir();

            f = File.createTempFile("temp_", ".pdf", shareDir);
            mDelegate.onConnect(this, "Connected");

            InputStream is = socket.getInputStream();
            fos = new FileOutputStream(f);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            byte[] buf=new byte[32768];
            int len;
            long total=0;
            boolean isPdf=false;
            byte[] head=new byte[4];
            try {
                // A read error only ends the loop; bytes already written are kept and still
                // checked.
                while ((len = is.read(buf)) != -1) {
                    if(len> 0)
                        bos.write(buf, 0, len);
                    // The first four bytes are kept whichever reads bring them, and the signature
                    // is checked once more than five bytes have arrived.
                    for (int i = 0; i < len && total + i < 4; i++)
                        head[(int) total + i] = buf[i];
                    total+=len;

                    // The check needs more than five bytes, so a five-byte upload "%PDF\n" is
                    // never accepted even though its signature matches.
                    if(total>5) {
                        if(head[0] == '%' && head[1] == 'P' && head[2] == 'D' && head[3] == 'F' ) {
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

            // The success path returns without deleting the file or calling onDisconnect; the
            // callback receives the file instead.
            if(isPdf) {
                mDelegate.documentReceived(this, f);
                return;
            }
            else {
                mDelegate.onConnect(this, "Received not PDF");
            }
        } catch (Exception e) {
            mDelegate.onConnect(this, e.getLocalizedMessage());
            e.printStackTrace();
        }

        // Runs after a setup or close failure, or when the upload was not a PDF.
        closeAll(fos);
        if (f != null) {
            f.delete();
        }
        mDelegate.onDisconnect(this);

    }
}
