// Stand-in for androidx.core's ActivityCompat (an AAR no registry here serves): hands on to the framework.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    /**
     * No fallback for older platforms, unlike androidx.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
