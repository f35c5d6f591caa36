/*
 * Drives one payment session end to end under Robolectric: authentication, reader connection, a
 * chip payment with installments, the signature screen, a refund, a reader update, an analytics
 * report through WorkManager and a location read. Each SDK callback records a step name through
 * mark, and waitFor idles the main looper until that name appears, so each step starts only after
 * the one before it has reported back. The API and insights objects are wired in through system
 * properties before the first SDK call and are stopped at the end. A step that doesn't finish
 * within twenty seconds, or that ends in the wrong state, throws AssertionError.
 */
package sr.pago.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import apisim.InsightsCollectorStandIn;
import apisim.PaymentsApiStandIn;
import readersim.ReaderHost;
import sr.pago.sdk.LocationUpdateService;
import sr.pago.sdk.R;
import sr.pago.sdk.SrPago;
import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.SrPagoTransaction;
import sr.pago.sdk.insights.NewRelicReport;
import sr.pago.sdk.interfaces.AuthListener;
import sr.pago.sdk.interfaces.CancelOperationListener;
import sr.pago.sdk.interfaces.PaymentListener;
import sr.pago.sdk.interfaces.ReaderListener;
import sr.pago.sdk.interfaces.UpdateReaderListener;
import sr.pago.sdk.model.SPTransactionDocument;
import sr.pago.sdk.object.PaymentMonth;
import sr.pago.sdk.signature.SignatureActivity;
import sr.pago.sdk.signature.SignatureInterface;

