/*
 * Lists the runtime permissions the app needs, showing a red title and a request button for each
 * one that is denied, or a green title with the button hidden once it is granted. A single
 * launcher handles every request, and its callback ignores the result and calls refresh, which
 * rereads the real state. onResume also calls refresh, so changes made in system settings show up
 * on return.
 */
package jalvivia.server;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

public class PermissionsActivity extends AppCompatActivity {

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the activity is started.
     */
    private final ActivityResultLauncher<String> mRequestPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                refresh();
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        setTitle(R.string.required_permissions);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        findViewById(R.id.goSystemSettings).setOnClickListener(this::openSystemSettings);
        // Request buttons are wired only on API levels where the permission can be requested at
        // runtime, and notification permission is wired only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            findViewById(R.id.request_JALVIVIA).setOnClickListener(this::requestJalviviaPermission);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { //Android 13 POST_NOTIFICATIONS
                    findViewById(R.id.request_NOTIFY_13).setOnClickListener(this::requestNotificationPermission);
                }
        }
    }
    /**
     * Opens this package's app details page in settings, and returning from it runs onResume and
     * therefore refresh.
     */
    private void openSystemSettings(View view) {
        Intent myIntent = new Intent();
        myIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        myIntent.addCategory("android.intent.category.DEFAULT");
        myIntent.setData(Uri.parse("package:" + getPackageName()));
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(myIntent);
    }
    private void requestJalviviaPermission(View view) {
        // A click when the permission is already granted does nothing.
        if(PermissionChecks.checkJalviviaPermission(this)!=PackageManager.PERMISSION_GRANTED)
            mRequestPermission.launch("ru.a402d.rawbtprinter.PERMISSION");
    }
    private void requestNotificationPermission(View view) {
        if(PermissionChecks.checkNotificationPermission(this)!=PackageManager.PERMISSION_GRANTED)
            mRequestPermission.launch("android.permission.POST_NOTIFICATIONS");
    }
    /**
     * Below API 23 neither block runs, so the titles and buttons keep their layout defaults.
     */
    private void refresh(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(PermissionChecks.checkJalviviaPermission(this)!=PackageManager.PERMISSION_GRANTED){
              ((TextView)findViewById(R.id.title_permission_JALVIVIA)).setTextColor(Color.RED);
              findViewById(R.id.request_JALVIVIA).setVisibility(View.VISIBLE);
            } else {
                ((TextView)findViewById(R.id.title_permission_JALVIVIA)).setTextColor(Color.parseColor("#478d5e"));
                findViewById(R.id.request_JALVIVIA).setVisibility(View.GONE);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { //Android 13 POST_NOTIFICATIONS
            if(PermissionChecks.checkNotificationPermission(this)!=PackageManager.PERMISSION_GRANTED){
                ((TextView)findViewById(R.id.title_permission_NOTIFY_13)).setTextColor(Color.RED);
                findViewById(R.id.request_NOTIFY_13).setVisibility(View.VISIBLE);
            } else {
                ((TextView)findViewById(R.id.title_permission_NOTIFY_13)).setTextColor(Color.parseColor("#478d5e"));
                findViewById(R.id.request_NOTIFY_13).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // No early return here, so super.onOptionsItemSelected still runs after finish.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

}
