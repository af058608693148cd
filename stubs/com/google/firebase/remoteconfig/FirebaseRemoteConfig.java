/*
 * Stand-in for Firebase Remote Config, whose SDK and server no package registry here serves. Its
 * "server" is a config template on this machine: a flat JSON object of key to value, in the file
 * that the system property firebase.remoteconfig.template names. Only the members that the app
 * calls are here.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class FirebaseRemoteConfig {

  public static final String TEMPLATE_PROPERTY = "firebase.remoteconfig.template";

  private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
  private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

  private volatile Map<String, String> activeValues = Collections.emptyMap();
  private Map<String, String> fetchedValues;
  private long fetchedAtMillis;
  private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

  public static FirebaseRemoteConfig getInstance() {
    return INSTANCE;
  }

  public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
    this.settings = settings;
    return Tasks.forResult(null);
  }

  /**
   * Reads the template unless the last read is younger than the minimum fetch interval, then makes
   * its values the active ones. The result is whether the active values changed.
   */
  public synchronized Task<Boolean> fetchAndActivate() {
    long now = System.currentTimeMillis();
    if (fetchedValues == null || now - fetchedAtMillis >= settings.getMinimumFetchIntervalInSeconds() * 1000) {
      try {
        JSONObject template = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty(TEMPLATE_PROPERTY))), StandardCharsets.UTF_8));
        Map<String, String> values = new HashMap<>();
        for (Iterator<String> keys = template.keys(); keys.hasNext(); ) {
          String key = keys.next();
          values.put(key, template.getString(key));
        }
        fetchedValues = values;
        fetchedAtMillis = now;
      } catch (Exception e) {
        return Tasks.forException(e);
      }
    }
    boolean changed = !fetchedValues.equals(activeValues);
    activeValues = fetchedValues;
    return Tasks.forResult(changed);
  }

  /** An unknown key gives the empty string, as Firebase's default. */
  public String getString(String key) {
    return activeValues.getOrDefault(key, "");
  }

  /** An unknown key, or a value that does not read as true, gives false. */
  public boolean getBoolean(String key) {
    return TRUE.matcher(getString(key)).matches();
  }

  public Set<String> getKeysByPrefix(String prefix) {
    return activeValues.keySet().stream().filter(key -> key.startsWith(prefix))
        .collect(Collectors.toCollection(TreeSet::new));
  }
}
