/*
 * Hands out the byte tags that label transaction data exchanged with the reader, with one getter
 * per tag.
 */
package sr.pago.sdk.readers.pax.Utils;

/**
 * Tags of the reader's transaction data: what the terminal is given and what it is asked for.
 */
public class TransDataTag {

    /**
     * Each getter builds a new array on every call, so a caller may change the bytes it gets
     * without affecting later calls.
     */
    public byte[] getCardTypeTag() {
        return new byte[]{0x03, 0x01};
    }

    public byte[] getTrack1Tag() {
        return new byte[]{0x03, 0x02};
    }

    public byte[] getTrack2Tag() {
        return new byte[]{0x03, 0x03};
    }

    public byte[] getTrack3Tag() {
        return new byte[]{0x03, 0x04};
    }

    public byte[] getTransResultTag() {
        return new byte[]{0x03, 0x05};
    }

    public byte[] getTransDataTagGet() {
        return new byte[]{0x03, 0x06};
    }

    public byte[] getAmountTag() {
        // Values above 0x7F need a (byte) cast to fit Java's signed byte; tags here are either one
        // or two bytes long.
        return new byte[]{(byte) 0x9F, 0x02};
    }

    public byte[] getTransTypeTag() {
        return new byte[]{(byte) 0x9C};
    }

    public byte[] getCurrencyCodeTag() {
        return new byte[]{0x5F, 0x2A};
    }

    public byte[] getCurrencyExponentTag() {
        return new byte[]{0x5F, 0x36};
    }

    public byte[] getTransDateTag() {
        return new byte[]{(byte) 0x9A};
    }

    public byte[] getTransTimeTag() {
        return new byte[]{(byte) 0x9F, 0x21};
    }
}
