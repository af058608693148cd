/*
 * Exercises the Bluetooth LE plugin end to end under Robolectric, calling its methods by name
 * through WebLayer with relaxed-JSON argument strings and reading back the replies each callback
 * id collects. Robolectric shadows stand in for the adapter, the LE scanner, remote devices and
 * their GATT connections. Tests push scan results or connection changes into the shadows'
 * callbacks, then call web.idle() before reading replies. start() runs before every test and
 * registers the 'devices' listener that several tests inspect. Most tests call allowScanning()
 * before initialise, since without the permission and an enabled adapter no scan starts.
 */
package coach.kudo.training.plugins.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import coach.kudo.training.WebLayer;

import com.getcapacitor.JSObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DevicesPluginTest {

  /**
   * Each UUID string is the 128-bit form of a 16-bit id on the Bluetooth base UUID;
   * advertise(BIKE, "Bike", 0x1826) must come out as exactly FITNESS_MACHINE for the discovery
   * assertion to match.
   */
  private static final String FITNESS_MACHINE = "00001826-0000-1000-8000-00805f9b34fb";
  private static final String BIKE_DATA = "00002ad2-0000-1000-8000-00805f9b34fb";
  private static final String FEATURE = "00002acc-0000-1000-8000-00805f9b34fb";
  private static final String CONTROL_POINT = "00002ad9-0000-1000-8000-00805f9b34fb";
  private static final String HEART_RATE = "0000180d-0000-1000-8000-00805f9b34fb";
  /**
   * Client configuration descriptor that characteristic() adds to every characteristic, so
   * enabling notification or indication has a descriptor to write; its value is asserted after
   * connect.
   */
  private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  /**
   * Only the fitness machine service is required. Its onInit lists drive the connect test: notify
   * on bike data, read feature (which becomes the first data event), then indicate and write 00 on
   * the control point.
   */
  private static final String PREFS = "[{id: '" + FITNESS_MACHINE + "', required: true, characteristics: ["
      + "{id: '" + BIKE_DATA + "', onInit: [{command: 'notification'}]},"
      + "{id: '" + FEATURE + "', onInit: [{command: 'read'}]},"
      + "{id: '" + CONTROL_POINT + "', onInit: [{command: 'indication'}, {command: 'write', valueHex: '00'}]}]},"
      + "{id: '" + HEART_RATE + "', required: false, characteristics: []}]";
  private static final String BIKE = "C0:FF:EE:00:00:01";

  private BluetoothAdapter adapter;
  private WebLayer web;
  private String devices;

  @Before
  public void start() throws Exception {
    adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    web = WebLayer.start();
    // Callback id of the 'devices' listener; events(devices) returns every event sent on it since
    // start.
    devices = web.call("DevicesPlugin", "addListener", "{eventName: 'devices'}");
  }

  @Test
  public void discoveryReportsDevicesThatAdvertiseARequiredService() throws Exception {
    allowScanning();
    web.call("DevicesPlugin", "initialise", "{servicePrefs: " + PREFS + ", preferredDeviceList: []}");
    assertTrue(isScanning());

    // Only Bike is expected: Strap advertises only the heart rate service, which PREFS marks as
    // not required.
    advertise(BIKE, "Bike", 0x1826);
    advertise("C0:FF:EE:00:00:02", "Strap", 0x180d);
    // rssi -60 is the value advertise() puts in the ScanResult.
    assertEquals("[{\"name\":\"Bike\",\"id\":\"" + BIKE + "\",\"rssi\":-60,\"connectionState\":\"disconnected\","
        + "\"internal\":{\"advertisedServiceUuids\":[\"" + FITNESS_MACHINE + "\"]}}]", events(devices).toString());
    // The app goes to the background and comes back: each result is still handled once.
    web.controller.pause().stop().restart().resume();
    advertise(BIKE, "Bike", 0x1826);
    // One more advertisement after the lifecycle round adds exactly one event, giving two in all;
    // a result handled twice would give three.
    assertEquals(2, events(devices).size());

    // Mode off stops the scan, while discovery and preferred both leave a scan running.
    web.call("DevicesPlugin", "scan", "{mode: 'off'}");
    assertFalse(isScanning());
    web.call("DevicesPlugin", "scan", "{mode: 'discovery'}");
    assertTrue(isScanning());
    web.call("DevicesPlugin", "scan", "{mode: 'preferred'}");
    assertTrue(isScanning());
  }

  @Test
  public void aScanThatIsAlreadyStartedIsNotStartedAgain() throws Exception {
    allowScanning();
    web.call("DevicesPlugin", "initialise", "{servicePrefs: " + PREFS + "}");
    // Every registered callback is told the scan is already running.
    for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
      callback.onScanFailed(ScanCallback.SCAN_FAILED_ALREADY_STARTED);
    }
    // Real-time wait before counting; the count must still be exactly one active scan, neither
    // dropped nor doubled.
    Thread.sleep(700);
    assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
  }

  @Test
  public void scanAsksForLocationPermissionThenBluetoothAndEachAnswerStartsTheScan() throws Exception {
    AlertDialog shownBefore = ShadowAlertDialog.getLatestAlertDialog();
    web.call("DevicesPlugin", "initialise", "{servicePrefs: " + PREFS + "}");
    // With neither permission nor an enabled adapter, initialise alone shows no new dialog and
    // asks for nothing.
    assertSame(shownBefore, ShadowAlertDialog.getLatestAlertDialog());
    assertNull(shadowOf(web.activity).getNextStartedActivityForResult());

    web.call("DevicesPlugin", "scan", "{mode: 'discovery'}");
    // Only an explicit scan shows the explanation dialog; accepting it leads to the permission
    // request checked next.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    web.idle();
    ShadowActivity.PermissionsRequest request = shadowOf(web.activity).getLastRequestedPermission();
    assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
    // Grant the permission before delivering the result, so that a later permission check agrees
    // with the granted result.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    web.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});

    // With location granted, the next step is the request to enable Bluetooth.
    ShadowActivity.IntentForResult enable = shadowOf(web.activity).getNextStartedActivityForResult();
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
    // The adapter is switched on before the OK result arrives, so that handling the result can
    // start the scan.
    shadowOf(adapter).setEnabled(true);
    shadowOf(web.activity).receiveResult(enable.intent, Activity.RESULT_OK, null);
    web.idle();
    assertTrue(isScanning());
  }

  @Test
  public void connectRunsTheInitCommandsThenPassesDataOnUntilDisconnect() throws Exception {
    allowScanning();
    web.call("DevicesPlugin", "initialise", "{servicePrefs: " + PREFS + "}");
    String data = web.call("DevicesPlugin", "addListener", "{eventName: '" + BIKE + "'}");
    String errors = web.call("DevicesPlugin", "addListener", "{eventName: 'errors'}");

    String connect = web.call("DevicesPlugin", "connect", "{deviceId: '" + BIKE + "'}");
    BluetoothGattService service = new BluetoothGattService(UUID.fromString(FITNESS_MACHINE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic bikeData = characteristic(service, BIKE_DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    // Feature value 0x0b 0xa0 is what the onInit read returns, and it comes back as hex "0ba0".
    characteristic(service, FEATURE, BluetoothGattCharacteristic.PROPERTY_READ).setValue(new byte[] {0x0b, (byte) 0xa0});
    BluetoothGattCharacteristic controlPoint = characteristic(service, CONTROL_POINT,
        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE);
    BluetoothGatt gatt = playBikeConnecting(service);

    // By this point the connect call has replied successfully, and the assertions below check the
    // onInit writes.
    assertTrue(web.reply(connect).getBoolean("success"));
    assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, bikeData.getDescriptor(CCCD).getValue());
    assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, controlPoint.getDescriptor(CCCD).getValue());
    // The last bytes written are the single zero from the control point's onInit write of '00'.
    assertArrayEquals(new byte[] {0}, shadowOf(gatt).getLatestWrittenBytes());
    bikeData.setValue(new byte[] {0x44, 0x02});
    // Simulates a notification from the bike; its bytes 0x44 0x02 should arrive as "4402".
    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, bikeData);
    web.idle();
    List<JSObject> values = events(data);
    // Data events come in order: the feature read from init first, then the notification.
    assertEquals(FEATURE, values.get(0).getString("characteristic"));
    assertEquals("0ba0", values.get(0).getString("data"));
    assertEquals("4402", values.get(1).getString("data"));
    assertTrue(values.get(1).getLong("epochMillis") > 0);

    assertTrue(web.reply(web.call("DevicesPlugin", "writeCharacteristic",
        "{deviceId: '" + BIKE + "', characteristicUuid: '" + CONTROL_POINT + "', valueHex: '0701'}")).getBoolean("success"));
    web.idle();
    // valueHex '0701' is sent as the two bytes 7 and 1.
    assertArrayEquals(new byte[] {7, 1}, shadowOf(gatt).getLatestWrittenBytes());
    // A hex string with an odd number of digits, here '7', is refused with this error.
    assertEquals("Failed to write value 7 to characteristic " + CONTROL_POINT + " of device " + BIKE, error(web.call(
        "DevicesPlugin", "writeCharacteristic", "{deviceId: '" + BIKE + "', characteristicUuid: '" + CONTROL_POINT + "', valueHex: '7'}")));

    String disconnect = web.call("DevicesPlugin", "disconnect", "{deviceId: '" + BIKE + "'}");
    // The disconnect call has no reply until the shadow reports the link as disconnected.
    shadowOf(adapter.getRemoteDevice(BIKE)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    web.idle();
    assertTrue(web.reply(disconnect).getBoolean("success"));
    // Once the device is disconnected, both disconnect and write report it as not connected.
    assertEquals("No device connected with id: " + BIKE, error(web.call("DevicesPlugin", "disconnect", "{deviceId: '" + BIKE + "'}")));
    assertEquals("No device connected with id: " + BIKE, error(web.call("DevicesPlugin", "writeCharacteristic",
        "{deviceId: '" + BIKE + "', characteristicUuid: '" + CONTROL_POINT + "', valueHex: '0701'}")));
    List<String> states = new ArrayList<>();
    for (JSObject event : events(devices)) {
      if (event.has("connectionState")) {
        states.add(event.getString("connectionState"));
      }
    }
    // A full round goes through exactly these four states, in this order.
    assertEquals("[connecting, connected, disconnecting, disconnected]", states.toString());
    assertTrue(events(errors).isEmpty());
  }

  @Test
  public void aDeviceWithoutTheRequiredServiceFailsToConnectWithAnError() throws Exception {
    allowScanning();
    web.call("DevicesPlugin", "initialise", "{servicePrefs: " + PREFS + "}");
    String errors = web.call("DevicesPlugin", "addListener", "{eventName: 'errors'}");

    String connect = web.call("DevicesPlugin", "connect", "{deviceId: '" + BIKE + "'}");
    // The bike offers only the heart rate service, so the required fitness machine service is
    // missing.
    playBikeConnecting(new BluetoothGattService(UUID.fromString(HEART_RATE), BluetoothGattService.SERVICE_TYPE_PRIMARY));
    shadowOf(adapter.getRemoteDevice(BIKE)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    web.idle();

    // The connect call never replies; the failure arrives on 'errors' instead, first as not
    // supported and then as a failed connection after the drop.
    assertNull(web.reply(connect));
    assertEquals("[{\"error\":\"SYSTEM: Device is not supported\"}, {\"error\":\"SYSTEM: Failed to connect. status: -2\"}]",
        events(errors).toString());
  }

  @Test
  public void aPreferredDeviceIsConnectedWhenItIsSeen() throws Exception {
    allowScanning();
    web.call("DevicesPlugin", "initialise", "{servicePrefs: " + PREFS + ", preferredDeviceList: ['" + BIKE + "']}");

    advertise(BIKE, "Bike", 0x1826);
    // A device in preferredDeviceList is connected as soon as it is seen, with exactly one GATT
    // connection opened.
    assertEquals("connecting", events(devices).get(0).getString("connectionState"));
    assertEquals(1, shadowOf(adapter.getRemoteDevice(BIKE)).getBluetoothGatts().size());
  }

  private void allowScanning() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    shadowOf(adapter).setEnabled(true);
  }

  private boolean isScanning() {
    BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
    return !shadowOf(scanner).getActiveScans().isEmpty();
  }

  /** The device's advertisement, as the scanner reports it: a list of one 16-bit service UUID. */
  private void advertise(String address, String name, int serviceUuid) {
    BluetoothDevice device = adapter.getRemoteDevice(address);
    shadowOf(device).setName(name);
    // Advertising data element: length 3, type 0x03 (complete list of 16-bit service UUIDs), then
    // the UUID little-endian, so 0x1826 gives bytes 0x26, 0x18.
    ScanRecord record = ScanRecord.parseFromBytes(new byte[] {3, 0x03, (byte) serviceUuid, (byte) (serviceUuid >> 8)});
    ScanResult result = new ScanResult(device, record, -60, 0);
    // Every callback the scanner holds gets the result, just as a real scan would deliver it.
    for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
      callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }
    web.idle();
  }

  private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, int properties) {
    BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    // Every test characteristic carries a client configuration descriptor, whatever its
    // properties.
    characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
    service.addCharacteristic(characteristic);
    return characteristic;
  }

  /** The bike accepts the connection and offers its service. */
  private BluetoothGatt playBikeConnecting(BluetoothGattService service) {
    BluetoothDevice bike = adapter.getRemoteDevice(BIKE);
    // The first GATT opened for the bike, which connect must already have created; get(0) throws
    // if none was opened.
    BluetoothGatt gatt = shadowOf(bike).getBluetoothGatts().get(0);
    shadowOf(gatt).addDiscoverableService(service);
    shadowOf(bike).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    // The BLE library waits a moment before it discovers the services.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    web.idle();
    return gatt;
  }

  private List<JSObject> events(String callbackId) throws Exception {
    List<JSObject> events = new ArrayList<>();
    for (JSObject reply : web.replies(callbackId)) {
      // Each reply wraps its event under "data".
      events.add(reply.getJSObject("data"));
    }
    return events;
  }

  private String error(String callbackId) throws Exception {
    // The single reply of a failed call, read as its error message.
    return web.reply(callbackId).getJSObject("error").getString("message");
  }
}
