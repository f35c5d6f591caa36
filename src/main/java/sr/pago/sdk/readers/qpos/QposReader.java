/*
 * Drives a QPOS-style card reader through one CardReaderDevice held per instance. startReader
 * connects by stored Bluetooth address or through the audio jack and then asks for device info.
 * makePayment waits for a card off the main thread and routes the card event to the band or chip
 * handling, and sendOnlineProcessResult hands the server's verdict back to the device. Blocking
 * device calls go through runInBackground, and listener callbacks are posted with runOnUiThread.
 * Payment state lives in inherited BaseReader fields, which makePayment resets for each payment.
 */
package sr.pago.sdk.readers.qpos;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import readersim.CardReaderDevice;
import sr.pago.sdk.R;
import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.SrPagoTransaction;
import sr.pago.sdk.interfaces.PaymentListener;
import sr.pago.sdk.interfaces.UpdateReaderListener;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.object.Operation;
import sr.pago.sdk.readers.BaseReader;
import sr.pago.sdk.utils.Logger;

/**
 * Driver of the QPOS readers, on the audio jack or on Bluetooth. The BBPOS readers take the same device calls,
 * so their classes extend this one too.
 */
public abstract class QposReader extends BaseReader {
    /**
     * Preference key of the Bluetooth address of a QPOS reader.
     */
    public static final String ADDRESS = "qpos_bluetooth_address";
    private static final String TAG = "QposReader";

    /**
     * Fixed by the subclass; getReaderType reports it, and it decides the bluetooth flag.
     */
    private final SrPagoDefinitions.Reader type;
    private final boolean bluetooth;
    private final CardReaderDevice device = new CardReaderDevice();

    protected QposReader(Context context, SrPagoDefinitions.Reader type) {
        super(context);
        this.type = type;
        // True only for QPOS_BLUETOOTH_READER and BBPOS_BLUETOOTH_READER; both audio types connect
        // with a null target.
        bluetooth = type == SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER || type == SrPagoDefinitions.Reader.BBPOS_BLUETOOTH_READER;
    }

    @Override
    protected @NonNull
    SrPagoDefinitions.Reader getReaderType() {
        return type;
    }

