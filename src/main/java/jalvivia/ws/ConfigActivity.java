/*
 * Lets the user set the WebSocket server's port and start or stop WsService from one button. The
 * port field shows WsService.getPort, which reads the "ws" preferences. On start, the typed port
 * is written there first, and WsService reads it again in its onCreate. The button label follows
 * the static WsService.running flag, also on resume.
 */
package jalvivia.ws;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

/**
 * The WebSocket server's port; starts and stops the server.
 */
public class ConfigActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ws_config);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        ((EditText) findViewById(R.id.port)).setText(String.valueOf(WsService.getPort(this)));
        findViewById(R.id.start).setOnClickListener(this::startStop);
    }

    private void startStop(View view) {
        Intent intent = new Intent(this, WsService.class);
        if (WsService.running) {
            stopService(intent);
            ((Button) view).setText(R.string.start);
        } else {
            // The preference file name and key must match WsService.getPort; otherwise the service
            // starts on the old port or on the default 9200.
            getSharedPreferences("ws", MODE_PRIVATE).edit()
                    .putInt("port", Integer.parseInt(((EditText) findViewById(R.id.port)).getText().toString()))
                    .apply();
            ContextCompat.startForegroundService(this, intent);
            ((Button) view).setText(R.string.stop);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((Button) findViewById(R.id.start)).setText(WsService.running ? R.string.stop : R.string.start);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
