/*
 * Gson model extending Response that maps the JSON "result" object to an AccountStatusList;
 * toString prints only that result.
 */
package sr.pago.sdk.model.responses.srpago;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AccountStatusListRS extends Response {
    @SerializedName("result")
    @Expose
    private AccountStatusList result;

    public AccountStatusList getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "{" +
                "result=" + result +
                '}';
    }
}
