/*
 * A QPOS reader on the audio jack, typed QPOS_AUDIO_READER so that QposReader connects without an
 * address.
 */
package sr.pago.sdk.readers.qpos;

import android.content.Context;

import sr.pago.sdk.SrPagoDefinitions;

public class QposAudio extends QposReader {

    public QposAudio(Context context) {
        super(context, SrPagoDefinitions.Reader.QPOS_AUDIO_READER);
    }
}
