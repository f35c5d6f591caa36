/*
 * Runs as the WorkManager job queued by NewRelicReport. It turns its input Data back into a map,
 * sends it through a Retrofit AppServices call, and blocks its background thread on a latch until
 * a success or error callback fires. Each listener records the outcome in the shared result field
 * and releases the latch, and doWork then returns that field to WorkManager. An error response
 * ends the work as failure, while no-internet, server-error and timeout callbacks return retry so
 * that WorkManager reschedules the job.
 */
package sr.pago.sdk.insights;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.facebook.stetho.okhttp3.StethoInterceptor;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import sr.pago.sdk.models.Executor;
import sr.pago.sdk.models.interfaces.AppServices;
import sr.pago.sdk.models.interfaces.NetworkErrorListener;
import sr.pago.sdk.models.interfaces.NetworkSuccessListener;
import sr.pago.sdk.models.responses.BaseResponse;
import sr.pago.sdk.models.responses.ErrorRS;
import sr.pago.sdk.models.responses.NewRelicReportRS;

/**
 * Worker that sends a report to New Relic Insights.
 */
public final class NewRelicReporter extends Worker {
    private final String TAG = getClass().getSimpleName();
    /**
     * Written by whichever listener fires and read by doWork after await returns. The
     * countDown/await pair makes that write visible to the waiting thread.
     */
    private ListenableWorker.Result result;
    /**
     * Created fresh before each send with a count of one, so the first callback releases doWork.
     */
    private CountDownLatch latch;

    /**
     * Instantiates a new New Relic reporter.
     *
     * @param context the context
     * @param workerParams the worker params
     */
    public NewRelicReporter(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Sends the input data as a report and waits for the response.
     */
    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        String key = "YOUR_NEW_RELIC_INSERT_KEY";

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60L,TimeUnit.SECONDS)
                .readTimeout(60L,TimeUnit.SECONDS)
                .writeTimeout(60L,TimeUnit.SECONDS)
                .addNetworkInterceptor(new StethoInterceptor())
                .build();


        // The base URL can be replaced through the srpago.insights.url system property; without it
        // the default collector host is used.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("srpago.insights.url", "https://insights-collector.newrelic.com"))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        AppServices services = retrofit.create(AppServices.class);
        // The keys and values are those NewRelicReport put into the Data, so the request body
        // mirrors that map.
        Map<String, Object> jsonReport = getInputData().getKeyValueMap();
        Call<NewRelicReportRS> report = services.sendReport(key, jsonReport);

        // An empty input returns failure without sending, because the call built above is only
        // handed to the Executor in the other branch.
        if (jsonReport.isEmpty()) {
            result = ListenableWorker.Result.failure();
        } else {
            latch = new CountDownLatch(1);
            new Executor<NewRelicReportRS>().handleCall(report, successListener, errorListener);
            try {
                // The wait has no timeout of its own; it ends only when a listener counts down or
                // the thread is interrupted.
                latch.await();
            } catch (InterruptedException e) {
                // An interrupt returns retry, so WorkManager runs the job again later.
                result = ListenableWorker.Result.retry();
                Log.i(TAG, getLogMessage(e.getMessage(), result));
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * onError ends the work as failure, so an error response is not retried, unlike the network
     * cases below.
     */
    private NetworkSuccessListener<NewRelicReportRS> successListener = new NetworkSuccessListener<NewRelicReportRS>() {
        @Override
        public void onSuccess(NewRelicReportRS newRelicReportRS) {
            result = ListenableWorker.Result.success();
            Log.i(TAG, getLogMessage("Metrics sent", result));
            latch.countDown();

        }

        @Override
        public void onError(BaseResponse<ErrorRS> errorResponse) {
            result = ListenableWorker.Result.failure();
            Log.i(TAG, getLogMessage(errorResponse.getResult().getMessage(), result ));
            latch.countDown();
        }
    };
    /**
     * Each of these cases returns retry, so WorkManager reruns the job later under its network
     * constraint.
     */
    private NetworkErrorListener errorListener = new NetworkErrorListener() {
        @Override
        public void onNoInternet() {
            result = ListenableWorker.Result.retry();
            Log.i(TAG,  getLogMessage("onNoInternet", result ));
            latch.countDown();
        }

        @Override
        public void onServerError() {
            result = ListenableWorker.Result.retry();
            Log.i(TAG, getLogMessage("onServerError", result ));
            latch.countDown();
        }

        @Override
        public void onTimeout() {
            result = ListenableWorker.Result.retry();
            Log.i(TAG, getLogMessage("onTimeout", result ));
            latch.countDown();
        }
    };

    /**
     * Includes the work request's tags and id, so each log entry can be matched to the id that
     * sendRestReport returned.
     */
    private String getLogMessage(String log, ListenableWorker.Result result){
        return  "TAG: " + getTags() + "\n UUID: " + getId() + "\n LOG: " + log + "\n Result: " + result.toString();
    }

}
