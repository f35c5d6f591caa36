package sr.pago.sdk.model;

/**
 * A document of a transaction; payments made here come with none.
 */
public class SPTransactionDocument {
}
