/*
 * Declares the Bundle and work-data keys and the callbacks SignatureHandler uses to read the pad,
 * the activity extras and the Context and to report its result.
 */
package sr.pago.sdk.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface SignatureInterface {

    String SIGNATURE_FOR_PAYMENT      = "SIGNATURE_FOR_PAYMENT";
    String TRANSACTION_AMOUNT         = "SIGNATURE_TRANSACTION_AMOUNT_KEY";
    String TRANSACTION_TOKEN          = "SIGNATURE_TRANSACTION_TOKEN_KEY";
    String TRANSACTION_TIP            = "SIGNATURE_TRANSACTION_TIP_KEY";
    String TRANSACTION_EXT            = "SIGNATURE_TRANSACTION_EXT_KEY";

    /**
     * In SignatureUploader's input data this key holds a file name, not the Base64 text.
     */
    String SIGNATURE_BASE64            = "IMAGE_BASE64";

    enum ErrorType { PAD_NULL_EX, NO_SIGNATURE, TRANSACTION_INFO_MISSING }

    @NonNull Context getContext();
    @Nullable Bundle getActivityExtras();
    @Nullable Bitmap getSignatureFromPad() throws NullPointerException;
    void onSignatureProcessSuccess(@NonNull String signature64);
    void onSignatureProcessError(@NonNull ErrorType error);
}
