/*
 * Exercises FirebaseAuthPlugin through WebLayer: email sign-up, sign-in and sign-out, ID tokens,
 * Firebase error codes, and Google sign-in answered through the activity result. Each test starts
 * signed out and listens for authStateChanged, and lastAuthState reads the authorised flag of the
 * newest event under that listener's callback id. The data and error helpers make one call each
 * and unwrap its first reply.
 */
package coach.kudo.training.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import coach.kudo.training.WebLayer;

import com.getcapacitor.JSObject;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FirebaseAuthPluginTest {

  private WebLayer web;
  private String authStates;

  @Before
  public void start() throws Exception {
    web = WebLayer.start();
    // Signing out first means every test starts with no user, whatever a previous one left; the
    // listener added next gets every later state change under one callback id.
    web.call("FirebaseAuthPlugin", "signOut", "{}");
    authStates = web.call("FirebaseAuthPlugin", "addListener", "{eventName: 'authStateChanged'}");
  }

  @Test
  public void signsUpOutAndInWithEmailAndPassword() throws Exception {
    assertEquals("ann@example.com",
        data("createUserWithEmailAndPassword", "{email: 'ann@example.com', password: 'secret1'}").getString("email"));
    assertTrue(lastAuthState());
    // Without forceRefresh, or with it false, the same token comes back; forceRefresh true must
    // give a new one.
    String token = data("getIdToken", "{forceRefresh: false}").getString("token");
    assertEquals(token, data("getIdToken", "{}").getString("token"));
    assertNotEquals(token, data("getIdToken", "{forceRefresh: true}").getString("token"));

    data("signOut", "{}");
    assertFalse(lastAuthState());
    assertEquals("User not signed in", error("getAuthedUser", "{}").getString("message"));
    assertEquals("User not signed in", error("getIdToken", "{forceRefresh: true}").getString("message"));

    data("signInWithEmailAndPassword", "{email: 'ann@example.com', password: 'secret1'}");
    assertTrue(lastAuthState());
    assertEquals("ann@example.com", data("getAuthedUser", "{}").getString("email"));
    data("sendPasswordResetEmail", "{email: 'ann@example.com'}");
  }

  @Test
  public void failuresRejectWithFirebaseErrorCodes() throws Exception {
    data("createUserWithEmailAndPassword", "{email: 'cy@example.com', password: 'secret1'}");
    // Signing up twice with one email fails, and so does signing in with the second, unsaved
    // password.
    assertEquals("ERROR_EMAIL_ALREADY_IN_USE",
        error("createUserWithEmailAndPassword", "{email: 'cy@example.com', password: 'secret2'}").getString("code"));
    assertEquals("ERROR_WRONG_PASSWORD",
        error("signInWithEmailAndPassword", "{email: 'cy@example.com', password: 'secret2'}").getString("code"));
    // Only a non-empty message is checked for an unknown address.
    assertFalse(error("sendPasswordResetEmail", "{email: 'nobody@example.com'}").getString("message").isEmpty());
  }

  @Test
  public void signsInWithGoogle() throws Exception {
    String call = web.call("FirebaseAuthPlugin", "signInWithGoogle", "{}");
    // The plugin opens Google's sign-in screen for a result; its request code is what ties the
    // answer back to this call.
    ShadowActivity.IntentForResult signIn = shadowOf(web.activity).getNextStartedActivityForResult();
    assertEquals(FirebaseAuthPlugin.RC_SIGN_IN, signIn.requestCode);

    // Google's sign-in screen answers with the account and its ID token.
    String claims = new JSObject().put("email", "bob@example.com").put("name", "Bob")
        .put("picture", "https://example.com/bob.png").toString();
    // The ID token has three dot-separated parts, with the claims JSON Base64url-encoded without
    // padding in the middle; the name and picture asserted below are not in the account JSON, only
    // in these claims.
    String idToken = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
    // Long.MAX_VALUE / 1000 gives an expiration time far in the future.
    GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSObject().put("tokenId", idToken)
        .put("email", "bob@example.com").put("expirationTime", Long.MAX_VALUE / 1000)
        .put("obfuscatedIdentifier", "bob").put("grantedScopes", new JSONArray()).toString());
    shadowOf(web.activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
    // idle lets the plugin handle the activity result, which resolves the pending call and sends a
    // new auth state.
    web.idle();

    JSObject user = web.reply(call).getJSObject("data");
    assertEquals("bob@example.com", user.getString("email"));
    assertEquals("Bob", user.getString("name"));
    assertEquals("https://example.com/bob.png", user.getString("photoURL"));
    assertTrue(lastAuthState());
  }

  /**
   * Calls one method, fails with the whole reply as the message unless it succeeded, and returns
   * its data, or an empty object when the call resolved with none.
   */
  private JSObject data(String method, String options) throws Exception {
    JSObject reply = web.reply(web.call("FirebaseAuthPlugin", method, options));
    assertTrue(reply.toString(), reply.getBoolean("success"));
    return reply.has("data") ? reply.getJSObject("data") : new JSObject();
  }

  private JSObject error(String method, String options) throws Exception {
    return web.reply(web.call("FirebaseAuthPlugin", method, options)).getJSObject("error");
  }

  private boolean lastAuthState() throws Exception {
    List<JSObject> states = web.replies(authStates);
    return states.get(states.size() - 1).getJSObject("data").getBoolean("authorised");
  }
}
