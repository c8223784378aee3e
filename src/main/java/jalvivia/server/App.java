/*
 * Reports whether a package with the hard-coded name is installed, by asking PackageManager for
 * its info and treating NameNotFoundException as absent.
 */
package jalvivia.server;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.multidex.MultiDexApplication;

public class App extends MultiDexApplication {
    public static boolean isPackageInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo("ru.a402d.rawbtprinter", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
