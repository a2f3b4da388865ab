// Stand-in for Firebase Authentication's AuthResult (sign-in service, not served): what a
// successful sign-in or link task gives; the project reads nothing from it.
package com.google.firebase.auth;

public interface AuthResult {
}
