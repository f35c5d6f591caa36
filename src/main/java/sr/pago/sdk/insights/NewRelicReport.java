/*
 * Adds device, OS, app, connection and user context to a caller's map of payment event fields,
 * then queues it as a one-time WorkManager job that NewRelicReporter runs once the device has a
 * network connection. The public string constants are map keys and status values for callers, and
 * the private keys are written here. sendRestReport changes the caller's map in place: after
 * queuing, it strips the payment-specific keys, so the same map can be reused for a later event
 * while the context fields stay.
 */
package sr.pago.sdk.insights;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.support.annotation.NonNull;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.HashMap;
import java.util.UUID;

import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.utils.LocaleUtils;
import sr.pago.sdk.utils.NetUtils;

/**
 * Actions: Payment
 */
public final class NewRelicReport {
    /**
     * The private keys are written only by sendRestReport, and only for a non-empty report.
     */
    private final static  String TIMESTAMP = "timestamp";
    private final static String CUSTOM_EVENT ="eventType";
    private final static String APP_NAME = "appName";   //"Valor" = "Nombre de la aplicación"

    /**
     * Its toString() text is stored under the action key, so renaming a constant changes the
     * reported action value.
     */
    public enum ActionName {
        Payment
    }
    private final static String ACTION_NAME = "action"; //Valor = Payment ,

    private final static String OS_NAME = "osName"; //Valor = Android ,
    private final static String OS_VERSION = "osVersion";   //"Valor" = Version,
    private final static String SDK_BUILD = "sdkBuild"; //"Valor" = version logica ,
    private final static String APP_BUILD = "appBuild"; //"Valor" = version logica,
    private final static String APP_VERSION = "appVersion"; //"Valor" = version publica,
    private final static String DEVICE_MANUFATURER = "deviceManufacturer";  //"Valor" = Samsung ,
    private final static String DEVICE_MODEL = "deviceModel";   //  "Valor" = SM-G973FZKDEUB ,
    private final static String DEVICE_GROUP = "deviceGroup";
    private static final String CONNECTION_TYPE = "connectionType";

    /**
     * No public key is written by this class except the user key. The location and reader keys are
     * also not removed after sending, so they stay in a reused map.
     */
    public final static String REGION_CODE = "regionCode";
    public final static String COUNTRY_CODE = "countryCode";
    public final static String CITY ="city";
    public final static String STATE = "state";
    public final static String LATITUDE = "latitude";
    public final static String LONGITUDE = "longitude";

    public final static String READER_TYPE = "readerType";
    public final static String READER_BATTERY = "readerBatteryPercentage";
    public final static String READER_FIRMWARE = "readerFirmware";
    public final static String READER_HARDWARE = "readerHardware";
    public final static String READER_IS_CHARGING = "readerIsCharging";
    public final static String READER_STATUS = "readerStatus";
    public final static String READER_ERROR = "errorReaderReason";

    public final static String AMOUNT = "amount";   //"Valor" = 2.97E2
    public final static String TIP = "tip";
    public final static String TOTAL = "total";
    public final static String MSI = "msi"; //"Valor" = No
    public final static String COMMISSION = "commission";
    public final static String REFERENCE = "reference"; //"Valor" = Nintendo Switch Game:The Legend of Zelda
    public final static String CURRENCY = "currency";   //"Valor" = [MXN]
    public final static String CARD_TYPE = "cardType";  //"Valor" = Debit
    public final static String STATUS = "status";   //"Valor" = REJECTED ,"Valor" = SUCCESS
    /**
     * Although public, this key is overwritten by sendRestReport for every non-empty report with
     * the email from getUserEmail.
     */
    public final static String USER_EMAIL = "user";
    public final static String PAYMENT_ERROR = "makePaymentFailReason";
    public final static String TRANSACTION_TIME = "transactionTime";
    public final static String LOGIN_ERROR = "loginFailReason";
    public final static String AUTH_ERROR = "authFailReason";

    public static final String SUCCESS = "SUCCESS";


    /**
     * These status values are not referenced anywhere in this class.
     */
    public static final String NO_CARD_DETECTED = "NO_CARD_DETECTED";
    public static final String CARD_WITH_CHIP = "CARD_WITH_CHIP";
    public static final String UNKNOWN = "UNKNOWN";
    public static final String MSR_NOT_ALLOWED = "MSR_NOT_ALLOWED";
    public static final String INVALID_CARD = "INVALID_CARD";
    public static final String TRANSACTION_INTERRUPTED = "TRANSACTION_INTERRUPTED";
    public static final String AMOUNT_LESS_THAN_MINIMUM = "AMOUNT_LESS_THAN_MINIMUM";


