// Stand-in for Firebase Auth's OAuth provider (com.google.firebase.auth.OAuthProvider and its Builder): the
// provider id, scopes and custom parameters of a provider web flow (here Apple's).
package com.google.firebase.auth;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OAuthProvider {
    private final String providerId;
    final List<String> scopes;
    final Map<String, String> customParameters;

    private OAuthProvider(Builder builder) {
        providerId = builder.providerId;
        scopes = new ArrayList<>(builder.scopes);
        // Kept but unused: webSignIn in FirebaseAuth reads only an "email" scope, whereas Firebase
        // passes custom parameters to the provider's sign-in page.
        customParameters = new HashMap<>(builder.customParameters);
    }

    @NonNull
    public static Builder newBuilder(@NonNull String providerId) {
        return new Builder(providerId);
    }

    @NonNull
    public String getProviderId() {
        return providerId;
    }

    public static class Builder {
        private final String providerId;
        private final List<String> scopes = new ArrayList<>();
        private final Map<String, String> customParameters = new HashMap<>();

        private Builder(String providerId) {
            this.providerId = providerId;
        }

        @NonNull
        public Builder setScopes(@NonNull List<String> scopes) {
            this.scopes.clear();
            this.scopes.addAll(scopes);
            return this;
        }

        @NonNull
        public Builder addCustomParameter(@NonNull String name, @NonNull String value) {
            customParameters.put(name, value);
            return this;
        }

        @NonNull
        public OAuthProvider build() {
            return new OAuthProvider(this);
        }
    }
}
