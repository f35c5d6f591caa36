/*
 * Runs a card payment on a PAX reader through an EasyLink SDK manager, reporting each stage to a
 * PaymentListener, and also handles file download for updateReader. makePayment stores the amounts
 * and moves to a background thread. There, processTransaction sends amount and configuration TLVs,
 * starts the reader, reads the card type, and picks a swipe path (handleMSR) or a chip/contactless
 * path (handleICC). Those paths block on countDownLatch while online processing runs on the UI
 * thread; sendOnlineProcessResult stores the verdict in result and releases the latch.
 * startTransaction must run before makePayment because both card paths use the TransDataTag and
 * Operation it creates.
 */
package sr.pago.sdk.readers.pax;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;

import com.tortebex.easylink.api.EasyLinkSdkManager;
import com.tortebex.easylink.listener.FileDownloadListener;
import com.tortebex.easylink.listener.IReportListener;
import com.tortebex.easylink.model.DataModel;
import com.tortebex.easylink.model.TLVDataObject;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;

import sr.pago.sdk.R;
import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.SrPagoTransaction;
import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.interfaces.PaymentListener;
import sr.pago.sdk.interfaces.UpdateReaderListener;
import sr.pago.sdk.object.Operation;
import sr.pago.sdk.object.PaymentPreferences;
import sr.pago.sdk.readers.BaseReader;
import sr.pago.sdk.readers.pax.Utils.Convert;
import sr.pago.sdk.readers.pax.Utils.TransDataTag;
import sr.pago.sdk.utils.Logger;

/**
 * Abstract with a package-private constructor, so only subclasses in this package can be
 * instantiated.
 */
abstract public class PaxReader extends BaseReader {

    /**
     * Handed to the SDK by cancelDownload during a file download.
     */
    private boolean isCanceled = false;
    private static final String TAG = "PaxReader";
    /**
     * Static, so one manager is shared by every PaxReader instance; it must be non-null before
     * updateReader or makePayment run, since both call it directly.
     */
    protected static EasyLinkSdkManager easyLinkSdkManager;
    /**
     * Created by startTransaction; supplies the tag bytes for the getData and setData lookups
     * during a payment.
     */
    private TransDataTag transDataTag;

    /**
     * Count of one: the background payment thread awaits it in handleMSR or handleICC, and
     * sendOnlineProcessResult counts it down. makePayment replaces it for each payment, because a
     * latch that has reached zero never blocks again.
     */
    protected CountDownLatch countDownLatch = new CountDownLatch(1);
    /**
     * Online verdict written by sendOnlineProcessResult (0 approved, 1 declined) before the latch
     * is released; handleMSR also presets it to 5004 and returns it. CountDownLatch guarantees
     * that a write made before countDown is visible after await returns.
     */
    private int result;

    PaxReader(Context context) {
        super(context);
    }

    /**
     * Only logs; reader state is left unchanged.
     */
    @Override
    public void resetReader() {
        Logger.logWarning(TAG, "resetReader");
    }

    @Override
    public void startTransaction() {
        Logger.logWarning(TAG, "startTransaction");
        // A fresh TransDataTag and Operation for each payment; if this has never been called,
        // transDataTag is null and makePayment ends in the UNKNOWN failure from its catch block.
        transDataTag = new TransDataTag();
        operation = new Operation(context);
    }

    /**
     * Listener for the current update, kept in a field so MyFileDownloadListener can report
     * progress to it.
     */
    private UpdateReaderListener listener;
    @Override
    public void updateReader(String fileName, String filePath, UpdateReaderListener listener) {
        Logger.logWarning(TAG, "updateReader");
        this.listener = listener;
        // The outcome is decided from the code fileDownLoad returns: 0 counts as success, anything
        // else as failure.
        int ret = easyLinkSdkManager.fileDownLoad(filePath, new MyFileDownloadListener());
        Log.d(TAG, "fileDownLoad = " + ret + ", fileName = " + fileName + ", filePath = " + filePath);

        // Unlike the progress updates, the success and failure callbacks run on the calling
        // thread, not through runOnUiThread.
        if (ret == 0) {
            listener.onUpdateSuccess();
        } else {
            listener.onUpdateFailure();
        }
    }

