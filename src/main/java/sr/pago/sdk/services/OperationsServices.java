/*
 * Asks the payments API to cancel the operation under a reference, authorized with the stored
 * login token, and reports back on the main thread.
 */
package sr.pago.sdk.services;

import android.content.Context;

import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.SrPagoTransaction;
import sr.pago.sdk.interfaces.CancelOperationListener;

public final class OperationsServices {

    /**
     * Refunds the payment made under the reference.
     */
    public static void cancelOperation(Context context, final CancelOperationListener listener, String reference) {
        // A server refusal becomes REQUEST_REJECTED with the server's message; the returned
        // SrPagoTransaction is discarded, and onSuccess gets no arguments.
        ApiClient.call(ApiClient.services().cancelOperation(ApiClient.authorization(context), reference),
                SrPagoDefinitions.Error.REQUEST_REJECTED, new ApiClient.Listener<SrPagoTransaction>() {
                    @Override
                    public void onSuccess(SrPagoTransaction transaction) {
                        listener.onSuccess();
                    }

                    @Override
                    public void onError(SrPagoDefinitions.Error error, String message) {
                        listener.onError(error, message);
                    }
                });
    }
}
