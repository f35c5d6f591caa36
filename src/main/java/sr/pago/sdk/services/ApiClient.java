package sr.pago.sdk.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import retrofit2.Call;

import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.interfaces.SrPagoWebServiceListener;
import sr.pago.sdk.models.Executor;
import sr.pago.sdk.models.interfaces.NetworkErrorListener;
import sr.pago.sdk.models.interfaces.NetworkSuccessListener;
import sr.pago.sdk.models.interfaces.SrPagoServices;
import sr.pago.sdk.models.responses.BaseResponse;
import sr.pago.sdk.models.responses.ErrorRS;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.utils.Definitions;

/**
 * Runs the payments API's calls through Executor and hands their outcome to the caller on the main thread:
 * the answer's result, or an error with a message (the server's own for a refused call).
 */
public final class ApiClient {

    public static SrPagoServices services() {
        // A new service is built on every call.
        return new Executor<>().getRetrofitClient().create(SrPagoServices.class);
    }

    /**
     * The Authorization header with the token of the app's login.
     */
    public static String authorization(Context context) {
        // The stored token is sent as it is; its expiry is not checked here.
        return "Bearer " + Global.getStringKey(context, Definitions.USER_TOKEN);
    }

    /**
     * The outcome of a call: its result, or an error with a message.
     */
    public interface Listener<T> extends SrPagoWebServiceListener {
        void onSuccess(T result);
    }

    /**
     * @param refused the error reported when the server answers the call with an error
     */
    public static <T> void call(Call<BaseResponse<T>> call, final SrPagoDefinitions.Error refused, final Listener<T> listener) {
        // Every listener call is posted to the main looper, whatever thread Executor calls back
        // on.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Executor<BaseResponse<T>>().handleCall(call, new NetworkSuccessListener<BaseResponse<T>>() {
            @Override
            public void onSuccess(final BaseResponse<T> response) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(response.getResult());
                    }
                });
            }

            @Override
            public void onError(final BaseResponse<ErrorRS> error) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The error comes from the caller's refused argument and the message from
                        // the server's ErrorRS.
                        listener.onError(refused, error.getResult().getMessage());
                    }
                });
            }
        }, new NetworkErrorListener() {
            @Override
            public void onNoInternet() {
                // These Spanish texts are passed to the listener as the message.
                fail(handler, listener, SrPagoDefinitions.Error.NO_INTERNET, "Sin conexi\u00f3n a internet.");
            }

            @Override
            public void onServerError() {
                fail(handler, listener, SrPagoDefinitions.Error.SERVER_ERROR, "No fue posible comunicarse con el servidor.");
            }

            @Override
            public void onTimeout() {
                fail(handler, listener, SrPagoDefinitions.Error.TIMEOUT, "Se agot\u00f3 el tiempo de espera.");
            }
        });
    }

    /**
     * Only onError is needed here, so any SrPagoWebServiceListener will do.
     */
    private static void fail(Handler handler, final SrPagoWebServiceListener listener,
                             final SrPagoDefinitions.Error error, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error, message);
            }
        });
    }
}
