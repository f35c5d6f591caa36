/*
 * Holds the message field of an API error answer, as Gson fills it.
 */
package sr.pago.sdk.models.responses;

import com.google.gson.annotations.SerializedName;

public class ErrorRS {
    @SerializedName("message")
    private String message;

    public String getMessage() {
        return message;
    }
}
