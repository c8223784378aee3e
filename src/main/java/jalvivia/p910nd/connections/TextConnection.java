/*
 * Receives one text upload, converts it and passes the result to the callback. Raw bytes go to a
 * temporary .txt file in the cache share directory. Once the client closes the stream, that file
 * is either re-read line by line in the charset named by the settings and written in the default
 * charset to a .prn file in the cache directory, or, for "UTF-8", just renamed to that .prn file.
 * Uploads over 15 bytes are handed on; otherwise, or on any error, both files are deleted.
 */
package jalvivia.p910nd.connections;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

import jalvivia.p910nd.ConnectionCallback;

public class TextConnection extends Connection {

    public TextConnection(Context context, Socket socket, ConnectionCallback delegate) {
        super(context, socket, delegate);
    }

    @Override
    public void run() {
        super.run();
        File f = null;
        File fprn = null;
        FileOutputStream fos = null;
        FileInputStream in = null;
        FileOutputStream fout = null;
        try {
            File shareDir = new File(getContext().getCacheDir(), "share");
            shareDir.mkdir();

            f = File.createTempFile("temp_", ".txt", shareDir);

            // This file lives in the cache directory itself, not in the share subdirectory used
            // for the raw upload.
            fprn = File.createTempFile("temp_", ".prn", getContext().getCacheDir());


            mDelegate.onConnect(this, "Connected");

            InputStream is = socket.getInputStream();
            fos = new FileOutputStream(f);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            byte[] buf=new byte[32768];
            int len;
            int total=0;
            try {
                // A read error only ends the loop; the partial upload is still converted.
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

            // Needs settings injected; if they are missing, the exception is caught below and
            // reported as a connect message.
            String enc=settings.getEncode();

            // equals is case-sensitive, so "utf-8" still takes the conversion path.
            if (!(enc.equals("UTF-8"))) {
                in = new FileInputStream(f);
                // Get the object of DataInputStream
                DataInputStream dis = new DataInputStream(in);
                // An unknown charset name makes this constructor throw, which is caught below and
                // reported.
                BufferedReader br = new BufferedReader(new InputStreamReader(dis ,enc) );
                // Write a new file
                fout = new FileOutputStream(fprn);
                DataOutputStream out = new DataOutputStream(fout);
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out));

                String strLine ;

                // readLine drops "\r\n", "\r" or "\n" and each line is written with "\n", so
                // "A\r\nB" becomes "A\nB\n"; a final newline is always added.
                while ((strLine = br.readLine()) != null)   {
                    bw.write( strLine );
                    bw.write("\n");
                }
                bw.close();
                br.close();
                out.close();
                dis.close();
                fout.close();
                in.close();
                // The raw file is removed once it has been converted; the .prn file is the result.
                f.delete();

            } else {
                // A failed rename is turned into an exception so both files are cleaned up below.
                if(!f.renameTo(fprn)) {
                    throw new Exception( "not renamed" );
                }
            }



            // total counts raw received bytes, not the size after conversion.
            if(total > 15) {
                mDelegate.documentReceived(this, fprn);
                return;
            }
        } catch (Exception e) {
            mDelegate.onConnect(this, e.getLocalizedMessage());
            e.printStackTrace();
        }

        // Both temp files are removed on failure or on a short upload; delete on a file already
        // moved or deleted does nothing. A failure, such as an unknown encoding, may have left the
        // socket or a file open.
        closeAll(fos, in, fout);
        if (f != null) {
            f.delete();
        }
        if (fprn != null) {
            fprn.delete();
        }
        mDelegate.onDisconnect(this);
    }
}
