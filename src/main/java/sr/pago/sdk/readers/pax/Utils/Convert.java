package sr.pago.sdk.readers.pax.Utils;

import java.nio.charset.StandardCharsets;

/**
 * Conversions between the reader's byte replies and text.
 */
public final class Convert {

    /**
     * Packs decimal digits two to a byte ("125000" gives 12 50 00); an odd count gets a leading 0.
     */
    public static byte[] strToBcd(String digits) {
        // For example "123" becomes "0123", giving the bytes 01 23.
        if (digits.length() % 2 != 0) {
            digits = "0" + digits;
        }
        byte[] bcd = new byte[digits.length() / 2];
        for (int i = 0; i < bcd.length; i++) {
            // Read in base 16, so the pair "50" becomes the byte 0x50, one digit in each nibble.
            bcd[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bcd;
    }

    /**
     * The bytes from offset on, read as ASCII text; a reply that ends before offset, such as a failed read's, gives "".
     */
    public static String byte2Str(byte[] bytes, int offset) {
        return bytes.length <= offset ? "" : new String(bytes, offset, bytes.length - offset, StandardCharsets.US_ASCII);
    }

    /**
     * Two hex digits a byte, upper case.
     */
    public static String bcdToStr(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            // The byte is formatted as unsigned, so -1 gives "FF" and 5 gives "05".
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }
}
