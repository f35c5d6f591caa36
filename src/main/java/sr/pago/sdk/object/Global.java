package sr.pago.sdk.object;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored settings, in one private preferences file.
 */
public final class Global {
    private static final String PREFERENCES = "srpago_sdk";

    /**
     * Every key of the SDK lives in this one file, so clearAll wipes all of them.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as 0; a key that holds a string throws ClassCastException.
     */
    public static int getIntKey(Context context, String key) {
        return preferences(context).getInt(key, 0);
    }

    public static void setIntKey(Context context, String key, int value) {
        // apply updates the in-memory copy at once and writes to disk later, so a read right after
        // sees the new value.
        preferences(context).edit().putInt(key, value).apply();
    }

    /**
     * A missing key reads as "pxlNull".
     */
    public static String getStringKey(Context context, String key) {
        return preferences(context).getString(key, "pxlNull");
    }

    /**
     * A null value removes the key.
     */
    public static void setStringKey(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static void clearPreference(Context context, String key) {
        preferences(context).edit().remove(key).apply();
    }

    public static void clearAll(Context context) {
        // Afterwards every int key reads 0 and every string key reads "pxlNull".
        preferences(context).edit().clear().apply();
    }
}
