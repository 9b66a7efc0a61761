/*
 * Robolectric tests of opening seat locks over Bluetooth LE, with Robolectric's shadows standing
 * in for the radio. setUp enables the adapter and stores the account and locktime that
 * Utils.getCommand encodes. record builds advertisements, and answer plays the lock's side of the
 * GATT exchange for the newest connection to an address. The tests check the command bytes and the
 * list MainActivity builds from scan results. They also check the open, failure and timeout
 * toasts, and how CodeFinishActivity searches for one lock ID and opens it.
 */
package cn.calnovo.zds;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.calnovo.zds.ble.BLEService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockTest {
    static final String LOCK = "00:11:22:33:44:55";
    /**
     * OTHER serves both as a device that is not a lock and as a lock with a different ID.
     */
    static final String OTHER = "00:11:22:33:44:66";
    /** The unlock command for account A1001 and locktime 5. */
    static final byte[] COMMAND = {(byte) 0x0A, (byte) 0x88, (byte) 0x01, (byte) 0x43, (byte) 0xD4, (byte) 0xCB,
            (byte) 0x7B, (byte) 0x02, (byte) 0x01, (byte) 0x05, (byte) 0xEE};
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // apply updates the in-memory values at once, so getCommand sees them in the same test.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putString("account", "A1001").putString("locktime", "5").apply();
    }

    /** An advertisement: a lock (byte 5 = 4) with its ID and voltage, keyed with zero. */
    static byte[] record(boolean lock, int id, int decivolts) {
        // 31 bytes is the size of a legacy BLE advertising payload.
        byte[] record = new byte[31];
        record[5] = (byte) (lock ? 0x04 : 0x02);
        // The ID is big-endian in bytes 7 to 10. For example, 12345678 = 0x00BC614E gives 00 BC 61
        // 4E.
        record[7] = (byte) (id >> 24);
        record[8] = (byte) (id >> 16);
        record[9] = (byte) (id >> 8);
        record[10] = (byte) id;
        // Tenths of a volt go big-endian in bytes 12 and 13. For example, 485 = 0x01E5 gives 01
        // E5, which the list shows as 48.5V.
        record[12] = (byte) (decivolts >> 8);
        record[13] = (byte) decivolts;
        return record;
    }

    /** The lock at address answers its newest connection: it offers the write characteristic and connects. */
    private BluetoothGatt answer(String address, int writeStatus) {
        // The shadow keeps every connectGatt made to the device. Each tap opens a new one, so the
        // last entry is the attempt now waiting.
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(BLEService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BLEService.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        // This status reaches onCharacteristicWrite, and BLEService reports the lock as opened
        // only for GATT_SUCCESS.
        shadowOf(gatt).setWriteCharacteristicResult(writeStatus);
        // This triggers onConnectionStateChange. BLEService then discovers the service and writes
        // the command, and the idle delivers the MainEvent it posted to the main looper.
        shadowOf(gatt).notifyConnection(address);
        shadowOf(getMainLooper()).idle();
        return gatt;
    }

    @Test
    public void commandCarriesAccountAndLocktime() {
        assertArrayEquals(COMMAND, Utils.getCommand().readableBytes());
    }

    @Test
    public void nearbyLocksAreListedAndTappedOpen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // A scan started again on resume runs its own ten seconds, not the rest of the earlier one's.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        controller.pause().stop().restart().resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The first scan started 6 + 5 = 11 s ago, but the restarted one only 5 s ago.
        // Pull-to-refresh is therefore still spinning.
        assertTrue(((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        // This call requires exactly one registered scan callback, so the scan from before the
        // pause must have stopped.
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        // LOCK is reported twice with different signal strengths, and OTHER is not a lock (byte 5
        // = 2). A single row shows that repeats are merged and non-locks are skipped.
        scan.onLeScan(adapter.getRemoteDevice(LOCK), -70, record(true, 12345678, 485));
        scan.onLeScan(adapter.getRemoteDevice(OTHER), -40, record(false, 1, 1));
        scan.onLeScan(adapter.getRemoteDevice(LOCK), -60, record(true, 12345678, 485));

        ListView list = (ListView) activity.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("ID:12345678", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("电压:48.5V", ((TextView) row.findViewById(R.id.tv_voltage)).getText().toString());
        assertEquals(26, ((ProgressBar) row.findViewById(R.id.progressBar)).getProgress());

        row.performClick();
        // The bytes written on the lock's characteristic must equal the command built from the
        // stored account and locktime.
        assertArrayEquals(COMMAND, shadowOf(answer(LOCK, BluetoothGatt.GATT_SUCCESS)).getLatestWrittenBytes());
        assertEquals("坐垫锁打开成功", ShadowToast.getTextOfLatestToast());

        row.performClick();
        // The second tap opens a new connection, and the lock refuses the write.
        answer(LOCK, BluetoothGatt.GATT_FAILURE);
        assertEquals("坐垫锁打开失败", ShadowToast.getTextOfLatestToast());

        row.performClick();
        // On the third tap nothing answers, so after 5 s of main-looper time the screen reports a
        // timeout.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("坐垫锁打开超时", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lockWithTheGivenIdIsSearchedAndOpened() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CodeFinishActivity.class).putExtra("code", "12345678");
        // Setup alone starts the search, which is why a scan callback is already registered.
        CodeFinishActivity activity = Robolectric.buildActivity(CodeFinishActivity.class, intent).setup().get();
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        scan.onLeScan(adapter.getRemoteDevice(OTHER), -40, record(true, 87654321, 485));
        // Ten seconds pass with only a lock of another ID seen, so the search ends without a
        // match.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        TextView status = (TextView) activity.findViewById(R.id.tv_status);
        assertEquals("未搜到ID12345678设备", status.getText().toString());

        status.performClick();
        // Tapping the status starts a new scan with its own callback, so the callback is fetched
        // again.
        scan = shadowOf(adapter).getSingleLeScanCallback();
        scan.onLeScan(adapter.getRemoteDevice(OTHER), -40, record(true, 87654321, 485));
        scan.onLeScan(adapter.getRemoteDevice(LOCK), -70, record(true, 12345678, 485));
        // Seeing a lock with the wrong ID must not open a connection to it.
        assertTrue(shadowOf(adapter.getRemoteDevice(OTHER)).getBluetoothGatts().isEmpty());
        assertArrayEquals(COMMAND, shadowOf(answer(LOCK, BluetoothGatt.GATT_SUCCESS)).getLatestWrittenBytes());
        assertEquals("开锁成功", status.getText().toString());
    }
}
