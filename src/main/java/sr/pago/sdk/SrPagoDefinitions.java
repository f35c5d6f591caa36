package sr.pago.sdk;

/**
 * Enumerations shared by the SDK and the apps that call it.
 */
public final class SrPagoDefinitions {

    /**
     * Reader types; the chosen one is stored as an int preference.
     */
    public enum Reader {
        QPOS_AUDIO_READER, QPOS_BLUETOOTH_READER, BBPOS_AUDIO_READER, BBPOS_BLUETOOTH_READER, PAX_D180, NO_READER;

        /**
         * NO_READER is stored as 0, the value a missing int preference reads as.
         */
        public static int toInteger(Reader reader) {
            // QPOS_AUDIO_READER is stored as 1 and PAX_D180 as 5, the ordinal plus one.
            return reader == NO_READER ? 0 : reader.ordinal() + 1;
        }

        /**
         * Any value that names no reader reads as NO_READER.
         */
        public static Reader fromInteger(int value) {
            // Only 1 to 5 name a reader. For example, 3 reads as BBPOS_AUDIO_READER, while 0, 6 or
            // -1 read as NO_READER.
            return value > 0 && value < NO_READER.ordinal() + 1 ? values()[value - 1] : NO_READER;
        }
    }

    /**
     * The errors the SDK hands to its listeners.
     */
    public enum Error {
        INVALID_READER, INVALID_CMD, TOKEN_EXPIRED, NO_TOKEN, READER_BUSY, NO_READER_CONNECTED, INVALID_BUNDLE_IDENTIFIER,
        NO_BLUETOOTH_ADDRESS, INVALID_BLUETOOTH_ADDRESS, READER_NOT_FOUND,
        UNKNOWN, CARD_DECLINED, CARD_READ, TRANSACTION_CANCELED, NO_CARD_DETECTED, CARD_WITH_CHIP, INVALID_CARD, MSR_NOT_ALLOWED,
        NO_INTERNET, TIMEOUT, SERVER_ERROR, INVALID_CREDENTIALS, REQUEST_REJECTED
    }

    /**
     * Progress states of a card payment, passed to onUpdateMessage.
     */
    public enum Status {
        ON_CARD_WAITING, ON_CARD_STARTED, ON_REQUEST_PIN_ENTRY, ON_REQUEST_ONLINE_PROCESS
    }

    /**
     * Power modes of a Bluetooth reader.
     */
    public enum EnergyMode {
        NORMAL, SAVING
    }
}
