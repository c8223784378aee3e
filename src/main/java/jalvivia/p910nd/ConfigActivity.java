/*
 * Shows the p910nd server's saved settings in a form and starts or stops the server from one
 * button. onCreate fills the port, mode, encoding and printer-name fields from Settings. startStop
 * reads the static P910ndService.running flag: if the server runs, it stops the service; otherwise
 * it saves the form and starts the service in the foreground. onResume relabels the button from
 * the same flag, so the label also follows a server that was started or stopped while this screen
 * was away.
 */
package jalvivia.p910nd;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

/**
 * The p910nd server's settings; starts and stops the server.
 */
public class ConfigActivity extends AppCompatActivity {
    /**
     * Created in onCreate; startStop writes the form through it before the service starts, so the
     * service reads the new values.
     */
    private Settings settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_p910nd_config);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        settings = new Settings(this);
        ((EditText) findViewById(R.id.port)).setText(String.valueOf(settings.getPort()));
        ((Spinner) findViewById(R.id.mode)).setSelection(settings.getMode());
        ((EditText) findViewById(R.id.encode)).setText(settings.getEncode());
        ((EditText) findViewById(R.id.printer_name)).setText(settings.getPrinter_name());
        findViewById(R.id.start).setOnClickListener(this::startStop);
    }

    private void startStop(View view) {
        Intent intent = new Intent(this, P910ndService.class);
        if (P910ndService.running) {
            stopService(intent);
            ((Button) view).setText(R.string.start);
        } else {
            // The save must come before startForegroundService, because P910ndService reads the
            // port in onCreate and the mode for each client from the same preferences. The mode is
            // stored as the spinner position, so the spinner's item order must match the MODE_
            // constants in Settings.
            settings.save(Integer.parseInt(((EditText) findViewById(R.id.port)).getText().toString()),
                    ((Spinner) findViewById(R.id.mode)).getSelectedItemPosition(),
                    ((EditText) findViewById(R.id.encode)).getText().toString(),
                    ((EditText) findViewById(R.id.printer_name)).getText().toString());
            ContextCompat.startForegroundService(this, intent);
            ((Button) view).setText(R.string.stop);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((Button) findViewById(R.id.start)).setText(P910ndService.running ? R.string.stop : R.string.start);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate closes this screen; any other item gets the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
