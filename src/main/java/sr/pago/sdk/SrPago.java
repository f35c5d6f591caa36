package sr.pago.sdk;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;

import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.interfaces.AuthListener;
import sr.pago.sdk.interfaces.CancelOperationListener;
import sr.pago.sdk.interfaces.PaymentListener;
import sr.pago.sdk.interfaces.ReaderListener;
import sr.pago.sdk.interfaces.UpdateReaderListener;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.readers.BaseReader;
import sr.pago.sdk.readers.bbpos.BbposAudio;
import sr.pago.sdk.readers.bbpos.BbposBluetooth;
import sr.pago.sdk.readers.pax.PaxD180;
import sr.pago.sdk.readers.qpos.QposAudio;
import sr.pago.sdk.readers.qpos.QposBluetooth;
import sr.pago.sdk.readers.qpos.QposReader;
import sr.pago.sdk.services.AuthService;
import sr.pago.sdk.services.OperationsServices;
import sr.pago.sdk.utils.Logger;

/**
 * Entry point to interact with the SRPago SDK.
 *
 * <p>
 * This is a singleton class designed to initialize and manage global parameters
 * for the reader, such as the reader settings, operating mode, and close the
 * connections, etc.
 *
 */
public class SrPago {
    private final static String TAG = "SrPagoV2";
    /**
     * This lazy singleton has no synchronization, so concurrent first calls may create two
     * instances.
     */
    private static SrPago srPago;
    private BaseReader reader;
    private Context context;
    private ReaderListener readerListener;
    private PaymentListener paymentListener;
    private HashMap<String,Object> additionalData;

    /**
     * Method to initialize the SrPago singleton instance
     *
     * @return the singleton SrPago instance
     */
    public static SrPago getInstance() {
        if (srPago == null) {
            srPago = new SrPago();
        }
        return srPago;
    }

    /**
     * Method to set the log print  true or false, only for development
     *
     * @param canLog
     */
    public static void setLogEnable(boolean canLog) {
        Logger.enableLog(canLog);
    }

    /**
     * Sets the type of reader that has been used just for selecting it
     *
     * @param context
     * @param srPagoReader
     */
    public void setReader(@NonNull Context context, @NonNull SrPagoDefinitions.Reader srPagoReader) {
        // The reader is stored as an integer preference; getReaderType migrates older string
        // values.
        Global.setIntKey(context, "reader_default", SrPagoDefinitions.Reader.toInteger(srPagoReader));
    }

    /**
     * Gets the type of reader that has been used; a value stored in the old string format is converted to the integer format.
     * <b></b><p>This can be helpful for validation of reader, but this is not executing any search or something like that.</p>
     *
     * @param context
     * @return {@link SrPagoDefinitions.Reader}
     */
    public SrPagoDefinitions.Reader getReaderType(@NonNull Context context) {
        SrPagoDefinitions.Reader reader;
        try {
            // A ClassCastException here means the preference still holds the older string form,
            // which is migrated below.
            reader = SrPagoDefinitions.Reader.fromInteger(Global.getIntKey(context, "reader_default"));
        } catch (ClassCastException ex) {
            String sReader = Global.getStringKey(context, "reader_default");
            // The string entry is cleared first, so the integer written under the same key does
            // not clash with its type.
            Global.clearPreference(context, "reader_default");
            switch (sReader) {
                case "QPOS_AUDIO_READER":
                    Global.setIntKey(context, "reader_default", SrPagoDefinitions.Reader.toInteger(SrPagoDefinitions.Reader.QPOS_AUDIO_READER));
                    break;
                case "QPOS_BLUETOOTH_READER":
                    Global.setIntKey(context, "reader_default", SrPagoDefinitions.Reader.toInteger(SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER));
                    break;
                case "BBPOS_AUDIO_READER":
                    Global.setIntKey(context, "reader_default", SrPagoDefinitions.Reader.toInteger(SrPagoDefinitions.Reader.BBPOS_AUDIO_READER));
                    break;
                case "BBPOS_BLUETOOTH_READER":
                    Global.setIntKey(context, "reader_default", SrPagoDefinitions.Reader.toInteger(SrPagoDefinitions.Reader.BBPOS_BLUETOOTH_READER));
                    break;
                case "PAX_D180":
                    Global.setIntKey(context, "reader_default", SrPagoDefinitions.Reader.toInteger(SrPagoDefinitions.Reader.PAX_D180));
                    break;
                case "NO_READER":
                    Global.setIntKey(context, "reader_default", SrPagoDefinitions.Reader.toInteger(SrPagoDefinitions.Reader.NO_READER));
                    break;
                // An unknown string leaves the key cleared, so the re-read below gets whatever
                // Global returns for a missing int.
                default:
                    break;
            }
            reader = SrPagoDefinitions.Reader.fromInteger(Global.getIntKey(context, "reader_default"));
        }
        return reader;
    }

