/*
 * Robolectric tests of CodeActivity, which gets a lock ID either by scanning a QR code with the
 * camera or from a typed entry, then starts CodeFinishActivity with an eight-digit code. setUp
 * registers a back camera so the scanner view can open one. scan then feeds that camera a
 * synthetic preview frame holding a QR code and returns the intent that was started, or null if
 * only a toast came. The tests cover which texts are accepted, the light icons, the padding of
 * typed IDs and the way back to MainActivity.
 */
package cn.calnovo.zds;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CodeTest {
    private CodeActivity activity;

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Robolectric reports no cameras unless they are registered, so id 0 is declared as facing
        // back.
        ShadowCamera.addCameraInfo(0, back);
        activity = Robolectric.buildActivity(CodeActivity.class).setup().get();
    }

    /** A camera preview frame (NV21) that shows the QR code of text on white. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // The code is a 200 by 200 module matrix, drawn pixel for pixel into the top-left corner
        // of the frame.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        // NV21 holds a full-size luminance plane plus interleaved chroma at half the size. For
        // example, 640 by 480 gives 307200 + 153600 = 460800 bytes. Only the luminance bytes are
        // set here, and the chroma bytes stay zero.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                frame[y * width + x] = (byte) (x < 200 && y < 200 && code.get(x, y) ? 0 : 255);
        return frame;
    }

    private Intent scan(String text) throws Exception {
        // Two seconds of main-looper time let delayed work run first, because mCamera is read
        // right after and must already be set.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // This reads a private field of the scanner view by reflection, so renaming that field
        // breaks the test.
        Camera camera = ReflectionHelpers.getField(activity.findViewById(R.id.zxingview), "mCamera");
        // The frame is sized to the preview size the camera reports, matching what a real preview
        // callback would deliver.
        Camera.Size size = camera.getParameters().getPreviewSize();
        ShadowToast.reset();
        shadowOf(camera).invokePreviewCallback(frame(text, size.width, size.height));
        // peek does not consume the intent, so the getNextStartedActivity below still returns it.
        AccountTest.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void scannedCodeOpensItsLock() throws Exception {
        // The code passed on is 12345678, taken from within this longer text.
        Intent next = scan("ZDS00123456780001");
        assertEquals(CodeFinishActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("12345678", next.getStringExtra("code"));
        // The bare ID without the surrounding text is refused with a toast, and nothing is
        // started.
        assertNull(scan("12345678"));
        assertEquals("设备id不对，请重新扫描", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lightButtonTogglesItsIcon() {
        TextView light = (TextView) activity.findViewById(R.id.tv_light);
        light.performClick();
        // Index 1 of the compound drawables is the top one, which shows the light state.
        assertEquals(R.mipmap.icon_scan_light_yes, shadowOf(light.getCompoundDrawables()[1]).getCreatedFromResId());
        activity.findViewById(R.id.tv_input_light).performClick();
        assertEquals(R.mipmap.icon_scan_light_no, shadowOf(light.getCompoundDrawables()[1]).getCreatedFromResId());
    }

    @Test
    public void typedIdOpensItsLockPadded() {
        activity.findViewById(R.id.tv_click_input).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_input).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_scan).getVisibility());
        // Submitting with the field still empty only shows a toast.
        activity.findViewById(R.id.btn_commit).performClick();
        assertEquals("请输入车辆ID", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((EditText) activity.findViewById(R.id.et_input_code)).setText("4567");
        activity.findViewById(R.id.btn_commit).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CodeFinishActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("00004567", next.getStringExtra("code"));

        activity.findViewById(R.id.tv_click_code).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_scan).getVisibility());
        // Back from scan mode starts MainActivity.
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
