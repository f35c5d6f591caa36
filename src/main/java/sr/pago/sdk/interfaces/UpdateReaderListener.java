/*
 * Reports the outcome of a reader update and its integer progress while it runs.
 */
package sr.pago.sdk.interfaces;

public interface UpdateReaderListener {
    void onUpdateSuccess();

    void onUpdateFailure();

    void onUpdateProgress(int progress);
}