    /**
     * Get the reader object instance that is current being using
     *
     * @return {@link BaseReader Reader Base}
     */
    public BaseReader getReader() {
        return reader;
    }

    /**
     * Set Preselected Bluetooth address
     *
     * @param context
     * @param address
     */
    public void setBluetoothAddress(Context context, String address) {
        Global.setStringKey(context, "bluetooth_address", address);
        this.context = context;
    }

    /**
     * Clear Preselected Bluetooth address
     *
     * @param context
     */
    public void clearBluetoothAddress(Context context) {
        Global.setStringKey(context, QposReader.ADDRESS, null);
        Global.setStringKey(context, "bluetooth_address", null);
        this.context = context;
    }

    /**
     * Method to update with differents parameters
     *
     * @param updateAPKPath
     * @param updateODKPath
     * @param updateReaderListener
     */
    public void updateReader(String updateAPKPath, String updateODKPath, UpdateReaderListener updateReaderListener) {
        reader.updateReader(updateAPKPath, updateODKPath, updateReaderListener);
    }


    /**
     * Method to init a reader
     *
     * @param context:        Currently used Context (can be Application/Activity/...)
     * @param readerListener: SrPagoListener that will receive all callbacks related to the process of the reader
     *                        from start to end.
     */
    public void startReader(@NonNull Context context, @NonNull ReaderListener readerListener) {
        this.context = context;
        this.readerListener = readerListener;
        // An existing reader is reused even if setReader has since chosen a different type;
        // clearReaderVinculation resets it to null.
        if (reader == null) {
            switch (getReaderType(context)) {
                case QPOS_AUDIO_READER:
                    reader = new QposAudio(context);
                    break;
                case QPOS_BLUETOOTH_READER:
                    reader = new QposBluetooth(context);
                    break;
                case BBPOS_AUDIO_READER:
                    reader = new BbposAudio(context);
                    break;
                case BBPOS_BLUETOOTH_READER:
                    reader = new BbposBluetooth(context);
                    break;
                case PAX_D180:
                    reader = new PaxD180(context);
                    break;
                default:
                    // NO_READER and any unmapped type end here without creating a reader.
                    readerListener.onError(SrPagoDefinitions.Error.INVALID_READER);
                    return;
            }
        }
        reader.setReaderListener(readerListener);
        reader.startReader(context);
    }

    /**
     * Stop the current reader
     */
    public void stopReader() {
        if (reader != null) {
            reader.stopReader();
        }
    }

    /**
     * Reset the current reader
     */
    public void resetReader() {
        if (reader != null) {
            reader.resetReader();
        }
    }

    /**
     * Delete the vinculated device
     *
     * @param context
     */
    public void clearReaderVinculation(@NonNull Context context) {
        this.context = context;
        stopReader();
        Global.setIntKey(context, "reader_default", SrPagoDefinitions.Reader.toInteger(SrPagoDefinitions.Reader.NO_READER));
        Global.setStringKey(context, "deviceInfo", "");
        clearBluetoothAddress(context);
        reader = null;
    }

    /**
     * Check if the current reader is connected
     *
     * @return Boolean: True if the reader exists and is connected, False otherwise
     */
    public boolean isReaderConnected() {
        if (reader != null) {
            return reader.isReaderConnected();
        }
        return false;
    }

    /**
     * Methos to get general information from the selected reader
     *
     * @param readerListener
     */
    public void getReaderInfo(ReaderListener readerListener) {
        if (reader != null) {
            reader.setReaderListener(readerListener);
            reader.getDeviceInfo();
        }
    }

