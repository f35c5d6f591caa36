package sr.pago.sdk.object;

import com.google.gson.annotations.SerializedName;

/**
 * An installment option the API offers for a card and an amount.
 */
public class PaymentMonth {
    @SerializedName("months")
    private int months;

    /**
     * Reads 0 when the answer leaves the field out.
     */
    public int getMonths() {
        return months;
    }
}
