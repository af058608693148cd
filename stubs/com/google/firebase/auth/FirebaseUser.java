/*
 * Part of the in-memory stand-in for Firebase Authentication (see FirebaseAuth): a signed-up
 * account, which makes its own ID tokens.
 */
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONObject;

public class FirebaseUser {

  private final String uid = UUID.randomUUID().toString();
  private final String email;
  String displayName;
  String photoUrl;
  private String idToken;

  FirebaseUser(String email) {
    this.email = email;
  }

  public String getEmail() {
    return email;
  }

  public String getDisplayName() {
    return displayName;
  }

  public Uri getPhotoUrl() {
    return photoUrl == null ? null : Uri.parse(photoUrl);
  }

  /** The cached token, or a new one when there is none or forceRefresh is true. */
  public synchronized Task<GetTokenResult> getIdToken(boolean forceRefresh) {
    if (idToken == null || forceRefresh) {
      JSONObject claims = new JSONObject();
      try {
        claims.put("sub", uid).put("email", email)
            .put("iat", System.currentTimeMillis() / 1000).put("jti", UUID.randomUUID().toString());
      } catch (Exception e) {
        return Tasks.forException(e);
      }
      Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
      idToken = encoder.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
          + "." + encoder.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }
    return Tasks.forResult(new GetTokenResult(idToken));
  }
}
