/*
 * Drives the whole app under Robolectric for a set time and prints what it shows. run installs the
 * main app's package and print service through Host, grants the main app's permission and launches
 * MainActivity. It prints the title, the version and any visible warnings. It then opens each
 * settings screen by clicking, fills the p910nd form from system properties, presses start and
 * runs the started service. A polling loop prints changed notification texts, each document handed
 * to the main app and growth in StandInPrintService.printed until the time is up. Both servers are
 * then stopped by their buttons and destroyed.
 */
package jalvivia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;

import jalvivia.p910nd.P910ndService;
import jalvivia.server.MainActivity;
import jalvivia.server.R;
import jalvivia.sdk.StandInPrintService;
import jalvivia.ws.WsService;

/**
 * The start (see README), not a test: launches the app as a phone does, with the stand-in main
 * app, starts both servers from their settings screens and keeps them listening for a while.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Done before any screen or service starts, so the bind in P910ndService.onCreate finds a
        // service to connect to.
        StandInPrintService printer = Host.installMainApp(app);
        shadowOf(app).grantPermissions(P910ndService.MAIN_APP + ".PERMISSION");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        System.out.println("MainActivity: " + ((CollapsingToolbarLayout) main.findViewById(R.id.toolbar_layout)).getTitle()
                + " | " + ((TextView) main.findViewById(R.id.textAppVersion)).getText());
        for (int id : new int[]{R.id.textNoMainApp, R.id.jalviviaPermnotGrand}) {
            TextView warning = main.findViewById(id);
            if (warning.getVisibility() == View.VISIBLE) System.out.println("MainActivity warns: " + warning.getText());
        }

        main.findViewById(R.id.goP910nd).performClick();
        // Robolectric only records started activities, so startedActivity takes the intent
        // recorded by the click and builds that activity.
        jalvivia.p910nd.ConfigActivity p910nd = Host.startedActivity(app);
        Spinner mode = p910nd.findViewById(jalvivia.p910nd.R.id.mode);
        for (int i = 0; i < mode.getCount(); i++) {
            // The "mode" property, "raw" by default, selects a spinner item whose lowercase label
            // starts with it. With several matches the last one wins; with none, the saved mode
            // stays.
            if (mode.getItemAtPosition(i).toString().toLowerCase().startsWith(System.getProperty("mode", "raw"))) mode.setSelection(i);
        }
        ((EditText) p910nd.findViewById(jalvivia.p910nd.R.id.encode)).setText(System.getProperty("encode", "UTF-8"));
        ((EditText) p910nd.findViewById(jalvivia.p910nd.R.id.printer_name)).setText(System.getProperty("printer", "Stand-in printer"));
        // Pressing start saves the form and asks for the service; the next line actually creates
        // and starts it.
        p910nd.findViewById(jalvivia.p910nd.R.id.start).performClick();
        ServiceController<?> p910ndServer = Host.startedService(app);
        System.out.println("p910nd server started, mode " + mode.getSelectedItem());

        main.findViewById(R.id.goWS).performClick();
        jalvivia.ws.ConfigActivity ws = Host.startedActivity(app);
        ws.findViewById(jalvivia.ws.R.id.start).performClick();
        ServiceController<?> wsServer = Host.startedService(app);

        String[] shown = new String[2];
        int printed = 0;
        // The "seconds" property sets the run time: the default 60 gives end = now + 60000 ms.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
        while (System.currentTimeMillis() < end) {
            // Idling lets queued main-looper work, such as service connection callbacks, run
            // during the wait.
            shadowOf(Looper.getMainLooper()).idle();
            int[] ids = {P910ndService.NOTIFICATION_ID, WsService.NOTIFICATION_ID};
            for (int i = 0; i < 2; i++) {
                String text = Host.notification(app, ids[i]);
                // A text is printed only when it differs from the last one printed for that id, so
                // an unchanged notification appears once.
                if (text != null && !text.equals(shown[i])) System.out.println("Notification " + ids[i] + ": " + (shown[i] = text));
            }
            // Drains every share intent recorded since the last pass; Host.read opens each through
            // the content resolver and its FileProvider URI.
            for (Intent sent; (sent = shadowOf(app).getNextStartedActivity()) != null; ) {
                byte[] data = Host.read(app, sent);
                // At most 200 bytes are shown, decoded as UTF-8 whatever the job's encoding.
                System.out.println("Handed to the main app: " + sent.getType() + ", " + data.length + " bytes: "
                        + new String(data, 0, Math.min(data.length, 200), StandardCharsets.UTF_8));
            }
            // The size is printed only when it has changed since the last pass.
            if (printer.printed.size() != printed) {
                printed = printer.printed.size();
                System.out.println("The stand-in printer " + printer.printer + " got " + printed + " bytes");
            }
            Thread.sleep(20);
        }
        // The second click stops the service and resets the label; destroy then runs onDestroy,
        // which closes the listening sockets.
        p910nd.findViewById(jalvivia.p910nd.R.id.start).performClick();
        p910ndServer.destroy();
        ws.findViewById(jalvivia.ws.R.id.start).performClick();
        wsServer.destroy();
        System.out.println("Servers stopped");
    }
}
