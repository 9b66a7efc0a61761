/*
 * Takes the ID from the "code" extra and searches Bluetooth LE advertisements for a device whose
 * advertised record matches it. It then connects through BLEService and shows the unlock outcome
 * in one status TextView. Results arrive over RxBus as MainEvent: a connected event shows success
 * and logs the unlock through UserUtil, and any other event shows failure. Each scan lasts at most
 * SCAN_PERIOD and stops early on a match, while a separate five-second timer, posted once in
 * onCreate, shows a timeout unless success is already displayed. Tapping the status text retries
 * the scan, and the BLE connection is closed on pause, stop and destroy.
 */
package cn.calnovo.zds;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.calnovo.zds.ble.BLEService;
import cn.calnovo.zds.event.MainEvent;
import cn.calnovo.zds.util.RxBus;
import cn.calnovo.zds.util.UserUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import rx.Subscription;
import rx.functions.Action1;

public class CodeFinishActivity extends AppCompatActivity {
    private TextView mTvStatus;
    private Handler mHandler;
    private AtomicBoolean mScanning = new AtomicBoolean();
    private BluetoothAdapter mBluetoothAdapter;
    private AtomicBoolean isstop = new AtomicBoolean();
    /**
     * Scan length in milliseconds: 10 seconds.
     */
    private static final long SCAN_PERIOD = 10000;
    /**
     * mAddress is set on the first matching advertisement and is never cleared, so updateUi stays
     * quiet once any match has happened.
     */
    private String code, mAddress;
    private Subscription subscription;
    /**
     * Holds the pending stop-scan runnable so that a new scan can cancel the previous one's timer.
     */
    private Runnable mStopScan;
    BLEService bleService = new BLEService();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_finish);
        mHandler = new Handler();
        // Without the extra, code is null; the scan callback rejects an empty code, so no device
        // matches.
        code = getIntent().getStringExtra("code");
        mTvStatus = (TextView) findViewById(R.id.tv_status);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        // Listens for connection results for as long as the activity lives; the subscription is
        // released in onDestroy.
        subscription = RxBus.getDefault().toObservable(MainEvent.class).subscribe(new Action1<MainEvent>() {
            @Override
            public void call(MainEvent mainEvent) {
                if (mainEvent.isConnect()) {
                    mTvStatus.setText("开锁成功");
                    // Records the unlock for this ID only when the event reports a connection.
                    UserUtil.unlocklog(CodeFinishActivity.this, code);
                } else
                    mTvStatus.setText("开锁失败");
            }
        });
        // Posted once, so retries do not restart it. After 5 s, any text other than success,
        // including the failure text, is replaced by the retry prompt.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!"开锁成功".equals(mTvStatus.getText().toString()))
                    mTvStatus.setText("坐垫锁打开超时,点击重试!");
            }
        }, 5000);
        // initBle must run before scan because scan needs mBluetoothAdapter.
        initBle();
        scan();
        // The status text doubles as the retry button once a timeout or failure is shown.
        mTvStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scan();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops any running scan and closes the link whenever the screen is hidden.
        scanLeDevice(false);
        bleService.artifClose();
    }

    @Override
    protected void onPause() {
        // The connection is closed before super.onPause runs.
        bleService.artifClose();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bleService.artifClose();
        // Stops bus events from reaching views of a destroyed activity.
        if (subscription != null)
            subscription.unsubscribe();
    }

    private void initBle() {
        // finish() does not leave this method, so the adapter lookup below still runs even on
        // devices without BLE.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "BLE is not supported", Toast.LENGTH_SHORT).show();
            finish();
        }
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth not supported.", Toast.LENGTH_SHORT).show();
            finish();
        } else
            BLEService.bluetoothAdapter = mBluetoothAdapter;
    }

    /*************************** SCAN *********************************/
    private void scan() {
        // no adapter: the activity is already finishing
        if (mBluetoothAdapter == null)
            return;
        // Any scan in progress is stopped first, so a retry always starts a fresh scan with a
        // fresh timer.
        scanLeDevice(false);
        // If Bluetooth is off, only the system enable prompt is shown and no scan starts; the user
        // retries by tapping the status after enabling it.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
        } else
            scanLeDevice(true);
    }

    private void scanLeDevice(boolean enable) {
        if (mBluetoothAdapter == null)
            return;
        if (enable) {
            mScanning.compareAndSet(false, true);
            isstop.compareAndSet(true, false);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            // An earlier stop timer is removed so it cannot cut this new scan short.
            mHandler.removeCallbacks(mStopScan);
            mHandler.postDelayed(mStopScan = new Runnable() {
                @Override
                public void run() {
                    mScanning.compareAndSet(true, false);
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    // Runs only when the full period passes without a match, since a match calls
                    // scanLeDevice(false) first.
                    updateUi();
                }
            }, SCAN_PERIOD);
        } else {
            mScanning.compareAndSet(true, false);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private void updateUi() {
        // With code "00000123" and no match, the status reads "未搜到ID00000123设备".
        if (TextUtils.isEmpty(mAddress))
            mTvStatus.setText("未搜到ID" + code + "设备");
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // The match check is posted to the UI thread, where mAddress, the views and
                    // the other scan calls are also used.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Compares the requested ID with the value Utils.getBleName derives
                            // from the advertisement record.
                            if (!TextUtils.isEmpty(code) && code.equals(Utils.getBleName(scanRecord))) {
                                mAddress = device.getAddress();
                                bleService.connect(mAddress);
                                // The scan stops right after connecting, so the match is acted on
                                // once per scan.
                                scanLeDevice(false);
                            }
                        }
                    });
                }
            };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
