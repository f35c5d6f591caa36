/*
 * Callbacks for a card reader's connection and disconnection, errors, battery level, device info
 * as string key-value pairs, and the progress, completion or failure of audio auto-configuration.
 */
package sr.pago.sdk.interfaces;

import java.util.Hashtable;

import sr.pago.sdk.SrPagoDefinitions;

public interface ReaderListener {
    void onReaderConnected();

    void onReaderDisconnected();

    void onError(SrPagoDefinitions.Error error);

    void onReturnReaderBattery(int battery);

    void onReturnReaderInfo(Hashtable<String, String> readerInfo);

    void onAudioAutoConfigCompleted();

    void onAudioAutoConfigProgressUpdate(double percent);

    void onAudioAutoConfigFailed();

}
