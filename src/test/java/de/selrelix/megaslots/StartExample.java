package de.selrelix.megaslots;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.naef.jnlua.JavaFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): Robolectric starts the manifest's application, then this launches the
 * launcher activity from an intent, requires "plugin.library" and plays main.lua's part.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        // The device's part: Robolectric's device has no ANDROID_ID of its own.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("megaslots://open?campaign=winter"))
                .putExtra("dl", "lobby").putExtra("slug", "golden-7").putExtra("rewardId", "daily-1");
        LaunchedGame game = new LaunchedGame(intent);
        game.call("init", (JavaFunction) L -> {
            System.out.println("listener got " + L.toJavaObject(1));
            return 0;
        });
        System.out.println("getStartingParams -> " + game.call("getStartingParams"));
        System.out.println("getDeviceId -> " + game.call("getDeviceId"));
        System.out.println("getDeviceSize -> " + game.call("getDeviceSize"));
        System.out.println("getConnectionType -> " + game.call("getConnectionType"));
    }
}
