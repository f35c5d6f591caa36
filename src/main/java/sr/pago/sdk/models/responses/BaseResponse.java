package sr.pago.sdk.models.responses;

import com.google.gson.annotations.SerializedName;

/**
 * The API's answers carry their content under "result".
 */
public class BaseResponse<T> {
    /**
     * Stays null when the answer has no "result" field.
     */
    @SerializedName("result")
    private T result;

    public T getResult() {
        return result;
    }
}
