/*
 * Keeps a Bluetooth LE link to one bound watch and translates between app requests and the watch's
 * framed byte protocol. Start intents, binder calls and two app broadcasts all queue commands on a
 * handler. Its background thread splits each command into indexed packets, and after every write
 * it waits on a shared lock until the write callback or a disconnect wakes it. Connection setup is
 * a chain of GATT callbacks, each starting the next operation and ending in notifyConnected.
 * Incoming frames trigger actions, broadcasts or a cycling-data transfer whose size is announced
 * first and which is parsed when its end frame arrives.
 */
package com.talletia.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.talletia.Talletia_i.R;
import com.talletia.Talletia_i.WatchSettingActivity;
import com.talletia.model.RecordModel;
import com.talletia.tools.BleCmdTools;
import com.talletia.tools.MyLog;
import com.talletia.tools.SharedPreferencesTools;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

/**
 * One handleMessage serves both handlers. mBleSendingHandler runs it on the "ble" background
 * thread, where blocking on mLock is allowed. mMainHandler runs it on the main thread, which is
 * used only for toasts. Because the background thread takes one message at a time, the packets of
 * two commands never interleave.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class TalletiaWatchConnectingService extends Service implements Handler.Callback {

    /**
     * Null until a connect intent or a reconnect opens a link. It is set back to null only after
     * close(): in the reconnect and firmware-update paths, or in the disconnect callback once the
     * service has been destroyed.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Starts as the saved bound device from onCreate and is replaced by the address in a connect
     * intent. Reconnect and firmware update reuse whatever it holds.
     */
    private String mDeviceAddress;

    /**
     * True only between notifyConnected and notifyDisconnected, so it stays false during service
     * discovery and the setup chain. The send loop checks it before each packet and stops a
     * command half way once the link drops.
     */
    private boolean mConnected;
    /**
     * While this is true, the disconnect callback keeps the GATT object open. onDestroy clears it
     * so that the following disconnect callback closes the object.
     */
    private boolean mServiceRunning = true;

    public static final String EXTRA_DEVICE_NAME = "com.talletia.ble.EXTRA_DEVICE_NAME";
    public static final String EXTRA_DEVICE_ADDRESS = "com.talletia.ble.EXTRA_DEVICE_ADDRESS";


    /**
     * Each written packet carries one extra leading byte holding its 1-based index, so a full
     * packet is 20 bytes.
     */
    private final static int MAX_PACKET_BYTES = 19; //数据包大小

    /**
     * These sync fields are written only from the notification callback. The start frame sets the
     * declared length and a fresh buffer, and data packets append to the buffer.
     * BLE_MSG_SYNCHRONIZE_DONE then compares the two lengths on the background thread.
     */
    private int mSynchronizeCyclingDataLength = 0; //需要同步的骑行数据大小
    private ByteArrayBuffer mSynchronizeCyclingData = null; //同步的骑行数据
    private boolean mIsSynchronizingCyclingData; //是否正在同步骑行数据

    /**
     * Monitor shared by the background thread and the GATT callbacks. The thread waits on it after
     * a packet write, after a reconnect's disconnect and twice in the firmware-update path.
     * onCharacteristicWrite and the disconnect callback call notifyAll on it.
     */
    private final Object mLock = new Object();

    private final WatchConnectingBinder mBinder = new WatchConnectingBinder();

    /**
     * These fields are filled from the version descriptor read during setup. updateUserInfo and
     * updateWatchStyle overwrite the user, bicycle and style values, so each getter returns the
     * last value from either side.
     */
    private int mDeviceVersionCode;
    private String mDeviceVersionName;

    private int mBicycleWatchStyleIndex;
    private int mBicycleSizeIndex;
    private int mUserHeight;
    private int mUserWeight;
    private int mUserBirth;

    /**
     * Found in onServicesDiscovered. Every command is written to it, its notifications carry the
     * watch's frames, and the version and date-time UUIDs are looked up as descriptors of it.
     */
    private BluetoothGattCharacteristic mTalletiaGattCharacteristic;

    /**
     * Message codes shared by both handlers and dispatched in handleMessage.
     */
    private static int BLE_MSG_SEND_CMD=0;
    private static int BLE_MSG_SYNCHRONIZE_DONE=1;
    private static int BLE_MSG_SHOW_TOAST = 2;
    private static int BLE_MSG_START_DFU = 3;
    private static int BLE_MSG_DISCONNECT = 4;
    private static int BLE_MSG_RECONNECT = 5;
    private Handler mBleSendingHandler; //发送命令的消息队列
    /**
     * Looper thread behind mBleSendingHandler, started in onCreate and ended with quitSafely in
     * onDestroy.
     */
    private HandlerThread mHandlerThread;
    /**
     * Bound to the thread that runs onCreate, the service's main thread, so toasts get a looper.
     */
    private Handler mMainHandler;

    /**
     * A watch is accepted only if this service holds the command characteristic. The FFF3 and FFF4
     * UUIDs are searched as descriptors of that characteristic, not as separate characteristics.
     */
    public static final UUID TALLETIA_WATCH_SERVICE_UUID = UUID.fromString("0000FFF1-0000-1000-8000-00805f9b34fb");
    private static final UUID TALLETIA_WATCH_CHARACTERISTIC_UUID = UUID.fromString("0000FFF2-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor; writing the enable value to it
     * makes the remote side send notifications.
     */
    private static final UUID TALLETIA_WATCH_NOTIFY_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID TALLETIA_WATCH_VERSION_DESCRIPTOR_UUID = UUID.fromString("0000FFF3-0000-1000-8000-00805f9b34fb");
    private static final UUID TALLETIA_WATCH_DATETIME_DESCRIPTOR_UUID = UUID.fromString("0000FFF4-0000-1000-8000-00805f9b34fb");


    @Override
    public void onCreate() {
        super.onCreate();
        //注册广播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction("Talletia_i.Action.Notify.Message");
        filter.addAction("Talletia_i.Action.Notify.Incoming.Call.End");
        registerReceiver(mReceiver, filter);

        // The thread must be started before its looper can be handed to mBleSendingHandler.
        mHandlerThread = new HandlerThread("ble");
        mHandlerThread.start();

        mBleSendingHandler = new Handler(mHandlerThread.getLooper(), this);

        mMainHandler = new Handler(this);

        // Only remembers the saved address; no link is opened until a connect intent or a
        // reconnect message arrives.
        mDeviceAddress =  SharedPreferencesTools.getBoundDevice(this);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // quitSafely lets messages that are already due run before the thread stops; delayed ones
        // are dropped.
        mHandlerThread.quitSafely();

        unregisterReceiver(mReceiver);
        // Only disconnects. The GATT object is closed later by the disconnect callback, because
        // mServiceRunning is false by then.
        closeBluetoothGatt();
        mServiceRunning = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            //连接
            if ("Talletia_i.Action.Ble.Connect".equals(action)) {
                // A connect request while a GATT object exists is ignored, so repeated connects
                // never open a second link. autoConnect true lets the stack complete the
                // connection whenever the watch becomes reachable.
                if (mBluetoothGatt == null) {
                    mDeviceAddress = intent.getStringExtra(TalletiaWatchConnectingService.EXTRA_DEVICE_ADDRESS);
                    if (mDeviceAddress != null && mDeviceAddress.length() > 0) {
                        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mDeviceAddress);
                        mBluetoothGatt = device.connectGatt(this, true, mGattCallback);
                    }
                    else {
                        // Without an address there is nothing to connect to, so the service ends.
                        stopSelf();
                    }
                }
            }
            else if ("Talletia_i.Action.Ble.Disconnect".equals(action)) {
                // Stopping runs onDestroy, which disconnects and lets the callback close the link.
                stopSelf();
            }
            else if ("Talletia_i.Action.Ble.Reconnect".equals(action)) {
                // Reconnect and firmware update block while they wait for the link. They therefore
                // run on the background thread, not here on the main thread.
                mBleSendingHandler.obtainMessage(BLE_MSG_RECONNECT).sendToTarget();
            }
            else if ("Talletia_i.Action.Ble.DFU.Connect".equals(action)) {
                mBleSendingHandler.obtainMessage(BLE_MSG_START_DFU, intent.getStringExtra("url")).sendToTarget();
            }
            else if ("Talletia_i.Action.Ble.Synchronize".equals(action)) {
                // Queues the request only when the link is already up; otherwise nothing happens.
                mBinder.requestSynchronizeCyclingData();
            }
        }

        // START_REDELIVER_INTENT makes the system restart a killed service with its last intent,
        // so a connect request is replayed.
        return START_REDELIVER_INTENT;
    }

    /**
     * Only asks the stack to drop the link. The result arrives later in onConnectionStateChange,
     * and the object is not released until close() is called.
     */
    public void closeBluetoothGatt() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        //发送命令
        if (msg.what == BLE_MSG_SEND_CMD) {
            byte[] cmd = (byte[]) msg.obj;
            // Example: a 45-byte command gives sendCount (45+18)/19 = 3. The payloads are 19, 19
            // and 45-38 = 7 bytes, written behind index bytes 1, 2 and 3. An empty command sends
            // nothing.
            int sendCount = (cmd.length + MAX_PACKET_BYTES - 1 ) / MAX_PACKET_BYTES;
            // Checking mConnected before every packet ends the loop after a disconnect, whose
            // callback also wakes the wait below.
            for(int i=0;i<sendCount && mConnected;i++) {
                int length = i < sendCount - 1 ? MAX_PACKET_BYTES : cmd.length - i * MAX_PACKET_BYTES;
                byte[] data = new byte[length + 1];

                BleCmdTools.setValue(data, i + 1, BleCmdTools.FORMAT_UINT8, 0);
                System.arraycopy(cmd, i * MAX_PACKET_BYTES, data, 1, length);
                // Android's GATT client allows one outstanding operation. The wait below therefore
                // holds the next packet until onCharacteristicWrite reports this one.
                mTalletiaGattCharacteristic.setValue(data);
                try {
                    synchronized (mLock) {
                        // A write the stack refuses gets no answer to wait for.
                        if (mBluetoothGatt.writeCharacteristic(mTalletiaGattCharacteristic)) mLock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        else if (msg.what == BLE_MSG_SYNCHRONIZE_DONE) {
            Intent intent = new Intent("Talletia_i.Action.Ble.Synchronize.End");
            ArrayList<RecordModel> records = null;
            // Records are parsed only when exactly the announced number of bytes arrived. A short
            // or long transfer leaves records null and is reported as a failure.
            if (mSynchronizeCyclingDataLength == mSynchronizeCyclingData.length()) {
                records = BleCmdTools.parseSynchronizeData(mSynchronizeCyclingData.buffer());
            }

            if (records !=null) {
                intent.putExtra("data", records);
            }

            // The watch is told the result: option 1 after a good parse, 2 otherwise, both with a
            // second argument of 1. The end broadcast carries the records under "data" only on
            // success.
            int sync = records != null ? 1 : 2;
            mBleSendingHandler.obtainMessage(BLE_MSG_SEND_CMD,
                    BleCmdTools.createSyncOptionCmd(sync, 1)).sendToTarget();
            sendBroadcast(intent);
        }
        else if (msg.what == BLE_MSG_SHOW_TOAST) {
            // Runs on the main handler; arg1 is a string resource id.
            Toast.makeText(this, msg.arg1, Toast.LENGTH_SHORT).show();
        }
        else if (msg.what == BLE_MSG_START_DFU) {
            // obj is the URL extra from the start intent. If the watch has no update service or
            // control point, nothing happens and the link stays as it is.
            BluetoothGattService dfuService = mBluetoothGatt.getService(TalletiaFirmwareUpdateService.DFU_SERVICE_UUID);
            if (dfuService != null) {
                BluetoothGattCharacteristic controlPoint = dfuService.getCharacteristic(TalletiaFirmwareUpdateService.DFU_CONTROL_POINT_UUID);
                if (controlPoint!= null)
                {
                    controlPoint.setValue(new byte[]{1, 4});
                    // Waits until onCharacteristicWrite reports the control-point write. A write
                    // the stack refuses skips the wait.
                    synchronized (mLock) {
                        try {
                            if (mBluetoothGatt.writeCharacteristic(controlPoint)) mLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    MyLog.d("talletia", "write dfu start cmd and wait");
                    closeBluetoothGatt();
                    MyLog.d("talletia", "close connect and enter dfu");
                    // Waits for the notifyAll from the disconnect callback, so close() below runs
                    // only after the link is down.
                    synchronized (mLock) {
                        try {
                            mLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Releasing and nulling the object lets a later connect intent open a fresh
                    // link.
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The service stops itself. The update service is then started with the stored
                    // device address and with the URL from the message as its file path.
                    stopSelf();

                    Intent dfuIntent = new Intent(this, TalletiaFirmwareUpdateService.class);
                    dfuIntent.putExtra(TalletiaFirmwareUpdateService.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
                    dfuIntent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_MIME_TYPE", "application/octet-stream");
                    dfuIntent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", 4);
                    dfuIntent.putExtra(TalletiaFirmwareUpdateService.EXTRA_FILE_PATH, msg.obj.toString());
                    startService(dfuIntent);
                }
            }
        }
        else if (BLE_MSG_RECONNECT == msg.what) {
            // An existing link is dropped and closed first, so connectGatt below always starts
            // from a new GATT object.
            if (mBluetoothGatt != null) {
                closeBluetoothGatt();
                synchronized (mLock) {
                    try {
                        // A link that is already down gets no answer to the disconnect.
                        if (mConnected) mLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // While the service is being destroyed, the disconnect callback may already have
                // closed and cleared the field, hence the second null check.
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }
            }

            // Uses the saved or last requested address; with none, the service stops.
            if (mDeviceAddress != null && mDeviceAddress.length() > 0) {
                BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mDeviceAddress);
                mBluetoothGatt = device.connectGatt(this, true, mGattCallback);
            }
            else {
                stopSelf();
            }
        }
        return true;
    }

    /**
     * Ends the current phone call when the watch asks for it. Before Android 9 it reaches
     * ITelephony by reflection on TelephonyManager's private getITelephony. Any failure, such as a
     * missing method or a refused permission, is only logged.
     */
    private void endCall() {
        // Android 9 and later have no hidden ITelephony.endCall; they end the call through Telecom.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ((TelecomManager) getSystemService(TELECOM_SERVICE)).endCall();
            MyLog.d(getClass().getName(), "endCall......");
            return;
        }
        TelephonyManager telMag = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        Class<TelephonyManager> c = TelephonyManager.class;
        try {
            Method mthEndCall = c.getDeclaredMethod("getITelephony", (Class[]) null);

            mthEndCall.setAccessible(true);
            final ITelephony iTelephony = (ITelephony) mthEndCall.invoke(telMag, (Object[]) null);

            iTelephony.endCall();
            MyLog.d(getClass().getName(), "endCall......");
        } catch (Exception e) {
            MyLog.e(getClass().getName(), "endCallError" + e.getMessage());
        }
    }

    /**
     * Turns notifications on locally, then writes the configuration descriptor so the watch starts
     * sending them. The completion of that write in onDescriptorWrite drives the next setup step.
     * Without the descriptor nothing is written, and the setup chain stops there.
     */
    private void enableBluetoothNotification(BluetoothGattCharacteristic characteristic) {
        mBluetoothGatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(TALLETIA_WATCH_NOTIFY_DESCRIPTOR_UUID);
        Log.d("talletia", "enable notification " + descriptor);


        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Last step of the setup chain, and the only place the link is marked usable. Shows a silent,
     * ongoing, lowest-priority notification whose tap reopens the settings activity. Then
     * broadcasts the connected state with the version read during setup.
     */
    private void notifyConnected() {
        mConnected = true;
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Intent openWatchActivity = new Intent(getApplicationContext(), WatchSettingActivity.class);
        openWatchActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent pendingOpenWatchActivity = PendingIntent.getActivity(this,0,openWatchActivity,0);
        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle(getString(R.string.watch_connected_notification_title))
                .setContentText(getString(R.string.watch_connected_notification_text))
                .setSmallIcon(R.drawable.ic_launcher)
                .setWhen(0)
                .setTicker(getString(R.string.watch_connected_notification_title))
                .setDefaults(0)
                .setSound(null)
                .setVibrate(null)
                .setPriority(Notification.PRIORITY_MIN)
                .setContentIntent(pendingOpenWatchActivity);
        Notification notification = builder.build();
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        // Tag null and id R.string.app_name must match the cancel in notifyDisconnected.
        notificationManager.notify(null, R.string.app_name, notification);

        Intent intent = new Intent("Talletia_i.Action.Ble.Connect.State.Change");
        intent.putExtra("connect", true);
        intent.putExtra("version_code", mDeviceVersionCode);
        intent.putExtra("version_name", mDeviceVersionName);
        sendBroadcast(intent);
    }

    /**
     * Runs on every disconnect callback, including one for a link that never finished setup.
     */
    private void notifyDisconnected() {
        mConnected = false;
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(R.string.app_name);

        Intent intent = new Intent("Talletia_i.Action.Ble.Connect.State.Change");
        intent.putExtra("connect", false);
        sendBroadcast(intent);
    }

    /**
     * Binder methods run on the caller's thread and only queue commands for the background thread.
     * A returned boolean says whether the command was queued, not whether the watch received it.
     */
    public class WatchConnectingBinder extends Binder {

        public boolean isConnected() {
            return mConnected;
        }

        /**
         * 开始骑行
         */
        public boolean startCycling() {
            if (mConnected) {
                byte[] data = new byte[]{1};
                byte[] cmd = BleCmdTools.createCmd(0x21, data);
                mBleSendingHandler.obtainMessage(BLE_MSG_SEND_CMD, cmd).sendToTarget();
            }
            return mConnected;
        }

        public boolean endCycling() {
            if (mConnected) {
                byte[] data = new byte[]{'c'};
                byte[] cmd = BleCmdTools.createCmd(0x22, data);
                mBleSendingHandler.obtainMessage(BLE_MSG_SEND_CMD, cmd).sendToTarget();
            }
            return mConnected;
        }

        public boolean updateCyclingDuration(int duration) {
            if (mConnected) {
                byte[] cmd = BleCmdTools.createUpdateCyclingDurationCmd(duration);
                mBleSendingHandler.obtainMessage(BLE_MSG_SEND_CMD, cmd).sendToTarget();
            }
            return mConnected;
        }

        public boolean updateCyclingLocation(int distance, float speed, float lon, float lat) {
            if (mConnected) {
                byte[] cmd = BleCmdTools.createUpdateCyclingLocationCmd(distance, speed, lon, lat);
                mBleSendingHandler.obtainMessage(BLE_MSG_SEND_CMD, cmd).sendToTarget();
            }
            return mConnected;
        }



        public int getDeviceVersionCode() {
            return mDeviceVersionCode;
        }

        public String getDeviceVersionName() {
            return mDeviceVersionName;
        }


        public int getBicycleSize() {
            return mBicycleSizeIndex;
        }

        public int getUserHeight() {
            return mUserHeight;
        }

        public int getUserWeight() {
            return mUserWeight;
        }

        public int getUserBirth() {
            return mUserBirth;
        }

        public void updateUserInfo(int height, int weight, int birth, int bicycleSize) {
            // The values are stored locally even with no link. The command is then queued anyway,
            // and the send loop drops it because mConnected is false.
            mBicycleSizeIndex = bicycleSize;
            mUserHeight = height;
            mUserWeight = weight;
            mUserBirth = birth;

            // Payload layout: byte 0 bicycle size, bytes 1 and 2 height and weight as single
            // bytes, and bytes 3 and 4 the birth value as a 16-bit field.
            byte[] data = new byte[5];
            BleCmdTools.setValue(data, bicycleSize, BleCmdTools.FORMAT_UINT8, 0);
            BleCmdTools.setValue(data, height, BleCmdTools.FORMAT_UINT8, 1);
            BleCmdTools.setValue(data, weight, BleCmdTools.FORMAT_UINT8, 2);
            BleCmdTools.setValue(data, birth, BleCmdTools.FORMAT_UINT16, 3);

            byte[] cmd = BleCmdTools.createCmd(0x31, data);
            mBleSendingHandler.obtainMessage(BLE_MSG_SEND_CMD, cmd).sendToTarget();
        }

        public void requestSynchronizeCyclingData() {
            if (mConnected) {
                byte[] cmd = BleCmdTools.createSyncCyclingDataCmd();
                mBleSendingHandler.obtainMessage(BLE_MSG_SEND_CMD, cmd).sendToTarget();
            }
        }

        public void cancelSynchronize() {
            if (mConnected) {
                // Option 3 with argument 0, unlike the 1 or 2 with argument 1 sent after a
                // finished transfer.
                byte[] cmd = BleCmdTools.createSyncOptionCmd(3, 0);
                mBleSendingHandler.obtainMessage(BLE_MSG_SEND_CMD, cmd).sendToTarget();
            }
        }

        public int getWatchStyle() {
            return mBicycleWatchStyleIndex;
        }

        /**
         * Sends 0x34 and leaves the stored style unchanged, whereas updateWatchStyle sends 0x35
         * and records the index returned by getWatchStyle.
         */
        public void updatePreviewWatchStyle(int index) {
            if (mConnected) {
                byte[] data = new byte[1];
                BleCmdTools.setValue(data, index, BleCmdTools.FORMAT_UINT8, 0);
                byte[] cmd = BleCmdTools.createCmd(0x34, data);
                mBleSendingHandler.obtainMessage(BLE_MSG_SEND_CMD, cmd).sendToTarget();
            }
        }

        public void updateWatchStyle(int index) {
            if (mConnected) {
                mBicycleWatchStyleIndex = index;
                byte[] data = new byte[1];
                BleCmdTools.setValue(data, index, BleCmdTools.FORMAT_UINT8, 0);
                byte[] cmd = BleCmdTools.createCmd(0x35, data);
                mBleSendingHandler.obtainMessage(BLE_MSG_SEND_CMD, cmd).sendToTarget();
            }
        }
    }

    /**
     * Runs on the main thread and only queues commands, so the blocking writes stay on the
     * background thread.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent == null || intent.getAction() == null)
                return;
            String action = intent.getAction();
            //蓝牙手表接收短信事件
            if (action.equals("Talletia_i.Action.Notify.Message")) {
                // -1 marks a missing event, and a message without both extras is dropped. The
                // title is encoded as GB2312 before framing.
                int event = intent.getIntExtra("event", -1);
                String message = intent.getStringExtra("title");
                if (event != -1 && message != null) {
                    byte[] cmd = BleCmdTools.createMessage(event, message.getBytes(Charset.forName("gb2312")));

                    mBleSendingHandler.obtainMessage(BLE_MSG_SEND_CMD, cmd).sendToTarget();
                }
            } else if ("Talletia_i.Action.Notify.Incoming.Call.End".equals(action)) {
                // Command 0x02 with a single zero byte as payload.
                byte[] cmd = BleCmdTools.createCmd(0x02, new byte[1]);
                mBleSendingHandler.obtainMessage(BLE_MSG_SEND_CMD, cmd).sendToTarget();
            }
        }
    };

    /**
     * Follows the Bluetooth adapter. Turning it off sends the disconnect action, which stops the
     * service. Turning it on starts a connect to the saved bound device, if there is one. Being
     * static, it can be created without a service instance.
     */
    public static class TalletiaReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                if (intent.hasExtra(BluetoothAdapter.EXTRA_STATE)) {
                    final int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
                    if (state == BluetoothAdapter.STATE_OFF) { //断开连接
                        Intent disconnect = new Intent(context, TalletiaWatchConnectingService.class);
                        disconnect.setAction("Talletia_i.Action.Ble.Disconnect");
                        context.startService(disconnect);
                    }
                    else if (state == BluetoothAdapter.STATE_ON) { //连接
                        String deviceAddress = SharedPreferencesTools.getBoundDevice(context);
                        if (deviceAddress != null && deviceAddress.length() > 0) {
                            Intent connect = new Intent(context, TalletiaWatchConnectingService.class);
                            connect.setAction("Talletia_i.Action.Ble.Connect");
                            connect.putExtra(EXTRA_DEVICE_ADDRESS, deviceAddress);
                            context.startService(connect);
                        }
                    }
                }
            }
        }

    }

    /**
     * These callbacks do not run on either handler. They never block; they only notify mLock or
     * post messages.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            //连接状态改变
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                notifyDisconnected();
                if (!mServiceRunning && mBluetoothGatt!=null) {
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }
                // Dropping queued commands and waking every waiter ends the send loop, since
                // mConnected is now false. It also lets a reconnect close the old object and lets
                // the firmware-update path pass its second wait.
                synchronized (mLock) {
                    mBleSendingHandler.removeMessages(BLE_MSG_SEND_CMD);
                    mLock.notifyAll();
                }
            }
            MyLog.d("talletia", "onConnectionStateChange " + newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService talletiaService = gatt.getService(TALLETIA_WATCH_SERVICE_UUID);
            if (talletiaService != null) {
                mTalletiaGattCharacteristic = talletiaService.getCharacteristic(TALLETIA_WATCH_CHARACTERISTIC_UUID);
            }
            // A device without the command characteristic is rejected: the link is dropped and the
            // service stops. The toast goes through mMainHandler because Toast needs a looper
            // thread.
            if (mTalletiaGattCharacteristic == null) {
                closeBluetoothGatt();
                stopSelf();
                mMainHandler.obtainMessage(BLE_MSG_SHOW_TOAST, R.string.ble_device_not_supported, 0).sendToTarget();
            }
            else {
                BluetoothGattService service = gatt.getService(TalletiaFirmwareUpdateService.DFU_SERVICE_UUID);
                BluetoothGattCharacteristic controlPoint = service == null ? null : service.getCharacteristic(TalletiaFirmwareUpdateService.DFU_CONTROL_POINT_UUID);
                // The control point is enabled first. Its descriptor write, completing in
                // onDescriptorWrite, then enables the command characteristic, so the two
                // descriptor writes never overlap.
                if (controlPoint != null) {
                    enableBluetoothNotification(controlPoint);
                } else {
                    // A watch that can't be updated goes straight on to its own notifications.
                    enableBluetoothNotification(mTalletiaGattCharacteristic);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            MyLog.d("ble_dev", "onCharacteristicRead " + status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            MyLog.d("ble_dev", "onCharacteristicWrite " + status);
            // Only writes to the command characteristic or the control point wake the waiting
            // thread. The status is logged but not checked, so a failed write still releases the
            // next packet.
            if (characteristic.getUuid().equals(TALLETIA_WATCH_CHARACTERISTIC_UUID)) {
                synchronized (mLock) {
                    mLock.notifyAll();
                }
            } else if (characteristic.getUuid().equals(TalletiaFirmwareUpdateService.DFU_CONTROL_POINT_UUID)) {
                synchronized (mLock) {
                    mLock.notifyAll();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            if (characteristic.getUuid().equals(TALLETIA_WATCH_CHARACTERISTIC_UUID)) {
                byte[] value = characteristic.getValue();
                // A command frame has more than three bytes: 1 first, the command code at index 2,
                // the BleCmdTools.xor checksum at len-2 and 0xff last.
                if (value == null || value.length <= 3) {
                    return;
                }
                int len = value.length;
                int crc = BleCmdTools.xor(value, len-2);
                if (value[0] == 1 && value[len-1] == (byte)0xff
                        && crc == value[len-2]) {
                    int cmd = value[2] & 0xff;

                    if (0x82 == cmd) { //结束通话
                        endCall();
                    } else if (0x83 == cmd) { //开始同步骑行数据
                        mIsSynchronizingCyclingData = true;
                        // The start frame holds the total size as a 32-bit value from byte 3. The
                        // buffer is sized to it, and the size is broadcast so listeners can show
                        // progress.
                        mSynchronizeCyclingDataLength = BleCmdTools.getValue(value, BleCmdTools.FORMAT_UINT32, 3);
                        mSynchronizeCyclingData = new ByteArrayBuffer(mSynchronizeCyclingDataLength);

                        Intent intent = new Intent("Talletia_i.Action.Ble.Synchronize.Start");
                        intent.putExtra("size", mSynchronizeCyclingDataLength);
                        sendBroadcast(intent);

                        MyLog.d("talletia", "start sync data " + mSynchronizeCyclingDataLength);
                    } else if (0x85 == cmd) { //结束同步骑行数据
                        mIsSynchronizingCyclingData = false;
                        MyLog.d("talletia", "end sync data " + mSynchronizeCyclingData.length());
                        // A zero-length transfer is never parsed, and no end broadcast is sent for
                        // it.
                        if (mSynchronizeCyclingDataLength > 0) {
                            mBleSendingHandler.obtainMessage(BLE_MSG_SYNCHRONIZE_DONE).sendToTarget();
                        }
                    } else if (0x86 == cmd) {
                        // Byte 3 equal to 1 means on; any other value is sent as false.
                        boolean pedstealOn = BleCmdTools.getValue(value, BleCmdTools.FORMAT_UINT8, 3) == 1;
                        Intent intent = new Intent("Talletia_i.Action.Ble.Pedsteal.State.Change");
                        intent.putExtra("state", pedstealOn);
                        sendBroadcast(intent);
                        MyLog.d("talletia", "receive pedsteal state change " + pedstealOn);
                    } else if (0x87 == cmd) {
                        // Payload: a 32-bit duration from byte 3, then two floats from bytes 7 and
                        // 11.
                        int duration = BleCmdTools.getValue(value, BleCmdTools.FORMAT_UINT32, 3);
                        float distance = BleCmdTools.getFloatValue(value, 7);
                        float speed = BleCmdTools.getFloatValue(value, 11);
                        Intent intent = new Intent("Talletia_i.Action.Ble.Cycling.Data.Notify");
                        intent.putExtra("duration", duration);
                        intent.putExtra("distance", distance);
                        intent.putExtra("speed", speed);
                        sendBroadcast(intent);
                        MyLog.d("talletia", "receive cycling data  " + duration + " " + distance + " " + speed);
                    }
                } else if (mIsSynchronizingCyclingData) { //数据包
                    // Data packets are recognised by an active transfer, not by a header. Byte 0
                    // is the payload byte count, the payload starts at index 2, and the frame must
                    // end with the checksum and 0xfe.
                    int sequence = BleCmdTools.getValue(value, BleCmdTools.FORMAT_UINT8, 0);

                    if (crc == value[len-2] && value[len-1] == (byte)0xfe
                            && sequence >= 0 && sequence <= len - 2
                            && mSynchronizeCyclingData != null && mSynchronizeCyclingDataLength > 0) {
                        mSynchronizeCyclingData.append(value, 2, sequence);

                        Intent intent = new Intent("Talletia_i.Action.Ble.Synchronize.Data");
                        // Progress in whole percent; for example, 500 of 2000 bytes gives
                        // 500*100/2000 = 25.
                        intent.putExtra("percent", mSynchronizeCyclingData.length()*100/mSynchronizeCyclingDataLength);
                        sendBroadcast(intent);
                    }
                    else {
                        MyLog.e("talletia", "recv cycling packet error " + value[1] + value.length);
                    }

                }
                else if ((value[0] & 0xff) == 0xde) {
                    String log = new String(value, 1, value.length - 1);
                    MyLog.d("talletia", "on receive log " + log);
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            MyLog.d("talletia", "onDescriptorRead " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] value = descriptor.getValue();
                // Layout: byte 0 version code, byte 1 watch style, byte 2 bicycle size, bytes 3
                // and 4 height and weight, bytes 5 and 6 the birth value low byte first, then the
                // version name from byte 7. Example: 0xC6 and 0x07 give 0x07C6.
                if (value != null && value.length > 1){
                    String versionName = new String(value, 7, value.length - 7);
                    MyLog.d("talletia", "get watch version " + versionName);
                    mDeviceVersionCode = value[0] & 0xff;
                    mDeviceVersionName = versionName;
                    mBicycleWatchStyleIndex = value[1] & 0xff;
                    mBicycleSizeIndex = value[2] & 0xff;
                    mUserHeight = value[3] & 0xff;
                    mUserWeight = value[4] & 0xff;
                    mUserBirth = value[5] & 0xff;
                    mUserBirth |= value[6] << 8;
                    MyLog.d("talletia", "on watch info read " + mBicycleWatchStyleIndex);
                }

                // With a date-time descriptor, the time is written there and notifyConnected waits
                // for that write. Without one, the time goes out as a queued command and the
                // connection is announced at once. A failed read stops the chain.
                BluetoothGattDescriptor datetimeDescriptor = mTalletiaGattCharacteristic.getDescriptor(TALLETIA_WATCH_DATETIME_DESCRIPTOR_UUID);
                if (datetimeDescriptor != null) {
                    datetimeDescriptor.setValue(BleCmdTools.createSyncDateTimeValue());
                    mBluetoothGatt.writeDescriptor(datetimeDescriptor);
                }
                else {
                    byte[] cmd = BleCmdTools.createSyncDateTimeCmd();
                    mBleSendingHandler.obtainMessage(BLE_MSG_SEND_CMD, cmd).sendToTarget();

                    notifyConnected();
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            UUID characteristicUuid = descriptor.getCharacteristic().getUuid();
            MyLog.d("talletia", "onDescriptorWrite " + descriptor.getUuid() + " " + characteristicUuid + " " + status);
            // A failed descriptor write stops the setup chain without disconnecting. The control
            // point's write leads on to enabling the command characteristic, whose write leads on
            // to reading the version descriptor. The date-time write leads on to notifyConnected.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (TALLETIA_WATCH_CHARACTERISTIC_UUID.equals(characteristicUuid)) {
                    if (descriptor.getUuid().equals(TALLETIA_WATCH_NOTIFY_DESCRIPTOR_UUID)) {
                        BluetoothGattDescriptor versionDescriptor = mTalletiaGattCharacteristic.getDescriptor(TALLETIA_WATCH_VERSION_DESCRIPTOR_UUID);
                        if (versionDescriptor != null) {
                            // Without a version descriptor the chain ends here, and the connection
                            // is never announced.
                            mBluetoothGatt.readDescriptor(versionDescriptor);
                        }
                    } else if (descriptor.getUuid().equals(TALLETIA_WATCH_DATETIME_DESCRIPTOR_UUID)) {
                        notifyConnected();
                    }
                } else if (characteristicUuid.equals(TalletiaFirmwareUpdateService.DFU_CONTROL_POINT_UUID)) {
                    enableBluetoothNotification(mTalletiaGattCharacteristic);
                }
            }
        }
    };

}
