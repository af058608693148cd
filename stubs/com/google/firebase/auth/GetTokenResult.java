/* Part of the in-memory stand-in for Firebase Authentication (see FirebaseAuth). */
package com.google.firebase.auth;

public class GetTokenResult {

  private final String token;

  GetTokenResult(String token) {
    this.token = token;
  }

  public String getToken() {
    return token;
  }
}
