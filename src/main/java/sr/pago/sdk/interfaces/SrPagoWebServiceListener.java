package sr.pago.sdk.interfaces;

import sr.pago.sdk.SrPagoDefinitions;

/**
 * Base of the listeners of API calls: a failed call reports its error and a message.
 */
public interface SrPagoWebServiceListener {
    void onError(SrPagoDefinitions.Error error, String message);
}
