/*
 * Web-service listener whose success callback receives the resulting PaymentPreferences object.
 */
package sr.pago.sdk.interfaces;

import sr.pago.sdk.object.PaymentPreferences;

public interface OnPreferencesEditListener extends SrPagoWebServiceListener {
    void onSuccess(PaymentPreferences preferences);
}
