/*
 * Callback contract for a payment flow: success with the transaction and its documents, an
 * SrPagoDefinitions.Error with a message on failure, status updates as the flow advances, and a
 * request to choose among offered PaymentMonth entries. The implementer also supplies the Bundle
 * of attributes used to customize the signature view.
 */
package sr.pago.sdk.interfaces;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.SrPagoTransaction;
import sr.pago.sdk.model.SPTransactionDocument;
import sr.pago.sdk.object.PaymentMonth;

public interface PaymentListener {
    /**
     * The document list is marked Nullable, so implementations must handle a null argument.
     */
    void onPaymentSuccess(SrPagoTransaction transaction, @Nullable List<SPTransactionDocument> arrayDocuments);

    void onPaymentError(SrPagoDefinitions.Error error, String message);

    void onUpdateMessage(SrPagoDefinitions.Status status);

    void onPaymentSelectMonths(ArrayList<PaymentMonth> months);

    /**
     * Return a bundle with all attribute to customize the signature view
     */
    Bundle getSignatureViewCustomAttributes();
}
