package sr.pago.sdk.object;

import android.content.Context;

import sr.pago.sdk.model.responses.srpago.Card;

/**
 * One card transaction: the card the reader read for it.
 */
public class Operation {
    private Card card;

    /**
     * The context is not kept. The card stays null until a reader handler sets it.
     */
    public Operation(Context context) {
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }
}
