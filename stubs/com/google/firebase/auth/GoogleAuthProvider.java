/* Part of the in-memory stand-in for Firebase Authentication (see FirebaseAuth). */
package com.google.firebase.auth;

public class GoogleAuthProvider {

  /** The access token is not used: the account is read from the Google ID token. */
  public static AuthCredential getCredential(String idToken, String accessToken) {
    return new AuthCredential(idToken);
  }
}