    /**
     * Check is a device is vinculated or preselected
     *
     * @param context
     * @return True if device info has been stored
     */
    public boolean isReaderVinculated(Context context) {
        this.context = context;
        // "pxlNull" is the missing-value marker that Global returns. Both it and the empty string
        // set by clearReaderVinculation mean there is no linked device.
        if (Global.getStringKey(context, "deviceInfo").equals("pxlNull") || Global.getStringKey(context, "deviceInfo").equals("")) {
            return false;
        } else {
            return true;
        }
    }

    public void setEnergyMode(SrPagoDefinitions.EnergyMode energyMode) {
        if (reader != null) {
            // The type is read from preferences through the context saved by earlier calls, not
            // from the reader instance. Only Bluetooth readers that are connected accept an energy
            // mode; every other case reports INVALID_CMD.
            switch (SrPagoDefinitions.Reader.fromInteger(Global.getIntKey(context, "reader_default"))) {
                case BBPOS_BLUETOOTH_READER:
                case QPOS_BLUETOOTH_READER:
                    if (reader.isReaderConnected()) {
                        reader.setEnergyMode(energyMode);
                    } else {
                        if (readerListener != null) {
                            readerListener.onError(SrPagoDefinitions.Error.INVALID_CMD);
                        }
                    }
                    break;
                default:
                    if (readerListener != null) {
                        readerListener.onError(SrPagoDefinitions.Error.INVALID_CMD);
                    }
                    break;

            }
        } else {
            if (readerListener != null) {
                readerListener.onError(SrPagoDefinitions.Error.INVALID_CMD);
            }
        }
    }

    /**
     * sets the reference and init the card transaction, its necessary when the integrator doesn't have months info
     *
     * @param amount          monetary amount
     * @param tipAmount       monetary tip amount
     * @param reference       whatever you what to identify the transacction
     * @param paymentListener the listener to get the payment information
     * @throws Exception
     */
    public void makePayment(double amount, double tipAmount, String reference, @NonNull PaymentListener paymentListener) throws Exception {
        makePayment(amount, tipAmount, reference, "", paymentListener, null);
    }

    /**
     * sets the reference and init the card transaction, this method has the connectData parameters for more params
     * because its necessary when the integrator doesn't have months info
     *
     * @param amount          monetary amount
     * @param tipAmount       monetary tip amount
     * @param reference       whatever you what to identify the transacction
     * @param paymentListener the listener to get the payment information
     * @throws Exception
     */
    public void makePayment(double amount, double tipAmount, String reference, @NonNull PaymentListener paymentListener, HashMap<String, Object> connectData) throws Exception {
        makePayment(amount, tipAmount, reference, "", paymentListener, connectData);
    }

