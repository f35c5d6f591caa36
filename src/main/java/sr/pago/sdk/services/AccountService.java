/*
 * Sends a transaction's pending signature to the payments API, authorized with the stored login
 * token, and reports the outcome to the listener on the main thread.
 */
package sr.pago.sdk.services;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.interfaces.OnSignaturePendingUploadListener;

public final class AccountService {

    /**
     * Uploads the signature of the transaction with this token and ext.
     */
    public static void uploadPendingSignature(Context context, final OnSignaturePendingUploadListener listener,
                                              String token, String ext, String signatureBase64) {
        Map<String, String> signature = new HashMap<>();
        signature.put("token", token);
        signature.put("ext", ext);
        signature.put("signature", signatureBase64);
        // A call the server refuses is reported as REQUEST_REJECTED with the server's message; the
        // success body is ignored.
        ApiClient.call(ApiClient.services().uploadSignature(ApiClient.authorization(context), signature),
                SrPagoDefinitions.Error.REQUEST_REJECTED, new ApiClient.Listener<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        listener.onSuccess();
                    }

                    @Override
                    public void onError(SrPagoDefinitions.Error error, String message) {
                        // This listener takes the message first and the error second.
                        listener.onError(message, error);
                    }
                });
    }
}
