/*
 * Parses the plugin's JSON service configuration into ServicePref objects keyed by service id.
 * Each holds whether the service is required, plus its characteristics and their init commands.
 * buildServicePrefs walks the top-level array and hands each entry to the JSON constructor, which
 * reads the nested "characteristics" and "onInit" arrays.
 */
package coach.kudo.training.plugins.ble;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ServicePref {
    private static final String TAG = "ServicePref";

    // Service UUID
    String id;

    /**
     * Decides whether the service is matched by the required or by the optional GATT service
     * check.
     */
    boolean required;

    List<CharacteristicPref> characteristicPrefs;

    static class CharacteristicPref {
        //CharacteristicUuid
        String id;
        /**
         * Commands to run for this characteristic once the device is connected; only WRITE
         * commands use valueHex.
         */
        List<InitCommand> initCommands;
    }

    static class InitCommand {
        enum OnInit {
            NOTIFICATION, INDICATION, READ, WRITE
        }

        OnInit onInit;
        /**
         * Hex payload for WRITE commands; stays null when the JSON entry has no "valueHex".
         */
        String valueHex;
    }

    /**
     * Any error, even in a single entry, discards the whole config: it is logged and an empty map
     * is returned. Entries with a duplicate id keep only the last one.
     */
    static Map<String, ServicePref> buildServicePrefs(JSONArray servicePrefsJson) {
        try {
            Map<String, ServicePref> ret = new HashMap<>();
            for (int i = 0; i < servicePrefsJson.length(); i++) {
                JSONObject servicePrefJson = servicePrefsJson.getJSONObject(i);
                ServicePref servicePref = new ServicePref(servicePrefJson);
                ret.put(servicePref.id, servicePref);
            }
            return ret;
        } catch (Exception ex) {
            Log.e(TAG, "Problem reading service prefs", ex);
            return new HashMap<>();
        }
    }

    ServicePref() {
    }

    ServicePref(JSONObject servicePrefJson) throws JSONException {
        this.id = servicePrefJson.getString("id");
        this.required = servicePrefJson.getBoolean("required");
        this.characteristicPrefs = new ArrayList<>();
        JSONArray characteristicPrefsJson = servicePrefJson.getJSONArray("characteristics");
        for (int j = 0; j < characteristicPrefsJson.length(); j++) {
            JSONObject characteristicPrefJson = characteristicPrefsJson.getJSONObject(j);
            CharacteristicPref characteristicPref = new ServicePref.CharacteristicPref();
            characteristicPref.id = characteristicPrefJson.getString("id");
            JSONArray onInitsJson = characteristicPrefJson.getJSONArray("onInit");
            characteristicPref.initCommands = new ArrayList<>();
            for (int z = 0; z < onInitsJson.length(); z++) {
                JSONObject onInitJson = onInitsJson.getJSONObject(z);
                ServicePref.InitCommand initCommand = new ServicePref.InitCommand();
                // Command names are case-insensitive, so "notification" becomes NOTIFICATION. An
                // unknown name makes valueOf throw IllegalArgumentException, and buildServicePrefs
                // catches it.
                initCommand.onInit = ServicePref.InitCommand.OnInit.valueOf(onInitJson.getString("command").toUpperCase(Locale.ROOT));
                if (onInitJson.has("valueHex")) {
                    initCommand.valueHex = onInitJson.getString("valueHex");
                }
                characteristicPref.initCommands.add(initCommand);
            }
            this.characteristicPrefs.add(characteristicPref);

        }
    }
}
