/*
 * Sends the install-referrer broadcast to the app and checks that the receiver logs both the
 * action and the referrer extra under "ReferralReceiver".
 */
package de.selrelix.megaslots.receiver;

import static de.selrelix.megaslots.LaunchedGame.logs;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomInstallReceiverTest {

    @Test
    public void installReferrerBroadcastIsLogged() {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Each logged value begins with a space. The action is entry 0 and the referrer is entry
        // 3, with two other lines between them.
        assertEquals(" com.android.vending.INSTALL_REFERRER", logs("ReferralReceiver").get(0));
        assertEquals(" utm_source=ads", logs("ReferralReceiver").get(3));
    }
}
