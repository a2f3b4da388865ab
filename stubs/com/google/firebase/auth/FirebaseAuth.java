// Stand-in for Firebase Authentication (a sign-in service, not served): plain in-memory accounts
// for this process. Every call returns a finished play-services Task.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Keeps accounts only in this process's memory and returns tasks that are already complete,
 * failing with IllegalArgumentException where Firebase Authentication fails with its
 * FirebaseAuthException types. Custom tokens are not verified: the uid is read from the payload's
 * uid claim, and ID tokens are unsigned. A credential signs in whoever owns its provider:id key,
 * or makes a new user for an unknown one, even an email credential, without the format and
 * six-character checks that linking applies. A Facebook token is not checked with Facebook but
 * itself names the account.
 */
public class FirebaseAuth {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final AuthResult SIGNED_IN = new AuthResult() {
    };
    private static FirebaseAuth instance;

    private final Map<String, FirebaseUser> usersByUid = new HashMap<>();
    /** Owner and secret of each credential, by AuthCredential.key(). */
    private final Map<String, FirebaseUser> owners = new HashMap<>();
    private final Map<String, String> secrets = new HashMap<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        return signedIn(newUser(true));
    }

    /** The token is a JWT whose payload names the uid; that user is made on first sign-in. */
    public synchronized Task<AuthResult> signInWithCustomToken(String token) {
        String uid = uidOf(token);
        if (uid == null) {
            return failed("malformed custom token");
        }
        FirebaseUser user = usersByUid.get(uid);
        if (user == null) {
            user = new FirebaseUser(this, uid, false);
            usersByUid.put(uid, user);
        }
        return signedIn(user);
    }

    /** Signs in the credential's user, who is made on first sign-in. */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.id == null || credential.id.isEmpty()) {
            return failed("empty credential");
        }
        FirebaseUser user = owners.get(credential.key());
        if (user == null) {
            user = newUser(false);
            attach(user, credential);
        } else if (!Objects.equals(secrets.get(credential.key()), credential.secret)) {
            return failed("wrong secret");
        }
        return signedIn(user);
    }

    /** Signs in the account that holds this email and password; it is never made here. */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        AuthCredential credential = EmailAuthProvider.getCredential(email, password);
        FirebaseUser user = owners.get(credential.key());
        if (user == null) {
            return failed("no account with this email");
        }
        if (!Objects.equals(secrets.get(credential.key()), password)) {
            return failed("wrong password");
        }
        return signedIn(user);
    }

    synchronized Task<AuthResult> link(FirebaseUser user, AuthCredential credential) {
        String problem = problemOf(credential);
        if (problem != null) {
            return failed(problem);
        }
        attach(user, credential);
        return signedIn(user);
    }

    /** Why the credential can't be added to an account, or null when it can. */
    private String problemOf(AuthCredential credential) {
        if (credential.id == null || credential.id.isEmpty()) {
            return "empty credential";
        }
        if (owners.containsKey(credential.key())) {
            return "credential already in use by an account";
        }
        if (EmailAuthProvider.PROVIDER_ID.equals(credential.providerId)) {
            if (!EMAIL.matcher(credential.id).matches()) {
                return "malformed email address";
            }
            if (credential.secret == null || credential.secret.length() < 6) {
                return "password under 6 characters";
            }
        }
        return null;
    }

    private void attach(FirebaseUser user, AuthCredential credential) {
        owners.put(credential.key(), user);
        secrets.put(credential.key(), credential.secret);
        final String providerId = credential.providerId;
        user.providerData.add(() -> providerId);
        user.anonymous = false;
        if (EmailAuthProvider.PROVIDER_ID.equals(providerId)) {
            user.email = credential.id;
        }
    }

    private FirebaseUser newUser(boolean anonymous) {
        String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
        FirebaseUser user = new FirebaseUser(this, uid, anonymous);
        usersByUid.put(uid, user);
        return user;
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(SIGNED_IN);
    }

    private static Task<AuthResult> failed(String message) {
        return Tasks.forException(new IllegalArgumentException(message));
    }

    private static String uidOf(String jwt) {
        try {
            String[] parts = jwt.split("\\.");
            String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            String uid = JsonParser.parseString(payload).getAsJsonObject().get("uid").getAsString();
            return uid.isEmpty() ? null : uid;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** An unsigned JWT whose payload names the uid. */
    static String idToken(String uid) {
        JsonObject payload = new JsonObject();
        payload.addProperty("uid", uid);
        payload.addProperty("iat", System.currentTimeMillis() / 1000);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + encoder.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }
}
