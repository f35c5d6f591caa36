package readersim;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in, host side of the simulated card readers: which reader is in range at which Bluetooth address,
 * whether one is plugged into the audio jack, and which card is presented next. Tests and the example set it;
 * the reader SDK stand-ins (CardReaderDevice, EasyLinkSdkManager) read it and record what they were told.
 */
public final class ReaderHost {

    public enum Presentation { SWIPE, INSERT, TAP, NONE, CANCEL, UNREADABLE }

    /**
     * A presented card: swiped with its tracks, or inserted or tapped with its EMV data (BER-TLV in hex).
     */
    public static final class Card {
        public final Presentation kind;
        public final String track1;
        public final String track2;
        public final String emv;

        Card(Presentation kind, String track1, String track2, String emv) {
            this.kind = kind;
            this.track1 = track1;
            this.track2 = track2;
            this.emv = emv;
        }
    }

    private static final long CARD_TIMEOUT_MS = 30000;
    private static final Set<String> inRange = new HashSet<>();
    private static boolean audioPlugged;
    private static Card next;
    private static boolean cancelled;

    /** Battery of the reader, in percent. */
    public static volatile int battery = 100;
    /** What the readers were told: the last energy mode, how many resets, the last firmware file. */
    public static volatile String energyMode;
    public static volatile int resets;
    public static volatile byte[] firmware;

    public static synchronized void reset() {
        inRange.clear();
        audioPlugged = false;
        next = null;
        cancelled = false;
        battery = 100;
        energyMode = null;
        resets = 0;
        firmware = null;
    }

    public static synchronized void putInRange(String address) {
        inRange.add(address.toUpperCase());
    }

    public static synchronized void plugIntoAudioJack() {
        audioPlugged = true;
    }

    public static synchronized boolean isInRange(String address) {
        return address != null && inRange.contains(address.toUpperCase());
    }

    public static synchronized boolean isAudioPlugged() {
        return audioPlugged;
    }

    public static void swipe(String track1, String track2) {
        present(new Card(Presentation.SWIPE, track1, track2, null));
    }

    public static void insert(String emv) {
        present(new Card(Presentation.INSERT, null, null, emv));
    }

    public static void tap(String emv) {
        present(new Card(Presentation.TAP, null, null, emv));
    }

    /**
     * NONE, CANCEL or UNREADABLE: what the reader reports instead of a card.
     */
    public static void present(Presentation outcome) {
        present(new Card(outcome, null, null, null));
    }

    private static synchronized void present(Card card) {
        next = card;
        ReaderHost.class.notifyAll();
    }

    /**
     * Device side: waits for the next card; NONE when none comes in time, CANCEL when the wait is cancelled.
     */
    public static synchronized Card awaitCard() {
        long end = System.currentTimeMillis() + CARD_TIMEOUT_MS;
        try {
            while (next == null && !cancelled && System.currentTimeMillis() < end) {
                ReaderHost.class.wait(end - System.currentTimeMillis());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Card card = cancelled ? new Card(Presentation.CANCEL, null, null, null)
                : next != null ? next : new Card(Presentation.NONE, null, null, null);
        next = null;
        cancelled = false;
        return card;
    }

    public static synchronized void cancelWait() {
        cancelled = true;
        ReaderHost.class.notifyAll();
    }
}
