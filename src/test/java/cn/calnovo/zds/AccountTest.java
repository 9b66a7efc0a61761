/*
 * Robolectric tests of the account flows, run against one ApiServer that is started on port 443
 * for the whole class. Each test drives real activities. logIn fills in and submits the login
 * form, and waitFor advances the main looper until an asynchronous HTTP answer has been handled.
 * Results are read back from the "config" preferences, the next started activity and the latest
 * toast. The tests expect the server to accept 13800000000 with 123456 and to issue a 32-character
 * token, account A1001 and locktime 5. They also expect it to refuse a token it never issued.
 */
package cn.calnovo.zds;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import api.ApiServer;
import cn.calnovo.zds.event.MainEvent;
import cn.calnovo.zds.util.RxBus;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Logging in, logging out and the unlock log, against the stand-in API server at the app's own URLs. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountTest {
    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ApiServer();
        // 443 is the default https port, which UserUtil's URL uses because it names no port.
        server.start(443);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static SharedPreferences config() {
        // This is the preferences file the app code reads and writes. Robolectric gives each test
        // a fresh application, so values do not carry over from one test to the next.
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until done, for at most 5 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 25 ms give the 5 s limit. The sleep lets okhttp's background thread
        // finish, and idle then runs the callbacks it posted to the main looper.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        // If the condition never became true, this fails the test rather than letting later
        // asserts report a less clear cause.
        assertTrue(done.getAsBoolean());
    }

    private static Activity logIn(String tel, String password) throws InterruptedException {
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_tel)).setText(tel);
        ((EditText) activity.findViewById(R.id.et_pwd)).setText(password);
        // Clearing earlier toasts stops a toast from a previous login in the same test from ending
        // the wait at once.
        ShadowToast.reset();
        activity.findViewById(R.id.btn_commit).performClick();
        // With an empty password the form is expected to refuse at once with a toast, so there is
        // no request to wait for.
        if (!password.isEmpty())
            waitFor(() -> activity.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        return activity;
    }

    @Test
    public void loginStoresTheAccountAndOpensMain() throws Exception {
        Activity activity = logIn("13800000000", "123456");
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(config().getBoolean("isLogin", false));
        // Only the length is checked, because each login issues a different token.
        assertEquals(32, config().getString("token", "").length());
        assertEquals("13800000000", config().getString("tel", null));
        assertEquals("A1001", config().getString("account", null));
        assertEquals("5", config().getString("locktime", null));
    }

    @Test
    public void refusedLoginShowsWhy() throws Exception {
        Activity activity = logIn("13800000000", "654321");
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        // The second attempt uses a new LoginActivity, so the next asserts check that screen and
        // not the first one.
        activity = logIn("13800000000", "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(config().getBoolean("isLogin", false));
    }

    @Test
    public void loggedInUserGoesStraightToMain() {
        // The flag is stored before the activity is built, so LoginActivity sees it during setup
        // and forwards to MainActivity at once.
        config().edit().putBoolean("isLogin", true).apply();
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static ActivityController<CodeFinishActivity> openedLock() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CodeFinishActivity.class).putExtra("code", "12345678");
        ActivityController<CodeFinishActivity> controller = Robolectric.buildActivity(CodeFinishActivity.class, intent).setup();
        // This posts the MainEvent(true) that BLEService posts after a successful write.
        // CodeFinishActivity then takes the lock as opened without any Bluetooth exchange, and it
        // runs on this main-looper thread.
        RxBus.getDefault().post(new MainEvent(true));
        return controller;
    }

    @Test
    public void unlockIsLoggedWithTheToken() throws Exception {
        logIn("13800000000", "123456");
        ActivityController<CodeFinishActivity> opened = openedLock();
        // The server records each unlock as "tel,code". Here that is the logged-in phone number
        // and the code from the intent.
        waitFor(() -> server.unlocks.contains("13800000000,12345678"));
        // RxBus is one app-wide bus, so a first screen that was still subscribed would also
        // receive the next MainEvent.
        opened.destroy();

        // The checks below are the effects of the 503/001 branch in UserUtil.unlocklog: the
        // server's msg is shown, isLogin and token are cleared, LoginActivity is started and this
        // screen is finished.
        config().edit().putString("token", "not-issued").apply();
        final CodeFinishActivity activity = openedLock().get();
        waitFor(activity::isFinishing);
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The opposite defaults make a missing key fail. That proves false and "" were actually
        // written, not just left unset.
        assertFalse(config().getBoolean("isLogin", true));
        assertEquals("", config().getString("token", null));
    }

    @Test
    public void logoutAfterConfirmClearsTheLogin() {
        config().edit().putBoolean("isLogin", true).putString("token", "t").apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu handler is called directly with a fake item instead of opening the options
        // menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.logout));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This runs the work the dialog click posted to the main looper before the preferences are
        // checked.
        shadowOf(getMainLooper()).idle();
        assertFalse(config().getBoolean("isLogin", true));
        assertEquals("", config().getString("token", null));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
