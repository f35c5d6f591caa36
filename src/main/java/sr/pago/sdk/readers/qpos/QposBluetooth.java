/*
 * A QPOS reader over Bluetooth; its type makes QposReader connect to the stored Bluetooth address.
 */
package sr.pago.sdk.readers.qpos;

import android.content.Context;

import sr.pago.sdk.SrPagoDefinitions;

public class QposBluetooth extends QposReader {

    public QposBluetooth(Context context) {
        super(context, SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER);
    }
}
