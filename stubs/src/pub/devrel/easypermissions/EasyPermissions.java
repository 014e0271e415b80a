// Stand-in for the easypermissions library, which no registry serves here: only the members this app calls.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/** Runtime permission checks and requests (API 23+). */
public class EasyPermissions {

    /** True when every permission is granted (also when none is asked for). */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks the system for the permissions; the answer comes to the activity's
     * onRequestPermissionsResult. The system's own dialog is shown; the rationale is not.
     */
    public static void requestPermissions(Activity activity, String rationale, int requestCode, String... permissions) {
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * Hands the result on to the receivers' callbacks. The app's receivers declare none (it checks
     * hasPermissions again itself), so there is nothing to hand on.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Object... receivers) {
    }
}
