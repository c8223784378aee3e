/*
 * Serves one client as a print port that answers status queries while it saves the job. Incoming
 * bytes go to a temporary .prn file in the cache share directory, and each read window of about
 * one second is followed by a reply on the same socket and a status message to the callback. The
 * loop ends on a read or callback error, a closed socket, or too many empty windows. Then a final
 * status block is sent and the streams and socket are closed. Uploads over 15 bytes go to
 * documentReceived; otherwise the file is deleted and onDisconnect reported.
 */
package jalvivia.p910nd.connections;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import jalvivia.p910nd.ConnectionCallback;

public class VrtGsv0Connection extends  Connection{

    public VrtGsv0Connection(Context context, Socket socket, ConnectionCallback delegate) {
        super(context, socket, delegate);
    }

    @Override
    public void run() {
        super.run();
        InetAddress address=socket.getInetAddress();
        String ip=address.getHostAddress();
        File f = null;
        FileOutputStream fos = null;
        try {
            File shareDir = new File(getContext().getCacheDir(), "share");
            shareDir.mkdir();

            f = File.createTempFile("temp_", ".prn", shareDir);


            mDelegate.onConnect(this, "Connected "+ip);

            InputStream is = socket.getInputStream();

            OutputStream os =socket.getOutputStream();


            fos = new FileOutputStream(f);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            byte[] buf=new byte[32768];
            int len;
            int total=0;
            // Up to 100 empty windows are allowed before any data, but only 5 once data has
            // arrived, so a finished job ends soon after its last byte.
            int maxIdle=100;
            int idle=0;

            while (true) {
                try {
                    len = readInputStreamWithTimeout(is, buf, 1000);
                    // The idle limit is checked after the next read, so with maxIdle 5 the loop
                    // breaks on the sixth empty window, about six seconds after the last data.
                    if(len== -1 || idle>=maxIdle || socket.isClosed()) {
                        // closed
                        break;
                    }
                    if(len> 0) {
                        total+=len;
                        bos.write(buf, 0, len);
                        // Any data switches to the short limit and restarts the idle count.
                        maxIdle=5;
                        idle=0;

                    } else {
                        idle++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }

                // answer the client: 18 after DLE EOT, otherwise the status block; 0 when nothing came
                try {
                    // The DLE EOT pair is looked for only within this window's bytes, so a pair
                    // split across two windows is not seen.
                    if(len > 0) {
                        boolean dleEot=false;
                        for (int i = 0; i < len - 1; i++)
                            if ((buf[i] == 0x10) && (buf[i + 1] == 0x04)) {
                                dleEot=true;
                                break;
                            }
                        if(dleEot) {
                            os.write(18);
                        } else {
                            os.write(0x14);
                            os.write(0);
                            os.write(0);
                            os.write(0x0F);
                        }
                    } else {
                        // An empty window still gets a single 0 byte.
                        os.write(0);
                    }
                    os.flush();
                } catch (Exception e) {
                    // the client cannot be answered any more
                    idle=999;
                }

                if(is==null)
                    idle=maxIdle;
                try {
                    // After data, the message depends on the window: a dropped client, an idle
                    // count, the running total for reads of 16 bytes or more, or a hex dump for
                    // short reads, followed by a 1 s pause.
                    if (total>0) {
                        if (idle>998) {
                            mDelegate.onConnect(this, ip + " client disconnected ");
                        } else if(len==0) {
                            mDelegate.onConnect(this, ip + " idle: " + idle+ " / "+maxIdle  );
                        } else if(len>=16) {
                            mDelegate.onConnect(this, ip + " recv:" + total+ " bytes");
                        }  else {
                            mDelegate.onConnect(this, Connection.bytesToHex(buf,len) );
                            Thread.sleep(1000);
                        }

                    } else {
                        if (idle<= 998) {
                            mDelegate.onConnect(this, ip + " wait: " + idle + " / "+maxIdle   );
                        } else {
                            mDelegate.onConnect(this, ip + " client disconnected ");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failing callback or an interrupted pause ends the session like a closed
                    // client.
                    break;
                }

            }


            // The file is complete before the final reply, so it can be handed on even if that
            // reply fails.
            bos.flush();
            bos.close();
            fos.close();

            try {
                // The final block is 20 bytes: the four status bytes sent during the loop, then 16
                // zeros. The 500 ms pause before closing gives the client time to read it.
                os.write(0x14); //DC4
                os.write(0);
                os.write(0);
                os.write(0x0F);
                os.write(0);
                os.write(0);
                os.write(0);
                os.write(0);
                os.write(0);
                os.write(0);
                os.write(0);
                os.write(0);
                os.write(0);
                os.write(0);
                os.write(0);
                os.write(0);
                os.write(0);
                os.write(0);
                os.write(0);
                os.write(0);
                os.flush();

                Thread.sleep(500);

            } catch (Exception ignored) {}


            try {
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                os.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // On success, only documentReceived is called and the file is kept; onDisconnect comes
            // only on the short-upload and error paths.
            if(total >15) {
                mDelegate.documentReceived(this, f);
            }  else {
                mDelegate.onDisconnect(this);
                f.delete();
            }
        } catch (Exception e) {
            // Setup or close failures report the message, end the session and remove the file.
            mDelegate.onConnect(this, e.getLocalizedMessage());
            mDelegate.onDisconnect(this);
            e.printStackTrace();
            closeAll(fos);
            if (f != null) {
                f.delete();
            }

        }

    }
}
