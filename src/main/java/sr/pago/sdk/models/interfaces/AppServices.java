/*
 * Retrofit service with one JSON POST that sends a map body, authenticated by the X-Insert-Key
 * header.
 */
package sr.pago.sdk.models.interfaces;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import sr.pago.sdk.models.responses.NewRelicReportRS;

public interface AppServices {
    @Headers("Content-Type:application/json")
    @POST("/v1/accounts/ACCOUNT_ID/events")
    Call<NewRelicReportRS> sendReport(@Header("X-Insert-Key") String insertKey, @Body Map<String, Object> body);
}
