/*
 * Runs a BBPOS reader on the audio jack through the shared QposReader driver, typed
 * BBPOS_AUDIO_READER.
 */
package sr.pago.sdk.readers.bbpos;

import android.content.Context;

import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.readers.qpos.QposReader;

public class BbposAudio extends QposReader {

    public BbposAudio(Context context) {
        super(context, SrPagoDefinitions.Reader.BBPOS_AUDIO_READER);
    }
}
