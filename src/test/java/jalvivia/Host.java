package jalvivia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.Map;

import jalvivia.p910nd.P910ndService;
import jalvivia.sdk.IJalviViaPrintService;
import jalvivia.sdk.StandInPrintService;

/**
 * The host's part under Robolectric, for the tests and the start: the stand-in main app, and
 * running what the app asks the system to start.
 */
public class Host {
    /** Installs the stand-in main app, with the stand-in print service as its bound service. */
    public static StandInPrintService installMainApp(Application app) throws ReflectiveOperationException {
        // FileProvider keeps the paths of the first test's cache dir; each test has its own
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        PackageInfo info = new PackageInfo();
        info.packageName = P910ndService.MAIN_APP;
        shadowOf(app.getPackageManager()).installPackage(info);
        StandInPrintService printService = new StandInPrintService();
        // bindService with this intent then receives printService's binder; the component name
        // only labels it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IJalviViaPrintService.class.getName()).setPackage(P910ndService.MAIN_APP),
                new ComponentName(P910ndService.MAIN_APP, "PrintService"), printService);
        return printService;
    }

    /** Shows the activity that the app started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startedActivity(Application app) throws Exception {
        // Takes the next recorded activity start not read yet.
        Intent intent = shadowOf(app).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the service that the app asked to start; idles the main looper so it binds. */
    @SuppressWarnings("unchecked")
    public static ServiceController<? extends Service> startedService(Application app) throws Exception {
        Intent intent;
        do { // bindService is recorded too
            intent = shadowOf(app).getNextStartedService();
        } while (intent.getComponent() == null);
        // Only intents with a component name a service to run; the bind intent names just a
        // package.
        Class<Service> type = (Class<Service>) Class.forName(intent.getComponent().getClassName());
        // Created and started as the system would, with start id 1.
        ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        // Idled so the bind callback hands over the binder before the caller sends jobs.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** The text of a server's notification, or null. */
    public static String notification(Application app, int id) {
        android.app.Notification n = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(id);
        // EXTRA_TEXT holds the text given to setContentText.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
    }

    /** The next document handed to the main app within the given seconds, or null. */
    public static Intent awaitSent(Application app, double seconds) throws InterruptedException {
        // Polls every 50 ms; at least one check is made even for 0 seconds.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) return intent;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Fails unless the port can be bound within 2 s: a thread blocked in accept lets go of a closed socket a moment later. */
    public static void assertPortFrees(int port) throws Exception {
        // Up to 21 tries 100 ms apart, about 2 s in all.
        for (int i = 0; ; i++) {
            try {
                new ServerSocket(port).close();
                return;
            } catch (BindException e) {
                if (i == 20) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** The bytes of the document that the intent hands on. */
    public static byte[] read(Application app, Intent intent) throws IOException {
        // Read through the content resolver with the FileProvider URI, as the main app opens it.
        try (InputStream in = app.getContentResolver().openInputStream(intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
