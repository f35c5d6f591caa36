/*
 * Checks two background parts of the SDK. LocationUpdateService keeps a last location, read
 * through static getters, that the location providers feed while the service runs. NewRelicReport
 * turns a report map into WorkManager work that posts an event to the insights collector set
 * through the srpago.insights.url property. WorkManager is initialised for tests with a
 * single-thread executor, so work runs off the test thread, and runReport polls its state while
 * idling the main looper through Recorder. setUp and tearDown start and stop the collector around
 * each test.
 */
package sr.pago.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import apisim.InsightsCollectorStandIn;
import apisim.PaymentsApiStandIn;
import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.insights.NewRelicReport;
import sr.pago.sdk.object.Global;

@RunWith(RobolectricTestRunner.class)
public class LocationAndInsightsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private InsightsCollectorStandIn collector;

    @Before
    public void setUp() throws Exception {
        collector = new InsightsCollectorStandIn();
        System.setProperty("srpago.insights.url", collector.url());
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build());
    }

    @After
    public void tearDown() {
        collector.stop();
        System.clearProperty("srpago.insights.url");
    }

    /**
     * Builds a fix with accuracy 5 and the current time; that accuracy appears as 5.0 in the
     * formatted string checked below.
     */
    private static Location location(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void serviceKeepsTheLastLocation() {
        // Both permissions are granted and both providers enabled, so the service can receive GPS
        // and network fixes.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // This GPS fix exists before the service is created, so the next assertion shows that
        // create() picks up an already known location.
        shadowOf(manager).simulateLocation(location(LocationManager.GPS_PROVIDER, 19.4326, -99.1332));

        ServiceController<LocationUpdateService> service = Robolectric.buildService(LocationUpdateService.class).create();
        assertEquals("{ Provider: gps, Lat: 19.4326, Lon: -99.1332, Accuracy: 5.0 }", LocationUpdateService.getLastLocationFormatted());

        // A network fix while the service runs replaces the last location; settle gives the update
        // time to be delivered.
        shadowOf(manager).simulateLocation(location(LocationManager.NETWORK_PROVIDER, 20.6597, -103.3496));
        Recorder.settle();
        assertEquals(20.6597, LocationUpdateService.getLastLocation().getLatitude(), 0);

        // After destroy the service no longer listens, so a later GPS fix leaves the stored
        // latitude at the network value.
        service.destroy();
        shadowOf(manager).simulateLocation(location(LocationManager.GPS_PROVIDER, 25.6866, -100.3161));
        Recorder.settle();
        assertEquals(20.6597, LocationUpdateService.getLastLocation().getLatitude(), 0);
    }

    /**
     * Sends one Payment report and returns the state its work reaches. That is SUCCEEDED or FAILED
     * once finished, or ENQUEUED when a run has already happened and the work is waiting to retry.
     */
    private WorkInfo.State runReport(HashMap<String, Object> report) throws Exception {
        UUID id = NewRelicReport.sendRestReport(context, NewRelicReport.ActionName.Payment, report);
        WorkManager workManager = WorkManager.getInstance(context);
        // While the last work's own tasks still run, WorkManager queues the enqueue behind them; reading the
        // work queues behind the enqueue, so the test driver finds the work after it.
        workManager.getWorkInfoById(id).get();
        // Marks the work's constraints as met; the test WorkManager doesn't start the work before
        // this.
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(id);
        Recorder.idleUntil(() -> {
            try {
                WorkInfo info = workManager.getWorkInfoById(id).get();
                // A run count above zero together with ENQUEUED means the worker asked for a
                // retry. Without this case the poll would wait out its full 10 s for a finished
                // state that never comes.
                return info.getState().isFinished() || info.getRunAttemptCount() > 0 && info.getState() == WorkInfo.State.ENQUEUED;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return workManager.getWorkInfoById(id).get().getState();
    }

    /**
     * A minimal successful payment report: the amount 297.0, which the event must carry, and a
     * SUCCESS status.
     */
    private static HashMap<String, Object> payment() {
        HashMap<String, Object> report = new HashMap<>();
        report.put(NewRelicReport.AMOUNT, 297.0);
        report.put(NewRelicReport.STATUS, NewRelicReport.SUCCESS);
        return report;
    }

    @Test
    public void reportAcceptedByTheCollector() throws Exception {
        // The stored admin email becomes the event's user field.
        Global.setStringKey(context, Definitions.KEY_EMAIL_ADMIN(), "admin@example.com");
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's network has no type name; a device's has.
        ReflectionHelpers.setField(connectivity.getActiveNetworkInfo(), "mTypeName", "WIFI");
        HashMap<String, Object> report = payment();
        assertEquals(WorkInfo.State.SUCCEEDED, runReport(report));

        JsonObject event = collector.events().get(0);
        assertEquals("Payment", event.get("action").getAsString());
        assertEquals(297.0, event.get("amount").getAsDouble(), 0);
        assertEquals("admin@example.com", event.get("user").getAsString());
        assertEquals("Android", event.get("osName").getAsString());
        assertEquals("WIFI", event.get("connectionType").getAsString());
        // sendRestReport edits the caller's map: it adds osName and no longer holds the AMOUNT
        // key, although the posted event still carries amount.
        assertTrue(report.containsKey("osName"));
        assertTrue(!report.containsKey(NewRelicReport.AMOUNT));
        // An empty report is refused at once, and null is returned instead of a work id.
        assertNull(NewRelicReport.sendRestReport(context, NewRelicReport.ActionName.Payment, new HashMap<>()));
    }

    @Test
    public void refusedReportFailsAndUnreachableIsRetried() throws Exception {
        // The payments API server placed at the insights URL doesn't accept the report, so the
        // work ends as FAILED with no retry.
        PaymentsApiStandIn refusing = new PaymentsApiStandIn("key", "secret");
        System.setProperty("srpago.insights.url", refusing.url());
        assertEquals(WorkInfo.State.FAILED, runReport(payment()));
        refusing.stop();

        // The .invalid domain never resolves, so the request can't be sent, and the work goes back
        // to ENQUEUED for a retry instead of failing.
        System.setProperty("srpago.insights.url", "http://collector.offline.invalid/");
        assertEquals(WorkInfo.State.ENQUEUED, runReport(payment()));
    }
}
