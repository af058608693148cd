package coach.kudo.training.plugins.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.function.Consumer;

public class AndroidBleScanService extends Service implements ScanService {
    private static final String TAG = "AndroidBleScanService";

    /**
     * The mask clears the low byte of the first UUID field, so any advertised service UUID from
     * 00001800-... to 000018ff-... with the remaining digits unchanged passes the filter.
     */
    private static final String GATT_SERVICE_FILTER = "00001800-0000-1000-8000-00805f9b34fb";
    private static final String GATT_SERVICE_MASK = "FFFFFF00-FFFF-FFFF-FFFF-FFFFFFFFFFFF";
    private final IBinder binder = new ScanBinder();

    private BluetoothAdapter bluetoothAdapter;
    private volatile boolean isScanning = false;
    private Timer retryTimer;
    /**
     * Results leave this service only as a local "scan-result" broadcast carrying the ScanResult
     * under "result".
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Intent intent = new Intent("scan-result");
            intent.putExtra("result", result);
            LocalBroadcastManager.getInstance(AndroidBleScanService.this).sendBroadcast(intent);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.w(TAG, "Scan failed: " + errorCode);
            // Already started: this callback is still scanning, so there is nothing to retry.
            if (errorCode == SCAN_FAILED_ALREADY_STARTED) {
                return;
            }

            // Retries after 500 ms on a Timer thread that ends after the retry, and again after
            // every further failure, with no limit. stopScan cancels a pending retry.
            Timer timer = retryTimer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    startScan();
                }
            }, 500);
        }
    };

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class ScanBinder extends Binder {
        /**
         * Package-private, so only classes in this package get the instance and call startScan and
         * stopScan directly.
         */
        AndroidBleScanService getService() {
            // Return this service instance so clients can call public methods
            return AndroidBleScanService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Does nothing, and leaves isScanning unchanged, when the adapter returns no scanner, for
     * example while Bluetooth is off.
     */
    public void startScan() {
        useScannerIfAvailable(scanner -> {
            List<ScanFilter> filters =
                    Collections.singletonList(new ScanFilter.Builder().setServiceUuid(
                            new ParcelUuid(UUID.fromString(GATT_SERVICE_FILTER)),
                            new ParcelUuid(UUID.fromString(GATT_SERVICE_MASK))).build());

            scanner.startScan(filters, new ScanSettings.Builder()
                            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                            .setScanMode(ScanSettings.SCAN_MODE_BALANCED).build(),
                    scanCallback);
            isScanning = true;
        });
    }

    public void stopScan() {
        if (retryTimer != null) {
            retryTimer.cancel();
        }
        useScannerIfAvailable(scanner -> {
            scanner.stopScan(scanCallback);
            isScanning = false;
        });
    }

    private void useScannerIfAvailable(Consumer<BluetoothLeScanner> consumer) {
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            consumer.accept(scanner);
        }
    }

    public boolean isScanning() {
        return isScanning;
    }

    /**
     * When binding to the service, we return the local binder that gives
     * access to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
