/*
 * Lists four device connection states; toString gives the lower-case name, so CONNECTED prints as
 * "connected".
 */
package coach.kudo.training.plugins.ble;

import androidx.annotation.NonNull;

import java.util.Locale;

enum ConnectionState {
    DISCONNECTED,
    DISCONNECTING,
    CONNECTING,
    CONNECTED;

    @NonNull
    @Override
    public String toString() {
        return super.toString().toLowerCase(Locale.ROOT);
    }
}
