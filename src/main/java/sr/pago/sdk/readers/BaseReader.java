/*
 * Runs the card-payment steps that every reader subclass shares. A card the subclass read becomes
 * the operation's Card through handleBand or handleChip. validateMonths then asks the API for
 * installment options, and monthsListener either charges at once or hands the options to the app,
 * after which onMonthsSelected charges. A successful charge opens the signature screen and
 * approves to the reader through sendOnlineProcessResult. Failures of the card check, the API
 * calls and the AMEX prompt go through fail, which tells the app and declines to the reader.
 */
package sr.pago.sdk.readers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.widget.EditText;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import sr.pago.sdk.R;
import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.SrPagoTransaction;
import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.interfaces.PaymentListener;
import sr.pago.sdk.interfaces.ReaderListener;
import sr.pago.sdk.interfaces.UpdateReaderListener;
import sr.pago.sdk.model.responses.srpago.Card;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.object.Operation;
import sr.pago.sdk.object.PaymentMonth;
import sr.pago.sdk.readers.pax.Utils.Convert;
import sr.pago.sdk.services.ApiClient;
import sr.pago.sdk.signature.SignatureActivity;
import sr.pago.sdk.signature.SignatureInterface;
import sr.pago.sdk.utils.Logger;

/**
 * What every reader shares: the card it read becomes the operation's card, the API offers the installment
 * months for it, and the charge's outcome goes back to the reader through sendOnlineProcessResult.
 */
public abstract class BaseReader {
    private static final String TAG = "BaseReader";

    protected Context context;
    protected ReaderListener readerListener;
    protected PaymentListener paymentListener;
    /**
     * This class only ever sets it to true, in handleDeviceInfo.
     */
    protected boolean isReaderConnected;
    /**
     * The subclass must set it before handleBand, handleChip, validateMonths or charge runs, since
     * each of them reads or writes its card.
     */
    protected Operation operation;
    protected boolean cancelOperation;
    /**
     * The four payment fields go into the charge body as they stand; validateMonths sends only the
     * amount.
     */
    protected double amount;
    protected double tip;
    protected String affiliation;
    protected String reference;
    protected boolean isReading;
    protected boolean paymentServerErrorEncountered;
    protected boolean isWaitingForOnlineResult;
    protected boolean useCard;
    /**
     * Goes into the charge body under additional_data as given, null included.
     */
    private HashMap<String, Object> additionalData;

    private ExecutorService backgroundExecutor;
    /**
     * new Handler() binds to the looper of the thread that runs the constructor and throws when
     * that thread has none, so a reader must be built on a looper thread; runOnUiThread posts
     * there.
     */
    private Handler handler = new Handler();

