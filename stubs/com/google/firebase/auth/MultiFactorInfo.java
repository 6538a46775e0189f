// Stand-in for Firebase Auth's enrolled second factor (com.google.firebase.auth.MultiFactorInfo); only the
// type is used, as the element of MultiFactor.getEnrolledFactors().
package com.google.firebase.auth;

public abstract class MultiFactorInfo {
}
