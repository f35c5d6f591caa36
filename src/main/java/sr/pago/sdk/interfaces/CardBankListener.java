/*
 * Web-service listener that adds a success callback receiving the CardBank details.
 */
package sr.pago.sdk.interfaces;

import sr.pago.sdk.model.responses.srpago.CardBank;

public interface CardBankListener extends SrPagoWebServiceListener {
    void onCardBankSuccess(CardBank cardBank);
}
