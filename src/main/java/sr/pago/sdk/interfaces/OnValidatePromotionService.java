/*
 * Web-service listener whose success callback receives the ValidatePromotionRS response object.
 */
package sr.pago.sdk.interfaces;

import sr.pago.sdk.model.responses.srpago.ValidatePromotionRS;

public interface OnValidatePromotionService extends SrPagoWebServiceListener {
    void onSuccess(ValidatePromotionRS response);
}
