/*
 * Keeps the app's consumer key and secret in static fields that setCredentials sets. Static
 * methods return fixed strings: preference keys, a timestamp pattern and a zone name, message
 * text, and the keys of a reader's card and device tables.
 */
package sr.pago.sdk.definitions;

/**
 * Preference keys, card table keys and fixed values of the SDK, and the app credentials.
 */
public final class Definitions {
    /**
     * Static, so one key and secret serve the whole process; both stay null until setCredentials
     * runs.
     */
    private static String consumerKey;
    private static String consumerSecret;

    public static void setCredentials(String key, String secret) {
        consumerKey = key;
        consumerSecret = secret;
    }

    public static String getConsumerKey() {
        return consumerKey;
    }

    public static String getConsumerSecret() {
        return consumerSecret;
    }

    public static String KEY_EXPIRATION_TOKEN() {
        return "expiration_token";
    }

    public static String TIMESTAMP() {
        return "yyyy-MM-dd HH:mm:ss";
    }

    public static String GMT() {
        return "GMT";
    }

    public static String AUTH() {
        return "Auth";
    }

    public static String ALREADY() {
        return "La aplicaci\u00f3n ya cuenta con un token vigente.";
    }

    public static String SP_KEY_IS_OPERATOR() {
        return "is_operator";
    }

    public static String KEY_EMAIL_OPERATOR() {
        return "email_operator";
    }

    public static String KEY_EMAIL_ADMIN() {
        return "email_admin";
    }

    /**
     * The key PaxD180 fills in its device table.
     */
    public static String BATTERY_PERCENTAGE() {
        return "batteryPercentage";
    }

    /**
     * These are the keys of the table a swiped card arrives in; BaseReader.handleBand reads the
     * number, holder, expiry and both encrypted tracks through them.
     */
    public static String ENC_TRACK_1() {
        return "encTrack1";
    }

    public static String ENC_TRACK_2() {
        return "encTrack2";
    }

    public static String CARD_HOLDER_NAME() {
        return "cardholderName";
    }

    public static String EXPIRY_DATE() {
        return "expiryDate";
    }

    public static String MASKED_PAN() {
        return "maskedPAN";
    }

    public static String KSN() {
        return "ksn";
    }

    public static String SERVICE_CODE() {
        return "serviceCode";
    }

    public static String _221() {
        return "221";
    }

    /**
     * Card.getType returns this for numbers that start with 34 or 37.
     */
    public static String AMEX() {
        return "AMEX";
    }

    public static String TRUE() {
        return "true";
    }

    public static String SR_PAGO() {
        return "SrPago";
    }
}
