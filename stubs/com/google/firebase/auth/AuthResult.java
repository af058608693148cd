/* Part of the in-memory stand-in for Firebase Authentication (see FirebaseAuth). */
package com.google.firebase.auth;

public interface AuthResult {
}
