/*
 * Runs the connect, pay, energy-mode and update flows for the QPOS and BBPOS readers, both audio
 * and Bluetooth, each chosen with setReader before SdkFixture's connect. ReaderHost supplies the
 * cards and records the energy mode, resets and firmware it receives. The Recorder events show
 * what the SDK reported.
 */
package sr.pago.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import readersim.ReaderHost;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.readers.qpos.QposReader;
import sr.pago.sdk.signature.SignatureInterface;

@RunWith(RobolectricTestRunner.class)
public class QposBbposTest extends SdkFixture {

    @Test
    public void audioReaderConnectsAndTakesASwipedCard() throws Exception {
        // The audio reader is only found while ReaderHost has it plugged in; startErrors shows the
        // unplugged case.
        ReaderHost.plugIntoAudioJack();
        srPago.setReader(context, SrPagoDefinitions.Reader.QPOS_AUDIO_READER);
        Recorder reader = connect();
        assertTrue(reader.has("connected"));
        assertEquals("Audio", reader.readerInfo.get("type"));
        assertTrue(srPago.isReaderVinculated(context));

        ReaderHost.swipe(TRACK1, TRACK2);
        Recorder payment = pay(1250, "qpos-1");
        // An amount of 1250 again triggers the months offer, and 3 months are chosen before the
        // charge is made.
        payment.await("months:3 6 9 12");
        srPago.selectMonths(3);
        payment.await("paid");
        assertEquals(api.lastCharge().getAsJsonObject("card").get("number").getAsString(), "4111111111111111");
        assertNotNull(payment.transaction.getAuthorizationCode());

        // The audio reader rejects an energy mode change: INVALID_CMD goes to the reader listener,
        // and ReaderHost's energyMode stays null.
        srPago.setEnergyMode(SrPagoDefinitions.EnergyMode.SAVING);
        reader.await("error:INVALID_CMD");
        assertEquals(null, ReaderHost.energyMode);
    }

    @Test
    public void bluetoothReaderConnectsTakesAChipCardAndSetsTheEnergyMode() throws Exception {
        srPago.setReader(context, SrPagoDefinitions.Reader.BBPOS_BLUETOOTH_READER);
        Recorder reader = connect();
        assertEquals("Bluetooth", reader.readerInfo.get("type"));

        // A tapped chip card at 100 gets no months offer and goes straight through online
        // processing.
        ReaderHost.tap(emv("5555555555554444", "301231"));
        Recorder payment = pay(100, "bbpos-1");
        payment.await("paid");
        assertTrue(payment.has("status:ON_REQUEST_ONLINE_PROCESS"));
        // The signature screen receives the same token as the paid transaction.
        assertEquals(payment.transaction.getToken(), shadowStartedToken());

        srPago.setEnergyMode(SrPagoDefinitions.EnergyMode.SAVING);
        assertEquals("SAVING", ReaderHost.energyMode);

        // Battery level, reset count and disconnection are each checked; disconnected arrives on
        // this latest listener.
        Recorder info = new Recorder();
        srPago.getReaderInfo(info);
        info.await("battery:100");
        srPago.resetReader();
        assertEquals(1, ReaderHost.resets);
        srPago.stopReader();
        info.await("disconnected");
        assertFalse(srPago.isReaderConnected());
        // Once the reader is stopped, an energy mode change fails with INVALID_CMD.
        srPago.setEnergyMode(SrPagoDefinitions.EnergyMode.NORMAL);
        reader.await("error:INVALID_CMD");
    }

    /**
     * Takes the next started activity's intent from Robolectric's queue and reads its token extra;
     * each call consumes one intent.
     */
    private String shadowStartedToken() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getStringExtra(SignatureInterface.TRANSACTION_TOKEN);
    }

    @Test
    public void readerUpdateLoadsTheFileIntoTheReader() throws Exception {
        srPago.setReader(context, SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER);
        connect();
        // Random bytes from a fixed seed keep the image the same on every run and let the exact
        // compare catch reordering or truncation.
        byte[] image = new byte[3000];
        new Random(7).nextBytes(image);
        File firmware = File.createTempFile("firmware", ".bin");
        Files.write(firmware.toPath(), image);
        Recorder update = new Recorder();
        srPago.updateReader("reader.bin", firmware.getPath(), update);
        update.await("updated");
        // For 3000 bytes exactly three progress steps arrive, 34, 68 and 100, followed by updated.
        assertEquals(Arrays.asList("progress:34", "progress:68", "progress:100", "updated"), update.events);
        assertArrayEquals(image, ReaderHost.firmware);

        Recorder missing = new Recorder();
        srPago.updateReader("reader.bin", firmware.getPath() + ".missing", missing);
        assertTrue(missing.has("updateFailed"));
    }

    @Test
    public void startErrors() {
        // Nothing is plugged into the audio jack, so starting the BBPOS audio reader fails with
        // READER_NOT_FOUND.
        srPago.setReader(context, SrPagoDefinitions.Reader.BBPOS_AUDIO_READER);
        Recorder unplugged = new Recorder();
        srPago.startReader(context, unplugged);
        unplugged.await("error:READER_NOT_FOUND");

        srPago.clearReaderVinculation(context);
        srPago.setReader(context, SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER);
        Recorder noAddress = new Recorder();
        srPago.startReader(context, noAddress);
        assertTrue(noAddress.has("error:NO_BLUETOOTH_ADDRESS"));

        // The QPOS reader also accepts an address stored under QposReader.ADDRESS and connects
        // with it.
        Global.setStringKey(context, QposReader.ADDRESS, ADDRESS);
        Recorder qposAddress = new Recorder();
        srPago.startReader(context, qposAddress);
        qposAddress.await("connected");
    }

    @Test
    public void cardErrorsAndCancel() throws Exception {
        srPago.setReader(context, SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER);
        connect();
        // No card is presented, so the payment waits at ON_CARD_WAITING until cancelPayment ends
        // it.
        Recorder cancelled = pay(100, "order");
        cancelled.await("status:ON_CARD_WAITING");
        srPago.cancelPayment();
        cancelled.await("paymentError:TRANSACTION_CANCELED");

        ReaderHost.present(ReaderHost.Presentation.NONE);
        pay(100, "order").await("paymentError:NO_CARD_DETECTED");
        ReaderHost.present(ReaderHost.Presentation.UNREADABLE);
        pay(100, "order").await("paymentError:CARD_READ");
        // A five-digit card number is rejected as INVALID_CARD.
        ReaderHost.insert(emv("12345", "301231"));
        pay(100, "order").await("paymentError:INVALID_CARD");

        ReaderHost.insert(emv("5555555555554444", "200131"));
        Recorder declined = pay(100, "order");
        declined.await("paymentError:CARD_DECLINED:Tarjeta declinada: tarjeta vencida.");
        Recorder.settle();
        // Counting only the long form, which carries the message, proves the decline was reported
        // exactly once.
        assertEquals(1, declined.events.stream().filter(e -> e.startsWith("paymentError:CARD_DECLINED:")).count());
        assertFalse(declined.has("paid"));
    }
}
