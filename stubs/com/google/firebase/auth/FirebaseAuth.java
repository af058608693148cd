/*
 * Stand-in for Firebase Authentication, a sign-in service that no package registry here serves.
 * Accounts live in this process's memory and no server is asked; failures carry Firebase's error
 * codes. Only the members that the app calls are here.
 */
package com.google.firebase.auth;

import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class FirebaseAuth {

  public interface AuthStateListener {
    void onAuthStateChanged(FirebaseAuth auth);
  }

  private static final FirebaseAuth INSTANCE = new FirebaseAuth();

  private final Map<String, FirebaseUser> usersByEmail = new ConcurrentHashMap<>();
  private final Map<String, String> passwordsByEmail = new ConcurrentHashMap<>();
  private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
  private volatile FirebaseUser currentUser;

  /**
   * One static instance, with nothing to set up first, whereas Firebase's getInstance throws
   * IllegalStateException when no default FirebaseApp is initialised.
   */
  public static FirebaseAuth getInstance() {
    return INSTANCE;
  }

  public FirebaseUser getCurrentUser() {
    return currentUser;
  }

  /** The listener is called at once, then on every sign-in and sign-out. */
  public void addAuthStateListener(AuthStateListener listener) {
    listeners.add(listener);
    listener.onAuthStateChanged(this);
  }

  /**
   * Each outcome comes back as a task that is already complete, whereas Firebase's tasks complete
   * only after the server answers.
   */
  public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
    if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
      return failure("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
    }
    if (usersByEmail.containsKey(email)) {
      return failure("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
    }
    if (password == null || password.length() < 6) {
      return failure("ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more.");
    }
    passwordsByEmail.put(email, password);
    return signIn(addUser(email));
  }

  public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
    String saved = email == null ? null : passwordsByEmail.get(email);
    if (saved == null) {
      return failure("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
    }
    if (!saved.equals(password)) {
      return failure("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.");
    }
    return signIn(usersByEmail.get(email));
  }

  /** Signs in, or up, the account that the Google ID token's claims name. */
  public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
    JSONObject claims;
    try {
      // The account is read from the token's own middle part, whereas Firebase sends the
      // credential to its server and answers from there.
      String payload = credential.idToken.split("\\.")[1];
      claims = new JSONObject(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8));
    } catch (Exception e) {
      return failure("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed.");
    }
    String email = claims.optString("email");
    FirebaseUser user = usersByEmail.containsKey(email) ? usersByEmail.get(email) : addUser(email);
    user.displayName = claims.optString("name", null);
    user.photoUrl = claims.optString("picture", null);
    return signIn(user);
  }

  public void signOut() {
    currentUser = null;
    notifyAuthState();
  }

  public Task<Void> sendPasswordResetEmail(String email) {
    if (email == null || !usersByEmail.containsKey(email)) {
      return failure("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
    }
    // No mail server is reached from here: the reset is accepted for a known account.
    return Tasks.forResult(null);
  }

  private FirebaseUser addUser(String email) {
    FirebaseUser user = new FirebaseUser(email);
    usersByEmail.put(email, user);
    return user;
  }

  private Task<AuthResult> signIn(FirebaseUser user) {
    currentUser = user;
    notifyAuthState();
    return Tasks.forResult(new AuthResult() { });
  }

  private void notifyAuthState() {
    listeners.forEach(listener -> listener.onAuthStateChanged(this));
  }

  private static <T> Task<T> failure(String errorCode, String message) {
    return Tasks.forException(new FirebaseAuthException(errorCode, message));
  }
}
