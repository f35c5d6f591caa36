/*
 * Holds the success flag Gson reads from a report response, exposed by a getter and printed by
 * toString.
 */
package sr.pago.sdk.models.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Model class for the New Relic report response.
 * 
 */
public class NewRelicReportRS {

    /**
     * Stays false when the JSON lacks this key, since Gson leaves unset primitive fields at their
     * default.
     */
    @SerializedName("success")
    @Expose
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "{" +
                "success=" + success +
                '}';
    }

}
