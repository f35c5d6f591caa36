package sr.pago.sdk.utils;

import android.os.Build;

import java.text.NumberFormat;
import java.time.Instant;
import java.util.Locale;

/**
 * helper class for locale management info
 */
public final class LocaleUtils {

    private static Locale locale;

    static {
        locale = new Locale("es", "MX");
    }

    /**
     * Any value that cannot be parsed, including null, is returned unchanged instead of throwing.
     */
    public static String getCurrencyFormatted(String number) {
        try {
            double value = Double.parseDouble(number);
            return NumberFormat.getCurrencyInstance(locale).format(value);
        } catch (Exception e) {
            return number;
        }
    }

    /**
     * @return the current time stamp in seconds, using the old approach based on the current API version
     */
    public static long getCurrentTimeStamp() {
        // Instant is only available from API 26; older devices fall back to the millisecond clock
        // truncated to seconds.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return System.currentTimeMillis() / 1000L;
        } else {
            return Instant.now().getEpochSecond();
        }
    }
}
