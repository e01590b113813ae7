// Stand-in for Umeng's Meizu push channel receiver, which Umeng push 6.0.1 as served lacks: the
// Meizu push service is not part of this build, so it logs what it receives.
package org.android.agoo.mezu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MeizuPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("MeizuPushReceiver", String.valueOf(intent));
    }
}
