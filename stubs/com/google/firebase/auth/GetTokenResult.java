// Stand-in for Firebase Auth's token result (com.google.firebase.auth.GetTokenResult): one issued Firebase
// ID token.
package com.google.firebase.auth;

import androidx.annotation.Nullable;

public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    @Nullable
    public String getToken() {
        return token;
    }
}
