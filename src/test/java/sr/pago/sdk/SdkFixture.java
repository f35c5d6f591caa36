package sr.pago.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import apisim.PaymentsApiStandIn;
import readersim.ReaderHost;


/**
 * What the payment tests share: the API stand-in logged in to, and a PAX D180 in range.
 */
public abstract class SdkFixture {
    static final String ADDRESS = "00:11:22:33:44:55";
    static final String TRACK1 = "B4111111111111111^DOE/JOHN^28121010000";
    static final String TRACK2 = "4111111111111111=28121011234567";

    protected final Context context = RuntimeEnvironment.getApplication();
    protected final SrPago srPago = SrPago.getInstance();
    protected PaymentsApiStandIn api;

    /** EMV data of a chip card: PAN, expiry (YYMMDD), holder and track 2 equivalent, in a 70 template. */
    static String emv(String pan, String expiry) {
        // With a 16-digit PAN the track 2 equivalent has 16 + 1 + 4 + 3 = 24 hex digits, so tag 57
        // is written as 570C followed by that value.
        String data = tlv("5A", pan) + tlv("5F24", expiry) + tlv("5F20", "444F452F4A4F484E") + tlv("57", pan + "D" + expiry.substring(0, 4) + "101");
        return tlv("70", data);
    }

    private static String tlv(String tag, String value) {
        // An odd count of hex digits gets an F nibble so that the length counts whole bytes: a
        // 19-digit PAN becomes 20 digits, length 0A.
        if (value.length() % 2 != 0) value += "F";
        return tag + String.format("%02X", value.length() / 2) + value;
    }

    @Before
    public void setUp() throws Exception {
        ReaderHost.reset();
        ReaderHost.putInRange(ADDRESS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        api = new PaymentsApiStandIn("app-key", "app-secret");
        // Set before the login below so that the login reaches this test's server on its random
        // port.
        System.setProperty("srpago.api.url", api.url());
        SrPago.setCredentials("app-key", "app-secret");
        Recorder auth = new Recorder();
        SrPago.authenticateApp(context, auth);
        auth.await("auth");
        srPago.clearReaderVinculation(context);
        srPago.setReader(context, SrPagoDefinitions.Reader.PAX_D180);
    }

    @After
    public void tearDown() {
        api.stop();
        System.clearProperty("srpago.api.url");
    }

    protected Recorder connect() {
        srPago.setBluetoothAddress(context, ADDRESS);
        Recorder reader = new Recorder();
        srPago.startReader(context, reader);
        // Returns only after the battery:100 event has been recorded.
        reader.await("battery:100");
        return reader;
    }

    protected Recorder pay(double amount, String reference) throws Exception {
        Recorder payment = new Recorder();
        srPago.makePayment(amount, 10, reference, payment);
        return payment;
    }
}
