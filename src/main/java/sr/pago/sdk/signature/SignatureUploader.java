/*
 * Runs as a WorkManager job that resends a signature the handler could not upload: it reads the
 * Base64 text from the private file named in its input, calls AccountService with the token and
 * ext, and blocks its worker thread on a latch until a listener callback stores the Result.
 * Network errors, read errors and interruption give retry; other API errors and missing input give
 * failure. The file is deleted unless the job will be retried.
 */
package sr.pago.sdk.signature;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.interfaces.OnSignaturePendingUploadListener;
import sr.pago.sdk.services.AccountService;
import sr.pago.sdk.utils.Logger;

public final class SignatureUploader extends Worker {
    private final String TAG = getClass().getSimpleName();

    private CountDownLatch latch;
    /**
     * Written by the listener or by doWork's catch blocks and returned at the end of doWork.
     */
    private ListenableWorker.Result result;

    public SignatureUploader(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    @NonNull
    public ListenableWorker.Result doWork() {
        Data userArgs = getInputData();

        String fileName = userArgs.getString(SignatureInterface.SIGNATURE_BASE64);
        String transactionToken = userArgs.getString(SignatureInterface.TRANSACTION_TOKEN);
        String transactionExt = userArgs.getString(SignatureInterface.TRANSACTION_EXT);

        // Missing input ends in failure rather than retry, since a retried run gets the same input
        // data.
        if (fileName == null || transactionExt == null || transactionToken == null) {
            result = ListenableWorker.Result.failure();
            Log.i(TAG, getLogMessage("Parameters are null", result));
        } else {
            File file = null;
            FileReader fr = null;
            BufferedReader br = null;
            try {
                file = new File(getApplicationContext().getFilesDir(),fileName);
                fr = new FileReader(file);
                br = new BufferedReader(fr);

                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line breaks, so the newlines that Base64.DEFAULT inserts every 76
                // characters are removed before the upload.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                String signature64 = sb.toString();

                // A fresh latch per run, since the listener counts down whichever latch the field
                // holds.
                latch = new CountDownLatch(1);

                AccountService.uploadPendingSignature(
                        getApplicationContext(),
                        listener,
                        transactionToken,
                        transactionExt,
                        signature64
                );

                try {
                    // doWork already runs off the main thread, so blocking here is allowed; the
                    // listener sets result before counting down.
                    latch.await();
                } catch (InterruptedException e) {
                    result = ListenableWorker.Result.retry();
                    Log.i(TAG, getLogMessage(e.getMessage(), result));
                    e.printStackTrace();
                }

            } catch (IOException e) {
                // A file that cannot be opened or read leads to retry, and the file is kept for
                // that retry.
                result = ListenableWorker.Result.retry();
                Log.e(TAG, "doWork: " + e.getMessage());
            } finally {
                try {
                    fr.close();
                    br.close();
                    // The file is kept only while a retry is pending; success and failure both
                    // delete it. retry() makes a new Result each time, so it is compared with equals.
                    if (file != null && !ListenableWorker.Result.retry().equals(result)){
                        file.delete();
                    }
                } catch (IOException | NullPointerException e) {
                    e.printStackTrace();
                }

            }

        }

        return result;
    }

    private OnSignaturePendingUploadListener listener = new OnSignaturePendingUploadListener() {
        @Override
        public void onSuccess() {
            Logger.logDevelop(TAG, "Signature sent successfully");
            result = ListenableWorker.Result.success();
            latch.countDown();
            Log.i(TAG, "onSuccess: ");
        }

        @Override
        public void onError(SrPagoDefinitions.Error error) {
            // Example: TIMEOUT or NO_INTERNET give retry, so WorkManager reschedules the job with
            // backoff; any other error gives failure and the file is deleted.
            boolean activateApiFailure = error != SrPagoDefinitions.Error.NO_INTERNET &&
                    error != SrPagoDefinitions.Error.TIMEOUT;

            if (activateApiFailure){
                Logger.logWarning(TAG, "Failed to upload the signature due to this error: " + error);
                result = ListenableWorker.Result.failure();
            } else {
                result = ListenableWorker.Result.retry();
            }

            Log.e(TAG, "onError: " + error.name());
            latch.countDown();
        }

        @Override
        public void onError(String reason, SrPagoDefinitions.Error error) {
            boolean activateApiFailure = error != SrPagoDefinitions.Error.NO_INTERNET &&
                    error != SrPagoDefinitions.Error.TIMEOUT;

            if (activateApiFailure){
                Logger.logWarning(TAG, "Failed to upload the signature due to this error: " + reason);
                result = ListenableWorker.Result.failure();
            } else {
                result = ListenableWorker.Result.retry();
            }

            Log.e(TAG, "onError: " + reason);
            latch.countDown();
        }
    };

    /**
     * Builds a multi-line log entry with the work's tags, its UUID, the caller's message and the
     * chosen Result.
     */
    private String getLogMessage(String callerLog, ListenableWorker.Result result){
        return "TAG: " + getTags().toString() +
                "\n UUID: " + getId() +
                "\n LOG: " + callerLog +
                "\n Result: " + result.toString();
    }
}
