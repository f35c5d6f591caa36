/*
 * Drives SrPago's app authentication and its stored settings. The tests run against a local
 * payments API, which setUp points the SDK at through the srpago.api.url system property, with
 * matching app credentials. Login outcomes are read from a Recorder's events and from the API's
 * login count. Reader type, Bluetooth linking and the deprecated members are checked through the
 * values the SDK keeps in Global storage. tearDown stops the server and clears the property, so no
 * test inherits another test's endpoint.
 */
package sr.pago.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import apisim.PaymentsApiStandIn;
import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.readers.qpos.QposReader;

@RunWith(RobolectricTestRunner.class)
public class AuthAndSettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SrPago srPago = SrPago.getInstance();
    private PaymentsApiStandIn api;

    @Before
    public void setUp() throws Exception {
        api = new PaymentsApiStandIn("app-key", "app-secret");
        System.setProperty("srpago.api.url", api.url());
        SrPago.setCredentials("app-key", "app-secret");
    }

    @After
    public void tearDown() {
        api.stop();
        System.clearProperty("srpago.api.url");
    }

    @Test
    public void loginStoresTokenAndSecondCallReusesIt() {
        Recorder first = new Recorder();
        SrPago.authenticateApp(context, first);
        first.await("auth");
        // A stored expiration token shows the login was kept; "pxlNull" is what an unset key reads
        // back as, as the linking test below confirms.
        assertNotEquals("pxlNull", Global.getStringKey(context, Definitions.KEY_EXPIRATION_TOKEN()));

        Recorder second = new Recorder();
        // With a valid token already stored, this overload reports success before returning, so
        // has() is checked without waiting. The server still counts one login, so the extra
        // arguments cause no second request.
        SrPago.authenticateApp(context, second, "ignored", "ignored");
        assertTrue(second.has("auth"));
        assertEquals(1, api.logins());
    }

    @Test
    public void expiredTokenLogsInAgain() {
        // A past expiration date makes the stored token unusable, so exactly one login request
        // must happen.
        Global.setStringKey(context, Definitions.KEY_EXPIRATION_TOKEN(), "2020-01-01 00:00:00");
        Recorder recorder = new Recorder();
        SrPago.authenticateApp(context, recorder);
        recorder.await("auth");
        assertEquals(1, api.logins());
    }

    @Test
    public void wrongSecretOrNoServerReportsAnError() throws Exception {
        SrPago.setCredentials("app-key", "wrong");
        Recorder refused = new Recorder();
        SrPago.authenticateApp(context, refused);
        refused.await("error:INVALID_CREDENTIALS");

        // With the API stopped nothing answers the URL, and this is reported as SERVER_ERROR
        // rather than as a credentials problem.
        api.stop();
        Recorder unreachable = new Recorder();
        SrPago.authenticateApp(context, unreachable);
        unreachable.await("error:SERVER_ERROR");

        // A 502 with an empty body and a 502 with an HTML body both map to SERVER_ERROR. Each
        // throwaway MockWebServer is shut down before the next round.
        for (String body : new String[]{"", "<html>Bad gateway</html>"}) {
            MockWebServer server = new MockWebServer();
            server.enqueue(new MockResponse().setResponseCode(502).setBody(body));
            System.setProperty("srpago.api.url", server.url("/").toString());
            Recorder unreadable = new Recorder();
            SrPago.authenticateApp(context, unreadable);
            unreadable.await("error:SERVER_ERROR");
            server.shutdown();
        }

        // An expiration value that can't be parsed fails at once with INVALID_BUNDLE_IDENTIFIER,
        // so has() needs no wait.
        Global.setStringKey(context, Definitions.KEY_EXPIRATION_TOKEN(), "not a date");
        Recorder malformed = new Recorder();
        SrPago.authenticateApp(context, malformed);
        assertTrue(malformed.has("error:INVALID_BUNDLE_IDENTIFIER"));
    }

    @Test
    public void readerTypeRoundTripAndStringMigration() {
        // With nothing stored the type reads as NO_READER; after that, every enum value must
        // survive a setReader/getReaderType round trip.
        assertEquals(SrPagoDefinitions.Reader.NO_READER, srPago.getReaderType(context));
        for (SrPagoDefinitions.Reader reader : SrPagoDefinitions.Reader.values()) {
            srPago.setReader(context, reader);
            assertEquals(reader, srPago.getReaderType(context));
        }
        // A reader stored as its enum name under the raw key is still recognised. Reading it twice
        // gives the same answer, so the first read leaves the stored value usable. An unknown
        // name, or an int under that key, falls back to NO_READER.
        Global.setStringKey(context, "reader_default", "BBPOS_BLUETOOTH_READER");
        assertEquals(SrPagoDefinitions.Reader.BBPOS_BLUETOOTH_READER, srPago.getReaderType(context));
        assertEquals(SrPagoDefinitions.Reader.BBPOS_BLUETOOTH_READER, srPago.getReaderType(context));
        Global.setStringKey(context, "reader_default", "SOME_FUTURE_READER");
        assertEquals(SrPagoDefinitions.Reader.NO_READER, srPago.getReaderType(context));
        Global.setIntKey(context, "reader_default", 42);
        assertEquals(SrPagoDefinitions.Reader.NO_READER, srPago.getReaderType(context));
    }

    @Test
    public void linkingAndUnlinking() {
        srPago.setReader(context, SrPagoDefinitions.Reader.PAX_D180);
        srPago.setBluetoothAddress(context, "00:11:22:33:44:55");
        Global.setStringKey(context, QposReader.ADDRESS, "00:11:22:33:44:66");
        // A reader type plus stored addresses is not enough; isReaderVinculated turns true only
        // once deviceInfo holds a device description.
        assertFalse(srPago.isReaderVinculated(context));
        Global.setStringKey(context, "deviceInfo", "{\"type\":\"Bluetooth\"}");
        assertTrue(srPago.isReaderVinculated(context));

        // Clearing removes the link, resets the reader type and drops both stored addresses.
        srPago.clearReaderVinculation(context);
        assertFalse(srPago.isReaderVinculated(context));
        assertEquals(SrPagoDefinitions.Reader.NO_READER, srPago.getReaderType(context));
        assertEquals("pxlNull", Global.getStringKey(context, "bluetooth_address"));
        assertEquals("pxlNull", Global.getStringKey(context, QposReader.ADDRESS));
    }

    @Test
    public void apiCallsAreLoggedWithMethodUrlAndStatus() {
        // Earlier logs are cleared so the match can only come from this login. Each API call is
        // logged as method, full URL, an arrow and the status code.
        ShadowLog.clear();
        Recorder recorder = new Recorder();
        SrPago.authenticateApp(context, recorder);
        recorder.await("auth");
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log ->
                log.msg.startsWith("POST " + api.url() + "auth/login/application -> 200")));
    }

    @Test
    public void deprecatedMembersDelegateOrThrow() {
        // After clearing, readerIsInit still answers false, while the other deprecated members
        // throw NoSuchMethodException instead of doing any work.
        srPago.clearReaderVinculation(context);
        assertFalse(srPago.readerIsInit());
        assertThrows(NoSuchMethodException.class, () -> srPago.setInit(true));
        assertThrows(NoSuchMethodException.class, () -> srPago.callPayment(new Recorder()));
        assertThrows(NoSuchMethodException.class, () -> srPago.getContext());
        assertThrows(NoSuchMethodException.class, () -> srPago.devolutionWithId("ref"));
    }
}
