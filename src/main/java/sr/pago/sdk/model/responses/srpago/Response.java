package sr.pago.sdk.model.responses.srpago;

/**
 * Base of the API's answers that carry a result.
 */
public class Response {
}
