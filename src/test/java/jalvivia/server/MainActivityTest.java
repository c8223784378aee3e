/*
 * Drives the app's screens under Robolectric, starting from the main activity opened by the
 * package's launch intent. Each test follows a click to the activity or intent it starts and
 * checks texts, colours and visibility. The warnings on the main screen and the rows on the
 * permissions screen must follow whether the main app is installed and which permissions are
 * granted. The tests re-check them after a pause and resume, once the state has changed. The
 * privacy link must act both when no browser can open it and when one can.
 */
package jalvivia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import jalvivia.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    /**
     * Rebuilt in setUp before every test, so no test sees another's activity.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so its views are ready to
        // query.
        main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    }

    private int visibility(int id) {
        return main.get().findViewById(id).getVisibility();
    }

    @Test
    public void startsWithTitleVersionAndUpArrowThatCloses() {
        MainActivity activity = main.get();
        assertEquals("Server for JalviVia", ((CollapsingToolbarLayout) activity.findViewById(R.id.toolbar_layout)).getTitle());
        assertEquals("App version 1.0", ((TextView) activity.findViewById(R.id.textAppVersion)).getText().toString());
        // The up arrow reaches the activity as the home menu item and must finish it.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void warningsFollowTheMainAppAndItsPermission() throws Exception {
        // With no main app installed, only the missing-app warning shows. The permission warning
        // stays hidden, since there is nothing to grant yet.
        assertEquals(View.VISIBLE, visibility(R.id.textNoMainApp));
        assertEquals(View.GONE, visibility(R.id.jalviviaPermnotGrand));

        Host.installMainApp(app);
        // The assertions below depend on the activity checking again when it resumes. Without the
        // pause and resume the views would still show their state from setup.
        main.pause().resume();
        assertEquals(View.GONE, visibility(R.id.textNoMainApp));
        assertEquals(View.VISIBLE, visibility(R.id.jalviviaPermnotGrand));

        // Granting the main app's permission through the shadow must hide the remaining warning
        // once the activity resumes again.
        shadowOf(app).grantPermissions("ru.a402d.rawbtprinter.PERMISSION");
        main.pause().resume();
        assertEquals(View.GONE, visibility(R.id.jalviviaPermnotGrand));
    }

    @Test
    public void permissionsScreenRowsTurnGreenOnceGranted() throws Exception {
        main.get().findViewById(R.id.goPermissions).performClick();
        // The recorded intent builds the screen, so it opens just as the click would have opened
        // it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<PermissionsActivity> screen = Robolectric.buildActivity(PermissionsActivity.class, intent).setup();
        PermissionsActivity permissions = screen.get();
        // Both rows are red while their permission is missing.
        assertEquals(Color.RED, ((TextView) permissions.findViewById(R.id.title_permission_JALVIVIA)).getCurrentTextColor());
        assertEquals(Color.RED, ((TextView) permissions.findViewById(R.id.title_permission_NOTIFY_13)).getCurrentTextColor());
        // The request button must ask for exactly the main app's permission.
        permissions.findViewById(R.id.request_JALVIVIA).performClick();
        assertEquals("ru.a402d.rawbtprinter.PERMISSION",
                shadowOf(permissions).getLastRequestedPermission().requestedPermissions[0]);

        // Granting both permissions and resuming turns the title green and hides both request
        // buttons.
        shadowOf(app).grantPermissions("ru.a402d.rawbtprinter.PERMISSION", "android.permission.POST_NOTIFICATIONS");
        screen.pause().resume();
        assertEquals(Color.parseColor("#478d5e"), ((TextView) permissions.findViewById(R.id.title_permission_JALVIVIA)).getCurrentTextColor());
        assertEquals(View.GONE, permissions.findViewById(R.id.request_JALVIVIA).getVisibility());
        assertEquals(View.GONE, permissions.findViewById(R.id.request_NOTIFY_13).getVisibility());

        permissions.findViewById(R.id.goSystemSettings).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        // The settings button opens the system page for this app's details, addressed by a package
        // URI.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals(Uri.parse("package:jalvivia.server"), settings.getData());
    }

    @Test
    public void licencesScreenShowsTheLicencesPage() throws Exception {
        main.get().findViewById(R.id.goto_lic).performClick();
        // Host.startedActivity gives the licences activity that the click started.
        OpenSourceActivity licences = Host.startedActivity(app);
        assertEquals("file:///android_asset/licenses.html", shadowOf(licences.<android.webkit.WebView>findViewById(R.id.webView)).getLastLoadedUrl());
        // The page is loaded from the bundled assets, so the asset must exist and not be empty.
        assertTrue(app.getAssets().open("licenses.html").available() > 0);
    }

    @Test
    public void privacyPolicyOpensABrowserOrSaysThereIsNone() {
        main.get().findViewById(R.id.goto_privacy).performClick();
        // No activity resolves the view intent yet, so the click shows a toast instead of starting
        // anything.
        assertEquals("BROWSER NOT FOUND", ShadowToast.getTextOfLatestToast());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registering a resolver for the exact view intent makes a browser available for it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/privacy.html")), browser);
        main.get().findViewById(R.id.goto_privacy).performClick();
        // With a browser available, the click wraps the view intent in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
    }
}
