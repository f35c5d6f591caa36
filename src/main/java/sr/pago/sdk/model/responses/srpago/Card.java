package sr.pago.sdk.model.responses.srpago;

import sr.pago.sdk.definitions.Definitions;

/**
 * A payment card as a reader read it: swiped (tracks, msrFlag) or inserted or tapped (EMV data, emvFlag).
 */
public class Card {
    private final String cardNumber;
    private final String holderName;
    private final String expiration;
    private final String msrFlag;
    private final String emvFlag;
    private String track1;
    private String track2;
    private String data;
    private String cvv;

    /**
     * The flags are kept as text; true gives "true".
     */
    public Card(String cardNumber, String holderName, String expiration, boolean msr, boolean emv) {
        this.cardNumber = cardNumber;
        this.holderName = holderName;
        this.expiration = expiration;
        this.msrFlag = String.valueOf(msr);
        this.emvFlag = String.valueOf(emv);
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getHolderName() {
        return holderName;
    }

    /**
     * YYMM, as the card gives it.
     */
    public String getExpiration() {
        return expiration;
    }

    /**
     * AMEX for numbers from 34 and 37, else VISA or MASTERCARD by the first digit.
     */
    public String getType() {
        // Only the leading digits count. An empty number reads as MASTERCARD, and a null one
        // throws.
        if (cardNumber.startsWith("34") || cardNumber.startsWith("37")) {
            return Definitions.AMEX();
        }
        return cardNumber.startsWith("4") ? "VISA" : "MASTERCARD";
    }

    public String getMsrFlag() {
        return msrFlag;
    }

    public String getEmvFlag() {
        return emvFlag;
    }

    /**
     * Both stay null for a card that was not swiped.
     */
    public void setTracks(String track1, String track2) {
        this.track1 = track1;
        this.track2 = track2;
    }

    public String getTrack1() {
        return track1;
    }

    public String getTrack2() {
        return track2;
    }

    /**
     * The EMV data (TLV in hex) that goes with the charge.
     */
    public void setData(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    /**
     * handleChip never sets it, so a chip card's CVV stays null.
     */
    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

    public String getCvv() {
        return cvv;
    }
}
