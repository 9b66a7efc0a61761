/*
 * Runs one attempt at a time to open a lock over Bluetooth LE GATT. connect closes any earlier
 * connection and starts a new one. The callback then discovers services, finds WRITE_UUID under
 * SERVICE_UUID, writes the command and reports on the write status. mBluetoothGatt holds the one
 * live connection: finish acts only for the gatt stored there, clears and closes it, and posts the
 * outcome on the main looper. Each attempt therefore reports once, and callbacks from a replaced
 * connection are dropped.
 */
package cn.calnovo.zds.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import cn.calnovo.zds.AppContext;
import cn.calnovo.zds.Utils;
import cn.calnovo.zds.event.MainEvent;
import cn.calnovo.zds.util.RxBus;

import java.util.UUID;

/**
 * Opens a seat lock: connects over GATT, writes Utils.getCommand() to the lock and posts
 * MainEvent(true) once the lock has taken it, MainEvent(false) when any step fails.
 */
public class BLEService {
    public static final UUID SERVICE_UUID = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("000036f5-0000-1000-8000-00805f9b34fb");
    /**
     * connect dereferences this with no check, so it must be set before the first connect.
     */
    public static BluetoothAdapter bluetoothAdapter;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * GATT callbacks arrive on a binder thread while connect and artifClose may run on the main
     * thread, so every thread must see the current value.
     */
    private volatile BluetoothGatt mBluetoothGatt;

    public void connect(String address) {
        // Closing first means later callbacks from the old connection no longer match
        // mBluetoothGatt, and finish ignores them.
        artifClose();
        mBluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(AppContext.getInstance(), false, mGattCallback);
    }

    public void artifClose() {
        // The field is read and cleared before closing. A second finish for the same gatt then
        // sees null and returns, so no second event is posted.
        BluetoothGatt gatt = mBluetoothGatt;
        mBluetoothGatt = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    // Ends the current connection once, with the lock opened or not; callbacks of a closed one are ignored.
    private void finish(BluetoothGatt gatt, final boolean opened) {
        if (gatt != mBluetoothGatt)
            return;
        artifClose();
        // Posting moves delivery to the main thread, because RxBus calls its subscribers on the
        // thread that posts.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                RxBus.getDefault().post(new MainEvent(opened));
            }
        });
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Short-circuiting calls discoverServices only once the connection is up. Any failure
            // ends the attempt, as does a false from discoverServices. A disconnect that follows
            // finish is ignored because the field is already null.
            if (status != BluetoothGatt.GATT_SUCCESS || newState != BluetoothProfile.STATE_CONNECTED || !gatt.discoverServices())
                finish(gatt, false);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? gatt.getService(SERVICE_UUID) : null;
            BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(WRITE_UUID);
            if (characteristic == null) {
                finish(gatt, false);
                return;
            }
            // The command is built again for each write, so it carries the preferences current at
            // that moment.
            characteristic.setValue(Utils.getCommand().readableBytes());
            if (!gatt.writeCharacteristic(characteristic))
                finish(gatt, false);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Any status other than GATT_SUCCESS, including a lock that refuses the write, reports
            // the lock as not opened.
            finish(gatt, status == BluetoothGatt.GATT_SUCCESS);
        }
    };
}
