package sr.pago.sdk.models;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import sr.pago.sdk.models.interfaces.NetworkErrorListener;
import sr.pago.sdk.models.interfaces.NetworkSuccessListener;
import sr.pago.sdk.models.responses.BaseResponse;
import sr.pago.sdk.models.responses.ErrorRS;
import sr.pago.sdk.services.LogginInterceptor;
import sr.pago.sdk.utils.Definitions;

/**
 * Runs Retrofit calls for response type T and routes the outcome to a success listener or a
 * network error listener.
 */
public final class Executor<T> {

    /**
     * Retrofit instance to get response from url
     */
    public Retrofit getRetrofitClient() {

        // Initializing Loggin interceptor reference
        LogginInterceptor logging;

        // The literal comparison is always false, so the PRODUCTION logging level is always the
        // one used.
        if ("release".toLowerCase().equals("debug")) {
            logging = new LogginInterceptor(LogginInterceptor.Level.DEVELOPMENT);
        } else {
            logging = new LogginInterceptor(LogginInterceptor.Level.PRODUCTION);
        }

        // Adding Loggin Interceptor to the client
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(logging)
                .build();

        // Creating Retrofit instance
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Definitions.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();

        return retrofit;
    }


    /**
     * Handle any Retrofit call to the server, for this we need the call, a success listener and a network error listener
     *
     * @param call          A reference of a retrofit call
     * @param listener      A reference to notify the success call
     * @param errorListener A reference of error listener
     */
    public void handleCall(@NonNull Call<T> call,
                           @NonNull final NetworkSuccessListener<T> listener,
                           @NonNull final NetworkErrorListener errorListener) {
        // enqueue runs the request asynchronously and delivers onResponse or onFailure once per
        // call, so handleCall returns before any listener is notified.
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(@NonNull Call<T> call, @NonNull Response<T> response) {
                // A non-2xx status still arrives here, not in onFailure; the error body is parsed
                // as BaseResponse<ErrorRS> and passed to the success listener's onError. A body
                // that is empty, unreadable or without a result is reported as a server error.
                if (!response.isSuccessful()) {
                    try {
                        Gson gson = new Gson();
                        String data = new String(response.errorBody().bytes());
                        Type typeOfT = new TypeToken<BaseResponse<ErrorRS>>() {
                        }.getType();
                        BaseResponse<ErrorRS> errorResponse = gson.fromJson(data, typeOfT);
                        if (errorResponse == null || errorResponse.getResult() == null) {
                            errorListener.onServerError();
                        } else {
                            listener.onError(errorResponse);
                        }
                    } catch (Exception e) {
                        System.out.println(e);
                        errorListener.onServerError();
                    }
                } else {
                    // Success on retrofit call, notify the result
                    listener.onSuccess(response.body());
                }
            }

            @Override
            public void onFailure(@NonNull Call<T> call, @NonNull Throwable t) {
                System.out.println(t);

                // Host lookup failure maps to no internet, socket timeout to timeout, and every
                // other transport failure to server error.
                if (t instanceof UnknownHostException) {
                    errorListener.onNoInternet();
                } else if (t instanceof SocketTimeoutException) {
                    errorListener.onTimeout();
                } else {
                    errorListener.onServerError();
                }
            }
        });
    }
}
