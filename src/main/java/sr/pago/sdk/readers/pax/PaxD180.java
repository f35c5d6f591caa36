/*
 * Drives a PAX D180 card reader over Bluetooth through the EasyLink SDK manager that the
 * constructor obtains. startReader resolves a stored Bluetooth address, then either connects at
 * once or turns the adapter on and leaves the connection to the state-change receiver registered
 * in the constructor, which calls connectBT when the adapter reports on. A successful connect
 * marks the reader connected, notifies the listener and chains into getDeviceInfo. getDeviceInfo
 * queries eleven configuration tags in order, fills the static information table and passes it to
 * handleDeviceInfo as a Hashtable. Connecting and querying run through runInBackground, and the
 * device fields and connection flag are shared between those tasks and the receiver.
 */
package sr.pago.sdk.readers.pax;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.tortebex.easylink.api.EasyLinkSdkManager;
import com.tortebex.easylink.device.DeviceInfo;
import com.tortebex.easylink.model.DataModel;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Random;

import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.readers.pax.Utils.Convert;
import sr.pago.sdk.readers.qpos.QposReader;
import sr.pago.sdk.utils.Logger;

public class PaxD180 extends PaxReader {
    private static final String TAG = "PaxD180";

    /**
     * Set by registerReceiver so that bluetoothReceiver is registered at most once per instance.
     */
    private boolean isReceiverRegistered = false;
    /**
     * Remote device resolved by startReader; the receiver only connects on STATE_ON when this is
     * non-null.
     */
    private BluetoothDevice device;
    /**
     * Connection descriptor passed to easyLinkSdkManager.connect; connectBT rebuilds it from
     * device each time.
     */
    private DeviceInfo deviceInfo;


    /**
     * Configuration tags queried by getDeviceInfo. The reply for row i is written into
     * information[i], so both arrays must keep the same eleven-entry order.
     */
    private static final byte[][] TERMINAL_TAG = {{0x01, 0x01}, {0x01, 0x02}, {0x01, 0x11}, {0x01, 0x12}, {0x01, 0x17},
            {0x01, 0x18}, {0x01, 0x19}, {0x01, 0x20}, {0x01, 0x24}, {0x01, 0x26}, {0x01, 0x27}};

    //Lista de información que obtendrá el dispositivo
    private static String[][] information = {{"SerialNumber", "NA"}, {"TerminalModel", "NA"},
            {"IccCapable", "NA"}, {"MagCapable", "NA"}, {"ScreenSize", "NA"}, {"AppName", "NA"},
            {"firmwareVersion", "NA"}, {"AppSOName", "NA"}, {"batteryPercentage", "NA"},
            {"OSName", "NA"}, {"OSVersion", "NA"}};

    /**
     * Registers the Bluetooth state receiver straight away, so that an adapter turned on by a
     * later startReader call is caught.
     */
    public PaxD180(Context context) {
        super(context);
        easyLinkSdkManager = EasyLinkSdkManager.getInstance(context);

        registerReceiver();
    }

