/*
 * Runs a WebSocket server as a foreground service and turns each received message into a file
 * handed to the main app. onCreate marks the service running, posts the notification and starts a
 * Java-WebSocket server on the saved port. Its callbacks run on the library's threads and report
 * through notify. job writes a text message as UTF-8 into a .txt file, or a binary message
 * unchanged into a .prn file, in the cache "share" folder. It then shares the file through
 * P910ndService.sendToMainApp. onDestroy clears running and stops the server.
 */
package jalvivia.ws;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import jalvivia.p910nd.P910ndService;

/**
 * The WebSocket server: each message that a client sends is a job for the main app.
 */
public class WsService extends Service {
    public static final int NOTIFICATION_ID = 9200;

    /**
     * Volatile because ConfigActivity reads it for the button label while the server's threads
     * read it in notify.
     */
    public static volatile boolean running = false;

    private WebSocketServer server;

    public static int getPort(Context context) {
        return context.getSharedPreferences("ws", MODE_PRIVATE).getInt("port", 9200);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        startForeground(NOTIFICATION_ID, P910ndService.notification(this, R.string.ws_server, listening()));
        // An InetSocketAddress built from only a port listens on all local addresses.
        server = new WebSocketServer(new InetSocketAddress(getPort(this))) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                WsService.this.notify("Connected " + conn.getRemoteSocketAddress().getAddress().getHostAddress());
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                WsService.this.notify(listening());
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                job(message.getBytes(StandardCharsets.UTF_8), ".txt");
            }

            @Override
            public void onMessage(WebSocket conn, ByteBuffer message) {
                // remaining() counts the bytes from the buffer's position to its limit, so exactly
                // the message's bytes are copied.
                byte[] data = new byte[message.remaining()];
                message.get(data);
                job(data, ".prn");
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                WsService.this.notify(ex.getLocalizedMessage());
            }

            // Nothing to do here, because the notification already says the server is listening.
            @Override
            public void onStart() {
            }
        };
        // Address reuse lets a restarted server bind the port again while the old socket lingers
        // in TIME_WAIT.
        server.setReuseAddr(true);
        server.start();
    }

    private void job(byte[] data, String suffix) {
        try {
            File shareDir = new File(getCacheDir(), "share");
            // The result of mkdir is ignored. If the folder is missing and cannot be made,
            // createTempFile throws an IOException, which ends up in the notification.
            shareDir.mkdir();
            // createTempFile picks a unique name, such as temp_ followed by digits and the suffix,
            // so jobs arriving together do not overwrite each other.
            File f = File.createTempFile("temp_", suffix, shareDir);
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(data);
            }
            P910ndService.sendToMainApp(this, f);
            notify("Sent to the main app: " + f.getName());
        } catch (IOException e) {
            notify(e.getLocalizedMessage());
        }
    }

    @Override
    public void onDestroy() {
        running = false;
        try {
            // stop waits for the server's threads to end; if interrupted, the stack trace is
            // printed and destroy carries on.
            server.stop();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private String listening() {
        return "Listening on port " + getPort(this);
    }

    private void notify(String text) {
        if (running) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(NOTIFICATION_ID, P910ndService.notification(this, R.string.ws_server, text));
    }
}
