/*
 * Web-service listener that adds a success callback receiving the AccountStatusList result.
 */
package sr.pago.sdk.interfaces;

import sr.pago.sdk.model.responses.srpago.AccountStatusList;

public interface OnGetAccountStatusListener extends SrPagoWebServiceListener {
    void onSuccess(AccountStatusList accountStatusList);
}
