// Stand-in for Firebase Auth's OAuth credential (com.google.firebase.auth.OAuthCredential): what the Apple
// web flow of the FirebaseAuth stand-in returns, with its ID and access tokens.
package com.google.firebase.auth;

public class OAuthCredential extends AuthCredential {
    OAuthCredential(String provider, String idToken, String accessToken) {
        super(provider, idToken, accessToken);
    }

    public String getIdToken() {
        return idToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
