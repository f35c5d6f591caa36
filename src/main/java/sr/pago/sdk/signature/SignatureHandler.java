/*
 * Validates a drawn signature off the UI thread, encodes it as Base64 PNG text and, for a payment
 * signature, uploads it with the token and ext taken from the activity extras. doInBackground
 * blocks on a one-count latch that the upload listener releases, so succeed, token, ext and
 * signatureBase64 are shared between the background thread and the callbacks. A failed upload does
 * not fail the step: the text is written to a private file and a network-constrained
 * SignatureUploader job is enqueued instead. onPostExecute then reports either the Base64 text or
 * the recorded ErrorType.
 */
package sr.pago.sdk.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.interfaces.OnSignaturePendingUploadListener;
import sr.pago.sdk.services.AccountService;
import sr.pago.sdk.utils.BitmapUtils;
import sr.pago.sdk.utils.Logger;

final class SignatureHandler extends AsyncTask<String, Void, Boolean> {
    private final String TAG = getClass().getSimpleName();
    private final SignatureInterface activityInterface;

    private String token;
    private String ext;
    private boolean succeed;

    private String signatureBase64;
    /**
     * Set on every path that makes doInBackground return false, so onPostExecute never passes null
     * to onSignatureProcessError.
     */
    private SignatureInterface.ErrorType errorType;

    private CountDownLatch latch;

    SignatureHandler(@NonNull SignatureInterface activityInterface) {
        this.activityInterface = activityInterface;
    }

    @Override
    protected Boolean doInBackground(String... parameters) {
        Bundle arguments = activityInterface.getActivityExtras();

        // A valid signature must be at least 128 px on both sides and compress to at least 32 *
        // 128 = 4096 bytes of PNG.
        final int MIN_PX_DIMEN = 128;
        final int MIN_BYTE_SIZE = 32 * MIN_PX_DIMEN;

        Bitmap signatureBitmap = null;
        try {
            signatureBitmap = activityInterface.getSignatureFromPad();
        } catch (NullPointerException ex) {
            errorType = SignatureInterface.ErrorType.PAD_NULL_EX;
        }

        // Only the catch above can have set errorType by this point, so a non-null value here
        // means the pad call itself threw.
        boolean nullExceptionHappened = errorType != null;
        if (!nullExceptionHappened) {
            // Checks run in order and stop at the first hit: a 300x100 bitmap fails on height 100
            // < 128, and a failed size probe returns -1, which is also below 4096.
            if (signatureBitmap == null) {
                errorType = SignatureInterface.ErrorType.NO_SIGNATURE;
            } else if (signatureBitmap.getHeight() < MIN_PX_DIMEN || signatureBitmap.getWidth() < MIN_PX_DIMEN) {
                errorType = SignatureInterface.ErrorType.NO_SIGNATURE;
            } else if (computeSizeOnDisk(signatureBitmap) < MIN_BYTE_SIZE) {
                errorType = SignatureInterface.ErrorType.NO_SIGNATURE;
            } else if (arguments == null) {
                errorType = SignatureInterface.ErrorType.TRANSACTION_INFO_MISSING;
            } else {
                // A missing key counts as a payment signature, so the upload path is the default.
                boolean signatureForPayment = arguments.getBoolean(SignatureInterface.SIGNATURE_FOR_PAYMENT, true);

                byte[] signatureBytes = BitmapUtils.toByteArray(signatureBitmap, Bitmap.CompressFormat.PNG, false);
                signatureBase64 = Base64.encodeToString(signatureBytes, Base64.DEFAULT);

                // Non-payment signatures finish here with the Base64 text and no upload.
                if (!signatureForPayment) {
                    succeed = true;
                } else {
                    token = arguments.getString(SignatureInterface.TRANSACTION_TOKEN);
                    ext = arguments.getString(SignatureInterface.TRANSACTION_EXT);

                    if (token == null || ext == null) {
                        errorType = SignatureInterface.ErrorType.TRANSACTION_INFO_MISSING;
                        succeed = false;
                    } else {
                        // The latch must exist before sendSignature, because the listener counts
                        // down whatever latch this field holds.
                        latch = new CountDownLatch(1);
                        sendSignature(activityInterface.getContext(), signatureBase64, token, ext);

                        try {
                            latch.await();
                        } catch (InterruptedException e) {
                            succeed = true;
                        }
                    }
                }

                // On the payment path every listener callback sets succeed to true, so this is
                // false only when token or ext was missing.
                return succeed;
            }
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            activityInterface.onSignatureProcessSuccess(signatureBase64);
        } else {
            activityInterface.onSignatureProcessError(errorType);
        }
    }

