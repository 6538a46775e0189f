// Stand-in for Firebase Auth's credential (com.google.firebase.auth.AuthCredential): a provider id with that
// provider's ID token, whose "sub" claim is the identity the FirebaseAuth stand-in keys users by.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class AuthCredential {
    private final String provider;
    final String idToken;
    final String accessToken;

    AuthCredential(String provider, String idToken, String accessToken) {
        this.provider = provider;
        this.idToken = idToken;
        this.accessToken = accessToken;
    }

    @NonNull
    public String getProvider() {
        return provider;
    }

    /** "provider|sub" of the ID token, or null when the token holds no identity. */
    String identityKey() {
        JSONObject claims = FirebaseAuth.claims(idToken);
        String sub = claims == null ? "" : claims.optString("sub");
        return sub.isEmpty() ? null : provider + "|" + sub;
    }
}
