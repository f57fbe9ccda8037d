// Stand-in for androidx.appcompat's AppCompatActivity (an AAR no registry here serves): the framework's Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
