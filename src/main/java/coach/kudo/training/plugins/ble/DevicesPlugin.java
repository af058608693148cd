/*
 * Bridges a JavaScript plugin interface to Bluetooth LE fitness devices, reporting discovered
 * devices, connection changes and errors as "devices" and "errors" events. initialise saves the
 * preferred MAC list, builds the service preferences, binds to AndroidBleScanService and fetches
 * the adapter, so it must run before scan, connect or writeCharacteristic. Scan results arrive as
 * "scan-result" local broadcasts. The receiver keeps devices that advertise a required service
 * UUID: preferred devices are connected automatically, and others are only reported in DISCOVERY
 * mode. Each connection gets one FitnessDevicesBleManager keyed by MAC address, and this plugin
 * observes it to forward state changes.
 */
package coach.kudo.training.plugins.ble;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import coach.kudo.training.plugins.ble.hex.DecoderException;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import no.nordicsemi.android.ble.callback.SuccessCallback;
import no.nordicsemi.android.ble.observer.ConnectionObserver;

import org.json.JSONException;

@NativePlugin(
    requestCodes={
        DevicesPlugin.REQUEST_ENABLE_BT,
        DevicesPlugin.REQUEST_READ_LOCATION
    }
)
public class DevicesPlugin extends Plugin implements ConnectionObserver {

  // Both request codes are declared in the annotation above; their answers come back through
  // handleOnActivityResult and handleRequestPermissionsResult.
  static final int REQUEST_ENABLE_BT = 2007;
  static final int REQUEST_READ_LOCATION = 2008;
  private static final String TAG = "DevicesPlugin";
  // Keyed by service UUID string; a preference's required flag decides whether an advertising
  // device qualifies. It is replaced in initialise and handed to each new manager.
  private Map<String, ServicePref> servicePrefsMap = new HashMap<>();
  // DISCOVERY reports every qualifying device, PREFERRED only auto-connects preferred ones, and
  // OFF stops the scan.
  enum ScanMode {
    DISCOVERY,
    PREFERRED,
    OFF
  }
  // Concurrent set because the receiver reads it while plugin calls clear and refill it through
  // savePreferredDeviceList.
  Set<String> preferredDeviceMacAddresses = ConcurrentHashMap.newKeySet();
  ScanService scanService;
  BluetoothAdapter bluetoothAdapter;
  // One manager per MAC address. An entry makes the receiver ignore that device and lets
  // connectInternal reuse it; only a successful disconnect removes it.
  Map<String, FitnessDevicesBleManager> deviceManagers = new ConcurrentHashMap<>();

  private ScanMode scanMode = ScanMode.DISCOVERY;

  private ServiceConnection connection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      AndroidBleScanService.ScanBinder binder = (AndroidBleScanService.ScanBinder) service;
      scanService = binder.getService();

