/*
 * Login screen. If the "config" preferences already hold isLogin, it jumps straight to
 * MainActivity; otherwise it posts the entered account and password to the auth endpoint. On state
 * "000" it stores the returned token, the phone number and two comma-separated values from
 * data.des, sets isLogin and moves to MainActivity, so later launches take the skip path. Other
 * states show the server message, a network toast, or nothing. All response parsing sits in one
 * try block, so a malformed reply ends in the network toast.
 */
package cn.calnovo.zds;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.calnovo.zds.util.DataUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

public class LoginActivity extends AppCompatActivity {
    private Context mContext;
    private EditText mEtTel;
    private EditText mEtPwd;
    private Button mBtnCommit;
    /**
     * Editor on the same "config" file that onCreate checks; it is created only when the user is
     * not yet logged in.
     */
    private SharedPreferences.Editor mEditor;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An existing login skips the layout entirely, and finish() keeps this screen out of the
        // back stack.
        if (AppContext.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("isLogin", false)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            mContext = this;
            mEditor = AppContext.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE).edit();
            setContentView(R.layout.activity_login);
            mEtTel = (EditText) findViewById(R.id.et_tel);
            mEtPwd = (EditText) findViewById(R.id.et_pwd);
            mBtnCommit = (Button) findViewById(R.id.btn_commit);
            mBtnCommit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //检查手机号
                    final String tel = mEtTel.getText().toString().trim();
                    String pwd = mEtPwd.getText().toString().trim();
                    // The account is checked before the password, so only the first missing field
                    // is reported.
                    if (TextUtils.isEmpty(tel)) {
                        Toast.makeText(mContext, "请输入账号", Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.isEmpty(pwd)) {
                        Toast.makeText(mContext, "请输入密码", Toast.LENGTH_SHORT).show();
                    } else {
                        // The trimmed password is sent as the "auth" parameter, next to the module
                        // name and phone number.
                        OkHttpUtils.post().url("https://api.app.example/third/post").addHeader("cookie", "agent=third")
                                .addParams("module", "ThirdService.auth").addParams("tel", tel).addParams("auth", pwd).build().execute(new StringCallback() {
                            @Override
                            public void onError(Call call, Exception e, int id) {
                                // Transport failures get the same toast as a server state of
                                // "500".
                                Toast.makeText(mContext, "连接异常，请检查网络...", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onResponse(String response, int id) {
                                // An empty body is ignored with no feedback.
                                if (!TextUtils.isEmpty(response)) {
                                    try {
                                        // The whole JSON reply becomes a map; "state", "data" and
                                        // "msg" are read from it below.
                                        Map<String, Object> resp = JSON.parseObject(response, new TypeReference<HashMap<String, Object>>() {
                                        });
                                        switch (DataUtil.getString(resp.get("state"))) {
                                            case "000":
                                                Map<String, Object> map = (Map<String, Object>) resp.get("data");
                                                String des = DataUtil.getString(map.get("des"));
                                                // des holds two comma-separated values, e.g. "a,30"
                                                // gives account "a" and locktime "30". Without a
                                                // comma, ss[1] throws and the catch below shows the
                                                // network toast before apply runs.
                                                String[] ss = des.split(",");
                                                mEditor.putString("token", DataUtil.getString(map.get("token")));
                                                mEditor.putBoolean("isLogin", true);
                                                mEditor.putString("tel", tel);
                                                mEditor.putString("account", ss[0]);
                                                mEditor.putString("locktime", ss[1]);
                                                // apply() writes in the background, so navigation
                                                // does not wait for the disk.
                                                mEditor.apply();
                                                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                                finish();
                                                // After a success, control falls through to the
                                                // message toast, so any server msg is still shown.
                                                break;
                                            case "001":
                                                // State "001" only shows the server's msg.
                                                break;
                                            case "500":
                                                Toast.makeText(mContext, "连接异常，请检查网络...", Toast.LENGTH_SHORT).show();
                                                return;
                                            default:
                                                // Unknown states end silently with no toast.
                                                return;
                                        }
                                        String msg = DataUtil.getString(resp.get("msg"));
                                        if (!TextUtils.isEmpty(msg))
                                            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        // Any parse, cast or missing-field error ends here, for
                                        // example when "data" is not an object.
                                        Toast.makeText(mContext, "连接异常，请检查网络...", Toast.LENGTH_SHORT).show();
                                    }

                                }
                            }
                        });
                    }
                }
            });
        }
    }
}
