/*
 * Checks the BLE device rules that need no device: building service preferences from JSON,
 * filtering advertised service ids by those preferences, and hex encoding and decoding.
 */
package coach.kudo.training.plugins.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import coach.kudo.training.plugins.ble.hex.DecoderException;
import coach.kudo.training.plugins.ble.hex.HexUtils;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {

  @Test
  public void servicePrefsAreReadWholeOrNotAtAll() throws Exception {
    Map<String, ServicePref> prefs = ServicePref.buildServicePrefs(new JSONArray("[{id: 'a', required: true, characteristics: "
        + "[{id: 'c', onInit: [{command: 'Notification'}, {command: 'write', valueHex: '01'}]}]}, {id: 'b', required: false, characteristics: []}]"));
    assertTrue(prefs.get("a").required);
    assertFalse(prefs.get("b").required);
    ServicePref.CharacteristicPref characteristic = prefs.get("a").characteristicPrefs.get(0);
    assertEquals("c", characteristic.id);
    assertEquals(ServicePref.InitCommand.OnInit.NOTIFICATION, characteristic.initCommands.get(0).onInit);
    // Notification has no valueHex and reads as null, while write keeps its 01.
    assertNull(characteristic.initCommands.get(0).valueHex);
    assertEquals("01", characteristic.initCommands.get(1).valueHex);

    // One unknown command, erase, in one characteristic empties the whole result, even though
    // service a is well formed.
    assertTrue(ServicePref.buildServicePrefs(new JSONArray("[{id: 'a', required: true, characteristics: []},"
        + " {id: 'b', required: true, characteristics: [{id: 'c', onInit: [{command: 'erase'}]}]}]")).isEmpty());
    // A service without required also gives an empty map rather than a default.
    assertTrue(ServicePref.buildServicePrefs(new JSONArray("[{id: 'a', characteristics: []}]")).isEmpty());
  }

  @Test
  public void onlyAdvertisedServicesMarkedRequiredPass() throws Exception {
    Map<String, ServicePref> prefs = ServicePref.buildServicePrefs(new JSONArray(
        "[{id: 'a', required: true, characteristics: []}, {id: 'b', required: false, characteristics: []}]"));
    // From b, a and x only a survives: b is advertised but not required, and x has no preference.
    assertEquals(Arrays.asList("a"), DevicesPlugin.filterAdvertisedUuids(Arrays.asList("b", "a", "x"), prefs));
  }

  @Test
  public void hexEncodesLowercaseAndDecodesOnlyWholeHexPairs() throws Exception {
    // Bytes are taken unsigned: -1 is ff and -128 is 80, written lowercase with two digits each.
    assertEquals("00ff7f80", HexUtils.encodeHexString(new byte[] {0, -1, 127, -128}));
    // Decoding accepts uppercase, so 1fAB gives 0x1f and 0xab.
    assertArrayEquals(new byte[] {0x1f, (byte) 0xab}, HexUtils.decodeHex("1fAB"));
    assertEquals("Odd number of characters.", assertThrows(DecoderException.class, () -> HexUtils.decodeHex("abc")).getMessage());
    // The index counts characters: g is the fourth character of 00ag, index 3.
    assertEquals("Illegal hexadecimal character g at index 3",
        assertThrows(DecoderException.class, () -> HexUtils.decodeHex("00ag")).getMessage());
  }
}
