// Stand-in for androidx.core's ContextCompat (not served by any registry reached here):
// only the member this app calls, answered by the Context itself.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
