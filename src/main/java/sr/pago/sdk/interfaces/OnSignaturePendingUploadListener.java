/*
 * Outcome of a signature upload: success, or an error with or without a reason.
 */
package sr.pago.sdk.interfaces;

import sr.pago.sdk.SrPagoDefinitions;

public interface OnSignaturePendingUploadListener {
    void onSuccess();

    void onError(SrPagoDefinitions.Error error);

    void onError(String reason, SrPagoDefinitions.Error error);
}
