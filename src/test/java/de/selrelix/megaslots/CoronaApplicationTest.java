/*
 * Checks under Robolectric what starting the app and its launcher activity pass to the game. At
 * start the application tracks attribution with its dev key and logs the install conversion data.
 * The launch intent's extras and URI query parameters become the plugin's starting-params table.
 * Each test reads state through LaunchedGame, which launches the activity and requires the
 * library.
 */
package de.selrelix.megaslots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CoronaApplicationTest {

    @Test
    public void appStartTracksWithTheDevKeyAndLogsConversionData() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CoronaApplication);
        assertTrue(LaunchedGame.logs("AppsFlyerLib").contains(
                "start tracking de.selrelix.megaslots with dev key placeholder-appsflyer-dev-key"));
        assertEquals(Arrays.asList("onInstallConversionDataLoaded", "key: af_status value: Organic"),
                LaunchedGame.logs("AppsFlyer"));
    }

    @Test
    public void launchExtrasAndQueryParametersBecomeStartingParams() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("megaslots://open?slug=from-uri&promo=7&promo=8"))
                .putExtra("dl", "lobby").putExtra("slug", "from-extra").putExtra("rewardId", "r1");
        LaunchedGame game = new LaunchedGame(intent);

        // When a key is both an extra and a query parameter, the query value wins, so slug is
        // "from-uri". A repeated query key keeps its first value, so promo=7&promo=8 yields "7".
        assertEquals(Collections.singletonList(Map.of("dl", "lobby", "slug", "from-uri", "rewardId", "r1", "promo", "7")),
                game.call("getStartingParams"));
        // deleteStartingParams returns no values. After it, getStartingParams returns nothing at
        // all, not even an empty table, so one delete removes the params for good.
        assertEquals(0, game.call("deleteStartingParams").size());
        assertEquals(Collections.emptyList(), game.call("getStartingParams"));
    }

    @Test
    public void aPlainLaunchHasAnEmptyParamsTable() {
        assertEquals(Collections.singletonList(Map.of()), new LaunchedGame().call("getStartingParams"));
    }
}
