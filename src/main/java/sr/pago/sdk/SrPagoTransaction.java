/*
 * Holds an approved charge as Gson maps it from the API's result: token, ext and authorization
 * code, plus amount and tip kept as strings.
 */
package sr.pago.sdk;

import com.google.gson.annotations.SerializedName;

/**
 * An approved card payment, as the API answers a charge.
 */
public class SrPagoTransaction {
    /**
     * The token goes into the signature intent as TRANSACTION_TOKEN in BaseReader.startSignature.
     */
    @SerializedName("token")
    private String token;
    @SerializedName("ext")
    private String ext;
    @SerializedName("authorization_code")
    private String authorizationCode;
    @SerializedName("amount")
    private String amount;
    @SerializedName("tip")
    private String tip;

    public String getToken() {
        return token;
    }

    public String getExt() {
        return ext;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public String getAmount() {
        return amount;
    }

    public String getTip() {
        return tip;
    }
}
