/*
 * Bridges Firebase Authentication to the web layer: email and password sign-in and sign-up, Google
 * sign-in, sign-out, ID tokens, password reset and the current user. load must run first, since it
 * sets the FirebaseAuth instance and the Google sign-in client that the methods use, and registers
 * a listener that emits authStateChanged whenever the sign-in state changes. Google sign-in goes
 * through a separate activity whose result comes back in handleOnActivityResult under request code
 * 2005. The Firebase sign-in tasks end in handleAuthTask, which resolves with the email, name and
 * photoURL shape from buildUserJson.
 */
package coach.kudo.training.plugins;

import android.content.Intent;
import android.util.Log;

import coach.kudo.training.R;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

/**
 * Listing RC_SIGN_IN in requestCodes lets the bridge route that activity result back to this
 * plugin.
 */
@NativePlugin(requestCodes = FirebaseAuthPlugin.RC_SIGN_IN)
public class FirebaseAuthPlugin extends Plugin {

  private static final String TAG = "FirebaseAuthPlugin";

  public static final int RC_SIGN_IN = 2005;

  private FirebaseAuth firebaseAuth;
  private GoogleSignInClient googleSignInClient;

  public void load() {
    super.load();
    firebaseAuth = FirebaseAuth.getInstance();
    // The listener only reports whether a user is signed in, as authorised true or false; no user
    // details are sent.
    firebaseAuth.addAuthStateListener(auth -> {
      FirebaseUser user = auth.getCurrentUser();
      JSObject resp = new JSObject();
      resp.put("authorised", user != null);
      notifyListeners("authStateChanged", resp);
    });

    // The ID token request uses the web client id from the app resources; the token it yields is
    // what Firebase needs to build a Google credential in handleOnActivityResult.
    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestIdToken(getContext().getString(R.string.default_web_client_id))
        .requestEmail().build();

    googleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
  }

  @PluginMethod
  public void getAuthedUser(PluginCall call) {
    FirebaseUser currentUser = firebaseAuth.getCurrentUser();

    if (currentUser != null) {
      call.success(buildUserJson(currentUser));
    } else {
      call.reject("User not signed in");
    }
  }

  @PluginMethod
  public void getIdToken(PluginCall call) {
    FirebaseUser currentUser = firebaseAuth.getCurrentUser();

    if (currentUser != null) {
      // forceRefresh true fetches a new token from the server instead of the cached one; left out,
      // it is false. The listener is bound to the activity.
      currentUser.getIdToken(call.getBoolean("forceRefresh", false)).addOnCompleteListener(getActivity(),
          task -> {
            if (task.isSuccessful()) {
              JSObject resp = new JSObject();
              // Only the token string is sent, not its expiry or claims.
              resp.put("token", task.getResult().getToken());

              call.success(resp);
            } else {
              call.reject(task.getException().getMessage());
            }
          });
    } else {
      call.reject("User not signed in");
    }
  }

  @PluginMethod
  public void signInWithGoogle(PluginCall call) {
    // The call is saved because it is answered later, from handleOnActivityResult, not in this
    // method.
    saveCall(call);

    startActivityForResult(call, googleSignInClient.getSignInIntent(), RC_SIGN_IN);
  }

  @Override
  protected void handleOnActivityResult(int requestCode, int resultCode, Intent intent) {
    super.handleOnActivityResult(requestCode, resultCode, intent);
    // Without a saved call there is nothing to answer, so the result is ignored.
    PluginCall savedCall = getSavedCall();
    if (savedCall == null) {
      return;
    }
    if (requestCode == RC_SIGN_IN) {
      Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
      if (task.isSuccessful()) {
        try {
          GoogleSignInAccount account = task.getResult(ApiException.class);
          if (account != null) {
            Log.d(TAG, "Google Sign In success");
            // The Google ID token becomes a Firebase credential; the second argument, an access
            // token, is not needed here.
            AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
            handleAuthTask(firebaseAuth.signInWithCredential(credential), savedCall);
          }
        } catch (ApiException e) {
          Log.w(TAG, "Google sign in failed", e);
        }
      } else {
        savedCall.reject(task.getException().getMessage());
      }
    }
  }

  @PluginMethod
  public void signInWithEmailAndPassword(PluginCall call) {
    handleAuthTask(
        firebaseAuth.signInWithEmailAndPassword(call.getString("email"), call.getString("password")),
        call
    );
  }

  @PluginMethod
  public void createUserWithEmailAndPassword(PluginCall call) {
    handleAuthTask(
        firebaseAuth.createUserWithEmailAndPassword(call.getString("email"), call.getString("password")),
        call
    );
  }

  @PluginMethod
  public void signOut(PluginCall call) {
    firebaseAuth.signOut();
    // Firebase and the Google client are both signed out; the Google sign-out task is not awaited
    // before success is sent.
    googleSignInClient.signOut();
    call.success();
  }

  @PluginMethod
  public void sendPasswordResetEmail(PluginCall call) {
    firebaseAuth.sendPasswordResetEmail(call.getString("email"))
        .addOnCompleteListener(getActivity(), task -> {
          if (task.isSuccessful()) {
            call.success();
          } else {
            Log.w(TAG, "sendPasswordResetEmail failed", task.getException());
            call.reject(task.getException().getMessage());
          }
        });
  }

  private void handleAuthTask(Task<AuthResult> task, PluginCall call) {
    // Listeners are bound to the activity, so they are removed when it stops.
    task.addOnCompleteListener(getActivity(), result -> {
      if (result.isSuccessful()) {
        FirebaseUser user = firebaseAuth.getCurrentUser();
        Log.d(TAG, "auth:success: " + call.getMethodName());
        call.success(buildUserJson(user));
      } else {
        Log.w(TAG, "auth failed: " + call.getMethodName(), result.getException());
        // A FirebaseAuthException also carries an error code, which goes out as the rejection code
        // so the web layer can tell cases apart; other exceptions send only their message.
        if (result.getException() instanceof FirebaseAuthException) {
          FirebaseAuthException firebaseAuthException = (FirebaseAuthException) result.getException();
          call.reject(firebaseAuthException.getLocalizedMessage(), firebaseAuthException.getErrorCode());
        } else {
          call.reject(result.getException().getLocalizedMessage());
        }
      }
    }).addOnFailureListener(getActivity(), e -> call.reject(e.getMessage()));
  }

  /**
   * Builds the user shape shared by getAuthedUser and the sign-in methods: email, display name and
   * photo URL, any of which may be null.
   */
  private JSObject buildUserJson(FirebaseUser user) {
    JSObject resp = new JSObject();
    resp.put("email", user.getEmail());
    resp.put("name", user.getDisplayName());
    resp.put("photoURL", user.getPhotoUrl());
    return resp;
  }
}
