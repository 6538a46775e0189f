// Stand-in for Firebase Auth's user (com.google.firebase.auth.FirebaseUser): one user of the in-memory
// FirebaseAuth stand-in, with the providers linked to it; no second factors are ever enrolled.
package com.google.firebase.auth;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUser implements UserInfo {
    private final FirebaseAuth auth;
    private final String uid;
    private final MultiFactor multiFactor = new MultiFactor();
    /** Linked providers in the order they were linked, guarded by auth. */
    final List<String> providers = new ArrayList<>();

    FirebaseUser(FirebaseAuth auth, String uid) {
        this.auth = auth;
        this.uid = uid;
    }

    @NonNull
    public String getUid() {
        return uid;
    }

    @NonNull
    @Override
    public String getProviderId() {
        return "firebase";
    }

    /** "firebase" first, then each linked provider. */
    @NonNull
    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> data = new ArrayList<>();
        data.add(this);
        synchronized (auth) {
            for (String provider : providers) {
                data.add(() -> provider);
            }
        }
        return data;
    }

    @NonNull
    public MultiFactor getMultiFactor() {
        return multiFactor;
    }

    /** A new token on every call, whatever forceRefresh says. */
    @NonNull
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return auth.issueIdToken(this);
    }

    @NonNull
    public Task<Void> reload() {
        if (!auth.exists(this)) {
            return Tasks.forException(new FirebaseException("There is no user record corresponding to this identifier."));
        }
        return Tasks.forResult(null);
    }

    @NonNull
    public Task<Void> delete() {
        return auth.delete(this);
    }

    @NonNull
    public Task<AuthResult> linkWithCredential(@NonNull AuthCredential credential) {
        return auth.link(this, credential);
    }

    @NonNull
    public Task<AuthResult> startActivityForLinkWithProvider(@NonNull Activity activity, @NonNull OAuthProvider provider) {
        OAuthCredential credential = auth.webSignIn(activity, provider);
        if (credential == null) {
            return Tasks.forException(new FirebaseException("No Apple account on this device."));
        }
        return auth.link(this, credential);
    }

    @NonNull
    @Override
    public String toString() {
        return "FirebaseUser{uid=" + uid + "}";
    }
}
