/*
 * Checks storage permissions for an activity and, when one is missing, starts the system
 * permission request and returns false. hasStoragePermission tests read access first on API 16 and
 * later, then write access. It stops at the first missing permission, so at most one request
 * starts per call. The answer arrives later through the activity's permission result callback with
 * the same request code, so after a false return the caller asks again once that callback reports.
 */
package tube.free.downloader.permission;

import android.Manifest.permission;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionHelper {
    public static boolean hasStoragePermission(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Permission not given, already requested it
            if (!requestReadStorage(activity, requestCode)){
                return false;
            }
        }

        if (!requestWriteStorage(activity, requestCode)){
            return false;
        }

        return true;
    }

    /**
     * When read access is missing, read and write are requested together, so one prompt can cover
     * both.
     */
    private static boolean requestReadStorage(Activity activity, int requestCode) {
        if(ContextCompat.checkSelfPermission(activity, permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission not given, ask for it
            ActivityCompat.requestPermissions(activity, new String[]{
                            permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            return false;
        }
        return true;
    }

    private static boolean requestWriteStorage(Activity activity, int requestCode) {
        if(ContextCompat.checkSelfPermission(activity, permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission not given, ask for it
            ActivityCompat.requestPermissions(activity, new String[]{
                            permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            return false;
        }
        return true;
    }
}
