/*
 * Runs one BLE connection against a map of service prefs keyed by service UUID string. During
 * service discovery the GATT callback looks up the required and the optional services, and caches
 * the configured characteristics that those services actually expose, keyed by UUID string. In
 * initialize() it enqueues the init commands: notifications and indications, then reads, then
 * writes. It then announces the device and its cached characteristic UUIDs on the "devices" event.
 * Incoming values and warning-level log messages go out through the shared notifyListeners
 * callback as JSObjects. The cache is cleared on disconnect, so write() only reaches
 * characteristics loaded on the current connection.
 */
package coach.kudo.training.plugins.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import coach.kudo.training.plugins.ble.hex.DecoderException;
import coach.kudo.training.plugins.ble.hex.HexUtils;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;

public class FitnessDevicesBleManager extends BleManager {
    private static final String TAG = "FitnesssDevicesBleManager";

    /**
     * Characteristics found on the connected device, keyed by UUID.toString(), which is lowercase.
     * loadCharacteristics fills it during service discovery and onDeviceDisconnected empties it,
     * and write() and getCharacteristics both look entries up in it.
     */
    private final Map<String, BluetoothGattCharacteristic> characteristics;

    /**
     * Prefs keyed by service UUID string, as built by ServicePref.buildServicePrefs. They decide
     * which services and characteristics are looked up and which init commands run.
     */
    private final Map<String, ServicePref> servicePrefsMap;

    /**
     * Event sink for the JS side. The first argument is the event name ("errors", "devices" or a
     * device address) and the second is the payload.
     */
    private final BiConsumer<String, JSObject> notifyListeners;

    FitnessDevicesBleManager(
            Context context,
            Map<String, ServicePref> servicePrefsMap,
            BiConsumer<String, JSObject> notifyListeners
    ) {
        super(context);
        this.characteristics = new HashMap<>();
        this.servicePrefsMap = servicePrefsMap;
        this.notifyListeners = notifyListeners;
    }

    @NonNull
    @Override
    protected BleManagerGattCallback getGattCallback() {
        // Each call returns a new callback; as an inner class it reads and writes this manager's
        // characteristic cache and prefs.
        return new FitnesssDevicesManagerGattCallback();
    }

    @Override
    public void log(int priority, @NonNull String message) {
        // Priorities below WARN are dropped entirely. WARN and above are printed to logcat and
        // also forwarded to listeners as an "errors" event with a "SYSTEM: " prefix.
        if (priority >= Log.WARN) {
            Log.println(priority, TAG, TAG + " for device: " + getBluetoothDevice().getName() + ": " + message);

            JSObject errorObject = new JSObject();
            errorObject.put("error", "SYSTEM: " + message);
            notifyListeners.accept("errors", errorObject);
        }
    }

    /**
     * Does nothing when the UUID is not cached, for example before discovery or after a
     * disconnect. The hex is decoded before anything is queued, so a DecoderException reaches the
     * caller and no write is sent.
     */
    public void write(String characteristicUuid, String hex) throws DecoderException {
        if (this.characteristics.containsKey(characteristicUuid)) {
            this.writeInternal(
                    this.characteristics.get(characteristicUuid),
                    hex
            );
        }
    }

    /**
     * Decodes the hex to bytes and enqueues a write request. Success or failure only reaches
     * logcat at debug level and is never sent to listeners. Example: "0a1f" is sent as the two
     * bytes 0x0A and 0x1F.
     */
    private void writeInternal(BluetoothGattCharacteristic characteristic, String hex) throws DecoderException {
        this.writeCharacteristic(characteristic, HexUtils.decodeHex(hex))
                .done(device ->
                        Log.d(
                                TAG,
                                String.format(
                                        "Value %s written to characteristic %s of device %s",
                                        hex, characteristic.getUuid(), device.getName()
                                )
                        )
                ).fail((device, status) ->
                        Log.d(TAG, String.format("Failed to write value %s to characteristic %s of device %s, status code: %s",
                                hex, characteristic.getUuid(), device.getName(), status))
                ).enqueue();
    }

