/*
 * Entry screen that shows the app version, sends each button to another screen or to a browser,
 * and updates warning texts on every resume. onCreate only wires click handlers once. onResume
 * rechecks whether the hard-coded package is installed and whether its print permission is
 * granted, so the warnings follow changes made on other screens or in system settings.
 */
package jalvivia.server;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import jalvivia.p910nd.ConfigActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        CollapsingToolbarLayout toolbarLayout = findViewById(R.id.toolbar_layout);
        setSupportActionBar(toolbar);
        toolbarLayout.setTitle("Server for JalviVia");
        // The action bar is read back after installing the toolbar and null-checked before the up
        // arrow is enabled.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        ((TextView) findViewById(R.id.textAppVersion)).setText("App version 1.0");
        // Built once and reused by every click on the permissions button.
        Intent permissionsIntent=new Intent(this,PermissionsActivity.class);
        findViewById(R.id.goPermissions).setOnClickListener(v -> startActivity(permissionsIntent));
        // The View argument of these handlers goes unused, but it is required to match the
        // OnClickListener signature.
        findViewById(R.id.goP910nd).setOnClickListener(this::openP910ndConfig);
        findViewById(R.id.goWS).setOnClickListener(this::openWsConfig);
        findViewById(R.id.goto_lic).setOnClickListener(this::openLicenses);
        findViewById(R.id.goto_privacy).setOnClickListener(this::openPrivacyPolicy);

    }
    private void openP910ndConfig(View view) {
        startActivity(new Intent(this,ConfigActivity.class));
    }
    private void openWsConfig(View view) {
        // Fully qualified because the imported ConfigActivity is the p910nd one, and both classes
        // share the same simple name.
        startActivity(new Intent(this,jalvivia.ws.ConfigActivity.class));
    }
    private void openLicenses(View view) {
        startActivity(new Intent(this,OpenSourceActivity.class));
    }
    private void openPrivacyPolicy(View view) {
        Uri uri = Uri.parse("https://vendor.example/privacy.html");
        PackageManager packageManager = getPackageManager();
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW).setData(uri);
        Intent chooser = Intent.createChooser(launchBrowser, "Open url with ..");
        // Resolution is checked on launchBrowser rather than on chooser, because the chooser
        // intent targets the system chooser and so cannot show whether any app handles the URL.
        if (launchBrowser.resolveActivity(packageManager) != null) {
            startActivity(chooser);
        } else {
            Toast.makeText(this, "BROWSER NOT FOUND", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home item is the up arrow enabled in onCreate, and returning true keeps super from
        // handling it again.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Resource ids are never 0, so 0 here means no warning needs showing.
        int showId=0;
        // When the package is missing, only textNoMainApp is made visible, and
        // jalviviaPermnotGrand keeps the visibility it already had.
        if (!App.isPackageInstalled(this)) {
            showId=R.id.textNoMainApp;
        } else { // Main app installed
            // Both warnings are hidden first because onResume runs on every return to this screen,
            // and a warning shown earlier would otherwise stay visible after the cause is gone.
            findViewById(R.id.textNoMainApp).setVisibility(View.GONE);
            findViewById(R.id.jalviviaPermnotGrand).setVisibility(View.GONE);
            // Runtime permissions start at API 23, so below that no permission warning is shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(PermissionChecks.checkJalviviaPrintPermission(this)!=PackageManager.PERMISSION_GRANTED){
                    showId=R.id.jalviviaPermnotGrand;
                }
            }
        }
        if(showId!=0){
            findViewById(showId).setVisibility(View.VISIBLE);
        }
    }

}
