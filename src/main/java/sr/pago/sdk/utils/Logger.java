/*
 * Sends messages through two independent switches: LOG gates the Android Log methods, which split
 * text into chunks, and logEnable gates info and infoDebug, which go to java.util.logging at FINE
 * level and to standard output.
 */
package sr.pago.sdk.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.logging.Level;

/**
 * helper class for logging info
 */
public class Logger {

    private static final java.util.logging.Logger logger = java.util.logging.Logger.getLogger("Sr.Pago_SDK");
    /**
     * Checked by logDevelop, logDebug, logWarning and logError, and toggled only by enableLog.
     */
    private static boolean LOG = true;
    /**
     * Gates only info and infoDebug, so enableLog(false) does not silence them.
     */
    private static boolean logEnable = true;

    public static void logDevelop(String tag, String msg) {
        if (LOG && "release".equals("debug")) {
            for (String str : wrapString(msg)) {
                Log.d(sr.pago.sdk.definitions.Definitions.SR_PAGO() + ": " + tag, str);
            }
        }
    }

    public static void logDebug(String tag, String msg) {
        if (LOG) {
            for (String str : wrapString(msg)) {
                Log.d(sr.pago.sdk.definitions.Definitions.SR_PAGO() + ": " + tag, str);
            }
        }
    }

    /**
     * Writes through Log.e, so warnings appear at error priority.
     */
    public static void logWarning(String tag, String msg) {
        if (LOG) {
            for (String str : wrapString(msg)) {
                Log.e(sr.pago.sdk.definitions.Definitions.SR_PAGO() + ": " + tag, str);
            }
        }
    }

    public static void logError(Exception e) {
        if (LOG) {
            Log.e("Error", "error", e);
        }
    }

    public static void enableLog(boolean enable) {
        LOG = enable;
    }


    /**
     * Splits text into pieces of at most 999 characters, one log line each; a null string yields
     * an empty list, so nothing is logged.
     */
    private static ArrayList<String> wrapString(String str) {
        if (str == null) {
            return new ArrayList<>();
        }
        int parts = 999;
        int stringLength = str.length();
        // Example: 2000 characters give steps 2 and pieces [0,999), [999,1998) and [1998,2000); a
        // length of exactly 1998 also gives three pieces, the last one empty.
        int steps = stringLength / parts;
        ArrayList<String> stringArray = new ArrayList<>();
        for (int i = 0; i <= steps; i++) {
            int fromIndex = i * parts;
            int untilIndex = (i + 1) * parts;
            untilIndex = untilIndex > str.length() ? str.length() : untilIndex;
            String s = str.substring(fromIndex, untilIndex);
            stringArray.add(s);
        }
        return stringArray;
    }



    /**
     * Info.
     *
     * @param TAG     TAG we are using to check
     * @param message the message
     */
    public static void info(String TAG, String message) {
        if (logEnable == true) {
            // Messages over 2000 characters are replaced by a notice; a null message throws here
            // before any output.
            if (message.length() > 2000) {
                try {
                    // This overload takes TAG as the log message and the second string as its
                    // parameter.
                    logger.log(Level.FINE, TAG, ": Message too big!");
                    System.out.println(TAG + ": Message too big!");
                } catch (Exception ex) {
                    System.out.println(TAG + ": Message too big!");
                }
            } else {
                try {
                    logger.log(Level.FINE, TAG, message);
                    System.out.println(TAG + ": " + message);
                } catch (Exception ex) {
                    System.out.println(TAG + ": " + message);
                }
            }
        }
    }

    /**
     * Info.
     *
     * @param TAG     TAG we are using to check
     * @param message the message
     */
    public static void infoDebug(String TAG, String message) {
        if (logEnable == true && "release".equalsIgnoreCase("debug")) {
            if (message.length() > 2000) {
                try {
                    // Unlike info, the full oversized message is printed before the notice.
                    System.out.println(TAG + ": " + message);
                    logger.log(Level.FINE, TAG, ": Message too big!");
                    System.out.println(TAG + ": Message too big!");
                } catch (Exception ex) {
                    System.out.println(TAG + ": Message too big!");
                }
            } else {
                try {
                    logger.log(Level.FINE, TAG, message);
                    System.out.println(TAG + ": " + message);
                } catch (Exception ex) {
                    System.out.println(TAG + ": " + message);
                }
            }
        }
    }

}
