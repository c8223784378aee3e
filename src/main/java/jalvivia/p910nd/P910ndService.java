/*
 * Runs a TCP print server as a foreground service and gives each client a Connection of the saved
 * mode. onCreate marks the service running, posts the notification and binds the main app's print
 * service. It then starts a thread whose listen loop accepts clients until the server socket
 * closes. Connections call back through ConnectionCallback: their messages update the
 * notification, and received files go to the main app through a FileProvider share intent.
 * onDestroy clears running, closes the socket, which ends listen, and closes the connections still
 * tracked.
 */
package jalvivia.p910nd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jalvivia.p910nd.connections.BidirectionalConnection;
import jalvivia.p910nd.connections.Connection;
import jalvivia.p910nd.connections.PdfConnection;
import jalvivia.p910nd.connections.RawConnection;
import jalvivia.p910nd.connections.TextConnection;
import jalvivia.p910nd.connections.VrtGsv0Connection;
import jalvivia.sdk.IJalviViaPrintService;

/**
 * The p910nd server: listens on the set port and runs one connection of the set mode per client.
 */
public class P910ndService extends Service implements ConnectionCallback {
    /** The main app, which gets the documents and whose print service the connections use. */
    public static final String MAIN_APP = "ru.a402d.rawbtprinter";
    private static final String CHANNEL = "servers";
    public static final int NOTIFICATION_ID = 9100;

    /**
     * Static and volatile because the main thread writes it and connection threads read it through
     * notify; ConfigActivity reads it to label its button.
     */
    public static volatile boolean running = false;

    /**
     * Copy-on-write because the listen thread adds, connection threads remove through the
     * callbacks, and onDestroy iterates, possibly all at once.
     */
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private Settings settings;
    private ServerSocket serverSocket;
    /**
     * Set and cleared on the main thread by the binding callbacks and read from connection
     * threads. It is null until the bind completes and after the main app's service disconnects.
     */
    private volatile IJalviViaPrintService jalviviaService;

    private final ServiceConnection printServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            jalviviaService = IJalviViaPrintService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            jalviviaService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        settings = new Settings(this);
        // Comes first because the settings screen starts this service with startForegroundService,
        // which requires the service to call startForeground promptly.
        startForeground(NOTIFICATION_ID, notification(this, R.string.p910nd_server, listening()));
        bindService(new Intent(IJalviViaPrintService.class.getName()).setPackage(MAIN_APP),
                printServiceConnection, BIND_AUTO_CREATE);
        try {
            // An out-of-range port such as 70000 throws IllegalArgumentException and a port
            // already taken throws IOException. Either way the message goes to the notification,
            // no listen thread starts, and the service stays up.
            serverSocket = new ServerSocket(settings.getPort());
            new Thread(this::listen).start();
        } catch (IOException | IllegalArgumentException e) {
            notify(e.getLocalizedMessage());
        }
    }

    private void listen() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                Connection connection;
                // The mode is read again for each client. Any value other than the four named
                // cases, MODE_RAW included, gets a RawConnection.
                switch (settings.getMode()) {
                    case Settings.MODE_PDF:
                        connection = new PdfConnection(this, socket, this);
                        break;
                    case Settings.MODE_TEXT:
                        connection = new TextConnection(this, socket, this);
                        break;
                    case Settings.MODE_VIRTUAL_PRINTER:
                        connection = new VrtGsv0Connection(this, socket, this);
                        break;
                    case Settings.MODE_BIDIRECTIONAL:
                        connection = new BidirectionalConnection(this, socket, this);
                        break;
                    default:
                        connection = new RawConnection(this, socket, this);
                }
                connection.injectSettings(settings);
                // The connection is tracked before it starts, so a callback that removes it cannot
                // run before it has been added.
                connections.add(connection);
                connection.start();
            }
        } catch (IOException e) {
            // the server socket was closed
        }
    }

    @Override
    public void onDestroy() {
        running = false;
        try {
            // Closing makes the blocked accept throw, which ends the listen loop. The broad catch
            // also covers a serverSocket that stayed null because the port could not be bound in
            // onCreate.
            serverSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Connections that already reported a disconnect or a document were removed from the list
        // and are not closed here.
        for (Connection connection : connections) {
            connection.close();
        }
        unbindService(printServiceConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private String listening() {
        return "Listening on port " + settings.getPort();
    }

    /** Shows text in the notification while the server runs: connections may end after it stops. */
    private void notify(String text) {
        if (running) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(NOTIFICATION_ID, notification(this, R.string.p910nd_server, text));
    }

    /** The notification of a server, showing text. */
    public static Notification notification(Context context, int title, String text) {
        // Notification channels exist from Android 8 on. Creating an existing channel again leaves
        // it unchanged, so this can run on every update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_print)
                .setContentTitle(context.getString(title))
                .setContentText(text)
                .setOngoing(true)
                .build();
    }

    /** Hands a file from the cache to the main app. */
    public static void sendToMainApp(Context context, File file) {
        // The authority is the package name plus ".fileprovider", which must match this app's
        // FileProvider. FileProvider throws IllegalArgumentException for a file outside its
        // configured paths.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        // The MIME type comes from the provider by file extension, and the read grant lets the
        // main app open the URI. NEW_TASK is needed because the context may be a service rather
        // than an activity.
        context.startActivity(new Intent(Intent.ACTION_SEND)
                .setPackage(MAIN_APP)
                .setType(context.getContentResolver().getType(uri))
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onConnect(Connection connection, String message) {
        notify(message);
    }

    @Override
    public void onDisconnect(Connection connection) {
        // Once untracked, the connection is not closed again by onDestroy.
        connections.remove(connection);
        notify(listening());
    }

    @Override
    public void documentReceived(Connection connection, File file) {
        // A connection that delivered a document is untracked the same way as one that
        // disconnected.
        connections.remove(connection);
        sendToMainApp(this, file);
        notify("Sent to the main app: " + file.getName());
    }

    @Override
    public IJalviViaPrintService getJalviviaService() {
        return jalviviaService;
    }
}
