// Stand-in for androidx.appcompat's AppCompatActivity (not served by any registry reached here):
// a plain Activity whose support action bar is the window's own action bar.
package androidx.appcompat.app;

import android.app.ActionBar;
import android.app.Activity;

public class AppCompatActivity extends Activity {
    public ActionBar getSupportActionBar() {
        // Framework ActionBar here; AppCompat returns its own ActionBar type.
        return getActionBar();
    }
}