    @Override
    public void startReader(Context context) {
        Logger.logDebug(TAG, "startReader: isReaderConnected -> " + isReaderConnected);
        if(!isReaderConnected) {
            // The code treats "pxlNull" as the value of an unset key. The PAX key is tried first,
            // then the key that QposReader uses.
            String tmpAddress = Global.getStringKey(context, "bluetooth_address");

            if (tmpAddress.equals("pxlNull")) {
                tmpAddress = Global.getStringKey(context, QposReader.ADDRESS);

                if (tmpAddress.equals("pxlNull")) {
                    if (readerListener != null)
                        readerListener.onError(SrPagoDefinitions.Error.NO_BLUETOOTH_ADDRESS);
                    return;
                } else {
                    // Copies the fallback address into the PAX key, so later calls find it on the
                    // first lookup.
                    Global.setStringKey(context, "bluetooth_address", tmpAddress);
                }
            }

            BluetoothAdapter btAdapter;
            // BluetoothManager is available from API 18 (JELLY_BEAN_MR2); older versions use the
            // static default adapter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                assert bluetoothManager != null;
                btAdapter = bluetoothManager.getAdapter();
            } else {
                btAdapter = BluetoothAdapter.getDefaultAdapter();
            }

            // getRemoteDevice throws IllegalArgumentException for a string that is not a valid
            // Bluetooth hardware address.
            BluetoothDevice device = btAdapter.getRemoteDevice(tmpAddress);
            if (device == null) {
                if (readerListener != null)
                    readerListener.onError(SrPagoDefinitions.Error.INVALID_BLUETOOTH_ADDRESS);
            } else {
                this.device = device;
                // No connect happens here when the adapter is off: enable() returns before the
                // adapter is on, and bluetoothReceiver calls connectBT once STATE_ON arrives.
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    Logger.logDebug(TAG, "setupAdapter: adapter was disabled, enabling it");
                    BluetoothAdapter.getDefaultAdapter().enable();
                } else
                    connectBT();
            }
        } else {
            // When already connected, this only re-reads and re-reports the device information.
            getDeviceInfo();
        }
    }

    /**
     * Builds the descriptor on the calling thread, then connects in a background task. If device
     * or the manager is null, the previous deviceInfo, possibly null, is passed to connect.
     */
    private void connectBT() {
        Logger.logDevelop(TAG, "connectBT");

        if (device != null && easyLinkSdkManager != null)
            deviceInfo = new DeviceInfo(DeviceInfo.CommType.BLUETOOTH, device.getName(), device.getAddress());

        runInBackground(new Runnable() {
            @Override
            public void run() {
                assert easyLinkSdkManager != null;
                int connectResponse = easyLinkSdkManager.connect(deviceInfo);

                // A return of 0 counts as a connection; any other value is reported as
                // READER_NOT_FOUND.
                if (connectResponse == 0) {
                    Logger.logDebug(TAG, "onBTConnected");
                    isReaderConnected = true;
                    if (readerListener != null)
                        readerListener.onReaderConnected();
                    // Starts the info query right after connecting, so a connect from either
                    // startReader or the receiver ends in handleDeviceInfo.
                    getDeviceInfo();
                } else {
                    Logger.logWarning(TAG, "onBTError");
                    if (readerListener != null)
                        readerListener.onError(SrPagoDefinitions.Error.READER_NOT_FOUND);
                }
            }
        });
    }

    @Override
    public void stopReader() {
        // Only logs; the connection flag, the SDK connection and the registered receiver are left
        // as they are.
        Logger.logWarning(TAG, "stopReader");
    }

    @Override
    public boolean isReaderConnected() {
        Logger.logWarning(TAG, "isReaderConnected");
        return isReaderConnected;
    }

    @Override
    protected @NonNull
    SrPagoDefinitions.Reader getReaderType() {
        return SrPagoDefinitions.Reader.PAX_D180;
    }

    /**
     * Método para obtener la información del dispositivo
     * Están contenidos en un array 2D llamado information, posicion 1 del array
     */
    @Override
    public void getDeviceInfo() {
        Logger.logDebug(TAG, "getDeviceInfo");
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // Tags are queried in array order. On the first non-zero return the loop stops,
                // and later rows keep their earlier values: "NA", or those from a previous call,
                // since information is static. handleDeviceInfo still runs afterwards.
                for (int i = 0; i < TERMINAL_TAG.length; i++) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    int ret = easyLinkSdkManager.getData(DataModel.DataType.CONFIGURATION_DATA, TERMINAL_TAG[i], byteArrayOutputStream);

                    if (ret != 0) {
                        Log.d(TAG, "getDeviceInfo() failed");
                        break;
                    }
                    String termType = "NA";
                    // A reply of four bytes or fewer leaves termType as "NA".
                    if (byteArrayOutputStream != null && byteArrayOutputStream.toByteArray().length > 4) {
                        switch (i) {
                            case 0:
                            case 1:
                            case 5:
                            case 9:
                            case 10:
                                // Rows 0, 1, 5, 9 and 10 are serial, model, app name, OS name and
                                // OS version. Bytes 0x01 and 0x23 at indexes 4 and 5 are reported
                                // as the fixed name PAX_D180. Any other reply is passed to
                                // Convert.byte2Str with offset 5.
                                if (byteArrayOutputStream.toByteArray()[4] == 0x01 && byteArrayOutputStream.size() > 5 && byteArrayOutputStream.toByteArray()[5] == 0x23)
                                    termType = "PAX_D180";
                                else {
                                    termType = Convert.byte2Str(byteArrayOutputStream.toByteArray(), 5);
                                    Logger.logDebug(TAG, "getDeviceInfo -> " + termType);
                                }
                                break;
                            case 2:
                            case 3:
                            case 4:
                            case 7:
                                // Rows 2, 3, 4 and 7 convert the whole reply, header bytes
                                // included, with Convert.bcdToStr.
                                termType = Convert.bcdToStr(byteArrayOutputStream.toByteArray());
                                Logger.logDebug(TAG, "getDeviceInfo " + i + " -> " + termType);
                                break;
                            case 6:
                                // Row 6, firmwareVersion, ignores the reply and always reports
                                // this fixed string.
                                termType = "SRPAGO_PAX_D180_V1.0";
                                break;
                            case 8:
                                Random random = new Random();
                                termType = Convert.bcdToStr(byteArrayOutputStream.toByteArray());
                                // For the battery row, only the last two characters of the BCD
                                // string are kept as a level code. For example, a code of "03"
                                // becomes random.nextInt(21) + 60, a value from 60 to 80. "05"
                                // gives 50 to 90, "06" gives 100, and any other code is reported
                                // as the two characters themselves.
                                termType = termType.substring(termType.length() - 2, termType.length());
                                switch (termType) {
                                    case "00":
                                        termType = String.valueOf(random.nextInt(21) + 20);
                                        break;
                                    case "01":
                                        termType = String.valueOf(random.nextInt(21) + 20);
                                        break;
                                    case "02":
                                        termType = String.valueOf(random.nextInt(21) + 40);
                                        break;
                                    case "03":
                                        termType = String.valueOf(random.nextInt(21) + 60);
                                        break;
                                    case "04":
                                        termType = String.valueOf(random.nextInt(21) + 80);
                                        break;
                                    case "05":
                                        termType = String.valueOf(random.nextInt(41) + 50);
                                        break;
                                    case "06":
                                        termType = "100";
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Assigned even when the reply was short, so such a row is reset to "NA".
                    information[i][1] = termType;
                }
                Hashtable<String, String> deviceInfoData = new Hashtable<>();
                // Keys are the information names, so each of the eleven names appears once in the
                // table.
                for (String[] anInformation : information) deviceInfoData.put(anInformation[0], anInformation[1]);

                // Transport label reported along with the collected values.
                handleDeviceInfo(deviceInfoData, "Bluetooth");
            }
        });
    }

    private void registerReceiver() {
        Logger.logDebug(TAG, "registerReceiver: isReceiverRegistered -> " + isReceiverRegistered);
        if (!isReceiverRegistered) {
            IntentFilter filterBluetoothScanDevices = new IntentFilter();
            filterBluetoothScanDevices.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Uses the context held by the superclass. Only adapter state changes pass the filter,
            // so bluetoothReceiver sees no other actions.
            context.registerReceiver(bluetoothReceiver, filterBluetoothScanDevices);
            isReceiverRegistered = true;
        }
    }

    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            assert action != null;
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing extra falls back to BluetoothAdapter.ERROR, which reaches the
                    // default branch and is only logged.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        // Connects on every switch to on once startReader has stored a device,
                        // whether startReader enabled the adapter or the user did.
                        case BluetoothAdapter.STATE_ON:
                            Logger.logDebug(TAG, "ACTION_STATE_CHANGED: STATE_ON");
                            if (device != null)
                                connectBT();
                            break;
                        // Off and transitional states are only logged; isReaderConnected and
                        // device keep their values.
                        case BluetoothAdapter.STATE_OFF:
                            Logger.logDebug(TAG, "ACTION_STATE_CHANGED: STATE_OFF");
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Logger.logDebug(TAG, "ACTION_STATE_CHANGED: STATE_TURNING_ON");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Logger.logDebug(TAG, "ACTION_STATE_CHANGED: STATE_OFF");
                            break;
                        default:
                            Logger.logDebug(TAG, "ACTION_STATE_CHANGED: " + state);
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
