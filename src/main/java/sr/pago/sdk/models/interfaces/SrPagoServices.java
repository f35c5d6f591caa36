/*
 * Retrofit builds the API's calls from these declarations, and each answer's body is a
 * BaseResponse that wraps the result.
 */
package sr.pago.sdk.models.interfaces;

import java.util.ArrayList;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import sr.pago.sdk.SrPagoTransaction;
import sr.pago.sdk.models.responses.BaseResponse;
import sr.pago.sdk.models.responses.LoginRS;
import sr.pago.sdk.object.PaymentMonth;

/**
 * The payments API, relative to utils.Definitions.getBaseUrl(). Calls after the login carry its token.
 */
public interface SrPagoServices {
    @POST("auth/login/application")
    Call<BaseResponse<LoginRS>> loginApp(@Body Map<String, String> credentials);

    /**
     * Card number and amount go as query parameters; BaseReader.validateMonths sends the
     * operation's card number and the amount without the tip.
     */
    @GET("payment/card/months")
    Call<BaseResponse<ArrayList<PaymentMonth>>> getMonths(@Header("Authorization") String token, @Query("card") String cardNumber, @Query("amount") double amount);

    /**
     * The body is the map that BaseReader.charge builds: amount, tip, reference, affiliation,
     * months, card and additional data.
     */
    @POST("payment/card")
    Call<BaseResponse<SrPagoTransaction>> charge(@Header("Authorization") String token, @Body Map<String, Object> payment);

    /**
     * The reference fills the path segment.
     */
    @POST("payment/cancel/{reference}")
    Call<BaseResponse<SrPagoTransaction>> cancelOperation(@Header("Authorization") String token, @Path("reference") String reference);

    @POST("payment/signature")
    Call<BaseResponse<Object>> uploadSignature(@Header("Authorization") String token, @Body Map<String, String> signature);
}
