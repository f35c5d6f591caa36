/*
 * Web-service listener that adds a success callback receiving the AccountInfo result.
 */
package sr.pago.sdk.interfaces;

import sr.pago.sdk.model.responses.srpago.AccountInfo;

public interface OnAccountInfoListener extends SrPagoWebServiceListener {

    void onSuccess(AccountInfo info);
}
