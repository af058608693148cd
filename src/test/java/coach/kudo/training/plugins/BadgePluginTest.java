/*
 * Drives BadgePlugin through WebLayer against a faked launcher. With a home activity that also
 * answers the badge-count broadcast, set and clear calls reach it as broadcasts whose badge_count
 * extra the test reads back; with no such launcher, both calls reject. ShortcutBadger's cached
 * launcher is reset before each test.
 */
package coach.kudo.training.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import coach.kudo.training.WebLayer;

import java.lang.reflect.Field;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class BadgePluginTest {

  private static final String BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

  /** ShortcutBadger keeps its first look at the launcher for the whole process. */
  @Before
  public void forgetTheLauncher() throws Exception {
    // Both statics are set to null so the next ShortcutBadger call looks at the launcher again;
    // without this, the second test would inherit whatever the first one found.
    for (String name : new String[] {"sIsBadgeCounterSupported", "sShortcutBadger"}) {
      Field field = ShortcutBadger.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, null);
    }
  }

  @Test
  public void setsAndClearsTheBadgeOnALauncherThatShowsBadges() throws Exception {
    ResolveInfo launcher = new ResolveInfo();
    launcher.activityInfo = new ActivityInfo();
    launcher.activityInfo.packageName = "com.example.launcher";
    launcher.activityInfo.name = "com.example.launcher.Home";
    ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    // The same activity is registered both as the home screen and as a receiver of the badge
    // broadcast, before start, so the launcher is in place when the plugin first asks.
    packageManager.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
    packageManager.addResolveInfoForIntent(new Intent(BADGE_COUNT_UPDATE), launcher);
    WebLayer web = WebLayer.start();

    assertTrue(web.reply(web.call("BadgePlugin", "setBadgeCount", "{count: 5}")).getBoolean("success"));
    assertEquals(5, lastBadgeCount());
    web.call("BadgePlugin", "setBadgeCount", "{count: 7}");
    assertTrue(web.reply(web.call("BadgePlugin", "clearBadgeCount", "{}")).getBoolean("success"));
    assertEquals(0, lastBadgeCount());
    // A call without count sets the badge to 0 rather than leaving 7 in place.
    web.call("BadgePlugin", "setBadgeCount", "{count: 7}");
    web.call("BadgePlugin", "setBadgeCount", "{}");
    assertEquals(0, lastBadgeCount());
  }

  @Test
  public void rejectsOnALauncherWithoutBadges() throws Exception {
    WebLayer web = WebLayer.start();

    for (String method : new String[] {"setBadgeCount", "clearBadgeCount"}) {
      assertEquals("Device does not support badge count",
          web.reply(web.call("BadgePlugin", method, "{count: 5}")).getJSObject("error").getString("message"));
    }
  }

  /**
   * Reads the badge_count extra of the newest broadcast, failing if that broadcast is not a badge
   * update; -1 means the extra is missing.
   */
  private static int lastBadgeCount() {
    List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    Intent last = broadcasts.get(broadcasts.size() - 1);
    assertEquals(BADGE_COUNT_UPDATE, last.getAction());
    return last.getIntExtra("badge_count", -1);
  }
}