    /**
     * Bridges the SDK's download callbacks to the stored UpdateReaderListener.
     */
    private class MyFileDownloadListener implements FileDownloadListener {

        @Override
        public void onDownloadProgress(int current, int total) {
            // Integer percent, truncated: 37 of 120 gives 3700 / 120 = 30. total must be positive,
            // because 0 makes the division throw ArithmeticException.
            int percentaje = (current * 100) / total;
            Logger.logDevelop(TAG, "onDownloadProgress -> " + current + " from " + total + " - " + percentaje + "%");
            // Posting through runOnUiThread makes onUpdateProgress run on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onUpdateProgress(percentaje);
                }
            });
        }

        @Override
        public boolean cancelDownload() {
            // Answers the SDK's cancel query with the isCanceled field.
            return isCanceled;
        }
    }

    /**
     * Resets the per-payment flags and latch, stores the amounts, then returns at once; the whole
     * reader exchange runs on a background thread.
     */
    @Override
    public void makePayment(double amount, double tip, String reference, String affiliation, final PaymentListener listener) {
        Logger.logWarning(TAG, "makePayment");
        cancelOperation = false;
        // Must start false, because processTransaction reads it to decide whether a decline
        // message is still owed.
        paymentServerErrorEncountered = false;
        // New latch for this payment; a sendOnlineProcessResult call made before this line counts
        // down the old latch, not this one.
        countDownLatch = new CountDownLatch(1);
        paymentListener = listener;

        this.amount = amount;
        this.tip = tip;
        this.affiliation = affiliation;
        this.reference = reference;

        runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    processTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                    fail(SrPagoDefinitions.Error.UNKNOWN, context.getString(R.string.unknown_error));
                }
            }
        });
    }

    /**
     * Runs on the background thread and turns reader and card-path return codes into listener
     * callbacks, posting each one to the UI thread.
     */
    private void processTransaction() throws InterruptedException, UnsupportedEncodingException {
        Logger.logDevelop(TAG, "processTransaction");
        int ret;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_WAITING);
            }
        });

        // A nonzero code from the final transaction-data setData stops the payment before the
        // reader transaction starts.
        ret = prepareTransaction();
        if(ret != 0) {
            Logger.logWarning(TAG, "prepareTransaction() failed");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    paymentListener.onPaymentError(SrPagoDefinitions.Error.UNKNOWN, context.getString(R.string.unknown_error));
                }
            });
            return;
        }

        // Reader prompts arrive as bytes; new String(bytes) decodes them with the platform default
        // charset, and the text must match a case exactly, so any other prompt is only logged.
        ret = easyLinkSdkManager.startTransaction(new IReportListener() {
            @Override
            public byte[] onReport(byte[] bytes) {
                if(bytes != null) {
                    switch (new String(bytes)) {
                        case "SWIPE/INSERT/TAP":
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_WAITING);
                                }
                            });
                            break;
                        case "PROCESSING..., DO NOT REMOVE CARD":
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_STARTED);
                                }
                            });
                            break;
                        case "Please Enter Pin":
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_REQUEST_PIN_ENTRY);
                                }
                            });
                            break;
                        // Both PIN prompts map to ON_REQUEST_PIN_ENTRY, so the listener sees a
                        // retry as a new PIN request.
                        case "PIN Error, Retry":
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_REQUEST_PIN_ENTRY);
                                }
                            });
                            break;
                    }
                    Logger.logWarning(TAG, "onReport -> " + new String(bytes));
                }
                // An empty array is returned for every report, so no reply data goes back to the
                // reader.
                return new byte[0];
            }
        });
        Logger.logWarning(TAG, "startTransaction() -> " + ret);

        // Codes from startTransaction: 0 continues to the card paths, 4002 gives CARD_READ, 4007
        // gives TRANSACTION_CANCELED, 4008 gives NO_CARD_DETECTED, and any other code gives
        // CARD_DECLINED.
        switch (ret) {
            case 0:
                ByteArrayOutputStream getCardTypeTags = new ByteArrayOutputStream();

                ret = easyLinkSdkManager.getData(DataModel.DataType.CONFIGURATION_DATA, transDataTag.getCardTypeTag(), getCardTypeTags);
                Logger.logWarning(TAG, "CardType -> " + ret + " - " + Arrays.toString(getCardTypeTags.toByteArray()));

                if(ret != 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            paymentListener.onPaymentError(SrPagoDefinitions.Error.CARD_DECLINED, context.getString(R.string.card_declined));
                        }
                    });
                    return;
                }

                // The last byte of the card-type reply selects the path. An empty reply makes the
                // index -1, so the array access throws and the payment ends in the UNKNOWN
                // failure.
                switch (getCardTypeTags.toByteArray()[getCardTypeTags.size() - 1]) {
                    case 0x01:
                        Logger.logWarning(TAG, "CardType -> MSR");
                        ret = handleMSR();
                        break;
                    // Fallback swipe, no card and unknown types get 4002. Here that leads to
                    // CARD_DECLINED below, not to the CARD_READ of the outer 4002 case.
                    case 0x02:
                        Logger.logWarning(TAG, "CardType -> Fallback swipe");
                        ret = 4002;
                        break;
                    case 0x03:
                        Logger.logWarning(TAG, "CardType -> ICC");
                        ret = handleICC();
                        break;
                    // Contactless uses the same path as chip, reading the reader's transaction
                    // result.
                    case 0x04:
                        Logger.logWarning(TAG, "CardType -> Contactless");
                        ret = handleICC();
                        break;
                    case 0x00:
                        Logger.logWarning(TAG, "CardType -> NONE");
                        ret = 4002;
                        break;
                    default:
                        ret = 4002;
                        Logger.logWarning(TAG, "CardType -> Unknown");
                        break;
                }

                // 5003 counts as success as well as 0, which matches handleICC letting 5003
                // through.
                if(ret == 0 || ret == 5003) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            paymentListener.onPaymentSuccess(null, null);
                        }
                    });
                } else {
                    // handleMSR sets paymentServerErrorEncountered once it reports its own
                    // outcome, so this guard prevents a generic decline from following. Example: a
                    // swiped chip card gets CARD_WITH_CHIP, handleMSR returns 5004, and no
                    // CARD_DECLINED is sent.
                    if(!paymentServerErrorEncountered) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                paymentListener.onPaymentError(SrPagoDefinitions.Error.CARD_DECLINED, context.getString(R.string.card_declined));
                            }
                        });
                    }
                }
                break;
            case 4002:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        paymentListener.onPaymentError(SrPagoDefinitions.Error.CARD_READ, context.getString(R.string.card_read));
                    }
                });
                break;
            case 4007:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        paymentListener.onPaymentError(SrPagoDefinitions.Error.TRANSACTION_CANCELED, context.getString(R.string.transaction_interrupted));
                    }
                });
                break;
            case 4008:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        paymentListener.onPaymentError(SrPagoDefinitions.Error.NO_CARD_DETECTED, context.getString(R.string.no_card_detected));
                    }
                });
                break;
            default:
                Logger.logWarning(TAG, "startTransaction() failed");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        paymentListener.onPaymentError(SrPagoDefinitions.Error.CARD_DECLINED, context.getString(R.string.card_declined));
                    }
                });
                break;
        }
    }

    /**
     * Builds the amount and configuration TLVs, sends the configuration calls, and returns only
     * the result of the TRANSACTION_DATA setData; the earlier results are only logged.
     */
    private int prepareTransaction() {
        Logger.logDevelop(TAG, "prepareTransaction");
        int result;

        ArrayList<TLVDataObject> list = new ArrayList<>();

        /* Sending amount*/
        byte[] amount = new byte[6];
        // Amount in minor units: 12.34 * 100 rounds to 1234, so the string "1234" is converted.
        // Rounding absorbs floating products such as 1233.9999.
        String fAmount = String.valueOf(Math.round(this.amount * 100));
        byte[] tmp = Convert.strToBcd(fAmount);
        // Right-aligns the converted bytes in the 6-byte field, leaving the leading bytes zero;
        // more than six converted bytes gives a negative offset, and arraycopy throws.
        System.arraycopy(tmp, 0, amount, 6 - tmp.length, tmp.length);
        list.add(new TLVDataObject(transDataTag.getAmountTag(), amount));

        /* Sending configuration data */
        list.add(new TLVDataObject(transDataTag.getTransTypeTag(), new byte[]{0x00}));
        list.add(new TLVDataObject(transDataTag.getCurrencyCodeTag(), new byte[]{}));
        list.add(new TLVDataObject(transDataTag.getCurrencyExponentTag(), new byte[]{0x02}));
        // The date and time tags both take getServerTime("") converted through strToBcd.
        list.add(new TLVDataObject(transDataTag.getTransDateTag(), Convert.strToBcd(getServerTime(""))));
        list.add(new TLVDataObject(transDataTag.getTransTimeTag(), Convert.strToBcd(getServerTime(""))));

        ByteArrayOutputStream byteArrayOutputStream;

        byteArrayOutputStream = new ByteArrayOutputStream();

        // Each configuration call sends this same command into the same stream; result is
        // overwritten each time, and only the log labels tell the calls apart.
        byte[] cmd = new byte[0];
        result = easyLinkSdkManager.setData(DataModel.DataType.CONFIGURATION_DATA , cmd, byteArrayOutputStream);
        Logger.logWarning(TAG, "Report result = " + result);

        result = easyLinkSdkManager.setData(DataModel.DataType.CONFIGURATION_DATA , cmd, byteArrayOutputStream);
        Logger.logWarning(TAG, "No pin for MSR result = " + result);

        result = easyLinkSdkManager.setData(DataModel.DataType.CONFIGURATION_DATA , cmd, byteArrayOutputStream);
        Logger.logWarning(TAG, "normal mode result = " + result);

        result = easyLinkSdkManager.setData(DataModel.DataType.CONFIGURATION_DATA , cmd, byteArrayOutputStream);
        Logger.logWarning(TAG, "0202 & 0203 result = " + result);

        result = easyLinkSdkManager.setData(DataModel.DataType.CONFIGURATION_DATA , cmd, byteArrayOutputStream);
        Logger.logWarning(TAG, "0205 & 0206 result = " + result);

        result = easyLinkSdkManager.setData(DataModel.DataType.CONFIGURATION_DATA , cmd, byteArrayOutputStream);
        Logger.logWarning(TAG, "Cancel fallback result = " + result);

        // A new stream keeps the transaction-data reply separate from the configuration replies.
        byteArrayOutputStream = new ByteArrayOutputStream();
        result = easyLinkSdkManager.setData(DataModel.DataType.TRANSACTION_DATA, list, byteArrayOutputStream);

        Logger.logWarning(TAG, "trans data result = " + result);
        return result;
    }

    /**
     * Reads the tracks, parses holder name, card number, expiry and service code, then either
     * reports an error itself or hands the card to the online flow and waits on the latch. It
     * returns 0 only when sendOnlineProcessResult approved the payment; a failed read of track 1
     * or 2 returns the SDK code instead.
     */
    private int handleMSR() throws InterruptedException, UnsupportedEncodingException {

        ByteArrayOutputStream getTrack1Tags = new ByteArrayOutputStream();
        int result1 = easyLinkSdkManager.getData(DataModel.DataType.CONFIGURATION_DATA, transDataTag.getTrack1Tag(), getTrack1Tags);
        final String track1 = Convert.byte2Str(getTrack1Tags.toByteArray(), 5);
        Logger.logWarning(TAG, "getTrack1 Result = " + result1);
        Logger.logDevelop(TAG, "Track1 length -> " + track1.length());

        // Returning here happens before paymentServerErrorEncountered is set, so
        // processTransaction still sends CARD_DECLINED.
        if(result1 != 0) {
            return result1;
        }

        ByteArrayOutputStream getTrack2Tags = new ByteArrayOutputStream();
        int result2 = easyLinkSdkManager.getData(DataModel.DataType.CONFIGURATION_DATA, transDataTag.getTrack2Tag(), getTrack2Tags);
        final String track2 = Convert.byte2Str(getTrack2Tags.toByteArray(), 5);
        Logger.logWarning(TAG, "getTrack2 Result = " + result2);
        Logger.logDevelop(TAG, "Track2 length -> " + track2.length());

        if(result2 != 0) {
            return result2;
        }

        ByteArrayOutputStream getTrack3Tags = new ByteArrayOutputStream();
        easyLinkSdkManager.getData(DataModel.DataType.CONFIGURATION_DATA, transDataTag.getTrack3Tag(), getTrack3Tags);
        String track3 = Convert.byte2Str(getTrack3Tags.toByteArray(), 2);
        Logger.logWarning(TAG, "getTrack3 Result = " + result);
        Logger.logDevelop(TAG, "Track3 length -> " + track3.length());

        if (!(result1 == 0 || result2 == 0)) {
            return 5004;
        }

        // Each branch below reports its own outcome; only an approved online result returns 0.
        result = 5004;
        // From here this method reports its own errors, so processTransaction must not add a
        // decline.
        paymentServerErrorEncountered = true;
        Hashtable<String, String> cardInfo = new Hashtable<>();
        // Flag 0 is Base64.DEFAULT, which wraps lines and ends the output with a newline.
        cardInfo.put(Definitions.ENC_TRACK_1(), Base64.encodeToString(track1.getBytes(StandardCharsets.UTF_8), 0));
        cardInfo.put(Definitions.ENC_TRACK_2(), Base64.encodeToString(track2.getBytes(StandardCharsets.UTF_8), 0));

        // The holder name is the text between the first and last '^': "A^NAME^B" gives "NAME". A
        // non-empty track 1 without '^' gives substring(0, -1), which throws.
        if(!track1.isEmpty())
            cardInfo.put(Definitions.CARD_HOLDER_NAME(), track1.substring(track1.indexOf("^") + 1, track1.lastIndexOf("^")));
        else cardInfo.put(Definitions.CARD_HOLDER_NAME(), "");

        if(!track2.isEmpty()) {
            // Split at '=': for "1234=25121010", cardNumber is "1234", expiration is "2512" and
            // serviceCode is "101". A track 2 with no '=' has no tracks[1], and the access throws.
            String[] tracks = track2.split("=");
            String cardNumber = tracks[0];
            String expiration = tracks[1].substring(0, 4);
            String serviceCode = tracks[1].substring(4, 7);

            cardInfo.put(Definitions.EXPIRY_DATE(), expiration);
            cardInfo.put(Definitions.MASKED_PAN(), cardNumber);
            // Both key-serial fields are sent empty for swiped cards.
            cardInfo.put("trackksn", "");
            cardInfo.put(Definitions.KSN(), "");
            cardInfo.put(Definitions.SERVICE_CODE(), serviceCode);

            // These service codes end with CARD_WITH_CHIP and no online request, so the swipe is
            // not charged.
            if (serviceCode.equals(Definitions._221()) ||
                    serviceCode.equals("201") ||
                    serviceCode.startsWith("6")) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        paymentListener.onPaymentError(SrPagoDefinitions.Error.CARD_WITH_CHIP, context.getString(R.string.card_with_chip));
                    }
                });

            } else {
                // The swipe goes ahead only when PaymentPreferences allows it; otherwise the
                // result is MSR_NOT_ALLOWED.
                if (PaymentPreferences.getInstance(context).isBandCardPossible()) {
                    isReading = true;
                    handleBand(cardInfo);
                    // operation's card is checked after handleBand: a null card, or a card number
                    // shorter than 10 or longer than 16 characters, ends in INVALID_CARD without
                    // waiting.
                    if(operation.getCard() != null && operation.getCard().getCardNumber().length() <= 16 && operation.getCard().getCardNumber().length() >= 10) {
                        // AMEX cards first show the CVV popup, and other cards go to
                        // validateMonths; in both cases this thread then blocks until the latch is
                        // counted down.
                        if (operation.getCard().getType().equals(Definitions.AMEX())) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setAmexCvvPopUp();
                                }
                            });
                            countDownLatch.await();
                        }
                        else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_STARTED);
                                    validateMonths();
                                }
                            });
                            countDownLatch.await();
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                paymentListener.onPaymentError(SrPagoDefinitions.Error.INVALID_CARD, context.getString(R.string.invalid_card));
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            paymentListener.onPaymentError(SrPagoDefinitions.Error.MSR_NOT_ALLOWED, context.getString(R.string.msr_not_allowed));
                        }
                    });
                }
            }
        }
        else {
            // An empty track 2 reports CARD_READ and returns 5004.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    paymentListener.onPaymentError(SrPagoDefinitions.Error.CARD_READ, context.getString(R.string.card_read));
                }
            });
            return 5004;
        }
        // Returns the field: still 5004 unless sendOnlineProcessResult replaced it with 0 or 1
        // while this thread waited.
        return result;
    }

    /**
     * Reads the reader's transaction result, passes it to onRequestOnlineProcess on the UI thread,
     * waits for the online verdict, writes that verdict back to the reader and completes the
     * transaction.
     */
    private int handleICC() throws InterruptedException {

        ByteArrayOutputStream getTransResultTags = new ByteArrayOutputStream();
        int result = easyLinkSdkManager.getData(DataModel.DataType.TRANSACTION_DATA, transDataTag.getTransResultTag(), getTransResultTags);
        Logger.logWarning(TAG, "getTransactionResult Result = " + result);

        // A 5003 from the result read is treated as usable, like 0.
        if(result != 0 && result != 5003) {
            return result;
        }

        // The output of bcdToStr, minus its first four characters, becomes the TLV string; output
        // shorter than four characters makes substring throw.
        final String tlv = Convert.bcdToStr(getTransResultTags.toByteArray()).substring(4);
        Logger.logWarning(TAG, "TLV before -> " + tlv);

        // Online processing runs on the UI thread while this background thread waits, so this wait
        // must never run on the UI thread itself.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    onRequestOnlineProcess(tlv);
                } catch (Exception e) {
                    e.printStackTrace();
                    fail(SrPagoDefinitions.Error.UNKNOWN, context.getString(R.string.unknown_error));
                }
            }
        });

        Logger.logWarning(TAG, "stopping thread");
        // Released by sendOnlineProcessResult; an exception inside onRequestOnlineProcess calls
        // fail but does not count the latch down.
        countDownLatch.await();

        // The local result now holds the online verdict, 0 for approved and 1 otherwise.
        result = this.result;

        ArrayList<TLVDataObject> list = new ArrayList<>();
        Logger.logWarning(TAG, "online result is: " + result);
        // The approved list gives the first object the value 0x00 and adds a fourth, empty object;
        // the declined list uses 0x01 and has only three objects.
        if(result == 0){
            Logger.logWarning(TAG, "Setting online result");
            list.add(new TLVDataObject(new byte[]{0x03, 0x08}, new byte[]{(byte) 0x00}));
            list.add(new TLVDataObject(new byte[]{(byte) 0x8A}, new byte[]{}));
            list.add(new TLVDataObject(new byte[]{(byte) 0x89}, new byte[]{0x06, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}));
            list.add(new TLVDataObject(new byte[]{(byte) 0x91}, new byte[]{}));
        }else{
            list.add(new TLVDataObject(new byte[]{0x03, 0x08}, new byte[]{(byte) 0x01}));
            list.add(new TLVDataObject(new byte[]{(byte) 0x8A}, new byte[]{}));
            list.add(new TLVDataObject(new byte[]{(byte) 0x89}, new byte[]{0x06, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}));
        }

        // The return code of this setData is not checked; the code from completeTransaction
        // decides whether the method continues.
        easyLinkSdkManager.setData(DataModel.DataType.TRANSACTION_DATA, list, new ByteArrayOutputStream());

		/*	complete transaction	*/
        result = easyLinkSdkManager.completeTransaction();
        Logger.logWarning(TAG, "completeTransaction() Result = " + result);

        if(result != 0) {
            Logger.logWarning(TAG, "completeTransaction() failed");
            return result;
        }

        ByteArrayOutputStream getTransDataTags = new ByteArrayOutputStream();
        result = easyLinkSdkManager.getData(DataModel.DataType.TRANSACTION_DATA, transDataTag.getTransDataTagGet(), getTransDataTags);
        Logger.logWarning(TAG, "getTransactionData Result = " + result);

        // The final data read is only logged; the method returns the getData code, so a nonzero
        // read after completion becomes CARD_DECLINED in processTransaction.
        String tlv_result = Convert.bcdToStr(getTransDataTags.toByteArray());
        Logger.logWarning(TAG, "TLV after-> " + tlv_result.substring(4));

        return result;
    }

    /**
     * Runs on the UI thread. handleChip sets useCard; when the TLV is non-empty, the card's flags
     * decide whether the TLV is stored as card data and whether validateMonths continues the
     * payment.
     */
    private void onRequestOnlineProcess(String tlv) {
        Logger.logDebug(TAG, "onRequestOnlineProcess");
        isWaitingForOnlineResult = true;
        paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_REQUEST_ONLINE_PROCESS);

        useCard = handleChip(tlv);

        // An empty TLV skips both flag checks; otherwise operation.getCard() must be non-null
        // here.
        if(tlv.length() > 0) {
            if(operation.getCard().getMsrFlag().equals(Definitions.TRUE()))
                operation.getCard().setData(tlv);

            if(operation.getCard().getEmvFlag().equals(Definitions.TRUE())) {
                if (useCard) {
                    validateMonths();
                } else {
                    // When handleChip refuses the card, isReading is cleared instead of
                    // continuing.
                    isReading = false;
                }
            }
        }
    }

    /**
     * Only logs; isCanceled, cancelOperation and the latch are left unchanged.
     */
    @Override
    public void cancelTransaction() {
        Logger.logWarning(TAG, "cancelTransaction");

    }

    /**
     * An approved result writes 0 and anything else writes 1 into result before countDown, so the
     * waiting thread sees the verdict; onlineResult is not read. countDown on a latch already at
     * zero has no effect, so a repeated call only overwrites result.
     */
    @Override
    public void sendOnlineProcessResult(boolean approved, SrPagoTransaction onlineResult) {
        Logger.logWarning(TAG, "sendOnlineProcessResult");
        result = approved ? 0 : 1;
        Logger.logWarning(TAG, "Resuming thread");
        countDownLatch.countDown();
    }

    /**
     * Only logs; the energy mode is not passed to the reader.
     */
    @Override
    public void setEnergyMode(SrPagoDefinitions.EnergyMode energyMode) {
        Logger.logWarning(TAG, "setEnergyMode");

    }

}
