package readersim;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * Stand-in of the QPOS and BBPOS readers' SDKs (both take the same calls): drives a simulated reader of
 * ReaderHost, plugged into the audio jack or in range on Bluetooth.
 */
public class CardReaderDevice {

    /**
     * What the reader read: a swiped card's table (encTrack1, encTrack2, maskedPAN, expiryDate, cardholderName,
     * serviceCode, ksn), or a chip or contactless card's EMV data, or why there is none.
     */
    public static final class CardEvent {
        public final ReaderHost.Presentation kind;
        public final Hashtable<String, String> tracks;
        public final String emv;

        CardEvent(ReaderHost.Presentation kind, Hashtable<String, String> tracks, String emv) {
            this.kind = kind;
            this.tracks = tracks;
            this.emv = emv;
        }
    }

    /**
     * Told after each block of a firmware update: the bytes the reader has taken so far, of the total.
     */
    public interface FirmwareProgress {
        void onProgress(int sent, int total);
    }

    private static final int FIRMWARE_BLOCK = 1024;

    private volatile boolean connected;
    private volatile boolean cardInProcess;

    /**
     * A null address means the audio jack.
     */
    public boolean connect(String bluetoothAddress) {
        connected = bluetoothAddress == null ? ReaderHost.isAudioPlugged() : ReaderHost.isInRange(bluetoothAddress);
        return connected;
    }

    public void disconnect() {
        connected = false;
    }

    public Hashtable<String, String> getDeviceInfo() {
        Hashtable<String, String> info = new Hashtable<>();
        info.put("SerialNumber", "SIM-0001");
        info.put("firmwareVersion", "SIM-1.0");
        info.put("batteryPercentage", String.valueOf(ReaderHost.battery));
        return info;
    }

    public void reset() {
        ReaderHost.resets++;
    }

    public void setEnergyMode(String mode) {
        ReaderHost.energyMode = mode;
    }

    /**
     * Blocks until a card is presented, the wait is cancelled or it times out.
     */
    public CardEvent waitForCard() {
        ReaderHost.Card card = ReaderHost.awaitCard();
        Hashtable<String, String> tracks = null;
        if (card.kind == ReaderHost.Presentation.SWIPE) {
            // track2: PAN=YYMM + service code + discretionary data; track1: B + PAN ^ NAME ^ ...
            String[] fields = card.track2.split("=");
            tracks = new Hashtable<>();
            // Tracks go in clear, the PAN unmasked and the KSN empty here, unlike the reader SDKs,
            // which give encrypted tracks, a masked PAN and the key serial number.
            tracks.put("encTrack1", card.track1);
            tracks.put("encTrack2", card.track2);
            tracks.put("maskedPAN", fields[0]);
            tracks.put("expiryDate", fields[1].substring(0, 4));
            tracks.put("serviceCode", fields[1].substring(4, 7));
            tracks.put("cardholderName", card.track1.split("\\^")[1]);
            tracks.put("ksn", "");
        }
        cardInProcess = card.kind == ReaderHost.Presentation.SWIPE || card.emv != null;
        return new CardEvent(card.kind, tracks, card.emv);
    }

    public void cancelWait() {
        ReaderHost.cancelWait();
    }

    /**
     * Completes the card in process; true when it was approved and completed.
     */
    public boolean sendOnlineResult(boolean approved) {
        boolean completed = approved && cardInProcess;
        cardInProcess = false;
        return completed;
    }

    /**
     * Loads the firmware image into the connected reader in blocks; false when no reader is connected.
     */
    public boolean updateFirmware(byte[] image, FirmwareProgress progress) {
        if (!connected) {
            return false;
        }
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        while (received.size() < image.length) {
            received.write(image, received.size(), Math.min(FIRMWARE_BLOCK, image.length - received.size()));
            progress.onProgress(received.size(), image.length);
        }
        ReaderHost.firmware = received.toByteArray();
        return true;
    }
}
