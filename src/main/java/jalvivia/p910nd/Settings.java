/*
 * Keeps the p910nd server's port, mode, text encoding and printer name in the private "p910nd"
 * preferences. When nothing was saved, the getters return 9100, MODE_RAW, UTF-8 and an empty name.
 */
package jalvivia.p910nd;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The p910nd server's settings, kept across restarts.
 */
public class Settings {
    /**
     * These values are the spinner positions in ConfigActivity and the cases of the switch in
     * P910ndService.listen.
     */
    public static final int MODE_RAW = 0;
    public static final int MODE_PDF = 1;
    public static final int MODE_TEXT = 2;
    public static final int MODE_VIRTUAL_PRINTER = 3;
    public static final int MODE_BIDIRECTIONAL = 4;

    private final SharedPreferences prefs;

    public Settings(Context context) {
        prefs = context.getSharedPreferences("p910nd", Context.MODE_PRIVATE);
    }

    public int getPort() {
        return prefs.getInt("port", 9100);
    }

    public int getMode() {
        return prefs.getInt("mode", MODE_RAW);
    }

    public String getEncode() {
        return prefs.getString("encode", "UTF-8");
    }

    public String getPrinter_name() {
        return prefs.getString("printer_name", "");
    }

    public void save(int port, int mode, String encode, String printerName) {
        // apply writes to disk later but updates the in-memory values at once, so a getter called
        // right after save already sees them.
        prefs.edit().putInt("port", port).putInt("mode", mode).putString("encode", encode)
                .putString("printer_name", printerName).apply();
    }
}
