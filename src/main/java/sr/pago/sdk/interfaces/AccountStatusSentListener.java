/*
 * Reports a successful send, or a failure with an error code and message.
 */
package sr.pago.sdk.interfaces;

public interface AccountStatusSentListener {
    void onSentSuccess();

    void onSentFailed(int error, String message);
}