    /**
     * Measures the bitmap's PNG size by writing it at quality 100 to the fixed private file
     * Signature.png, reading its length and deleting it; returns -1 if the try block throws.
     */
    private long computeSizeOnDisk(@NonNull Bitmap bitmap) {
        String fileName = "Signature.png";
        long fileLength = -1;
        File fileCopy = null;
        FileOutputStream fos = null;

        Context context = activityInterface.getContext();

        try {
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fileCopy = new File(context.getFilesDir(), fileName);
            fileLength = fileCopy.length();
            fos.flush();
        } catch(Exception e) {
            Logger.logError(e);
            fileLength = -1;
        } finally {
            try {
                fos.close();
                fileCopy.delete();
            } catch (IOException | NullPointerException e) {
            }
        }

        return fileLength;
    }

    /**
     * Hands the listener to AccountService, so the outcome arrives through its callbacks rather
     * than a return value.
     */
    private void sendSignature(Context context, @NonNull String signature64, @NonNull String transactionToken, @NonNull String transactionGuid) {
        AccountService.uploadPendingSignature(
            context,
            listener,
            transactionToken,
            transactionGuid,
            signature64
        );
    }

    /**
     * Every callback releases the latch, since doInBackground waits on it with no timeout.
     */
    private OnSignaturePendingUploadListener listener = new OnSignaturePendingUploadListener() {

        @Override
        public void onSuccess() {
            succeed = true;
            Log.i(TAG, "onSuccess: ");
            latch.countDown();
        }

        @Override
        public void onError(SrPagoDefinitions.Error error) {
            // NO_INTERNET and TIMEOUT are not logged as warnings; every other error is.
            boolean networkError = error == SrPagoDefinitions.Error.NO_INTERNET ||
                                    error == SrPagoDefinitions.Error.TIMEOUT;

            if (!networkError){
                Logger.logWarning(TAG, "Failed to upload the signature due to this error: " + error);
            }

            // Whatever the error, the signature is queued for a later upload and the step still
            // reports success to the activity.
            postponeDelivery(signatureBase64, token, ext);

            Log.e(TAG, "onError: " + error.name());
            succeed = true;
            latch.countDown();
        }

        @Override
        public void onError(String reason, SrPagoDefinitions.Error error) {
            boolean networkError = error == SrPagoDefinitions.Error.NO_INTERNET ||
                    error == SrPagoDefinitions.Error.TIMEOUT;

            if (!networkError){
                Logger.logWarning(TAG, "Failed to upload the signature due to this error: " + reason);
            }

            postponeDelivery(signatureBase64, token, ext);

            Log.e(TAG, "onError: " + reason);
            succeed = true;
            latch.countDown();
        }
    };

    /**
     * A random UUID in the name keeps several pending signatures from overwriting each other; only
     * the name is returned, which SignatureUploader resolves against getFilesDir.
     */
    private String saveToFile(@NonNull String signatureBase64) {
        String fileName = "Signature-" + UUID.randomUUID() + ".txt";
        Context context = activityInterface.getContext();

        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(signatureBase64.getBytes());
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
            }
        }

        return fileName;
    }

    /**
     * The job input carries the file name under SIGNATURE_BASE64, not the text itself; WorkManager
     * limits the size of Data, so the signature stays on disk.
     */
    private void postponeDelivery(@NonNull String signature64, @NonNull String transactionToken, @NonNull String transactionExt) {
        String fileName = saveToFile(signature64);

        Data data = new Data.Builder()
                .putString(SignatureInterface.SIGNATURE_BASE64, fileName)
                .putString(SignatureInterface.TRANSACTION_TOKEN, transactionToken)
                .putString(SignatureInterface.TRANSACTION_EXT, transactionExt)
                .build();

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest request =
                new OneTimeWorkRequest.Builder(SignatureUploader.class)
                        .setConstraints(constraints)
                        .setInputData(data)
                        .build();
        WorkManager.getInstance().enqueue(request);
    }
}
