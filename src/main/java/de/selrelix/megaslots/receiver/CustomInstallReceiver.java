/*
 * Logs each received broadcast's action, data string, full intent text and "referrer" string extra
 * under one tag, keeping no state.
 */
package de.selrelix.megaslots.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CustomInstallReceiver extends BroadcastReceiver {
    public CustomInstallReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("asdfg33");
        // Prefixing " " makes each message a non-null String, so a missing action, data or extra
        // is logged as " null".
        Log.i("ReferralReceiver", " "+intent.getAction());
        Log.i("ReferralReceiver", " "+intent.getDataString());
        Log.i("ReferralReceiver", " "+ intent.toString());
        Log.i("ReferralReceiver", " "+ intent.getStringExtra("referrer"));
    }

}
