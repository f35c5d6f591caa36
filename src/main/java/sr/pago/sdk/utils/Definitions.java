package sr.pago.sdk.utils;

/**
 * SDK constants
 */
public class Definitions {

    private static final String BASE_URL = "https://sandbox-api.payments.example/";

    /**
     * Definitions app constants
     */
    public static final String APP_NAME = "Sr.Pago_SDK";
    /**
     * Shared constants used as preference keys and placeholder values across the SDK.
     */
    public static final String EMPTY_STRING = "";
    public static final String USER_TOKEN = "user_token_pref";
    public static final String TOKEN_PREF = "token_ref";

    /**
     * Returns the base URL of the API: the system property srpago.api.url when it is set
     */
    public static String getBaseUrl() {
        // Every API request path is resolved against this single base address.
        return System.getProperty("srpago.api.url", BASE_URL);
    }

}
