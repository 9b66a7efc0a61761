/*
 * Sends an unlock-log request for a device to a remote service, using the stored token as a
 * cookie, and handles the JSON reply asynchronously. A state of "001" or "503" shows the server's
 * message, clears the saved login flag and token, opens the login screen and closes the activity.
 * A state of "500", or a reply that cannot be handled, shows a network-error toast. An empty
 * device id sends nothing, and transport errors are ignored.
 */
package cn.calnovo.zds.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import cn.calnovo.zds.AppContext;
import cn.calnovo.zds.LoginActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

public class UserUtil {
    /**
     * The activity is used for toasts and navigation inside the callback, so it has to still be
     * usable when the reply arrives.
     */
    public static void unlocklog(final Activity activity, final String deviceid){
        if (!TextUtils.isEmpty(deviceid)){
            // The token is read from the "config" preferences; if none is stored, the cookie
            // carries "token=" with an empty value.
            OkHttpUtils
                    .post()
                    .url("https://api2.example/third/post")
                    .addHeader("cookie","agent=third; token=" + AppContext.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE).getString("token", ""))
                    .addParams("module","ThirdService.unlocklog")
                    .addParams("deviceid",deviceid)
                    .build()
                    .execute(new StringCallback() {
                        // A failed request is dropped silently, with no toast and no logout.
                        @Override
                        public void onError(Call call, Exception e, int id) {

                        }

                        @Override
                        public void onResponse(String response, int id) {
                            // An empty body is ignored without any message.
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    Map<String, Object> body = JSON.parseObject(response,
                                            new TypeReference<HashMap<String, Object>>() {
                                            });
                                    // DataUtil.getString turns a missing "state" into "", which
                                    // matches no case and reaches the default branch.
                                    String state = DataUtil.getString(body.get("state"));
                                    switch (state) {
                                        case "000":
                                            break;
                                        // "503" falls through to "001", so both end the session
                                        // the same way.
                                        case "503":
                                        case "001": {
                                            String msg = DataUtil.getString(body.get("msg"));
                                            if (!TextUtils.isEmpty(msg)) {
                                                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                                            }
//                                            更新用户登录状态 是否已经登录标志
                                            AppContext.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("isLogin", false).apply();
//                                            清空缓存里面的token
                                            AppContext.getInstance().getSharedPreferences("config",Context.MODE_PRIVATE).edit().putString("token","").apply();
                                            // The login screen is started before finish(), so it
                                            // takes the place of the current activity.
                                            activity.startActivity(new Intent(activity, LoginActivity.class));
                                            activity.finish();
                                        }

                                        // This break keeps the logout branch from falling through
                                        // into the "500" toast.
                                        break;

                                        case "500":
                                            Toast.makeText(activity, "连接异常，请检查网络...", Toast.LENGTH_SHORT).show();
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception e) {
                                    // Any exception raised while parsing or acting on the reply
                                    // ends up here and shows the network message.
                                    Toast.makeText(activity, "连接异常，请检查网络...", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
        }
    }
}
