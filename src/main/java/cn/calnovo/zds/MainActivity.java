/*
 * Lists nearby BLE locks found by a timed scan in a pull-to-refresh list, and tries to open the
 * lock in a row when that row is tapped. Tapping a row stops scanning, shows a progress dialog,
 * schedules a 5-second timeout and asks BLEService to connect to the device's address. The result
 * comes back through RxBus as a MainEvent, which dismisses the dialog and shows a toast. On
 * success it also logs the unlock through UserUtil and cancels the timeout. onResume builds a
 * fresh adapter and starts a scan when Bluetooth is on, and onStop stops scanning and empties the
 * list.
 */
package cn.calnovo.zds;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.calnovo.zds.ble.BLEService;
import cn.calnovo.zds.event.MainEvent;
import cn.calnovo.zds.util.RxBus;
import cn.calnovo.zds.util.UserUtil;

import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Subscription;
import rx.functions.Action1;

public class MainActivity extends AppCompatActivity {
    private ProgressDialog mProgressDialog;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Subscription subscription;
    /**
     * Set to the tapped row's ID just before connecting, then read by the MainEvent handler so a
     * successful unlock is logged against that device.
     */
    private String deviceid = "";
    /**
     * True from scanLeDevice(true) until a stop; toAct checks it so it only stops a scan that is
     * running.
     */
    private AtomicBoolean mScanning = new AtomicBoolean();
    BLEService bleService = new BLEService();
    private BluetoothAdapter mBluetoothAdapter;
    private static final int REQUEST_ENABLE_BT = 1;
    // 十秒后停止查找搜索.
    private static final long SCAN_PERIOD = 10000;
    private Handler mHandler;
    private LeDeviceListAdapter mLeDeviceListAdapter;
    private ListView mListView;
    private Button mBtnLock;
    private Context mContext;
    private AtomicBoolean isstop = new AtomicBoolean();
    /**
     * Holds the last scheduled stop task so that starting another scan can cancel it before
     * posting a new one.
     */
    private Runnable mStopScan;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The action bar shows the stored "tel" value from the "config" preferences, or the
            // default text when none is saved.
            SharedPreferences preferences = AppContext.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE);
            String tel = preferences.getString("tel", "换电小助手");
            actionBar.setTitle(tel);
        }
        mHandler = new Handler();
        mContext = this;
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("正在打开坐垫锁");
        // Kept so onDestroy can unsubscribe. Otherwise the activity would keep receiving events
        // after it is gone.
        subscription = RxBus.getDefault().toObservable(MainEvent.class).subscribe(new Action1<MainEvent>() {
            @Override
            public void call(MainEvent mainEvent) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                if (mainEvent.isConnect()) {
                    Toast.makeText(mContext, "坐垫锁打开成功", Toast.LENGTH_SHORT).show();
                    UserUtil.unlocklog(MainActivity.this, deviceid);
                    // Cancels the timeout so it cannot run later. On failure the dialog is already
                    // dismissed, so the timeout's isShowing check keeps it from showing its own
                    // toast.
                    mHandler.removeCallbacks(mRunnable);
                } else {
                    Toast.makeText(mContext, "坐垫锁打开失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
        RxPermissions rxPermissions = new RxPermissions(this);
        // Asks for all four permissions in one request. The toast appears only when that request
        // reports false.
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean aBoolean) {
                if (!aBoolean) {
                    Toast.makeText(mContext, "Insufficient permissions", Toast.LENGTH_SHORT).show();
                }
            }
        });
        mBtnLock = (Button) findViewById(R.id.btn_scan_lock);
        mBtnLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, CodeActivity.class));
                // This activity is closed after CodeActivity starts, so returning from that screen
                // does not land back here.
                onBackPressed();
            }
        });
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull while Bluetooth is off only opens the system enable prompt. Otherwise the
                // list is emptied and redrawn before a new scan, so no stale rows stay visible
                // during it.
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivity(enableBtIntent);
                } else {
                    mLeDeviceListAdapter.clear();
                    mLeDeviceListAdapter.notifyDataSetChanged();
                    scanLeDevice(true);

                }
            }
        });

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "BLE is not supported", Toast.LENGTH_SHORT).show();
            finish();
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth not supported.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else {
            // The adapter goes into a static field of BLEService, which is what lets
            // bleService.connect reach Bluetooth later.
            BLEService.bluetoothAdapter = mBluetoothAdapter;
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops scanning and empties the list when the screen is hidden. onResume then starts over
        // with a new adapter and a new scan.
        scanLeDevice(false);
        if (mLeDeviceListAdapter != null) {
            mLeDeviceListAdapter.clear();
            mLeDeviceListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // Removes a pending timeout so it cannot show a dialog or toast after the activity is
        // destroyed.
        mHandler.removeCallbacks(mRunnable);
        super.onDestroy();
    }

    /**
     * With true, shows the refresh spinner, starts the LE scan and schedules a stop after
     * SCAN_PERIOD. With false, it stops at once and hides the spinner.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            if (!mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(true);
            }
            mScanning.compareAndSet(false, true);
            isstop.compareAndSet(true, false);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            // Cancels any earlier stop so each start gets a full window. For example, a refresh 3
            // s into a scan moves the stop from 10 s to 13 s.
            mHandler.removeCallbacks(mStopScan);
            mHandler.postDelayed(mStopScan = new Runnable() {
                @Override
                public void run() {
                    mScanning.compareAndSet(true, false);
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
            }, SCAN_PERIOD);
        } else {
            mScanning.compareAndSet(true, false);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.logout, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.logout:
                new AlertDialog.Builder(this).setTitle("温馨提示").setMessage("是否退出当前账号").setNegativeButton("否", null).setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Logging out clears the "isLogin" flag and the "token" in the shared
                        // "config" preferences before LoginActivity opens and this activity
                        // finishes.
                        AppContext.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("isLogin", false).apply();
                        AppContext.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("token", "").apply();
                        startActivity(new Intent(MainActivity.this, LoginActivity.class));
                        finish();
                    }
                }).show();
                break;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When Bluetooth is off, this opens the enable prompt and returns. The next onResume,
        // after the prompt closes, runs these checks again.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            return;
        }
        // A new adapter on every resume means the list always starts empty here.
        mLeDeviceListAdapter = new LeDeviceListAdapter();
        setListAdapter(mLeDeviceListAdapter);
        scanLeDevice(true);
    }

    protected void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    /**
     * Finds the ListView once and attaches the item listener on that first call, so later calls
     * reuse the same view.
     */
    protected ListView getListView() {
        if (mListView == null) {
            mListView = (ListView) findViewById(R.id.listView);
            mListView.setOnItemClickListener(mOnClickListener);
        }
        return mListView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQUEST_ENABLE_BT with RESULT_OK is handled, and only by printing to the console.
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                if (Activity.RESULT_OK == resultCode) {
                    System.out.println("========resultCode==========" + resultCode);
                }
                break;
        }
    }

    /**
     * Stops the scan only. The connect is started by the row layout's own click listener in
     * getView.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final LockDevice device = mLeDeviceListAdapter.getDevice(position);
        if (device != null) {
            toAct(device.bluetoothDevice);
        }
    }

    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            onListItemClick((ListView) parent, v, position, id);
        }
    };

    public void toAct(BluetoothDevice bluetoothDevice) {
        if (mScanning.get()) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mScanning.compareAndSet(true, false);
        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // Scan results may arrive off the main thread, so the list is only changed on the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only records whose byte at index 5 is 0x04 are turned into list entries.
                    if (Utils.isBle(scanRecord)) {
                        LockDevice lockDevice = new LockDevice();
                        lockDevice.bleId = Utils.getBleNameShow(scanRecord);
                        lockDevice.bluetoothDevice = device;
                        lockDevice.deviceRssi = rssi;
                        lockDevice.scanRecord = scanRecord;
                        mLeDeviceListAdapter.addDevice(lockDevice);
                        mLeDeviceListAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    static class LockDevice {
        String bleId;
        BluetoothDevice bluetoothDevice;
        int deviceRssi;
        byte[] scanRecord;

        @Override
        public boolean equals(Object obj) {
            // Two entries are equal when they are the same object or their devices have the same
            // address. The list relies on this to keep one row per device.
            return this == obj || bluetoothDevice.getAddress().equals(((LockDevice) obj).bluetoothDevice.getAddress());
        }
    }

    private class LeDeviceListAdapter extends BaseAdapter {
        private ArrayList<LockDevice> mLeDevices;
        private LayoutInflater mInflator;

        public LeDeviceListAdapter() {
            super();
            mLeDevices = new ArrayList<>();
            mInflator = MainActivity.this.getLayoutInflater();
        }

        /**
         * contains uses the address-based equals, so a device seen again is not added twice. Only
         * the stored entry's RSSI is refreshed, while its ID and scan record stay from the first
         * sighting. For example, a sighting at -80 and then one at -60 leave one row showing -60.
         */
        public void addDevice(LockDevice device) {
            if (!mLeDevices.contains(device)) {
                mLeDevices.add(device);
            }
            for (LockDevice d : mLeDevices) {
                if (d.equals(device)) {
                    d.deviceRssi = device.deviceRssi;
                }
            }
        }

        public LockDevice getDevice(int position) {
            return mLeDevices.get(position);
        }

        public void clear() {
            mLeDevices.clear();
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as its id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Recycled rows keep their child views in a ViewHolder tag, so findViewById runs only
            // when a row is first inflated.
            if (view == null) {
                view = mInflator.inflate(R.layout.item_main, null);
                viewHolder = new ViewHolder();
                viewHolder.layout = (RelativeLayout) view.findViewById(R.id.relativeLayout);
                viewHolder.tvTitle = (TextView) view.findViewById(R.id.tv_title);
                viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                viewHolder.tvRssi = (TextView) view.findViewById(R.id.tv_rss);
                viewHolder.tvVoltage = (TextView) view.findViewById(R.id.tv_voltage);
                viewHolder.tvOpen = (TextView) view.findViewById(R.id.tv_open);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            final LockDevice device = mLeDevices.get(i);
            viewHolder.tvTitle.setText("ID:" + device.bleId);
            // RSSI is shifted up by 86 and clamped to 0..40 for the bar. For example, -70 gives
            // 16, -100 gives 0 and -30 gives 40.
            int rssi = device.deviceRssi + 86;
            if (rssi < 0) {
                rssi = 0;
            }
            if (rssi > 40) {
                rssi = 40;
            }
            viewHolder.progressBar.setProgress(rssi);
            viewHolder.tvVoltage.setText("电压:" + Utils.getVoltage(device.scanRecord) + "V");
            // The listener is attached again on every bind so it captures the device now in this
            // row, not the one a recycled view showed before.
            viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    scanLeDevice(false);
                    deviceid = device.bleId;
                    // The dialog and timeout start only when the dialog is hidden, so repeated
                    // taps do not stack timeouts. The connect call still runs on every tap.
                    if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                        mProgressDialog.show();
                        mHandler.postDelayed(mRunnable, 5000);
                    }
                    bleService.connect(device.bluetoothDevice.getAddress());
                }
            });
            return view;
        }
    }

    static class ViewHolder {
        RelativeLayout layout;
        TextView tvTitle;
        ProgressBar progressBar;
        TextView tvRssi;
        TextView tvVoltage;
        TextView tvOpen;
    }

    /**
     * Runs 5 s after a tap. It shows the timeout toast only if the dialog is still open, meaning
     * no MainEvent has dismissed it yet.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                Toast.makeText(mContext, "坐垫锁打开超时", Toast.LENGTH_SHORT).show();
            }
        }
    };
}
