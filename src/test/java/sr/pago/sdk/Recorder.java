/*
 * Implements every SDK listener interface the tests need and turns each callback into a short text
 * event, such as error:NAME or progress:34, in the events list. The last transaction and reader
 * info are kept as fields. Tests start an SDK call and then await an event: await and the static
 * idleUntil run Robolectric's main looper in short steps, so callbacks posted there are delivered.
 * settle waits a fixed half second to catch callbacks that should never come.
 */
package sr.pago.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;

import sr.pago.sdk.interfaces.AuthListener;
import sr.pago.sdk.interfaces.CancelOperationListener;
import sr.pago.sdk.interfaces.PaymentListener;
import sr.pago.sdk.interfaces.ReaderListener;
import sr.pago.sdk.interfaces.UpdateReaderListener;
import sr.pago.sdk.model.SPTransactionDocument;
import sr.pago.sdk.object.PaymentMonth;

/**
 * Records what the SDK calls back, as one line an event, for the tests.
 */
public class Recorder implements AuthListener, ReaderListener, PaymentListener, CancelOperationListener, UpdateReaderListener {
    /**
     * add and has synchronize on the Recorder, so has() sees events recorded from another thread.
     */
    public final List<String> events = new ArrayList<>();
    public SrPagoTransaction transaction;
    public Hashtable<String, String> readerInfo;
    /**
     * Returned by getSignatureViewCustomAttributes; it stays null unless a test sets it.
     */
    public Bundle signatureAttributes;

    private synchronized void add(String event) {
        events.add(event);
    }

    public synchronized boolean has(String event) {
        return events.contains(event);
    }

    /** Runs the main looper until the event is recorded, for at most 10 s. */
    public void await(String event) {
        idleUntil(() -> has(event));
        // idleUntil only stops at the deadline and never fails; this assertion turns a timeout
        // into a failure that lists every recorded event.
        assertTrue(events + " lacks " + event, has(event));
    }

    public static void idleUntil(BooleanSupplier done) {
        idleUntil(done, 10000);
    }

    /** Runs the main looper for half a second, so that late callbacks would arrive. */
    public static void settle() {
        // A condition that never holds makes idleUntil run for the full 500 ms.
        idleUntil(() -> false, 500);
    }

    private static void idleUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // Each round idles the main looper and then sleeps 5 ms, so work on other threads can post
        // new messages. A 10000 ms limit gives at most about 2000 rounds.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override public void onAuthSuccess() { add("auth"); }
    /**
     * Covers auth and reader errors; refund errors come through the two-argument onError below and
     * are recorded as refundError.
     */
    @Override public void onError(SrPagoDefinitions.Error error) { add("error:" + error); }
    @Override public void onReaderConnected() { add("connected"); }
    @Override public void onReaderDisconnected() { add("disconnected"); }
    @Override public void onReturnReaderBattery(int battery) { add("battery:" + battery); }
    /**
     * The info is stored before the event is added, so a test that has seen info can read
     * readerInfo.
     */
    @Override public void onReturnReaderInfo(Hashtable<String, String> info) { readerInfo = info; add("info"); }
    @Override public void onAudioAutoConfigCompleted() { add("autoconfig"); }
    @Override public void onAudioAutoConfigProgressUpdate(double percent) { add("autoconfig:" + percent); }
    @Override public void onAudioAutoConfigFailed() { add("autoconfigFailed"); }

    @Override public void onPaymentSuccess(SrPagoTransaction transaction, List<SPTransactionDocument> documents) {
        // The transaction is stored before paid is recorded, so a test that awaited paid can read
        // it.
        this.transaction = transaction;
        add("paid");
    }
    /**
     * Records the full error with its message and then the short form without it, so tests can
     * await either one; each payment error therefore adds two events.
     */
    @Override public void onPaymentError(SrPagoDefinitions.Error error, String message) { add("paymentError:" + error + ":" + message); add("paymentError:" + error); }
    @Override public void onUpdateMessage(SrPagoDefinitions.Status status) { add("status:" + status); }
    @Override public void onPaymentSelectMonths(ArrayList<PaymentMonth> months) {
        StringBuilder offered = new StringBuilder("months:");
        for (PaymentMonth month : months) offered.append(month.getMonths()).append(' ');
        // The months are joined with spaces and the trailing space is trimmed, giving events such
        // as months:3 6 9 12.
        add(offered.toString().trim());
    }
    @Override public Bundle getSignatureViewCustomAttributes() { return signatureAttributes; }

    @Override public void onSuccess() { add("refunded"); }
    @Override public void onError(SrPagoDefinitions.Error error, String message) { add("refundError:" + error + ":" + message); }

    @Override public void onUpdateSuccess() { add("updated"); }
    @Override public void onUpdateFailure() { add("updateFailed"); }
    @Override public void onUpdateProgress(int progress) { add("progress:" + progress); }
}
