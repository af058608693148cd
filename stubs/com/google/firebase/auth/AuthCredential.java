/* Part of the in-memory stand-in for Firebase Authentication (see FirebaseAuth). */
package com.google.firebase.auth;

public class AuthCredential {

  final String idToken;

  AuthCredential(String idToken) {
    this.idToken = idToken;
  }
}
