// Stand-in for Firebase Auth's Google provider (com.google.firebase.auth.GoogleAuthProvider): makes the
// "google.com" credential of a Google ID token, whose account is the identity.
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GoogleAuthProvider {
    private GoogleAuthProvider() {}

    @NonNull
    public static AuthCredential getCredential(@Nullable String idToken, @Nullable String accessToken) {
        return new AuthCredential("google.com", idToken, accessToken);
    }
}
