package coach.kudo.training.plugins.ble.hex;

/**
 * Thrown by HexUtils.decodeHex when its input is not a string of hex character pairs.
 */
public class DecoderException extends Exception {

    public DecoderException(String message) {
        super(message);
    }
}