    /**
     * Returns the id of the queued work request, which can be used with WorkManager to follow the
     * job. It returns null for an empty map, and then nothing is added or queued. Fixed fields
     * overwrite any caller values under the same keys. Example: a map holding amount and status
     * gets timestamp, eventType, osName and the rest added and is queued, then amount and status
     * are removed, leaving only the context fields in the caller's map.
     */
    public static UUID sendRestReport(@NonNull Context context, @NonNull ActionName actionName, @NonNull HashMap<String,Object> report){
        if (!report.isEmpty()){

            // Fixed Parameters
            report.put(TIMESTAMP, LocaleUtils.getCurrentTimeStamp());
            report.put(CUSTOM_EVENT, "EventsAnalyticsSandbox");  //fixed
            report.put(OS_NAME, "Android");    //Fixed
            report.put(ACTION_NAME,actionName.toString());
            report.put(OS_VERSION,Build.VERSION.RELEASE);
            report.put(DEVICE_MANUFATURER, Build.MANUFACTURER);
            report.put(DEVICE_MODEL,Build.MODEL);
            // The SDK build is the constant 1, not read from any build configuration.
            report.put(SDK_BUILD,1);  //fixed
            report.put(APP_NAME,context.getPackageName());
            String conType = NetUtils.getNetConnType(context);
            report.put(CONNECTION_TYPE, conType);

            // If the package lookup throws, both version fields fall back to the text Unknown. The
            // app build is therefore an int on success and a string on failure.
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                report.put(APP_VERSION,pInfo.versionName);
                report.put(APP_BUILD, pInfo.versionCode );
            }catch (Exception e){
                report.put(APP_VERSION,"Unknown");
                report.put(APP_BUILD, "Unknown" );
            }

            // getUserEmail catches its own exceptions and falls back to UNKNOWN, so this key is
            // always present with a non-null value.
            report.put(USER_EMAIL, getUserEmail(context));

            // Data.Builder accepts only primitive, string and array values. A caller value of any
            // other type makes putAll throw before anything is queued.
            Data insputData = new Data.Builder()
                    .putAll(report)
                    .build();

            // The job does not start until a network connection exists, so a report made offline
            // waits in the queue instead of failing.
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            OneTimeWorkRequest reportWorkRequest =
                    new OneTimeWorkRequest.Builder(NewRelicReporter.class)
                       .setConstraints(constraints)
                       .setInputData(insputData)
                       .build();

            // The no-argument getInstance() needs WorkManager to be initialised already, or it
            // throws.
            WorkManager
                    .getInstance()
                    .enqueue(reportWorkRequest);


            // Mutable Payment Data.
            report.remove(ACTION_NAME);
            // These removals come after the Data was built and the request enqueued, so the queued
            // report still carries these fields and only the caller's map loses them.
            report.remove(AMOUNT);
            report.remove(TIP);
            report.remove(TOTAL);
            report.remove(MSI);
            report.remove(COMMISSION);
            report.remove(REFERENCE);
            report.remove(CURRENCY);
            report.remove(CARD_TYPE);
            report.remove(STATUS);
            report.remove(PAYMENT_ERROR);
            report.remove(TRANSACTION_TIME);

            return reportWorkRequest.getId();
        }
        return null;
    }

    /**
     * Boolean.parseBoolean returns true only for the text true in any letter case, so a missing or
     * other flag value selects the admin email. A null or empty email, or any exception while
     * reading, gives UNKNOWN.
     */
    private static String getUserEmail(@NonNull Context context){
        String email;
        try {
            Boolean isOperator = Boolean.parseBoolean(Global.getStringKey(context, Definitions.SP_KEY_IS_OPERATOR()));

            if (isOperator)
                email = Global.getStringKey(context, Definitions.KEY_EMAIL_OPERATOR());
            else
                email = Global.getStringKey(context, Definitions.KEY_EMAIL_ADMIN());

            if (email==null || email.isEmpty())
                email = "UNKNOWN";

        }catch (Exception e){
            email = "UNKNOWN";
        }

        return email;
    }
}
