// Stand-in for androidx.core's PermissionChecker (an AAR no registry here serves): hands on to the framework.
package androidx.core.content;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionChecker {
    public static final int PERMISSION_GRANTED = PackageManager.PERMISSION_GRANTED;

    /**
     * Skips app-op checks, so never PERMISSION_DENIED_APP_OP, unlike androidx.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
