/*
 * Wraps Firebase Authentication for the Corona game. Its sign-in and link methods start
 * asynchronous Firebase tasks, and their completion listeners report back to Lua by queuing a task
 * on the Corona activity's runtime dispatcher. On success a "newFirebaseUser" event goes out with
 * the uid and an ID token; on failure a "firebaseAuthError" event goes out with a fixed code
 * naming the operation. Every method works on the one shared FirebaseAuth instance and its current
 * user, so linking and event building depend on an earlier successful sign-in. Facebook linking is
 * the one success path that sends no event.
 */
package de.selrelix.megaslots.controller;

import android.net.Uri;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.naef.jnlua.LuaState;

public class AuthController {

    private static final int RC_SIGN_IN = 123;

    private FirebaseAuth mAuth;
    private final String TAG = "Firebase_Auth";

    public AuthController() {
        Log.i(this.TAG, "init");
        this.mAuth = FirebaseAuth.getInstance();
    }

    /**
     * Returns null while nobody is signed in.
     */
    public FirebaseUser getFirebaseUser() {
        return this.mAuth.getCurrentUser();
    }

    /**
     * Only delegates to signInAnonymously, so it has the same events and failure code.
     */
    public void createAnonymousUser() {
        this.signInAnonymously();
    }

    /**
     * The Lua state is used only inside a task handed to the runtime's dispatcher, which runs it
     * later with the runtime. So the current user is read when the task runs, not when sign-in
     * finished.
     */
    private void sendNewUserEvent() {
        try {
            CoronaRuntimeTask task = new CoronaRuntimeTask() {
                @Override
                public void executeUsing(CoronaRuntime runtime) {
                    try {
                        LuaState L = runtime.getLuaState();

                        // Any exception while building the event, for example from reading the
                        // token task's result, is caught below; it is logged and no event is
                        // dispatched.
                        String id = mAuth.getCurrentUser().getIdToken(false).getResult().getToken();
                        String firebaseUid = mAuth.getCurrentUser().getUid();
                        // newEvent pushes a table that already holds the name. Each push followed
                        // by setField(-2, ...) stores the pushed value in that table, which sits
                        // just below the top, and pops the value. The event carries name, id (the
                        // uid) and token. dispatchRuntimeEvent then sends the table at the top of
                        // the stack.
                        CoronaLua.newEvent(L, "newFirebaseUser");
                        L.pushString("newFirebaseUser");
                        L.setField(-2, "name");
                        L.pushString(firebaseUid);
                        L.setField(-2, "id");
                        L.pushString(id);
                        L.setField(-2, "token");

                        CoronaLua.dispatchRuntimeEvent(L, 0);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            };

            // If the activity or dispatcher cannot be reached, the exception is logged and the
            // event is dropped.
            CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(task);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Returns true only when the signed-in user has provider data whose providerId is
     * "facebook.com". It returns false when no user is signed in, when no entry matches, or when
     * anything throws.
     */
    public boolean isFacebookConnected() {
        boolean facebookUserFound = false;
        try {
            if (this.mAuth.getCurrentUser() != null) {
                for (UserInfo profile : this.mAuth.getCurrentUser().getProviderData()) {
                    String id = profile.getProviderId();
                    Log.d(this.TAG, "providerId: " + id);
                    if (id.equals("facebook.com")) {
                        facebookUserFound = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return facebookUserFound;
    }

    /**
     * Uses the same dispatch pattern as sendNewUserEvent. The error code comes from the caller,
     * for example "emailSignInError", and reaches Lua as the event's error field.
     */
    private void sendFirebaseAuthError(final String error) {
        try {
            CoronaRuntimeTask task = new CoronaRuntimeTask() {
                @Override
                public void executeUsing(CoronaRuntime runtime) {
                    try {
                        Log.i(TAG, "sendFirebaseAuthError error:" + error);

                        LuaState L = runtime.getLuaState();
                        CoronaLua.newEvent(L, "firebaseAuthError");
                        L.pushString("firebaseAuthError");
                        L.setField(-2, "name");
                        L.pushString(error);
                        L.setField(-2, "error");

                        CoronaLua.dispatchRuntimeEvent(L, 0);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            };

            CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(task);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

    }

    /**
     * On success it logs the user and then queues newFirebaseUser. On failure Lua gets the code
     * "cutomTokenSignInError".
     */
    public void signInWithCustomToken(String token) {
        this.mAuth.signInWithCustomToken(token)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d("Firebase Auth", "signInWithCustomToken:success");
                            mAuth.getCurrentUser();
                            logUserInfo();
                            sendNewUserEvent();
                        } else {
                            Log.w("Firebase Auth", "signInWithCustomToken:failure", task.getException());

                            sendFirebaseAuthError("cutomTokenSignInError");
                        }
                    }
                });
    }


    /**
     * Each call starts a new anonymous sign-in. Success queues newFirebaseUser and failure sends
     * "anonymousSignInError".
     */
    public void signInAnonymously() {
        Log.i(this.TAG, "create new Anonymous User");
        this.mAuth.signInAnonymously()
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInAnonymously:success");
                            logUserInfo();
                            sendNewUserEvent();
                        } else {
                            Log.w(TAG, "signInAnonymously:failure", task.getException());

                            sendFirebaseAuthError("anonymousSignInError");
                        }
                    }
                });
    }

    /**
     * The token is turned into a Facebook credential for a plain sign-in. Success queues
     * newFirebaseUser and failure sends "facebookSignInError".
     */
    public void signInWithFacebook(String token) {
        AuthCredential credential = FacebookAuthProvider.getCredential(token);
        this.mAuth.signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInWithCredential:success");

                            logUserInfo();
                            sendNewUserEvent();
                        } else {
                            Log.w(TAG, "signInWithCredential:failure", task.getException());

                            sendFirebaseAuthError("facebookSignInError");
                        }
                    }
                });
    }

    /**
     * Signs into the existing account with this email and password. If there is none or the
     * password is wrong, the task fails and "emailSignInError" is sent.
     */
    public void signInWithEmail(String email, String password) {
        this.mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInWithEmail:success");
                            logUserInfo();
                            sendNewUserEvent();
                        } else {
                            Log.w(TAG, "signInWithEmail:failure", task.getException());
                            sendFirebaseAuthError("emailSignInError");
                        }
                    }
                });
    }

    public void linkWithFacebook(String token) {
        AuthCredential credential = FacebookAuthProvider.getCredential(token);
        // getCurrentUser is dereferenced without a check, so this requires a signed-in user. On
        // success only the user is logged, so Lua hears about this link only through a failure
        // event.
        this.mAuth.getCurrentUser().linkWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "linkWithCredential:success");

                            logUserInfo();
                        } else {
                            Log.w(TAG, "linkWithCredential:failure", task.getException());

                            sendFirebaseAuthError("facebookLinkError");
                        }
                    }
                });
    }

    /**
     * Links an email credential to the signed-in user, who keeps the uid; like linkWithFacebook
     * it needs a signed-in user. A failure sends "emailLinkError".
     */
    public void linkInWithEmail(String email, String password) {
        AuthCredential credential = EmailAuthProvider.getCredential(email, password);
        this.mAuth.getCurrentUser().linkWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "linkWithEmail:success");
                            logUserInfo();
                            // Like the sign-in paths, success queues newFirebaseUser, which
                            // carries the same uid the user had before linking.
                            sendNewUserEvent();
                        } else {
                            Log.w(TAG, "linkWithEmail:failure", task.getException());
                            sendFirebaseAuthError("emailLinkError");
                        }
                    }
                });
    }

    /**
     * Writes the current user's profile fields to the log only. It does nothing when no user is
     * signed in and logs any exception instead of throwing it.
     */
    private void logUserInfo() {
        try {
            FirebaseUser user = this.mAuth.getCurrentUser();
            if (user != null) {
                // Name, email address, and profile photo Url
                String name = user.getDisplayName();
                String email = user.getEmail();
                Uri photoUrl = user.getPhotoUrl();

                boolean emailVerified = user.isEmailVerified();
                String uid = user.getUid();
                Log.i("Firebase_Auth", "Firebase Auth User ID: " + uid + " Name: " + name + " Email: " + email + " Photo URL:" + photoUrl + " Email verified: " + emailVerified);
            }
        } catch (Exception e) {
            Log.e("Firebase_Auth", "logUserError", e);
        }
    }
}
