/*
 * Web-service listener that adds a success callback receiving the resulting Card.
 */
package sr.pago.sdk.interfaces;

import sr.pago.sdk.model.responses.srpago.Card;

public interface ActivatePrevivaleListener extends SrPagoWebServiceListener {
    void onPrevivaleSuccess(Card result);
}
