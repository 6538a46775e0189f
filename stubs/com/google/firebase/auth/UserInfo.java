// Stand-in for Firebase Auth's per-provider user data (com.google.firebase.auth.UserInfo): which provider
// an entry of FirebaseUser.getProviderData() belongs to.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

public interface UserInfo {
    @NonNull
    String getProviderId();
}
