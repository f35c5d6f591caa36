/*
 * Runs SrPago's flows for the PAX_D180 reader against ReaderHost and the payments API held by
 * SdkFixture, using the fixture's connect and pay helpers. Each test loads ReaderHost with a card
 * presentation before pay, awaits Recorder events, and checks the charge the API received field by
 * field. Failures are covered at each stage: starting the reader, reading the card, the API's
 * decision, refunds, firmware updates, and the checks made before the reader is used.
 */
package sr.pago.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.security.InvalidParameterException;
import java.util.Base64;
import java.util.HashMap;

import readersim.ReaderHost;
import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.object.PaymentPreferences;
import sr.pago.sdk.signature.SignatureActivity;
import sr.pago.sdk.signature.SignatureInterface;

@RunWith(RobolectricTestRunner.class)
public class PaxD180Test extends SdkFixture {
    @Test
    public void connectsAndReportsDeviceInfo() {
        // Device info arrives with the connection; a second getReaderInfo call must deliver it
        // again through onReturnReaderInfo.
        Recorder reader = connect();
        assertTrue(reader.has("connected"));
        assertEquals("PAX_D180", reader.readerInfo.get("TerminalModel"));
        assertEquals("SRPAGO_PAX_D180_V1.0", reader.readerInfo.get("firmwareVersion"));
        assertTrue(srPago.isReaderConnected());
        assertTrue(srPago.isReaderVinculated(context));

        Recorder again = new Recorder();
        srPago.getReaderInfo(again);
        again.await("info");
    }

