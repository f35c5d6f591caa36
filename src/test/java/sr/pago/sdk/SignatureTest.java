/*
 * Tests the signature screen that a swiped payment opens. Each test connects the simulated reader,
 * pays 100.00 with a tip of 10 and builds SignatureActivity from the intent the SDK started. It
 * then checks one of four things: the screen's texts and extras, the upload of a drawn signature,
 * the toast for an empty pad, or that an upload failing while the API is unreachable is queued in
 * WorkManager and later succeeds.
 */
package sr.pago.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Executors;

import readersim.ReaderHost;
import sr.pago.sdk.interfaces.OnSignatureCompleteListener;
import sr.pago.sdk.signature.SignatureActivity;
import sr.pago.sdk.signature.SignatureInterface;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureTest extends SdkFixture {
    /**
     * Static so that the listener lambda stores into it without capturing the test instance, which
     * keeps the lambda serializable.
     */
    static String received;
    /** How far WorkManager's clock is ahead, so that a retried work's back-off has passed. */
    static volatile long clockAhead;

    /** Pays 100.00 with a swiped card and opens the signature screen that the payment started. */
    private SignatureActivity signAfterPayment(Bundle attributes) throws Exception {
        connect();
        ReaderHost.swipe(TRACK1, TRACK2);
        Recorder payment = new Recorder();
        payment.signatureAttributes = attributes;
        srPago.makePayment(100, 10, "order-signed", payment);
        payment.await("paid");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The intent was started from the application context, which Android requires to carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        SignatureActivity activity = Robolectric.buildActivity(SignatureActivity.class, intent).setup().get();
        Recorder.settle();
        return activity;
    }

    private static void sign(SignatureActivity activity) {
        View pad = activity.findViewById(R.id.signature_pad);
        long now = SystemClock.uptimeMillis();
        // Draws one zigzag stroke: down at (5,5), then 59 moves alternating between x = width - 5
        // (odd i) and x = 5 (even i). Meanwhile y steps down by a sixtieth of the height, e.g. 10,
        // 20 … 590 on a 600-pixel pad, and the stroke ends with an up near the bottom-left. All
        // events share one timestamp.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        for (int i = 1; i < 60; i++) {
            float x = i % 2 == 0 ? 5 : pad.getWidth() - 5;
            pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, i * pad.getHeight() / 60f, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, pad.getHeight() - 5, 0));
    }

    private static void useWorkManager() {
        // Reset because the static value survives earlier tests. The clock below adds it on every
        // read, so raising it later moves WorkManager's time forward.
        clockAhead = 0;
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor())
                        .setClock(() -> System.currentTimeMillis() + clockAhead).build());
    }

    @Test
    public void screenShowsTheAttributesAndTheTransaction() throws Exception {
        Bundle attributes = new Bundle();
        attributes.putString(Constants.SIGNATURE_TITLE_TEXT, "Firma del cliente");
        attributes.putString(Constants.SIGNATURE_CURRENCY, "MXN");
        attributes.putInt(Constants.SIGNATURE_WATERMARK_IMAGE, android.R.drawable.star_big_on);
        SignatureActivity activity = signAfterPayment(attributes);

        assertEquals("Firma del cliente", ((TextView) activity.findViewById(R.id.signature_title)).getText().toString());
        assertEquals(activity.getString(R.string.signature_title), activity.getTitle().toString());
        // The amount 100 from signAfterPayment, with two decimals and the currency attribute.
        assertEquals("$100.00 MXN", ((TextView) activity.findViewById(R.id.signature_amount)).getText().toString());
        Bundle extras = activity.getActivityExtras();
        assertTrue(extras.getBoolean(SignatureInterface.SIGNATURE_FOR_PAYMENT));
        assertNotNull(extras.getString(SignatureInterface.TRANSACTION_EXT));
        // The tip 10 passed to makePayment, as a string.
        assertEquals("10.0", extras.getString(SignatureInterface.TRANSACTION_TIP));
    }

    @Test
    public void drawnSignatureReachesTheServer() throws Exception {
        // Cleared because the static field keeps an earlier run's value.
        received = null;
        Bundle attributes = new Bundle();
        attributes.putSerializable(Constants.SIGNATURE_COMPLETE_LISTENER,
                (OnSignatureCompleteListener) signature -> received = signature);
        SignatureActivity activity = signAfterPayment(attributes);
        sign(activity);
        activity.findViewById(R.id.signature_finish).performClick();
        Recorder.idleUntil(activity::isFinishing);

        String token = activity.getActivityExtras().getString(SignatureInterface.TRANSACTION_TOKEN);
        assertEquals(received, api.signatureOf(token));
        // The zigzag over the whole pad is expected to encode to more than 4096 characters.
        assertTrue(received.length() > 4096);
    }

    @Test
    public void emptyPadIsNoSignature() throws Exception {
        SignatureActivity activity = signAfterPayment(null);
        activity.findViewById(R.id.signature_finish).performClick();
        // Idles until a toast is shown, then checks that it is the empty-pad message and that the
        // screen stayed open.
        Recorder.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.signature_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedUploadIsRetriedLaterThroughTheUploader() throws Exception {
        // Set up before the payment, so that the upload the screen enqueues goes to this test
        // instance.
        useWorkManager();
        SignatureActivity activity = signAfterPayment(null);
        String token = activity.getActivityExtras().getString(SignatureInterface.TRANSACTION_TOKEN);
        // Switched only after the payment succeeded. The signature upload now goes to a .invalid
        // host, a name reserved never to resolve, so it fails.
        System.setProperty("srpago.api.url", "http://api.offline.invalid/");
        sign(activity);
        activity.findViewById(R.id.signature_finish).performClick();
        Recorder.idleUntil(activity::isFinishing);

        WorkManager workManager = WorkManager.getInstance(activity);
        // Exactly one work is waiting: the failed upload handed to the uploader.
        List<WorkInfo> queued = workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get();
        assertEquals(1, queued.size());
        java.util.UUID id = queued.get(0).getId();
        // Still offline: the uploader asks for a retry and keeps the saved signature.
        WorkManagerTestInitHelper.getTestDriver(activity).setAllConstraintsMet(id);
        // The test driver runs the work once; the loop idles until its run count shows that
        // attempt.
        Recorder.idleUntil(() -> attempts(workManager, id) == 1);
        assertEquals(1, attempts(workManager, id));
        Recorder.settle();

        // Back online. The clock is then moved one hour (3,600,000 ms) ahead so that the retry's
        // back-off has passed and the driver can run the work again.
        System.setProperty("srpago.api.url", api.url());
        clockAhead = 3600000;
        WorkManagerTestInitHelper.getTestDriver(activity).setAllConstraintsMet(id);
        Recorder.idleUntil(() -> state(workManager, id) == WorkInfo.State.SUCCEEDED);
        assertEquals(WorkInfo.State.SUCCEEDED, state(workManager, id));
        assertNotNull(api.signatureOf(token));
        // The signature saved in a Signature- file is gone once its upload has succeeded.
        assertEquals(0, activity.getFilesDir().list((dir, name) -> name.startsWith("Signature-")).length);
    }

    /**
     * Future.get's checked exceptions become AssertionError, so this helper and state() fit in the
     * lambdas given to Recorder.idleUntil.
     */
    private static int attempts(WorkManager workManager, java.util.UUID id) {
        try {
            return workManager.getWorkInfoById(id).get().getRunAttemptCount();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static WorkInfo.State state(WorkManager workManager, java.util.UUID id) {
        try {
            return workManager.getWorkInfoById(id).get().getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