    /**
     * An audio reader connects to what is plugged into the jack; a Bluetooth one to the stored address.
     */
    @Override
    public void startReader(Context context) {
        // Stays null for audio readers, and device.connect receives it as-is.
        String address = null;
        if (bluetooth) {
            address = Global.getStringKey(context, ADDRESS);
            // The value "pxlNull" marks a missing key, so the QPOS address key is tried first and
            // the general bluetooth_address key second.
            if (address.equals("pxlNull")) {
                address = Global.getStringKey(context, "bluetooth_address");
            }
            if (address.equals("pxlNull")) {
                // Reported on the calling thread without runOnUiThread, and no connection is
                // attempted.
                readerListener.onError(SrPagoDefinitions.Error.NO_BLUETOOTH_ADDRESS);
                return;
            }
        }
        // Final copy, so the background Runnable can capture it.
        final String target = address;
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // connect blocks, so it runs off the UI thread; the flag is set before the UI
                // callback, so the listener already sees the reader as connected.
                if (device.connect(target)) {
                    isReaderConnected = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            readerListener.onReaderConnected();
                        }
                    });
                    // Runs only after a successful connect; it schedules its own background work.
                    getDeviceInfo();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            readerListener.onError(SrPagoDefinitions.Error.READER_NOT_FOUND);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void stopReader() {
        // Disconnects on the caller's thread; only the listener notice is posted to the UI thread.
        device.disconnect();
        isReaderConnected = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                readerListener.onReaderDisconnected();
            }
        });
    }

    @Override
    public void resetReader() {
        device.reset();
    }

    @Override
    public void getDeviceInfo() {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // Passes the transport name along with whatever the device reports.
                handleDeviceInfo(device.getDeviceInfo(), bluetooth ? "Bluetooth" : "Audio");
            }
        });
    }

    @Override
    public void setEnergyMode(SrPagoDefinitions.EnergyMode energyMode) {
        // The device takes the mode's enum constant name as a string.
        device.setEnergyMode(energyMode.name());
    }

    @Override
    public void startTransaction() {
        // Each call starts a fresh Operation and discards the previous one.
        operation = new Operation(context);
    }

    @Override
    public void makePayment(double amount, double tip, String reference, String affiliation, PaymentListener listener) {
        paymentListener = listener;
        // Cleared for each payment, so a server error from an earlier payment cannot silence this
        // payment's decline message in sendOnlineProcessResult.
        paymentServerErrorEncountered = false;
        this.amount = amount;
        this.tip = tip;
        this.affiliation = affiliation;
        this.reference = reference;
        runInBackground(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_WAITING);
                    }
                });
                // Blocks this background thread until the device reports a card event; the event
                // is then handled on the UI thread.
                final CardReaderDevice.CardEvent card = device.waitForCard();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onCard(card);
                    }
                });
            }
        });
    }

    /**
     * Swipes and chip or contactless reads set isReading and feed handleBand or handleChip. A
     * swipe always goes on to validateMonths, while a chip read does so only when handleChip
     * returns true. CANCEL and UNREADABLE give their own errors, and any other kind reports
     * NO_CARD_DETECTED.
     */
    private void onCard(CardReaderDevice.CardEvent card) {
        switch (card.kind) {
            case SWIPE:
                isReading = true;
                paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_STARTED);
                handleBand(card.tracks);
                validateMonths();
                break;
            case INSERT:
            case TAP:
                isReading = true;
                paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_REQUEST_ONLINE_PROCESS);
                if (handleChip(card.emv)) {
                    validateMonths();
                }
                break;
            case CANCEL:
                paymentListener.onPaymentError(SrPagoDefinitions.Error.TRANSACTION_CANCELED, context.getString(R.string.transaction_interrupted));
                break;
            case UNREADABLE:
                paymentListener.onPaymentError(SrPagoDefinitions.Error.CARD_READ, context.getString(R.string.card_read));
                break;
            default:
                paymentListener.onPaymentError(SrPagoDefinitions.Error.NO_CARD_DETECTED, context.getString(R.string.no_card_detected));
                break;
        }
    }

    /**
     * Stops the wait for a card.
     */
    @Override
    public void cancelTransaction() {
        device.cancelWait();
    }

    @Override
    public void sendOnlineProcessResult(boolean approved, final SrPagoTransaction onlineResult) {
        // The device's return decides the outcome. True gives onPaymentSuccess with a null second
        // argument. False gives CARD_DECLINED unless paymentServerErrorEncountered is set, in
        // which case the listener hears nothing from here.
        if (device.sendOnlineResult(approved)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    paymentListener.onPaymentSuccess(onlineResult, null);
                }
            });
        } else if (!paymentServerErrorEncountered) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    paymentListener.onPaymentError(SrPagoDefinitions.Error.CARD_DECLINED, context.getString(R.string.card_declined));
                }
            });
        }
    }

    /**
     * Loads the file at filePath into the reader, reporting the progress in percent, then the success.
     */
    @Override
    public void updateReader(String fileName, String filePath, final UpdateReaderListener listener) {
        Logger.logWarning(TAG, "updateReader");
        File file = new File(filePath);
        // readFully fills exactly file.length() bytes and throws an IOException if the stream ends
        // sooner.
        byte[] image = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(image);
        } catch (IOException e) {
            Logger.logError(e);
            // A read failure is reported, and the device is never touched.
            listener.onUpdateFailure();
            return;
        }
        // Runs on the caller's thread and returns true once the image is loaded.
        boolean updated = device.updateFirmware(image, new CardReaderDevice.FirmwareProgress() {
            @Override
            public void onProgress(final int sent, final int total) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Integer percent: 512 of 2048 sent gives 51200 / 2048 = 25; multiplying
                        // before dividing keeps partial progress from rounding to 0.
                        listener.onUpdateProgress(sent * 100 / total);
                    }
                });
            }
        });
        if (!updated) {
            // Failure is reported on the current thread, while success goes through runOnUiThread.
            listener.onUpdateFailure();
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onUpdateSuccess();
            }
        });
    }
}
