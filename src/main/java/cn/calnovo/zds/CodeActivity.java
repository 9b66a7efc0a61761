/*
 * Screen that gets a vehicle ID in one of two ways: by scanning a QR code with the camera, or by
 * typing it in. It then opens CodeFinishActivity with an eight-character ID in the "code" extra.
 * Two overlaid panels, scan and manual entry, are swapped by clickCode and clickInput, which also
 * resume or pause recognition. The camera follows the activity lifecycle: it is started with
 * recognition in onStart, stopped in onStop and released in onDestroy. One isLight flag drives
 * both the torch and the icons on both light buttons, and back navigation always reopens
 * MainActivity.
 */
package cn.calnovo.zds;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import java.text.DecimalFormat;

public class CodeActivity extends AppCompatActivity implements QRCodeView.Delegate {
    private QRCodeView mQRCodeView;
    private Context mContext;
    /**
     * Whether the torch is on; it starts false, so the first tap on either light button turns it
     * on.
     */
    private boolean isLight;
    private RelativeLayout mRlScan;
    private RelativeLayout mRlInput;
    private TextView mTvLight;
    private TextView mTvInputLight;
    private TextView mTvClickCode;
    private TextView mTvClickInput;
    private EditText mEtInputCode;
    private TextView mBtnCommit;
    private boolean isInput;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code);
        mContext = this;
        mQRCodeView = (QRCodeView) findViewById(R.id.zxingview);
        mRlScan = (RelativeLayout) findViewById(R.id.rl_scan);
        mRlInput = (RelativeLayout) findViewById(R.id.rl_input);
        mTvLight = (TextView) findViewById(R.id.tv_light);
        mTvInputLight = (TextView) findViewById(R.id.tv_input_light);
        mTvClickCode = (TextView) findViewById(R.id.tv_click_code);
        mTvClickInput = (TextView) findViewById(R.id.tv_click_input);
        mEtInputCode = (EditText) findViewById(R.id.et_input_code);
        mBtnCommit = (TextView) findViewById(R.id.btn_commit);
        // Routes decoded QR payloads to onScanQRCodeSuccess.
        mQRCodeView.setDelegate(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow is handled in onOptionsItemSelected, which sends it through
            // onBackPressed.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Each panel has its own light button, and both call clickLight, so the torch can be
        // toggled in either mode with one shared state.
        mTvLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickLight();
            }
        });
        mTvInputLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickLight();
            }
        });
        mBtnCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commit();
            }
        });
        mTvClickCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCode();
            }
        });
        mTvClickInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickInput();
            }
        });
    }

    /**
     * Flips isLight, switches the torch to match, and swaps the icon on both light buttons so they
     * stay in step whichever one was tapped.
     */
    public void clickLight() {
        if (isLight) {
            isLight = false;
            //关闭闪光灯
            mQRCodeView.closeFlashlight();
            Drawable drawable = mContext.getResources().getDrawable(R.mipmap.icon_scan_light_no);
            // setCompoundDrawables draws using the drawable's own bounds, so they are set to its
            // minimum size first; otherwise the icon has empty bounds.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            mTvLight.setCompoundDrawables(null, drawable, null, null);
            // The same drawable instance is placed on both buttons so the scan and input panels
            // always show the same torch state.
            mTvInputLight.setCompoundDrawables(null, drawable, null, null);
        } else {
            isLight = true;
            //打开闪光灯
            mQRCodeView.openFlashlight();
            Drawable drawable = mContext.getResources().getDrawable(R.mipmap.icon_scan_light_yes);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            mTvLight.setCompoundDrawables(null, drawable, null, null);
            mTvInputLight.setCompoundDrawables(null, drawable, null, null);
        }
    }

    public void clickInput() {
        isInput = true;
        // Recognition is paused while the entry panel is shown so scans do not fire behind it; the
        // camera itself keeps running until onStop.
        mQRCodeView.stopSpot();
        mRlScan.setVisibility(View.GONE);
        mRlInput.setVisibility(View.VISIBLE);
    }

    public void clickCode() {
        // Returns to the scan panel and re-arms recognition that clickInput paused.
        isInput = false;
        mQRCodeView.startSpot();   // 开始识别
        mRlScan.setVisibility(View.VISIBLE);
        mRlInput.setVisibility(View.GONE);
    }

    public void commit() {
        // Surrounding spaces are dropped, so input made only of spaces counts as empty.
        String code = mEtInputCode.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(mContext, "请输入车辆ID", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, CodeFinishActivity.class);
            // The input is parsed as an int and zero-padded to eight digits, so "123" becomes
            // "00000123" and "0042" becomes "00000042". Values longer than eight digits keep all
            // their digits.
            intent.putExtra("code", new DecimalFormat("00000000").format(Integer.parseInt(code)));
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through onBackPressed, so it also lands on MainActivity.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // MainActivity is started before super.onBackPressed finishes this screen, so leaving
        // always goes back there.
        startActivity(new Intent(mContext, MainActivity.class));
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each return to the foreground restarts the camera, the scan frame and recognition that
        // onStop or clickInput turned off.
        mQRCodeView.startCamera();
        mQRCodeView.showScanRect();
        mQRCodeView.startSpot();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the camera whenever the screen is no longer visible; onStart reopens it.
        mQRCodeView.stopCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the scanner view free its own resources when the activity ends.
        mQRCodeView.onDestroy();
    }

    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // A 200 ms buzz confirms that a code was read.
        vibrator.vibrate(200);
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        // Recognition is re-armed first so scanning continues after a rejected payload. The
        // vibration fires for every read, valid or not.
        mQRCodeView.startSpot();   // 开始识别
        vibrate();
        // Only payloads of exactly 17 characters are accepted; any other length just shows the
        // rescan toast.
        if (result.length() != 17) {
            Toast.makeText(mContext, "设备id不对，请重新扫描", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, CodeFinishActivity.class);
            // Indices 5 to 12 give eight characters. From a 17-character payload the first five
            // and last four are dropped, which yields the same length as the padded manual entry.
            intent.putExtra("code", result.substring(5, 13));
            startActivity(intent);
        }
    }

    @Override
    public void onScanQRCodeOpenCameraError() {

    }
}
