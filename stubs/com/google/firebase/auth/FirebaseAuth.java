// Stand-in for Firebase Authentication (com.google.firebase.auth.FirebaseAuth), in memory: users keyed by
// provider identity, the current user, a new ID token per request, and the Apple web flow answered from the
// device's first "com.apple" account (AccountManager). Belongs to the default FirebaseApp.
package com.google.firebase.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
    /** Told on the main thread after each sign-out, and once when it is added. */
    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    private static final String APPLE_ACCOUNT_TYPE = "com.apple";
    private static FirebaseAuth instance;

    private final FirebaseApp app;
    private final List<FirebaseUser> users = new ArrayList<>();
    /** "provider|identity" to the user it belongs to. */
    private final Map<String, FirebaseUser> owners = new HashMap<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseAuth(app);
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        // Always makes a new user and tells no listener; Firebase reuses a signed-in anonymous
        // user and calls AuthStateListeners on sign-in too.
        currentUser = newUser();
        return Tasks.forResult(new AuthResult(currentUser, null));
    }

    public synchronized Task<AuthResult> signInWithCredential(@NonNull AuthCredential credential) {
        String key = credential.identityKey();
        if (key == null) {
            // Only the sub claim is read, with no signature check; Firebase verifies the token and
            // fails with FirebaseAuthInvalidCredentialsException.
            return Tasks.forException(new FirebaseException("The supplied auth credential is malformed."));
        }
        FirebaseUser user = owners.get(key);
        if (user == null) {
            user = newUser();
            owners.put(key, user);
            user.providers.add(credential.getProvider());
        }
        currentUser = user;
        return Tasks.forResult(new AuthResult(user, credential));
    }

    public Task<AuthResult> startActivityForSignInWithProvider(@NonNull Activity activity, @NonNull OAuthProvider provider) {
        OAuthCredential credential = webSignIn(activity, provider);
        if (credential == null) {
            return Tasks.forException(new FirebaseException("No Apple account on this device."));
        }
        return signInWithCredential(credential);
    }

    /** No provider web flow is ever left half done here. */
    public Task<AuthResult> getPendingAuthResult() {
        return null;
    }

    public void signOut() {
        synchronized (this) {
            currentUser = null;
        }
        for (AuthStateListener listener : listeners) {
            tell(listener);
        }
    }

    public void addAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.add(listener);
        tell(listener);
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void tell(AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAuthStateChanged(this));
    }

    private FirebaseUser newUser() {
        FirebaseUser user = new FirebaseUser(this, UUID.randomUUID().toString().replace("-", ""));
        users.add(user);
        return user;
    }

    synchronized boolean exists(FirebaseUser user) {
        return users.contains(user);
    }

    synchronized Task<AuthResult> link(FirebaseUser user, AuthCredential credential) {
        String key = credential.identityKey();
        if (!users.contains(user)) {
            return Tasks.forException(new FirebaseException("There is no user record corresponding to this identifier."));
        }
        if (key == null) {
            return Tasks.forException(new FirebaseException("The supplied auth credential is malformed."));
        }
        FirebaseUser owner = owners.get(key);
        if (owner != null && owner != user) {
            // Firebase throws FirebaseAuthUserCollisionException here, not a plain
            // FirebaseException.
            return Tasks.forException(new FirebaseException("This credential is already associated with a different user account."));
        }
        owners.put(key, user);
        // A provider already linked to this user is accepted again, even with another identity,
        // where Firebase refuses with a provider-already-linked error.
        if (!user.providers.contains(credential.getProvider())) {
            user.providers.add(credential.getProvider());
        }
        return Tasks.forResult(new AuthResult(user, credential));
    }

    Task<Void> delete(FirebaseUser user) {
        synchronized (this) {
            // Never demands a recent sign-in, as Firebase can with
            // FirebaseAuthRecentLoginRequiredException.
            if (!users.remove(user)) {
                return Tasks.forException(new FirebaseException("There is no user record corresponding to this identifier."));
            }
            owners.values().removeIf(owner -> owner == user);
            if (currentUser != user) {
                return Tasks.forResult(null);
            }
        }
        signOut();
        return Tasks.forResult(null);
    }

    Task<GetTokenResult> issueIdToken(FirebaseUser user) {
        if (!exists(user)) {
            return Tasks.forException(new FirebaseException("There is no user record corresponding to this identifier."));
        }
        String projectId = app.getOptions().getProjectId();
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", "https://securetoken.google.com/" + projectId);
        claims.put("aud", projectId);
        claims.put("sub", user.getUid());
        claims.put("iat", System.currentTimeMillis() / 1000);
        claims.put("jti", UUID.randomUUID().toString());
        return Tasks.forResult(new GetTokenResult(token(claims)));
    }

    /** The Apple sign-in page, answered by the device's first Apple account; null without one. */
    OAuthCredential webSignIn(Activity activity, OAuthProvider provider) {
        Account[] accounts = AccountManager.get(activity).getAccountsByType(APPLE_ACCOUNT_TYPE);
        if (accounts.length == 0) {
            return null;
        }
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", "https://appleid.apple.com");
        claims.put("aud", activity.getPackageName());
        claims.put("sub", accounts[0].name);
        claims.put("iat", System.currentTimeMillis() / 1000);
        if (provider.scopes.contains("email")) {
            claims.put("email", accounts[0].name);
        }
        return new OAuthCredential(provider.getProviderId(), token(claims), UUID.randomUUID().toString());
    }

    /** An unsigned JWT of the claims. */
    static String token(Map<String, Object> claims) {
        // Unsigned (alg none, empty third part), and issueIdToken sets no exp claim; Firebase ID
        // tokens are RS256-signed, so servers verifying them reject these.
        return part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part(new JSONObject(claims).toString()) + ".";
    }

    /** The claims of a JWT, or null when it cannot be read. */
    static JSONObject claims(String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        try {
            return parts.length < 2 ? null : new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