    /**
     * Pairs a cached characteristic with one of its configured init commands, so initialize() has
     * both the characteristic and the command's valueHex for WRITE entries.
     */
    private static class CharacteristicWithInitCommand {
        BluetoothGattCharacteristic characteristic;
        ServicePref.InitCommand initCommand;

        CharacteristicWithInitCommand(BluetoothGattCharacteristic characteristic, ServicePref.InitCommand initCommand) {
            this.characteristic = characteristic;
            this.initCommand = initCommand;
        }
    }

    class FitnesssDevicesManagerGattCallback extends BleManagerGattCallback {

        @Override
        public boolean isRequiredServiceSupported(@NonNull BluetoothGatt gatt) {
            return checkServices(gatt, true);
        }

        @Override
        protected boolean isOptionalServiceSupported(@NonNull BluetoothGatt gatt) {
            return checkServices(gatt, false);
        }

        /**
         * Returns true when at least one matching service exists on the device, and as a side
         * effect caches those services' configured characteristics. The required and optional
         * checks both fill the same cache.
         */
        private boolean checkServices(@NonNull BluetoothGatt gatt, boolean required) {
            List<BluetoothGattService> services = getServices(gatt, required);
            if (services.isEmpty()) {
                return false;
            } else {
                loadCharacteristics(services);
                return true;
            }
        }

        /**
         * Gets the services from {@link BluetoothGatt#getService(UUID)} whose prefs match the required status.
         * @param gatt the GATT to look the services up in
         * @param required the required status the service prefs must have
         * @return the services found on the device, possibly empty
         */
        private List<BluetoothGattService> getServices(@NonNull BluetoothGatt gatt, boolean required) {
            // Service ids are parsed with UUID.fromString, so a malformed id throws
            // IllegalArgumentException during discovery.
            return servicePrefsMap.values().stream()
                    .filter(servicePref -> servicePref.required == required)
                    .map(servicePref -> gatt.getService(UUID.fromString(servicePref.id)))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

        }

        private void loadCharacteristics(List<BluetoothGattService> gattServices) {
            gattServices.forEach(
                    gattService -> {
                        // Finds the pref by the discovered service's UUID string. Characteristics
                        // named in the pref but missing on the device come back null and are
                        // dropped by the filter.
                        if (servicePrefsMap.containsKey(gattService.getUuid().toString())) {
                            servicePrefsMap.get(gattService.getUuid().toString()).characteristicPrefs.stream()
                                    .map(characteristicPref -> gattService.getCharacteristic(UUID.fromString(characteristicPref.id)))
                                    .filter(Objects::nonNull)
                                    .forEach(gattCharacteristic -> {
                                        // A repeated UUID string overwrites the earlier entry, so
                                        // the cache holds one characteristic per UUID.
                                        characteristics.put(gattCharacteristic.getUuid().toString(), gattCharacteristic);
                                    });
                        }
                    }
            );
        }

