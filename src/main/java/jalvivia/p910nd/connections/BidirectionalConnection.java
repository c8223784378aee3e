/*
 * Relays a client socket to a printer through the print service, in both directions, until the
 * link goes quiet or fails. run registers the console callback, opens the socket output and asks
 * the service to connect the printer named in the settings. When the service reports
 * onPrinterConnect, a reader thread copies socket input to printerSend, while bytes the printer
 * returns arrive in onDeviceReceived and are written to the socket on a single-thread executor.
 * The flag isReadCancel stops both loops, and waitTime, raised each second by run and reset by
 * each client read, ends the session after timeWait_max idle seconds.
 */
package jalvivia.p910nd.connections;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jalvivia.p910nd.ConnectionCallback;
import jalvivia.sdk.IConsole;
import jalvivia.sdk.IJalviViaPrintService;

public class BidirectionalConnection extends Connection {
    /**
     * Created only in onPrinterConnect; the reader thread returns at once if it is still null.
     */
    private DataInputStream dataInputStream;

    String deviceName;
    /**
     * Set to this at the start of run so the anonymous console and reader can pass the connection
     * to the delegate.
     */
    Connection con;
    final IJalviViaPrintService service;
    private DataOutputStream stream;

    /**
     * One worker thread keeps printer-to-client writes in arrival order and off the calling
     * thread.
     */
    final ExecutorService executor= Executors.newSingleThreadExecutor();

    final IConsole console=new IConsole.Stub(){
        @Override
        public void onDeviceReceived(byte[] data) {
            // Counts bytes when they are queued, before the write actually happens.
            send_all+=data.length;
            executor.execute(()->{
                try {
                    stream.write(data);
                    stream.flush();
                } catch (IOException e) {
                    // A failed socket write ends the session: both the reader loop and the wait
                    // loop in run stop on this flag.
                    isReadCancel=true;
                    e.printStackTrace();
                }
            });
        }

        @Override
        public void onDeviceSent(byte[] data) {
        }

        @Override
        public void onPrinterConnect() {
            mDelegate.onConnect(con, deviceName+" ready to transfer");
            try {
                // The reader starts only once the printer is ready, so client bytes are not
                // forwarded before the service can take them.
                dataInputStream=new DataInputStream(socket.getInputStream());
                StartReadingThread();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPrinterDisconnect() {
            // Printer disconnects and service errors end the session the same way a failed write
            // does.
            isReadCancel=true;
        }

        @Override
        public void onNotify(String error) {
        }

        @Override
        public void onError(String error) {
            isReadCancel=true;
        }
    };

    /**
     * Seconds since the last client read; run raises it under lock once per loop and the reader
     * resets it to 0.
     */
    public volatile int waitTime=0;

    public BidirectionalConnection(Context context, Socket socket, ConnectionCallback callback) {
        super(context, socket, callback);
        service=callback.getJalviviaService();
    }

    Object lock=new Object();

    private void Sleep(int i){
        try {
            Thread.sleep(i);
        } catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
        }
    }

    private Thread _readingThread=null;
    public volatile boolean isReadCancel=false;
    public void StartReadingThread(){
        // Only the first call creates the thread, so repeated onPrinterConnect reports do not
        // start a second reader.
        if(_readingThread==null) {
            isReadCancel = false;
            _readingThread=new Thread(readerReceiver);
            _readingThread.start();
        }
    }
    /**
     * Measured in run loop passes of about one second each.
     */
    public final int timeWait_max=30;


    /**
     * Running totals, shown in the throttled status messages.
     */
    long read_all=0;
    long send_all=0;

    final private Runnable readerReceiver = new Runnable() {
        private byte[] data;

        public void run() {
            if(dataInputStream==null) return;
            int count;
            int max_count=32768;
            try {
                long lastTime=0;
                // Polls available() instead of blocking in read so the loop can notice
                // isReadCancel; when nothing is waiting it sleeps 1 ms and polls again.
                while (!isReadCancel) {
                    data = new byte[max_count];
                    count=0;
                    try {
                        // An error from available leaves count at 0, so this pass just sleeps.
                        count=Math.min(dataInputStream.available(), max_count);
                    } catch (Exception ignored) {}
                    if(count> 0) {
                        //загружаем поток принтеру
                        count=dataInputStream.read(data, 0, count);
                        if(count > 0){
                            synchronized(lock) {
                                waitTime = 0;
                            }
                            read_all+=count;
                            // The service gets an array of exactly the bytes read, not the
                            // 32768-byte buffer.
                            byte[] copied = new byte[count];
                            System.arraycopy(data, 0, copied, 0, count);
                            service.printerSend(copied);
                            data=null;

                            // Status updates go out at most about every 500 ms, however many reads
                            // occur.
                            if(System.currentTimeMillis()-lastTime>500){
                                mDelegate.onConnect(con, deviceName+" rcv:"+read_all+" snd:"+send_all);
                                lastTime=System.currentTimeMillis();
                            }
                        }


                    }
                    else {
                        data= null;
                        Sleep(1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any read or send failure ends the whole session, including run's wait loop.
                isReadCancel=true;
            }
        }
    };


    @Override
    public void run() {
        // Connection is built without a Runnable, so Thread.run does nothing here.
        super.run();
        con=this;

        deviceName=socket.getInetAddress().getHostAddress();
        mDelegate.onConnect(con, "Connected "+deviceName);

        try {

            // Registered before the printer connect request so onPrinterConnect and returned data
            // reach this console.
            service.registerConsole(console);

            // Must exist before the first onDeviceReceived write is executed.
            stream=new DataOutputStream(socket.getOutputStream());

            service.printerConnectByName( settings.getPrinter_name());

            // This thread only keeps time. With no client data, waitTime reads 2 after the second
            // pass and shows "wait: 2 / 30"; it ends the session when it reaches 31, about 31
            // seconds after the last read.
            while(!isReadCancel) {
                synchronized (lock) {
                    waitTime++;
                }
                Sleep(1000);
                if(waitTime>timeWait_max) {
                    isReadCancel=true;
                    break;
                } else if(waitTime > 1){
                    mDelegate.onConnect(this, deviceName + " wait: " + waitTime + " / "+timeWait_max);
                }
            }


        }catch(Exception e) {
            e.printStackTrace();
            mDelegate.onConnect(this, e.getLocalizedMessage() );
        }

        // Cleanup runs on every path, even after a setup error; its failures are ignored so
        // onDisconnect is always reached. The writer thread and the client socket end with it.
        try {
            service.unregisterConsole(console);
            service.printerDisconnect();
        }
        catch(Exception ignored) {}

        // Already queued writes still run, but no new ones are accepted; closing the socket next
        // may make pending writes fail.
        executor.shutdown();
        close();
        mDelegate.onDisconnect(this);
    }

}
