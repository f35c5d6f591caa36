/*
 * Transport failure callbacks; Executor sends UnknownHostException to onNoInternet,
 * SocketTimeoutException to onTimeout, and other failures to onServerError.
 */
package sr.pago.sdk.models.interfaces;

public interface NetworkErrorListener {
    void onNoInternet();

    void onServerError();

    void onTimeout();
}
