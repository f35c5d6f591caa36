package sr.pago.sdk.models.interfaces;

import sr.pago.sdk.models.responses.BaseResponse;
import sr.pago.sdk.models.responses.ErrorRS;

/**
 * Interface used to notify the result of a server call
 * and notify the error returned by the server
 *
 * @param <Response> A object depending into the call
 */
public interface NetworkSuccessListener<Response> {
    void onSuccess(Response response);

    /**
     * Receives the parsed error body of a non-successful HTTP response.
     */
    void onError(BaseResponse<ErrorRS> error);
}
