/*
 * Callbacks of app authentication: success, or the error that stopped it.
 */
package sr.pago.sdk.interfaces;

import sr.pago.sdk.SrPagoDefinitions;

public interface AuthListener {
    void onAuthSuccess();

    void onError(SrPagoDefinitions.Error error);
}
