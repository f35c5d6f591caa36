package sr.pago.sdk.models.responses;

import com.google.gson.annotations.SerializedName;

/**
 * The application login's answer: the token and when it expires, in epoch seconds.
 */
public class LoginRS {
    @SerializedName("token")
    private String token;
    /**
     * Reads 0 when the answer leaves the field out.
     */
    @SerializedName("expires")
    private long expires;

    public String getToken() {
        return token;
    }

    public long getExpires() {
        return expires;
    }
}