    /**
     * sets the reference and init the card transaction, this method has the connectData parameters for more params
     * because its necessary when the integrator has months info (see activateMonths())
     *
     * @param amount          monetary amount
     * @param tipAmount       monetary tip amount
     * @param reference       whatever you what to identify the transacction
     * @param customId        Custom id of the affiliation
     * @param paymentListener the listener to get the payment information
     * @param additionalData  Object with possible implementations
     * @throws Exception
     */
    public void makePayment(double amount, double tipAmount, String reference, String customId, @NonNull PaymentListener paymentListener, HashMap<String, Object> additionalData) throws Exception {
        this.paymentListener = paymentListener;
        this.additionalData = additionalData;
        // Both a reader and a listener are needed, so startReader must have run; otherwise the
        // method throws instead of calling back.
        if (reader != null && readerListener != null) {
            if (reader.isReaderConnected()) {
                // startTransaction runs before the busy check, so isReading is checked after the
                // transaction has begun.
                reader.startTransaction();
                if (!reader.isReading()) {
                    String expiration = Global.getStringKey(context, Definitions.KEY_EXPIRATION_TOKEN());
                    if (!expiration.equals("pxlNull")) {
                        SimpleDateFormat format = new SimpleDateFormat(Definitions.TIMESTAMP(), Locale.US);
                        format.setTimeZone(TimeZone.getTimeZone(Definitions.GMT()));
                        // A malformed stored timestamp throws ParseException out of makePayment.
                        Date expirationDate = format.parse(expiration);
                        Calendar current = Calendar.getInstance();
                        Calendar expirationCal = Calendar.getInstance();
                        expirationCal.setTime(expirationDate);
                        // compareTo returns -1 only while now is before expiry; a token that
                        // expires at this very instant counts as expired.
                        if (current.compareTo(expirationCal) == -1 ) {
                            reader.setAdditionalData(additionalData);
                            reader.makePayment(amount,tipAmount,reference,customId,paymentListener);
                        } else {
                            this.paymentListener.onPaymentError(SrPagoDefinitions.Error.TOKEN_EXPIRED, "El token ha expirado.");
                        }
                    } else {
                        this.paymentListener.onPaymentError(SrPagoDefinitions.Error.NO_TOKEN, "No se cuenta con un token v\u00e1lido.");
                    }
                } else {
                    this.paymentListener.onPaymentError(SrPagoDefinitions.Error.READER_BUSY, context.getString(R.string.reader_busy));
                }
            } else {
                this.paymentListener.onPaymentError(SrPagoDefinitions.Error.NO_READER_CONNECTED, "Favor de conectar un lector para poder realizar un cobro.");
            }
        } else {
            throw new InvalidParameterException("Please make sure you configured a reader and called setSrpagoListener() before calling " +
                    "makePayment()");
        }
    }

    /**
     * Method to set the number of months of the expensive
     *
     * @param months
     */
    public void selectMonths(int months) {
        if (reader != null) {
            reader.onMonthsSelected(months);
        }
    }

    /**
     * Method to cancel an active payment
     */
    public void cancelPayment() {
        if (reader != null) {
            reader.cancelTransaction();
        }
    }

    /**
     * Make refund given a transaction reference
     *
     * @param context
     * @param transactionReference
     * @param cancelOperationListener
     */
    public void makeRefund(Context context, String transactionReference, CancelOperationListener cancelOperationListener) {
        this.context = context;
        OperationsServices.cancelOperation(context, cancelOperationListener, transactionReference);
    }

    /**
     * The credentials are handed to Definitions; authentication reads them from there.
     */
    public static void setCredentials(String consumerKey, String consumerSecret) {
        Definitions.setCredentials(consumerKey, consumerSecret);
    }

    public static void clearCredentials(Context context) {
        Global.clearAll(context);
    }

    public static void authenticateApp(Context context, AuthListener authListener) {
        // The key and secret passed through are ignored by the overload below.
        authenticateApp(context, authListener, null, null);
    }

    /**
     * Authenticates the app, reusing the stored token while it has not expired
     *
     * @param context:     Context needed to send and receive information
     * @param authListener
     */
    public static void authenticateApp(Context context, AuthListener authListener, String consumerKey, String consumerSecret) {
        String expiration = Global.getStringKey(context, Definitions.KEY_EXPIRATION_TOKEN());
        // With no stored expiry, or once the expiry has passed, the app logs in again. A
        // still-valid token succeeds at once without a network call.
        if (expiration.equals("pxlNull")) {
            AuthService.loginApp(context, authListener);
        } else {
            SimpleDateFormat format = new SimpleDateFormat(Definitions.TIMESTAMP(), Locale.US);
            format.setTimeZone(TimeZone.getTimeZone(Definitions.GMT()));
            try {
                Date expirationDate = format.parse(expiration);
                Calendar current = Calendar.getInstance();
                Calendar expirationCal = Calendar.getInstance();
                expirationCal.setTime(expirationDate);
                if (current.compareTo(expirationCal) != -1) {
                    AuthService.loginApp(context, authListener);
                } else {
                    authListener.onAuthSuccess();
                    Logger.logDebug(Definitions.AUTH(), Definitions.ALREADY());
                }
            } catch (Exception e) {
                // A parse failure is reported as INVALID_BUNDLE_IDENTIFIER, not as a token error.
                authListener.onError(SrPagoDefinitions.Error.INVALID_BUNDLE_IDENTIFIER);
            }
        }
    }

