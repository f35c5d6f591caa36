/*
 * Gson model extending Response that maps the JSON "result" object to a CardBank, left null when
 * the key is absent.
 */
package sr.pago.sdk.model.responses.srpago;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CardBankRS extends Response {

    @SerializedName("result")
    @Expose
    private CardBank result;

    public CardBank getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "{" +
                "result=" + result +
                '}';
    }
}
