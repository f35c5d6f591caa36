package sr.pago.sdk;

/**
 * Key constants for the signature screen options
 */
public class Constants {
    /**
     * Key value for xml theme enablement
     * Receiver type: SignatureTheme, Integer
     */
    public static final String SIGNATURE_THEME = "SIGNATURE_THEME_KEY";
    /**
     * Key value for xml theme enablement
     * Receiver type: String
     */
    public static final String SIGNATURE_TITLE_TEXT = "SIGNATURE_TITLE_TEXT_KEY";

    /**
     * Key value for xml theme enablement
     * Receiver type: String
     */
    public static final String SIGNATURE_CURRENCY = "SIGNATURE_CURRENCY_KEY";

    /**
     * Key value for xml theme enablement
     * Receiver type: Integer (resourceId of the picture in drawables)
     */
    public static final String SIGNATURE_WATERMARK_IMAGE = "SIGNATURE_WATERMARK_IMAGE_KEY";

    /**
     * Key value for the listener that receives the Base64 signature image
     * Receiver type: OnSignatureCompleteListener (Serializable)
     */
    public static final String SIGNATURE_COMPLETE_LISTENER = "SIGNATURE_COMPLETE_LISTENER_KEY";
}
