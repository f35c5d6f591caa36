/*
 * Web-service listener whose success callback receives a list of PaymentMonth entries.
 */
package sr.pago.sdk.interfaces;

import java.util.ArrayList;

import sr.pago.sdk.object.PaymentMonth;

public interface OnMonthsListener extends SrPagoWebServiceListener {
    void onSuccess(ArrayList<PaymentMonth> months);
}