    @Test
    public void chipPaymentWithMonthsChosen() throws Exception {
        connect();
        ReaderHost.insert(emv("4111111111111111", "281231"));
        Recorder payment = pay(1250.00, "order-1");
        // At 1250.00 the SDK offers 3, 6, 9 and 12 months and then waits; the payment completes
        // only after selectMonths.
        payment.await("months:3 6 9 12");
        assertTrue(payment.has("status:ON_REQUEST_ONLINE_PROCESS"));
        srPago.selectMonths(6);
        payment.await("paid");

        // The chosen 6 months, the amount, and the card number and holder name read from the chip
        // all reach the charge request.
        JsonObject charge = api.lastCharge();
        assertEquals(6, charge.get("months").getAsInt());
        assertEquals(1250.0, charge.get("amount").getAsDouble(), 0);
        assertEquals("4111111111111111", charge.getAsJsonObject("card").get("number").getAsString());
        assertEquals("DOE/JOHN", charge.getAsJsonObject("card").get("holder").getAsString());
        // After the charge, SignatureActivity is started and carries the transaction token.
        Intent signature = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SignatureActivity.class.getName(), signature.getComponent().getClassName());
        assertNotNull(signature.getStringExtra(SignatureInterface.TRANSACTION_TOKEN));
    }

    @Test
    public void swipePaymentWithoutMonths() throws Exception {
        connect();
        ReaderHost.swipe(TRACK1, TRACK2);
        Recorder payment = new Recorder();
        HashMap<String, Object> additional = new HashMap<>();
        additional.put("table", "4");
        // No months prompt is expected here, so the payment goes straight to paid; the affiliation
        // and the additional map are sent with the charge.
        srPago.makePayment(100, 10, "order-2", "affiliate-9", payment, additional);
        payment.await("paid");
        assertEquals(0, api.lastCharge().get("months").getAsInt());
        assertEquals("affiliate-9", api.lastCharge().get("affiliation").getAsString());
        assertEquals("4", api.lastCharge().getAsJsonObject("additional_data").get("table").getAsString());
        // Track 2 is sent Base64 encoded; the MIME decoder turns it back into the swiped text.
        assertEquals(TRACK2, new String(Base64.getMimeDecoder().decode(api.lastCharge().getAsJsonObject("card").get("track2").getAsString())));

        // A second swipe with an amount in cents must also succeed, so nothing left over from the
        // first payment blocks the next one.
        ReaderHost.swipe(TRACK1, TRACK2);
        pay(100.29, "order-cents").await("paid");
    }

    @Test
    public void declinesDoNotStopLaterPayments() throws Exception {
        connect();
        ReaderHost.swipe(TRACK1, TRACK2);
        pay(100, "order-3").await("paid");

        ReaderHost.insert(emv("4111111111111112", "281231"));
        Recorder declined = pay(100, "order-4");
        // A decline carries the error name and the API's message.
        declined.await("paymentError:CARD_DECLINED:Tarjeta declinada: n\u00famero inv\u00e1lido.");

        // The same tracks with one digit group changed produce the expired-card decline.
        ReaderHost.swipe(TRACK1.replace("2812", "2001"), TRACK2.replace("2812", "2001"));
        Recorder expired = pay(100, "order-5");
        expired.await("paymentError:CARD_DECLINED:Tarjeta declinada: tarjeta vencida.");

        ReaderHost.swipe(TRACK1, TRACK2);
        pay(100, "order-6").await("paid");
        // settle lets any late callback arrive, so these asserts prove a declined payment is never
        // later reported as paid.
        Recorder.settle();
        assertFalse(declined.has("paid"));
        assertFalse(expired.has("paid"));
    }

    @Test
    public void refundByReference() throws Exception {
        connect();
        ReaderHost.swipe(TRACK1, TRACK2);
        pay(100, "order-7").await("paid");

        Recorder refund = new Recorder();
        // The first refund for the order reference succeeds. A second refund for the same
        // reference, and one for an unknown reference, are each rejected with a different message.
        srPago.makeRefund(context, "order-7", refund);
        refund.await("refunded");
        Recorder again = new Recorder();
        srPago.makeRefund(context, "order-7", again);
        again.await("refundError:REQUEST_REJECTED:La operaci\u00f3n ya fue cancelada.");
        Recorder unknown = new Recorder();
        srPago.makeRefund(context, "nothing", unknown);
        unknown.await("refundError:REQUEST_REJECTED:Operaci\u00f3n desconocida.");
    }

    @Test
    public void firmwareUpdate() throws Exception {
        connect();
        // A 3000-byte file of zeros; only its length is checked at the reader.
        File firmware = File.createTempFile("firmware", ".odk");
        try (FileOutputStream out = new FileOutputStream(firmware)) {
            out.write(new byte[3000]);
        }
        Recorder update = new Recorder();
        srPago.updateReader("reader.apk", firmware.getPath(), update);
        // Progress ends at 100 and passes 34 on the way, and updated is reported as well.
        update.await("progress:100");
        assertTrue(update.has("updated"));
        assertTrue(update.has("progress:34"));
        assertEquals(3000, ReaderHost.firmware.length);

        Recorder missing = new Recorder();
        // A path that doesn't exist fails with updateFailed before the call returns, so no wait is
        // needed.
        srPago.updateReader("reader.apk", firmware.getPath() + ".missing", missing);
        assertTrue(missing.has("updateFailed"));
    }

    @Test
    public void startErrors() {
        // Without a stored Bluetooth address, startReader fails at once with NO_BLUETOOTH_ADDRESS.
        Recorder noAddress = new Recorder();
        srPago.startReader(context, noAddress);
        assertTrue(noAddress.has("error:NO_BLUETOOTH_ADDRESS"));

        // An address that no reader answers fails later with READER_NOT_FOUND and leaves the SDK
        // disconnected.
        srPago.setBluetoothAddress(context, "00:11:22:33:44:99");
        Recorder notFound = new Recorder();
        srPago.startReader(context, notFound);
        notFound.await("error:READER_NOT_FOUND");
        assertFalse(srPago.isReaderConnected());

        // After clearing the link the reader type is NO_READER, so startReader reports
        // INVALID_READER at once.
        srPago.clearReaderVinculation(context);
        Recorder noReader = new Recorder();
        srPago.startReader(context, noReader);
        assertTrue(noReader.has("error:INVALID_READER"));
    }

    @Test
    public void cardErrorsAtTheReader() throws Exception {
        connect();
        // Each pair is a presentation the reader reports and the payment error it must map to.
        String[][] cases = {
                {"NONE", "paymentError:NO_CARD_DETECTED"}, {"CANCEL", "paymentError:TRANSACTION_CANCELED"},
                {"UNREADABLE", "paymentError:CARD_READ"}};
        for (String[] c : cases) {
            ReaderHost.present(ReaderHost.Presentation.valueOf(c[0]));
            pay(100, "order").await(c[1]);
        }

        // Card data the SDK can't use: a chip without EMV data, a track 1 without its fields, a one-byte expiry.
        ReaderHost.insert(null);
        pay(100, "order").await("paymentError:CARD_DECLINED");
        ReaderHost.swipe("B4111111111111111", TRACK2);
        pay(100, "order").await("paymentError:UNKNOWN");
        ReaderHost.insert("700E5A0841111111111111115F240128");
        pay(100, "order").await("paymentError:UNKNOWN");

        // Changing that digit group in track 2 makes the swipe fail with CARD_WITH_CHIP.
        ReaderHost.swipe(TRACK1, TRACK2.replace("=2812101", "=2812201"));
        pay(100, "order").await("paymentError:CARD_WITH_CHIP");

        // With BAND_CARD_POSSIBLE stored as false, a swipe is refused with MSR_NOT_ALLOWED, and
        // neither a payment nor a decline follows.
        Global.setStringKey(context, PaymentPreferences.BAND_CARD_POSSIBLE, "false");
        ReaderHost.swipe(TRACK1, TRACK2);
        Recorder notAllowed = pay(100, "order");
        notAllowed.await("paymentError:MSR_NOT_ALLOWED");
        Recorder.settle();
        assertFalse(notAllowed.has("paid"));
        assertFalse(notAllowed.has("paymentError:CARD_DECLINED"));
    }

    @Test
    public void swipedAmexAsksForTheCvv() throws Exception {
        connect();
        // This swiped card makes the SDK ask for the CVV in an AlertDialog, and the payment waits
        // until the positive button is pressed.
        ReaderHost.swipe("B378282246310005^DOE/JOHN^2812101", "378282246310005=2812101123");
        Recorder payment = pay(100, "order-amex");
        Recorder.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(payment.has("paid"));
        ((EditText) shadowOf(dialog).getView()).setText("1234");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        payment.await("paid");
        assertEquals("1234", api.lastCharge().getAsJsonObject("card").get("cvv").getAsString());
    }

    @Test
    public void paymentRefusedBeforeTheReader() throws Exception {
        // Before connect, pay throws InvalidParameterException instead of calling back.
        assertThrows(InvalidParameterException.class, () -> pay(100, "order"));

        // A start that finds no reader leaves the SDK disconnected, so pay reports
        // NO_READER_CONNECTED.
        srPago.setBluetoothAddress(context, "00:11:22:33:44:99");
        srPago.startReader(context, new Recorder());
        pay(100, "order").await("paymentError:NO_READER_CONNECTED");

        srPago.clearReaderVinculation(context);
        srPago.setReader(context, SrPagoDefinitions.Reader.PAX_D180);
        connect();
        // Once connected, the token is checked on each payment: a past expiration gives
        // TOKEN_EXPIRED, and cleared credentials give NO_TOKEN.
        Global.setStringKey(context, Definitions.KEY_EXPIRATION_TOKEN(), "2020-01-01 00:00:00");
        pay(100, "order").await("paymentError:TOKEN_EXPIRED");
        SrPago.clearCredentials(context);
        pay(100, "order").await("paymentError:NO_TOKEN");
    }
}