    /**
     * Method to restart the reader
     *
     * @deprecated Use {@link SrPago#resetReader()}
     */
    @Deprecated
    public void resetPos() {
        resetReader();
    }

    /**
     * Setter for the default reader of the terminal
     *
     * @param init Boolean: allow to set a new reader if exists
     * @throws NoSuchMethodException this will be thrown always because this is deprecated
     * @deprecated Use the {@link #setReader(Context, SrPagoDefinitions.Reader)}
     */
    @Deprecated
    public void setInit(boolean init) throws NoSuchMethodException {
        // Deprecated members that throw NoSuchMethodException exist only so older callers still
        // compile.
        throw new NoSuchMethodException("This method is deprecated and no longer supported.");
    }

    /**
     * Getter for the default reader of the terminal
     *
     * @return Boolean: True if device of the particular implementation is connected
     * @deprecated Use the {@link #isReaderConnected()}
     */
    @Deprecated
    public boolean readerIsInit() {
        return isReaderConnected();
    }

    /**
     * Method to cancel a transaction from the terminal
     *
     * @param status Reason of the cancelation
     * @deprecated Use {@link #cancelPayment()}
     */
    @Deprecated
    public void cancelTransaction(SrPagoDefinitions.Status status) {
        cancelPayment();
    }

    /**
     * Start a payment
     *
     * @param paymentListener the listener to get the payment information
     * @deprecated Use {@link SrPago#makePayment(double, double, String, PaymentListener)}  or any of its variants with valid parameters
     */
    @Deprecated
    public void callPayment(PaymentListener paymentListener) throws NoSuchMethodException {
        throw new NoSuchMethodException("This method is deprecated and no longer supported, please use makePayment(double, double, String, PaymentListener)" +
                "}  or any of its variants instead.");
    }

    /**
     * Send a custom APDU
     *
     * @param apdu Custom APDU to be sent to the EMV application
     * @deprecated No supported
     */
    @Deprecated
    public void sendAPDU(String apdu) throws NoSuchMethodException {
        throw new NoSuchMethodException("This method is deprecated and no longer supported.");
    }

    /**
     * Try to read the EMV information in offline mode
     *
     * @deprecated No supported
     */
    @Deprecated
    public void readEMVOffline() throws NoSuchMethodException {
        throw new NoSuchMethodException("This method is deprecated and no longer supported.");
    }

    /**
     * Set the listener for the reader
     *
     * @param readerListener listener for the reader events
     * @deprecated No supported
     */
    @Deprecated
    public void setListenertoReader(ReaderListener readerListener) throws NoSuchMethodException {
        throw new NoSuchMethodException("This method is deprecated and no longer supported.");
    }

    /**
     * Methos to set the number of Installments
     *
     * @param months Number of months selected
     * @deprecated Use {@link SrPago#selectMonths(int)}
     */
    @Deprecated
    public void activateMonths(int months) {
        selectMonths(months);
    }

    /**
     * Method to init the reader ODK version and the connections
     *
     * @param mApplication
     * @deprecated No supported
     */
    @Deprecated
    public void init(Application mApplication) throws NoSuchMethodException {
        throw new NoSuchMethodException("This method is deprecated and no longer supported.");
    }

    /**
     * @throws NoSuchMethodException
     * @deprecated No supported
     */
    @Deprecated
    public Context getContext() throws NoSuchMethodException {
        throw new NoSuchMethodException("This method is deprecated and no longer supported.");
    }

    /**
     * Method to set the log print  true or false, only for development
     *
     * @param canLog
     */
    @Deprecated
    public static void canLog(boolean canLog) {
        setLogEnable(canLog);
    }

    /**
     * Sets the reader for next operations
     *
     * @deprecated Use {@link #startReader(Context, ReaderListener)}
     */
    @Deprecated
    public void initReader(Context context) throws NoSuchMethodException {
        throw new NoSuchMethodException("This method is deprecated and no longer supported. please use startReader(Context, SrPagoListener)");
    }

    @Deprecated
    public void devolutionWithId(String operationId) throws NoSuchMethodException {
        throw new NoSuchMethodException("This method is deprecated and no longer supported, please use makeRefund(Context, String, CancelOperationListener) instead");
    }
}