      // Binding is asynchronous, so initialise's startScan(false) may run while scanService is
      // still null; the scan starts here once the service arrives, under the same permission and
      // Bluetooth checks.
      if (scanMode != ScanMode.OFF && !scanService.isScanning() && hasLocationPermission() && isBluetoothEnabled()) {
        scanService.startScan();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // startScan checks for null, so scans are skipped until the service is bound again.
      scanService = null;
    }
  };

  private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      ScanResult result = intent.getExtras().getParcelable("result");
      ScanRecord scanRecord = result.getScanRecord();
      BluetoothDevice device = result.getDevice();
      // Devices with no advertised UUIDs, or that already have a manager (connecting or
      // connected), are ignored.
      if (scanRecord != null && scanRecord.getServiceUuids() != null && !deviceManagers.containsKey(device.getAddress())) {
          // Example: the device advertises [A, B], A is marked required and B is not, so the
          // result is [A]; an empty result drops the device.
          List<String> requiredUuids = filterAdvertisedUuids(
                  scanRecord.getServiceUuids().stream().map(uuid -> uuid.getUuid().toString()).collect(Collectors.toList()),
                  servicePrefsMap);

          if (!requiredUuids.isEmpty()) {
              // Preferred devices are connected in every scan mode, including PREFERRED.
              if (preferredDeviceMacAddresses.contains(device.getAddress())) {
                  // Connect from a later pass of the message loop rather than inside the receiver.
                  new Handler().post(() -> {
                      Log.i(TAG, "Attempting to connect to preferred device: " + device.getName());
                      notifyDiscoveredDevice(result, ConnectionState.CONNECTING);
                      connectInternal(device, connectedDevice -> {
                          Log.i(TAG, "Connected to preferred device: " + connectedDevice.getName());
                      });
                  });

              } else if (ScanMode.DISCOVERY.equals(scanMode)) {
                  notifyDiscoveredDevice(result, ConnectionState.DISCONNECTED);
              }
          }
      }
    }

    // Event fields: name, id (MAC address), rssi, the lower-case state, and the advertised UUIDs
    // under "internal".
    private void notifyDiscoveredDevice(ScanResult result, ConnectionState connectionState) {
        JSObject scannedDevice = new JSObject();
        scannedDevice.put("name", result.getDevice().getName());
        scannedDevice.put("id", result.getDevice().getAddress());
        scannedDevice.put("rssi", result.getRssi());
        scannedDevice.put("connectionState", connectionState.toString());
        JSObject internal = new JSObject();
        internal.put("advertisedServiceUuids", getAdvertisedUuids(result));
        scannedDevice.put("internal", internal);
        notifyListeners("devices", scannedDevice);
    }

    // Returns null when the record lists no UUIDs; the receiver only calls this after checking
    // they exist.
    private JSArray getAdvertisedUuids(ScanResult result) {
          List<ParcelUuid> parcelUuids = result.getScanRecord().getServiceUuids();
          if (parcelUuids != null) {
              JSArray array = new JSArray();
              parcelUuids.forEach(parcelUuid -> array.put(parcelUuid.getUuid().toString()));
              return array;
          }

        return null;
    }
  };

  @Override
  protected void handleOnStart() {
    // Registered once however often the activity starts again.
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
    LocalBroadcastManager.getInstance(getActivity())
            .registerReceiver(messageReceiver, new IntentFilter("scan-result"));
  }

  @Override
  protected void handleOnDestroy() {
    // Unregistering stops scan results from reaching a destroyed activity's plugin.
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
  }

  @Override
  protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
    // The user accepted the Bluetooth enable prompt, so the chain of checks in startScan(true)
    // runs again.
    if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_ENABLE_BT) {
      startScan(true);
    }
  }

  @Override
  protected void handleRequestPermissionsResult(int requestCode, String[] permissions,
                                                int[] grantResults) {
    super.handleRequestPermissionsResult(requestCode, permissions, grantResults);

    // Only one permission is requested, so the first result decides.
    if (requestCode == REQUEST_READ_LOCATION &&
            grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      startScan(true);
    }
  }

  /**
   * Initialises the Devices plugin
   *
   * Looks for any fitness equipment devices that are broadcasting their presence
   */
  @PluginMethod
  public void initialise(PluginCall call) {
    savePreferredDeviceList(call);

    // Managers created earlier keep the map they were given; only new managers and the receiver
    // see the replacement.
    servicePrefsMap = ServicePref.buildServicePrefs(call.getArray("servicePrefs"));

    Intent intent = new Intent(getActivity(), AndroidBleScanService.class);
    // BIND_AUTO_CREATE creates the service if needed. scanService is set later, in
    // onServiceConnected.
    getActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE);

    bluetoothAdapter = ((BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

    // false means no prompts at startup; a missing permission or disabled Bluetooth simply leaves
    // scanning off.
    startScan(false);
    call.success();
  }

  @PluginMethod
  public void scan(PluginCall call) {
    // Case-insensitive, so "preferred" becomes PREFERRED; a name outside the enum makes valueOf
    // throw IllegalArgumentException.
    scanMode = ScanMode.valueOf(call.getString("mode").toUpperCase(Locale.ROOT));
    // Only a switch between scanning and not scanning touches the service; DISCOVERY to PREFERRED
    // just changes the field that the receiver reads.
    if (scanMode != ScanMode.OFF && !scanService.isScanning()) {
      startScan(true);
    } else if (scanMode == ScanMode.OFF && scanService.isScanning()) {
      scanService.stopScan();
    }

    call.success();
  }

  @PluginMethod
  public void connect(PluginCall call) {
    savePreferredDeviceList(call);

    String deviceId = call.getString("deviceId");
    // The id is a MAC address; getRemoteDevice throws IllegalArgumentException for a malformed
    // one.
    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceId);
    // The call is resolved only on success; connection failures are reported to the "errors"
    // listeners by connectInternal.
    connectInternal(device, connectedDevice -> {
      call.success();
      Log.i(TAG, "Device connected " + connectedDevice.getName());
    });
  }

  @PluginMethod
  public void disconnect(PluginCall call) {
    savePreferredDeviceList(call);

    String deviceId = call.getString("deviceId");

    if (deviceManagers.containsKey(deviceId)) {
      FitnessDevicesBleManager manager = deviceManagers.get(deviceId);
      Log.i(TAG, "Attempting to disconnect device: " + deviceId);
      // Waits up to 10 seconds. Success removes the manager so a later scan result can reconnect;
      // on failure the manager stays in the map.
      manager.disconnect()
              .timeout(10 * 1000)
              .done(device -> {
                deviceManagers.remove(deviceId);
                call.success();
              })
              .fail((device, status) -> {
                call.reject("Failed to disconnect device");
                Log.e(TAG, "Failed to disconnect device " + device.getName() + ", status: " + status);
                notifyError("SYSTEM: Failed to disconnect. status: " + status);
              })
              .enqueue();
    } else {
      Log.w(TAG, "No device connected with id: " + deviceId);
      call.reject("No device connected with id: " + deviceId);
    }
  }

  @PluginMethod
  public void writeCharacteristic(PluginCall call) {
    String deviceId = call.getString("deviceId");
    if (deviceManagers.containsKey(deviceId)) {
      FitnessDevicesBleManager manager = deviceManagers.get(deviceId);
      String characteristicId = call.getString("characteristicUuid");
      String value = call.getString("valueHex");
      try {
        // A DecoderException from write becomes a call error naming the value, characteristic and
        // device.
        manager.write(characteristicId, value);
        call.success();
      } catch (DecoderException e) {
        call.error(String.format("Failed to write value %s to characteristic %s of device %s",
                value, characteristicId, deviceId),
                e);
      }
    } else {
      call.reject("No device connected with id: " + deviceId);
    }
  }

  // Keeps advertised UUIDs that are in the map and marked required, in their original order.
  // Matching is exact string equality, and the receiver passes UUID.toString() forms, which are
  // lower case.
  static List<String> filterAdvertisedUuids(List<String> serviceUuids,
                                            Map<String, ServicePref> servicePrefsMap) {
    return serviceUuids.stream()
            .filter(serviceUuid -> {
              if (servicePrefsMap.containsKey(serviceUuid)) {
                return servicePrefsMap.get(serviceUuid).required;
              }
              return false;
            }).collect(Collectors.toList());
  }

  // Synchronized so the receiver's posted connect and a plugin connect call cannot both create a
  // manager for the same address.
  private synchronized void connectInternal(BluetoothDevice device, SuccessCallback success) {
      if (!deviceManagers.containsKey(device.getAddress())) {
          // The manager sends its own events straight to JS listeners, and this plugin observes
          // its connection state.
          FitnessDevicesBleManager manager = new FitnessDevicesBleManager(getContext(),
                  servicePrefsMap,
                  (eventName, data) -> notifyListeners(eventName, data));
          manager.setConnectionObserver(this);
          deviceManagers.put(device.getAddress(), manager);
      }

      // Auto-connect with a 100-second timeout, retried up to 30 times 1000 ms apart. On failure
      // the manager stays in the map, so later scan results for that device are ignored.
      deviceManagers.get(device.getAddress())
          .connect(device)
          .useAutoConnect(true)
          .timeout(100 * 1000)
          .retry(30, 1000)
          .done(success)
          .fail((failed, status) -> {
              Log.w(TAG, "Failed to connect. status: " + status);
              notifyError("SYSTEM: Failed to connect. status: " + status);
          })
          .enqueue();
  }

  // Checks run in order: location permission, then Bluetooth, then start. Each prompt's result
  // handler calls startScan(true) again, so with both missing the user sees the permission dialog,
  // then the enable prompt, and scanning starts after the second approval.
  private void startScan(boolean requestPermissions) {
    boolean hasLocationPermission = hasLocationPermission();
    boolean isBluetoothEnabled = isBluetoothEnabled();

    if (!hasLocationPermission && requestPermissions) {
      showLocationPermissionDialog();
    } else if (!isBluetoothEnabled && requestPermissions) {
      Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      // The result arrives in handleOnActivityResult under REQUEST_ENABLE_BT.
      startActivityForResult(null, intent, REQUEST_ENABLE_BT);
    } else if (hasLocationPermission && isBluetoothEnabled && scanService != null && !scanService.isScanning()) {
      scanService.startScan();
    }

  }

  // Cancel does nothing; scanning stays off until another startScan(true). A dialog is shown on the
  // UI thread.
  private void showLocationPermissionDialog() {
    getActivity().runOnUiThread(() -> new AlertDialog.Builder(getActivity())
            .setTitle("Location Permission")
            .setMessage("Kudo Coach needs Android's Location Permission to access your Bluetooth training devices")
            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
              // This request code matches the check in handleRequestPermissionsResult.
              getActivity().requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                      REQUEST_READ_LOCATION);
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show());
  }

  private boolean hasLocationPermission() {
    return getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  private boolean isBluetoothEnabled() {
    // False when the device has no Bluetooth adapter or initialise has not run yet.
    return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
  }

  // Unlike scan notifications, this event carries only id and state, on the same "devices"
  // channel.
  private void notifyConnectionStateChange(String id, String connected) {
    JSObject event = new JSObject();
    event.put("id", id);
    event.put("connectionState", connected);
    notifyListeners("devices", event);
  }

  private void notifyError(String error) {
    JSObject event = new JSObject();
    event.put("error", error);
    notifyListeners("errors", event);
  }

  private void savePreferredDeviceList(PluginCall call) {
    // The list is replaced only when the option is present; a null list clears it. A JSONException
    // partway through leaves the set partly filled.
    if (call.hasOption("preferredDeviceList")) {
      try {
        preferredDeviceMacAddresses.clear();
        JSArray preferredDeviceList = call.getArray("preferredDeviceList");
        if (preferredDeviceList != null) {
          for (int i = 0; i < preferredDeviceList.length(); i++) {
            String macAddr = preferredDeviceList.getString(i);
            preferredDeviceMacAddresses.add(macAddr);
          }
        }
      } catch (JSONException e) {
        Log.e(TAG, "Problem reading preferred device list", e);
      }
    }
  }

  @Override
  public void onDeviceConnecting(@NonNull BluetoothDevice device) {
    Log.d(TAG, "Device connecting: " + device.getName());
    notifyConnectionStateChange(device.getAddress(), ConnectionState.CONNECTING.toString());
  }

  @Override
  public void onDeviceConnected(@NonNull BluetoothDevice device) {
    Log.d(TAG, "Device connected: " + device.getName());
    notifyConnectionStateChange(device.getAddress(), ConnectionState.CONNECTED.toString());
  }

  @Override
  public void onDeviceFailedToConnect(@NonNull BluetoothDevice device, int reason) {
    Log.w(TAG, "Device failed to connect: " + device.getName());
    notifyError("Failed to connect. Please try again");
    notifyConnectionStateChange(device.getAddress(), ConnectionState.DISCONNECTED.toString());
  }

  @Override
  public void onDeviceReady(@NonNull BluetoothDevice device) {
    Log.d(TAG, "Device ready: " + device.getName());
  }

  @Override
  public void onDeviceDisconnecting(@NonNull BluetoothDevice device) {
    Log.d(TAG, "Device disconnecting: " + device.getName());
    notifyConnectionStateChange(device.getAddress(), ConnectionState.DISCONNECTING.toString());
  }

  @Override
  public void onDeviceDisconnected(@NonNull BluetoothDevice device, int reason) {
    Log.d(TAG, "Device disconnected: " + device.getName());
    notifyConnectionStateChange(device.getAddress(), ConnectionState.DISCONNECTED.toString());
  }
}
