package sr.pago.sdk.object;

import android.content.Context;

/**
 * The account's payment preferences, as stored in Global.
 */
public class PaymentPreferences {
    public static final String BAND_CARD_POSSIBLE = "band_card_possible";
    private final Context context;

    private PaymentPreferences(Context context) {
        this.context = context;
    }

    /**
     * Each call makes a new object, and nothing is cached, so every read goes to Global.
     */
    public static PaymentPreferences getInstance(Context context) {
        return new PaymentPreferences(context);
    }

    /**
     * Swiped cards are accepted unless "false" is stored under BAND_CARD_POSSIBLE.
     */
    public boolean isBandCardPossible() {
        // A missing key reads as "pxlNull", which counts as allowed.
        return !"false".equals(Global.getStringKey(context, BAND_CARD_POSSIBLE));
    }
}
