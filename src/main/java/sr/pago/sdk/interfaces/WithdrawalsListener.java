/*
 * Web-service listener whose success callback receives the list of Withdrawal records.
 */
package sr.pago.sdk.interfaces;

import java.util.ArrayList;

import sr.pago.sdk.model.responses.srpago.Withdrawal;

public interface WithdrawalsListener extends SrPagoWebServiceListener {
    void onSuccess(ArrayList<Withdrawal> withdrawalsList);
}
