package sr.pago.sdk.model.responses.srpago;

/**
 * Answer of an account service of the API; no call of this SDK asks for it.
 */
public class ValidatePromotionRS {
}
