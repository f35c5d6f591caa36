/*
 * Runs a BBPOS reader over Bluetooth through the shared QposReader driver; its type makes
 * QposReader connect to the stored address.
 */
package sr.pago.sdk.readers.bbpos;

import android.content.Context;

import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.readers.qpos.QposReader;

public class BbposBluetooth extends QposReader {

    public BbposBluetooth(Context context) {
        super(context, SrPagoDefinitions.Reader.BBPOS_BLUETOOTH_READER);
    }
}
