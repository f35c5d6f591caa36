/*
 * Callback of a cancel or refund call; failures arrive through the inherited onError.
 */
package sr.pago.sdk.interfaces;

public interface CancelOperationListener extends SrPagoWebServiceListener {
    void onSuccess();
}
