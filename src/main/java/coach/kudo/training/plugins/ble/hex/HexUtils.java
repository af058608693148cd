package coach.kudo.training.plugins.ble.hex;

public class HexUtils {
    private static final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

    /**
     * Encodes the given bytes as a lowercase hex string.
     *
     * @param bytes input bytes
     * @return the encoded hex equivalent
     */
    public static String encodeHexString(byte[] bytes) {
        int len = bytes.length;
        // Two characters per byte, so 3 bytes give 6 characters.
        char[] outHex = new char[len << 1];
        int pos = 0;
        for (int i = 0; i < len; i++) {
            // Masking before the shift keeps negative bytes inside 0..15. For example, (byte) 0xAB
            // encodes as "ab".
            outHex[pos++] = HEX_ARRAY[(bytes[i] & 0xF0) >>> 4];
            outHex[pos++] = HEX_ARRAY[bytes[i] & 0x0F];
        }
        return new String(outHex);
    }

    /**
     * Decodes a string of hex characters into bytes.
     *
     * @param inHex a string of hex characters
     * @return A byte array that represents this character array
     * @throws DecoderException if inHex is not even, or if a character is not hex.
     */
    public static byte[] decodeHex(String inHex) throws DecoderException {
        char[] charArrayIn = inHex.toCharArray();
        int len = charArrayIn.length;

        // Odd lengths are rejected before any allocation. An empty string returns an empty array.
        if ((len & 0x01) != 0) {
            throw new DecoderException("Odd number of characters.");
        }

        byte[] out = new byte[len >> 1];

        // two characters form the hex value.
        for (int i = 0, j = 0; j < len; i++) {
            // The first character of each pair is the high nibble, so "1f" becomes 0x1F. Upper-
            // and lower-case letters both decode.
            int f = toDigit(charArrayIn[j], j) << 4;
            j++;
            f = f | toDigit(charArrayIn[j], j);
            j++;
            out[i] = (byte) (f & 0xFF);
        }

        return out;
    }

    /**
     * Converts a hexadecimal character to an integer.
     *
     * @param ch    A character to convert to an integer digit
     * @param index The index of the character in the source
     * @return An integer
     * @throws DecoderException Thrown if ch is an illegal hex character
     */
    private static int toDigit(final char ch, final int index) throws DecoderException {
        final int digit = Character.digit(ch, 16);
        if (digit == -1) {
            // The index is the position in the input string, not in the output bytes.
            throw new DecoderException("Illegal hexadecimal character " + ch + " at index " + index);
        }
        return digit;
    }

}
