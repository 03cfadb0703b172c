/*
 * Signs a user in through a chain of asynchronous steps that must run in order. First it posts the
 * identity number and password; on success it stores the returned user in private
 * SharedPreferences. It then requests a messaging signature for that user's id and logs into the
 * TIM SDK with it. Finally it sets the SDK profile's nickname and avatar. Every failure along the
 * chain cancels the shared progress dialog and shows a toast; only the last success closes the
 * screen.
 */
package xyz.welrara.tibet.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMFriendshipManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import xyz.welrara.tibet.R;
import xyz.welrara.tibet.application.MyApplication;
import xyz.welrara.tibet.base.BaseActivity;
import xyz.welrara.tibet.listener.RequestListener;
import xyz.welrara.tibet.model.User;
import xyz.welrara.tibet.util.HttpUtil;
import xyz.welrara.tibet.util.ProgressDialogUtil;
import xyz.welrara.tibet.util.ToastUtil;
import xyz.welrara.tibet.util.UserUtil;

public class LoginActivity extends BaseActivity {
    EditText identityEdit;
    EditText passwordEdit;
    TextView textView;
    Button button;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        identityEdit = findViewById(R.id.et1);
        passwordEdit = findViewById(R.id.et2);
        textView = findViewById(R.id.tv);
        button = findViewById(R.id.b);
        textView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ForgetActivity.class);
                startActivity(intent);
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any trimmed identity shorter than 18 characters is rejected. Longer input passes
                // this check unchanged.
                if (identityEdit.getText().toString().trim().length() < 18) {
                    ToastUtil.show(context, "身份证号格式错误");
                    return;
                }
                if (passwordEdit.getText().toString().trim().length() < 6) {
                    ToastUtil.show(context, "密码格式错误");
                    return;
                }
                // One dialog spans the whole chain; each listener below is responsible for
                // cancelling it on its own failure.
                progressDialog = ProgressDialogUtil.createProgressDialog(context, "正在登录中");
                progressDialog.show();
                String identity = identityEdit.getText().toString().trim();
                String password = passwordEdit.getText().toString().trim();
                login(identity, password);
            }
        });
    }

    private void login(String identity, String password) {
        Map<String, String> map = new HashMap<>();
        map.put("identity", identity);
        map.put("password", password);
        HttpUtil.post("http://203.0.113.1:80/xz/user_login", map, loginListener);
    }

    /**
     * First callback in the chain. It parses the user object, saves it, then starts the signature
     * request.
     */
    RequestListener loginListener = new RequestListener() {
        @Override
        public void onFailure(String message) {
            progressDialog.cancel();
            ToastUtil.show(context, message);
        }

        @Override
        public void onSuccess(String message) {
            try {
                JSONObject jsonObject = new JSONObject(message);
                int error = jsonObject.getInt("error");
                if (error == 0) {
                    String json = jsonObject.getJSONObject("user").toString();
                    // Gson maps the nested user object to User by field name. Saveing the user
                    // must happen before getTimSign, because later steps read the id, name and
                    // avatar through UserUtil.
                    User user = new Gson().fromJson(json, User.class);
                    saveUser(user);
                    getTimSign(user.getId());
                } else {
                    progressDialog.cancel();
                    ToastUtil.show(context, "登录失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                progressDialog.cancel();
                ToastUtil.show(context, e.getMessage());
            }
        }
    };

    /**
     * Copies every User field into the app's private preferences under fixed keys; id, formal and
     * fixed are stored as ints.
     */
    private void saveUser(User user) {
        SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
        editor.putInt("id", user.getId());
        editor.putString("password", user.getPassword());
        editor.putString("name", user.getName());
        editor.putString("gender", user.getGender());
        editor.putString("birthday", user.getBirthday());
        editor.putString("nation", user.getNation());
        editor.putString("origin", user.getOrigin());
        editor.putString("culture", user.getCulture());
        editor.putString("avatar", user.getAvatar());
        editor.putString("identity", user.getIdentity());
        editor.putString("branch", user.getBranch());
        editor.putString("post", user.getPost());
        editor.putString("join", user.getJoin());
        editor.putInt("formal", user.getFormal());
        editor.putInt("fixed", user.getFixed());
        editor.putString("work", user.getWork());
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // reads in the following callbacks see the new values.
        editor.apply();
    }

    private void getTimSign(int id) {
        Map<String, String> map = new HashMap<>();
        map.put("id", id + "");
        HttpUtil.post("http://203.0.113.1:80/xz/get_tim_sign", map, timSignListener);
    }

    /**
     * Second callback. A zero error field yields a signature string used for the SDK login.
     */
    RequestListener timSignListener = new RequestListener() {
        @Override
        public void onFailure(String message) {
            progressDialog.cancel();
            ToastUtil.show(context, message);
        }

        @Override
        public void onSuccess(String message) {
            try {
                JSONObject jsonObject = new JSONObject(message);
                int error = jsonObject.getInt("error");
                if (error == 0) {
                    String sign = jsonObject.getString("sign");
                    // The SDK user id is the numeric user id turned into a string and read through
                    // UserUtil, not taken from the parsed User object.
                    MyApplication.getInstance().getTimManager().login(UserUtil.getId(context) + "", sign, timLoginCallBack);
                } else {
                    progressDialog.cancel();
                    ToastUtil.show(context, "获取通信签名失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                progressDialog.cancel();
                ToastUtil.show(context, e.getMessage());
            }
        }
    };

    /**
     * Third step. After the SDK login succeeds, the nickname and face URL are pushed to the SDK
     * profile.
     */
    TIMCallBack timLoginCallBack = new TIMCallBack() {
        @Override
        public void onError(int code, String desc) {
            progressDialog.cancel();
            ToastUtil.show(context, desc);
        }

        @Override
        public void onSuccess() {
            TIMFriendshipManager.ModifyUserProfileParam modifyUserProfileParam = new TIMFriendshipManager.ModifyUserProfileParam();
            modifyUserProfileParam.setNickname(UserUtil.getName(context));
            modifyUserProfileParam.setFaceUrl(UserUtil.getAvatar(context));
            TIMFriendshipManager.getInstance().modifyProfile(modifyUserProfileParam, timProfileCallBack);
        }
    };

    /**
     * Final step. Only here does the login count as complete.
     */
    TIMCallBack timProfileCallBack = new TIMCallBack() {
        @Override
        public void onError(int code, String desc) {
            progressDialog.cancel();
            ToastUtil.show(context, desc);
        }

        @Override
        public void onSuccess() {
            // finish() is called first; the dialog cancel and the toast still run afterwards in
            // this method.
            finish();
            progressDialog.cancel();
            ToastUtil.show(context, "登录成功");
        }
    };
}