    public BaseReader(Context context) {
        this.context = context;
        backgroundExecutor = Executors.newFixedThreadPool(10, new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable r) {
                Logger.logWarning(TAG, "newThread");
                Thread t = new Thread(r, "Background executor service");
                t.setPriority(Thread.MIN_PRIORITY);
                t.setDaemon(true);
                return t;
            }
        });
    }

    public void setReaderListener(ReaderListener readerListener) {
        this.readerListener = readerListener;
    }

    public boolean isReaderConnected() {
        return isReaderConnected;
    }

    public boolean isReading() {
        return isReading;
    }

    public void setAdditionalData(HashMap<String, Object> additionalData) {
        this.additionalData = additionalData;
    }

    public abstract void startReader(Context context);

    public abstract void stopReader();

    public abstract void resetReader();

    public abstract void getDeviceInfo();

    public abstract void setEnergyMode(SrPagoDefinitions.EnergyMode energyMode);

    public abstract void startTransaction();

    public abstract void makePayment(double amount, double tip, String reference, String affiliation, PaymentListener listener);

    public abstract void cancelTransaction();

    public abstract void updateReader(String fileName, String filePath, UpdateReaderListener listener);

    /**
     * Audio auto-configuration: no reader of this SDK needs it, so it is only logged.
     */
    public void startAutoconfig() {
        Logger.logWarning(TAG, "startAutoconfig");
    }

    public void cancelAutoconfig() {
        Logger.logWarning(TAG, "cancelAutoconfig");
    }

    /**
     * Hands the charge's outcome to the reader: the approved transaction, or false and null.
     */
    public abstract void sendOnlineProcessResult(boolean approved, SrPagoTransaction onlineResult);

    public void sendServerTime(String serverTime) {
        Logger.logWarning(TAG, "sendServerTime");
    }

    public void handleEMV(String emv) {
        Logger.logWarning(TAG, "handleEMV");
    }

    protected abstract @NonNull SrPagoDefinitions.Reader getReaderType();

    /**
     * The months chosen after onPaymentSelectMonths; the charge goes with them.
     */
    public void onMonthsSelected(int months) {
        charge(months);
    }

    protected void handleDeviceInfo(final Hashtable<String, String> deviceInfoData, String type) {
        Logger.logDebug(TAG, "handleDeviceInfo() with: deviceInfoData = [" + deviceInfoData + "], type = [" + type + "]");
        JSONObject jsonDevice;

        // Set before the JSON step, so it stays true even when that step fails and returns.
        isReaderConnected = true;

        try {

            jsonDevice = new JSONObject();

            for (Map.Entry<String, String> entry : deviceInfoData.entrySet()) {
                jsonDevice.put(entry.getKey(), entry.getValue());
            }

            jsonDevice.put("type", type);
            jsonDevice.put("brand", "");
            // The caller's table gets type and brand as well, so the app sees them in
            // onReturnReaderInfo; Hashtable rejects a null type with NullPointerException, which
            // the catch turns into a return with no callbacks.
            deviceInfoData.put("type", type);
            deviceInfoData.put("brand", "");
            Global.setStringKey(context, "deviceInfo", jsonDevice.toString());

        } catch (Exception ex) {
            Logger.logError(ex);
            return;
        }

        if (readerListener != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    readerListener.onReturnReaderInfo(deviceInfoData);
                }
            });
        }

        try {
            // A missing key hands null to parseInt, and text such as 85% isn't digits; both throw
            // NumberFormatException, so the battery callback is skipped and the error is only
            // logged.
            final int battery = Integer.parseInt(deviceInfoData.get(Definitions.BATTERY_PERCENTAGE()));

            if (readerListener != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        readerListener.onReturnReaderBattery(battery);
                    }
                });

            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    /**
     * A swiped card: its table (the Definitions keys) becomes the operation's card.
     */
    protected void handleBand(Hashtable<String, String> cardInfo) {
        // Swiped: msr is true and emv is false; keys absent from the table give null fields, since
        // Hashtable.get returns null for them.
        Card card = new Card(cardInfo.get(Definitions.MASKED_PAN()), cardInfo.get(Definitions.CARD_HOLDER_NAME()),
                cardInfo.get(Definitions.EXPIRY_DATE()), true, false);
        card.setTracks(cardInfo.get(Definitions.ENC_TRACK_1()), cardInfo.get(Definitions.ENC_TRACK_2()));
        operation.setCard(card);
    }

    /**
     * An inserted or tapped card: its EMV data (BER-TLV in hex) becomes the operation's card. A card without a
     * usable number is reported as INVALID_CARD and declined to the reader.
     */
    protected boolean handleChip(String tlv) {
        Map<String, String> tags = new HashMap<>();
        try {
            // Parse errors are logged, not thrown: tags read before the error stay in the map, so
            // a cut-off TLV may still yield a number.
            parseTlv(tlv, tags);
        } catch (RuntimeException e) {
            Logger.logError(e);
        }
        // Tag 5A is the PAN with F padding nibbles; removing every F leaves the digits, e.g.
        // 123456789012345F gives 123456789012345. Without 5A the number is empty.
        String number = tags.containsKey("5A") ? tags.get("5A").replace("F", "") : "";
        // Tag 5F20 holds the holder name as hex; Convert.strToBcd turns it into bytes, those bytes
        // are read as US-ASCII, and trim drops padding spaces.
        String holder = tags.containsKey("5F20") ? new String(Convert.strToBcd(tags.get("5F20")), StandardCharsets.US_ASCII).trim() : "";
        // Tag 5F24 is YYMMDD, and its first four digits give YYMM, e.g. 301130 gives 3011. A value
        // shorter than four hex digits throws StringIndexOutOfBoundsException outside the try.
        String expiration = tags.containsKey("5F24") ? tags.get("5F24").substring(0, 4) : "";
        // The msr flag is true when track 2 equivalent data (tag 57) was in the TLV.
        Card card = new Card(number, holder, expiration, tags.containsKey("57"), true);
        card.setData(tlv);
        operation.setCard(card);
        // The card is stored before the check, so a rejected card is still the operation's card.
        // Fewer than 12 or more than 19 digits, an empty number included, is declined through
        // fail.
        if (number.length() < 12 || number.length() > 19) {
            fail(SrPagoDefinitions.Error.INVALID_CARD, context.getString(R.string.invalid_card));
            return false;
        }
        return true;
    }

    /**
     * Walks BER-TLV in hex, two characters per byte, and stores each value's hex under its tag's
     * hex in one flat map; a later repeat of a tag overwrites the earlier one. A pass needs at
     * least four characters, so a shorter remnant at the end is ignored.
     */
    private static void parseTlv(String hex, Map<String, String> tags) {
        int i = 0;
        while (i + 4 <= hex.length()) {
            int start = i;
            i += 2;
            // Low five bits all set mean more tag bytes follow: each next byte with bit 8 set
            // belongs to the tag, and the first byte without it ends the tag, e.g. 5F 20 gives
            // 5F20 and 9F 81 01 gives 9F8101.
            if ((Integer.parseInt(hex.substring(start, i), 16) & 0x1F) == 0x1F) {
                while ((Integer.parseInt(hex.substring(i, i + 2), 16) & 0x80) != 0) {
                    i += 2;
                }
                i += 2;
            }
            String tag = hex.substring(start, i);
            // Below 0x80 the byte is the length itself; above it, the low bits count the length
            // bytes that follow, e.g. 81 A0 gives 160; 0x80 itself is taken as 128.
            int length = Integer.parseInt(hex.substring(i, i + 2), 16);
            i += 2;
            if (length > 0x80) {
                int digits = 2 * (length - 0x80);
                length = Integer.parseInt(hex.substring(i, i + digits), 16);
                i += digits;
            }
            // Lengths count bytes, so the value spans twice as many hex characters; a value that
            // runs past the end throws StringIndexOutOfBoundsException.
            String value = hex.substring(i, i + 2 * length);
            i += 2 * length;
            tags.put(tag, value);
            // A constructed tag holds more tags.
            if ((Integer.parseInt(tag.substring(0, 2), 16) & 0x20) != 0) {
                // Bit 6 of the first tag byte set, as in 70 or 77, marks the tag as constructed;
                // its children join the same map, and the template's own value stays in it too.
                parseTlv(value, tags);
            }
        }
    }

    /**
     * Asks the API which installment months apply to the card and the amount.
     */
    protected void validateMonths() {
        // Needs the operation's card set. Sends the amount without the tip and passes
        // REQUEST_REJECTED to ApiClient.call with the request, as charge passes CARD_DECLINED.
        ApiClient.call(ApiClient.services().getMonths(ApiClient.authorization(context), operation.getCard().getCardNumber(), amount),
                SrPagoDefinitions.Error.REQUEST_REJECTED, monthsListener);
    }

    /**
     * Without months the charge goes at once; otherwise it waits for onMonthsSelected.
     */
    private final ApiClient.Listener<ArrayList<PaymentMonth>> monthsListener = new ApiClient.Listener<ArrayList<PaymentMonth>>() {
        @Override
        public void onSuccess(ArrayList<PaymentMonth> months) {
            // An empty list charges at once with months 0. Otherwise the app gets the list by a
            // direct call, not posted like fail's callback, and the flow waits for
            // onMonthsSelected.
            if (months.isEmpty()) {
                charge(0);
            } else {
                paymentListener.onPaymentSelectMonths(months);
            }
        }

        @Override
        public void onError(SrPagoDefinitions.Error error, String message) {
            fail(error, message);
        }
    };

    /**
     * Asks for the CVV of a swiped AMEX card, which then goes with the card into validateMonths.
     */
    protected void setAmexCvvPopUp() {
        final EditText cvv = new EditText(context);
        cvv.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // setCancelable(false) keeps back presses and outside touches from closing the dialog, so
        // one of the two buttons decides the payment.
        new AlertDialog.Builder(context)
                .setTitle(R.string.amex_cvv)
                .setView(cvv)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK stores the text as the CVV, empty included, reports ON_CARD_STARTED
                        // and moves on to the months query.
                        operation.getCard().setCvv(cvv.getText().toString());
                        paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_STARTED);
                        validateMonths();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fail(SrPagoDefinitions.Error.TRANSACTION_CANCELED, context.getString(R.string.transaction_interrupted));
                    }
                })
                .show();
    }

    private void charge(int months) {
        Card card = operation.getCard();
        // Fields that the read didn't set stay null, e.g. the tracks of a chip card or the emv of
        // a swiped one.
        Map<String, Object> cardData = new HashMap<>();
        cardData.put("number", card.getCardNumber());
        cardData.put("holder", card.getHolderName());
        cardData.put("expiration", card.getExpiration());
        cardData.put("track1", card.getTrack1());
        cardData.put("track2", card.getTrack2());
        cardData.put("emv", card.getData());
        cardData.put("cvv", card.getCvv());
        Map<String, Object> payment = new HashMap<>();
        payment.put("amount", amount);
        payment.put("tip", tip);
        payment.put("reference", reference);
        payment.put("affiliation", affiliation);
        payment.put("months", months);
        payment.put("card", cardData);
        payment.put("additional_data", additionalData);
        ApiClient.call(ApiClient.services().charge(ApiClient.authorization(context), payment), SrPagoDefinitions.Error.CARD_DECLINED,
                new ApiClient.Listener<SrPagoTransaction>() {
                    @Override
                    public void onSuccess(SrPagoTransaction transaction) {
                        // Order on success: reading stops, the signature screen starts, then the
                        // reader hears of the approval.
                        isReading = false;
                        startSignature(transaction);
                        sendOnlineProcessResult(true, transaction);
                    }

                    @Override
                    public void onError(SrPagoDefinitions.Error error, String message) {
                        fail(error, message);
                    }
                });
    }

    /**
     * Reports the error to the app and declines the payment to the reader.
     */
    protected void fail(final SrPagoDefinitions.Error error, final String message) {
        // Both flags are set before the post, so they already hold when the app's onPaymentError
        // runs; the decline to the reader goes out at once on the calling thread.
        isReading = false;
        paymentServerErrorEncountered = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                paymentListener.onPaymentError(error, message);
            }
        });
        sendOnlineProcessResult(false, null);
    }

    private void startSignature(SrPagoTransaction transaction) {
        Intent intent = new Intent(context, SignatureActivity.class);
        Bundle attributes = paymentListener.getSignatureViewCustomAttributes();
        if (attributes != null) {
            // The app's attributes go in first, so the transaction extras put after them override
            // any keys of the same name.
            intent.putExtras(attributes);
        }
        intent.putExtra(SignatureInterface.SIGNATURE_FOR_PAYMENT, true)
                .putExtra(SignatureInterface.TRANSACTION_TOKEN, transaction.getToken())
                .putExtra(SignatureInterface.TRANSACTION_EXT, transaction.getExt())
                .putExtra(SignatureInterface.TRANSACTION_AMOUNT, transaction.getAmount())
                .putExtra(SignatureInterface.TRANSACTION_TIP, transaction.getTip());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The current time in the format given; an empty format gives yyMMddHHmmss.
     */
    protected String getServerTime(String format) {
        // Locale.US keeps the digits ASCII whatever the device locale; the default time zone
        // applies, and the fallback pattern gives 12 digits.
        return new SimpleDateFormat(format.isEmpty() ? "yyMMddHHmmss" : format, Locale.US).format(new Date());
    }

    public void runOnUiThread(Runnable runnable) {
        // post only queues the task, which runs when the constructing thread's looper reaches it,
        // so the caller never waits for it.
        handler.post(runnable);
    }

    public void runInBackground(Runnable r) {
        backgroundExecutor.submit(r);
    }
}
