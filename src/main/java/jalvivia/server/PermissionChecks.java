/*
 * Wraps ContextCompat.checkSelfPermission for the main app's own permission and for posting
 * notifications.
 */
package jalvivia.server;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * The runtime permission checks of the activities; each returns PackageManager.PERMISSION_GRANTED
 * or PERMISSION_DENIED.
 */
public class PermissionChecks {
    public static int checkJalviviaPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, "ru.a402d.rawbtprinter.PERMISSION");
    }

    public static int checkJalviviaPrintPermission(Context context) {
        // Checks the same permission as checkJalviviaPermission, so both methods always return the
        // same result.
        return checkJalviviaPermission(context);
    }

    public static int checkNotificationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS");
    }
}