        /**
         * Yields one entry for each init command of the given kind whose characteristic is cached
         * and whose properties allow that operation. Example: a characteristic with
         * PROPERTY_NOTIFY but not PROPERTY_INDICATE, configured with both NOTIFICATION and
         * INDICATION, keeps only the NOTIFICATION entry. The cache lookup uses the pref's id
         * string exactly as configured.
         */
        private Stream<CharacteristicWithInitCommand> getCharacteristics(ServicePref.InitCommand.OnInit onInit) {
            return servicePrefsMap.values().stream()
                    .map(servicePref -> servicePref.characteristicPrefs)
                    .flatMap(List::stream)
                    .map(characteristicPref ->
                            characteristicPref.initCommands.stream()
                                    .filter(initCommand -> initCommand.onInit == onInit && characteristics.containsKey(characteristicPref.id))
                                    .map(initCommand -> new CharacteristicWithInitCommand(characteristics.get(characteristicPref.id), initCommand))
                                    .filter(characteristicWithInitCommand -> {
                                        switch (onInit) {
                                            case READ:
                                                return (characteristicWithInitCommand.characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
                                            case WRITE:
                                                return (characteristicWithInitCommand.characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
                                            case NOTIFICATION:
                                                return (characteristicWithInitCommand.characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
                                            case INDICATION:
                                                return (characteristicWithInitCommand.characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
                                            default:
                                                return false;
                                        }
                                    })
                                    .collect(Collectors.toList())
                    )
                    .flatMap(List::stream);
        }

        /**
         * Requests are enqueued in this order: notifications, indications, reads, then writes. The
         * data callback is attached to each characteristic before its enable request, so values
         * that arrive afterwards go straight to listeners.
         */
        @Override
        protected void initialize() {
            getCharacteristics(ServicePref.InitCommand.OnInit.NOTIFICATION)
                    .forEach(characteristicWithInitCommand -> {
                        setNotificationCallback(characteristicWithInitCommand.characteristic)
                                .with(getDataReceivedCallback(characteristicWithInitCommand.characteristic.getUuid().toString()));
                        enableNotifications(characteristicWithInitCommand.characteristic)
                                .done(device -> Log.d(TAG, "Notifications enabled on: " + device.getName()))
                                .fail((device, status) -> Log.d(TAG, "Failed toe enable notifications on: " + device.getName()))
                                .enqueue();
                    });

            getCharacteristics(ServicePref.InitCommand.OnInit.INDICATION).forEach(characteristicWithOnInit -> {
                setIndicationCallback(characteristicWithOnInit.characteristic)
                        .with(getDataReceivedCallback(characteristicWithOnInit.characteristic.getUuid().toString()));
                enableIndications(characteristicWithOnInit.characteristic)
                        .done(device -> Log.d(TAG, "Indications enabled on: " + device.getName()))
                        .fail((device, status) -> Log.d(TAG, "Failed toe enable indications on: " + device.getName()))
                        .enqueue();
            });

            // Read results use the same data callback as notifications, so JS receives initial
            // values in the same payload shape.
            getCharacteristics(ServicePref.InitCommand.OnInit.READ).forEach(characteristicWithOnInit -> {
                readCharacteristic(characteristicWithOnInit.characteristic)
                        .with(getDataReceivedCallback(characteristicWithOnInit.characteristic.getUuid().toString()))
                        .fail((device, status) -> Log.w(TAG, "Failed to read characteristic"))
                        .enqueue();
            });

            // A value that fails to decode only logs a warning and skips that one write; the
            // remaining init writes still run.
            getCharacteristics(ServicePref.InitCommand.OnInit.WRITE).forEach(characteristicWithOnInit -> {
                try {
                    writeInternal(characteristicWithOnInit.characteristic, characteristicWithOnInit.initCommand.valueHex);
                } catch (DecoderException ex) {
                    Log.w(TAG, String.format("Failed to decode hex %s for characteristic %s",
                            characteristicWithOnInit.initCommand.valueHex,
                            characteristicWithOnInit.characteristic.getUuid()));
                }
            });

            // Announces the device once the init requests are queued, not once they complete. The
            // payload lists the cached characteristic UUIDs that write() will accept.
            JSObject deviceConnectedObject = new JSObject();
            deviceConnectedObject.put("id", getBluetoothDevice().getAddress());
            JSObject internalObject = new JSObject();
            internalObject.put("characteristicUuids", new JSArray(characteristics.keySet()));
            deviceConnectedObject.put("internal", internalObject);

            notifyListeners.accept("devices", deviceConnectedObject);
        }

        @Override
        protected void onDeviceDisconnected() {
            // Once the cache is empty, write() ignores every UUID until the next discovery refills
            // it.
            characteristics.clear();
        }

        /**
         * Builds a callback for one characteristic that hex-encodes each received value. It sends
         * the value on the event named by the device address, together with the characteristic
         * UUID and the receive time in epoch millis. Example: bytes 0x01 0xFF arrive as data
         * "01ff".
         */
        private DataReceivedCallback getDataReceivedCallback(String characteristicUuid) {
            return (device, data) -> {
                String hex = HexUtils.encodeHexString(data.getValue());

                JSObject payload = new JSObject();
                payload.put("data", hex);
                payload.put("characteristic", characteristicUuid);
                payload.put("epochMillis", System.currentTimeMillis());
                notifyListeners.accept(device.getAddress(), payload);
            };
        }
    }
}
