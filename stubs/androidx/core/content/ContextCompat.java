/*
 * Stand-in for androidx.core's ContextCompat, which no registry here serves. It holds only the two
 * members that LocService and BootReceiver call, and hands each on to the Context itself (the app's
 * minimum API already has both platform methods).
 */
package androidx.core.content;

import android.content.Context;
import android.content.Intent;

public final class ContextCompat {

    private ContextCompat() {}

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
