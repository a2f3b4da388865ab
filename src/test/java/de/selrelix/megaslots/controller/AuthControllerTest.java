/*
 * Exercises the plugin's sign-in and linking functions through the Lua library. Each outcome is
 * checked two ways: the uid of the current FirebaseAuth user, and the last runtime event that
 * reached the game. A success sends newFirebaseUser with the user's id and a token. A failure
 * sends firebaseAuthError with a code naming the operation that failed.
 */
package de.selrelix.megaslots.controller;

import static de.selrelix.megaslots.LaunchedGame.runtimeEvents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.auth.FirebaseAuth;

import de.selrelix.megaslots.LaunchedGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AuthControllerTest {
    /**
     * Eight characters of a random UUID, mixed into uids, Facebook tokens and email addresses so
     * each test instance works with fresh accounts.
     */
    private final String unique = UUID.randomUUID().toString().substring(0, 8);

    private static String uid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    private static String lastEvent() {
        List<String> events = runtimeEvents();
        return events.get(events.size() - 1);
    }

    /**
     * Only this prefix is compared, because the token that follows it differs on each sign-in.
     */
    private static String newUserEvent(String uid) {
        return "{name=newFirebaseUser, id=" + uid + ", token=";
    }

    /**
     * Builds a JWT-shaped string: an RS256 header and the given payload, each URL-safe Base64
     * without padding, joined by dots and ending in a literal "signature" part. For payload
     * {"uid":"player-ab12cd34"}, sign-in is expected to adopt player-ab12cd34 as the uid.
     */
    private static String customToken(String payload) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".signature";
    }

    @Test
    public void eachSignInSendsTheNewUserOrItsOwnErrorCode() {
        LaunchedGame game = new LaunchedGame();
        game.call("signInAnonymously");
        assertTrue(lastEvent().startsWith(newUserEvent(uid())));

        game.call("signInWithCustomToken", customToken("{\"uid\":\"player-" + unique + "\"}"));
        assertEquals("player-" + unique, uid());
        assertTrue(lastEvent().startsWith(newUserEvent(uid())));
        game.call("signInWithCustomToken", "not-a-jwt");
        // The code is compared as the whole event string, spelled exactly as it is sent.
        assertEquals("{name=firebaseAuthError, error=cutomTokenSignInError}", lastEvent());

        game.call("signInWithFacebook", "fb-" + unique);
        String facebookUser = uid();
        assertTrue(lastEvent().startsWith(newUserEvent(facebookUser)));
        // Switching to an anonymous user and signing in again with the same Facebook token must
        // return the earlier Facebook user, not create a new one.
        game.call("signInAnonymously");
        game.call("signInWithFacebook", "fb-" + unique);
        assertEquals(facebookUser, uid());
        game.call("signInWithFacebook", "");
        assertEquals("{name=firebaseAuthError, error=facebookSignInError}", lastEvent());

        game.call("signInAnonymously");
        String emailUser = uid();
        // Linking the email to the current anonymous user lets the later email sign-in find that
        // same uid.
        game.call("linkWithEmail", unique + "@example.org", "secret1");
        game.call("signInAnonymously");
        game.call("signInWithEmail", unique + "@example.org", "secret1");
        assertEquals(emailUser, uid());
        assertTrue(lastEvent().startsWith(newUserEvent(emailUser)));
        // A wrong password for a known email and an unknown email both give the same
        // emailSignInError code.
        for (List<String> bad : Arrays.asList(Arrays.asList(unique + "@example.org", "secret2"),
                Arrays.asList("b" + unique + "@example.org", "secret1"))) {
            game.call("signInWithEmail", bad.get(0), bad.get(1));
            assertEquals("{name=firebaseAuthError, error=emailSignInError}", lastEvent());
        }
    }

    @Test
    public void linkingAddsProvidersToTheSignedInUser() {
        LaunchedGame game = new LaunchedGame();
        game.call("signInWithFacebook", "taken-" + unique);
        game.call("signInAnonymously");
        String anonymous = uid();
        assertEquals(Collections.singletonList(false), game.call("isFacebookConnected"));

        // The taken- token already belongs to the account created at the start of this test, so
        // linking it to the anonymous user fails.
        game.call("linkWithFacebook", "taken-" + unique);
        assertEquals("{name=firebaseAuthError, error=facebookLinkError}", lastEvent());
        game.call("linkWithFacebook", "fb-" + unique);
        assertEquals(Collections.singletonList(true), game.call("isFacebookConnected"));

        game.call("linkWithEmail", "bad-address", "secret1");
        assertEquals("{name=firebaseAuthError, error=emailLinkError}", lastEvent());
        game.call("linkWithEmail", unique + "@example.org", "secret1");
        // Linking keeps the uid and sets the user's email, and it sends newFirebaseUser like a
        // sign-in does.
        assertEquals(anonymous, uid());
        assertTrue(lastEvent().startsWith(newUserEvent(anonymous)));
        assertEquals(unique + "@example.org", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void currentUserComesBackWithItsTokenAndAsAuthDataEvent() {
        LaunchedGame game = new LaunchedGame();
        game.call("signInAnonymously");
        LaunchedGame.idle();
        List<Object> user = game.call("getFirebaseUser");
        assertEquals(uid(), user.get(0));
        String token = (String) user.get(1);
        // The token's middle dot-separated part is its Base64URL-encoded JSON payload, which must
        // carry the current uid.
        String payload = new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
        assertTrue(payload, payload.contains("\"uid\":\"" + uid() + "\""));
        assertEquals(true, user.get(2));
        // getFirebaseUser returns uid, id token and the anonymous flag, and also sends the same
        // values as an authData event.
        assertEquals("{name=authData, userId=" + uid() + ", idToken=" + token + ", isAnonymous=true}", lastEvent());
    }
}
