/*
 * Serializable callback that receives a completed signature image as a Base64 string.
 */
package sr.pago.sdk.interfaces;

import java.io.Serializable;

public interface OnSignatureCompleteListener extends Serializable {

    void onSignatureProcessComplete(String base64SignatureImage);

}
