// Stand-in for Firebase Auth's second-factor list of a user (com.google.firebase.auth.MultiFactor): nothing
// here enrols a factor, so the list stays empty.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class MultiFactor {
    private final List<MultiFactorInfo> enrolledFactors = new ArrayList<>();

    MultiFactor() {}

    @NonNull
    public List<MultiFactorInfo> getEnrolledFactors() {
        return new ArrayList<>(enrolledFactors);
    }
}