/**
 * An app's part, with Robolectric as the Android host: logs in, connects a PAX D180, takes a card payment in
 * installments, signs it, refunds it, updates the reader, sends an analytics report and reads the location.
 * The payments API, the insights collector and the reader are the stand-ins of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentExample {
    /**
     * One address both places the reader in range on ReaderHost and becomes the SDK's Bluetooth
     * address, so the two sides name the same device.
     */
    private static final String READER_ADDRESS = "00:1A:7D:DA:71:13";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SrPago srPago = SrPago.getInstance();
    /**
     * Step names reported by callbacks; mark and isDone are synchronized so that additions from
     * callback threads and reads from the waiting loop don't race.
     */
    private final List<String> done = new ArrayList<>();

    private void print(String line) {
        System.out.println("[example] " + line);
    }

    private synchronized void mark(String step) {
        done.add(step);
    }

    private synchronized boolean isDone(String step) {
        return done.contains(step);
    }

    /** Runs the app's main loop until the step is done; the run fails when it never is. */
    private void waitFor(String step) {
        waitUntil(() -> isDone(step), step);
    }

    /**
     * Polls the condition and runs the main looper's queued work between checks, since Robolectric
     * runs posted main-thread callbacks only when the looper is idled; without that, callbacks
     * posted through a Handler would never arrive. The 20 000 ms deadline is wall time from the
     * call, and the 5 ms sleep gives background threads time to progress.
     */
    private static void waitUntil(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("step did not complete: " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(5);
        }
    }

    @Test
    public void run() throws Exception {
        // The API and collector come up first so that their URLs are in the system properties
        // before any SDK call in this run.
        PaymentsApiStandIn api = new PaymentsApiStandIn("demo-key", "demo-secret");
        InsightsCollectorStandIn collector = new InsightsCollectorStandIn();
        System.setProperty("srpago.api.url", api.url());
        System.setProperty("srpago.insights.url", collector.url());
        // WorkManager as the host runs it here: work runs when the host says its network constraint is met.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build());
        // Permissions and an enabled default adapter are set up before the reader is started.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ReaderHost.putInRange(READER_ADDRESS);

        // Only onAuthSuccess marks auth, so a failed login shows up as a timeout at the following
        // waitFor.
        SrPago.setCredentials("demo-key", "demo-secret");
        SrPago.authenticateApp(app, new AuthListener() {
            @Override public void onAuthSuccess() { print("authenticated"); mark("auth"); }
            @Override public void onError(SrPagoDefinitions.Error error) { print("authentication failed: " + error); }
        });
        waitFor("auth");

        srPago.setReader(app, SrPagoDefinitions.Reader.PAX_D180);
        srPago.setBluetoothAddress(app, READER_ADDRESS);
        // The reader step is marked by the battery callback, which BaseReader.handleDeviceInfo
        // posts after the info callback and only when the battery value parses as an int;
        // onReaderConnected alone does not end the wait.
        srPago.startReader(app, new ReaderListener() {
            @Override public void onReaderConnected() { print("reader connected"); }
            @Override public void onReaderDisconnected() { print("reader disconnected"); }
            @Override public void onError(SrPagoDefinitions.Error error) { print("reader error: " + error); }
            @Override public void onReturnReaderBattery(int battery) { print("reader battery: " + battery + "%"); mark("reader"); }
            @Override public void onReturnReaderInfo(Hashtable<String, String> info) { print("reader info: " + info); }
            @Override public void onAudioAutoConfigCompleted() { }
            @Override public void onAudioAutoConfigProgressUpdate(double percent) { }
            @Override public void onAudioAutoConfigFailed() { }
        });
        waitFor("reader");

        // The customer inserts a chip card (PAN, expiry, holder and track 2 equivalent in a 70 template).
        ReaderHost.insert("70295A0841111111111111115F24032812315F2008444F452F4A4F484E570C4111111111111111D2812101");
        // Amount 1250.00 and tip 50.00 under reference example-001, the same reference the refund
        // below uses.
        srPago.makePayment(1250.00, 50.00, "example-001", new PaymentListener() {
            @Override public void onPaymentSuccess(SrPagoTransaction transaction, List<SPTransactionDocument> documents) {
                print("payment approved");
                mark("paid");
            }
            @Override public void onPaymentError(SrPagoDefinitions.Error error, String message) { print("payment failed: " + error + " " + message); }
            @Override public void onUpdateMessage(SrPagoDefinitions.Status status) { print("payment status: " + status); }
            // Picks the second offered option, so at least two must be offered or get(1) throws
            // IndexOutOfBoundsException; the choice goes back through selectMonths, and the charge
            // waits for it.
            @Override public void onPaymentSelectMonths(ArrayList<PaymentMonth> months) {
                StringBuilder offered = new StringBuilder();
                for (PaymentMonth month : months) offered.append(month.getMonths()).append(' ');
                print("months offered: " + offered.toString().trim() + "; choosing " + months.get(1).getMonths());
                srPago.selectMonths(months.get(1).getMonths());
            }
            // Null adds no custom extras; BaseReader.startSignature checks for it.
            @Override public Bundle getSignatureViewCustomAttributes() { return null; }
        });
        waitFor("paid");

        // The approved charge started SignatureActivity; Robolectric records that intent without
        // launching it, so the activity is built here from it.
        Intent signatureScreen = shadowOf(app).getNextStartedActivity();
        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, signatureScreen).setup().get();
        // The pad's width stays 0 until layout has run, and the strokes below need its size.
        waitUntil(() -> signature.findViewById(R.id.signature_pad).getWidth() > 0, "signature screen laid out");
        View pad = signature.findViewById(R.id.signature_pad);
        // Draws a zigzag: a down at (5, 5), then 59 moves that alternate between x = 5 and x =
        // width - 5 while y grows by height/60 each step; with a 600 px pad, y goes 10, 20, ...
        // 590.
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        for (int i = 1; i < 60; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, i % 2 == 0 ? 5 : pad.getWidth() - 5, i * pad.getHeight() / 60f, 0));
        }
        // Finishing the activity is taken as the upload being done; the server is then asked for a
        // signature under the token the intent carried.
        signature.findViewById(R.id.signature_finish).performClick();
        waitUntil(signature::isFinishing, "signature sent");
        String transactionToken = signatureScreen.getStringExtra(SignatureInterface.TRANSACTION_TOKEN);
        boolean held = api.signatureOf(transactionToken) != null;
        print("signature of transaction " + transactionToken + " held by the server: " + held);
        if (!held) {
            throw new AssertionError("the signature did not reach the server");
        }

        srPago.makeRefund(app, "example-001", new CancelOperationListener() {
            @Override public void onSuccess() { print("refund of example-001: done"); mark("refund"); }
            @Override public void onError(SrPagoDefinitions.Error error, String message) { print("refund failed: " + error + " " + message); }
        });
        waitFor("refund");

        // Writes 2500 zero bytes into the app's files dir and hands the file's path to
        // updateReader as the firmware.
        File firmware = new File(app.getFilesDir(), "reader-firmware.odk");
        try (FileOutputStream out = new FileOutputStream(firmware)) {
            out.write(new byte[2500]);
        }
        srPago.updateReader("reader.apk", firmware.getPath(), new UpdateReaderListener() {
            @Override public void onUpdateSuccess() { print("reader update: success"); mark("update"); }
            @Override public void onUpdateFailure() { print("reader update: failure"); }
            @Override public void onUpdateProgress(int progress) { print("reader update progress: " + progress + "%"); }
        });
        waitFor("update");

        HashMap<String, Object> report = new HashMap<>();
        report.put(NewRelicReport.AMOUNT, 1250.00);
        report.put(NewRelicReport.STATUS, NewRelicReport.SUCCESS);
        // sendRestReport returns the id of the queued work; the test driver then declares its
        // constraints met, so it runs on the configured single-thread executor.
        UUID work = NewRelicReport.sendRestReport(app, NewRelicReport.ActionName.Payment, report);
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work);
        WorkManager workManager = WorkManager.getInstance(app);
        // isFinished is also true for FAILED and CANCELLED, so the state is checked again
        // afterwards and only SUCCEEDED passes.
        waitUntil(() -> state(workManager, work).isFinished(), "analytics report");
        print("analytics report work: " + state(workManager, work) + "; collector received: " + collector.events());
        if (state(workManager, work) != WorkInfo.State.SUCCEEDED) {
            throw new AssertionError("the analytics report was not accepted");
        }

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(19.4326);
        here.setLongitude(-99.1332);
        here.setAccuracy(8);
        here.setTime(System.currentTimeMillis());
        // The fix is fed to the shadow location manager before the service is created, and the
        // static last location is read right after create(); null ends the run.
        shadowOf(locationManager).simulateLocation(here);
        Robolectric.buildService(LocationUpdateService.class).create();
        print("last location: " + LocationUpdateService.getLastLocationFormatted());
        if (LocationUpdateService.getLastLocation() == null) {
            throw new AssertionError("no location");
        }

        api.stop();
        collector.stop();
    }

    /**
     * Blocks on the work-info future; an interrupt or execution error becomes an AssertionError
     * that carries the cause.
     */
    private static WorkInfo.State state(WorkManager workManager, UUID id) {
        try {
            return workManager.getWorkInfoById(id).get().getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
