/*
 * Contract for starting, stopping and querying a device scan.
 */
package coach.kudo.training.plugins.ble;

public interface ScanService {

    public void startScan();

    public void stopScan();

    public boolean isScanning();

}
