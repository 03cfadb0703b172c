/*
 * Lets the signed-in user change their password. Both fields must hold at least 6 characters after
 * trimming before anything is sent. A valid tap shows a progress dialog and posts the user id, old
 * password and new password. MyRequestListener carries the new password, so on success it can
 * store it in SharedPreferences and close the screen. The dialog is cancelled on every outcome.
 */
package xyz.welrara.tibet.activity;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import xyz.welrara.tibet.R;
import xyz.welrara.tibet.base.BaseActivity;
import xyz.welrara.tibet.listener.RequestListener;
import xyz.welrara.tibet.util.HttpUtil;
import xyz.welrara.tibet.util.ProgressDialogUtil;
import xyz.welrara.tibet.util.ToastUtil;
import xyz.welrara.tibet.util.UserUtil;

public class PasswordActivity extends BaseActivity {

    Toolbar toolbar;
    EditText oldPasswordEdit, newPasswordEdit;
    Button button;
    /**
     * Created fresh on each valid tap; the response listener cancels whichever dialog this field
     * holds.
     */
    ProgressDialog progressDialog;

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        toolbar = findViewById(R.id.t);
        oldPasswordEdit = findViewById(R.id.et1);
        newPasswordEdit = findViewById(R.id.et2);
        button = findViewById(R.id.b);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Lengths are checked after trimming. For example, "  abc12  " trims to 5
                // characters and is rejected. The trimmed values are also the ones sent.
                if (oldPasswordEdit.getText().toString().trim().length() < 6) {
                    ToastUtil.show(context, "旧密码格式错误");
                } else if (newPasswordEdit.getText().toString().trim().length() < 6) {
                    ToastUtil.show(context, "新密码格式错误");
                } else {
                    // Shown before the request so the user sees progress; the listener is
                    // responsible for cancelling it.
                    progressDialog = ProgressDialogUtil.createProgressDialog(context, "正在修改中");
                    progressDialog.show();
                    String oldPassword = oldPasswordEdit.getText().toString().trim();
                    String newPassword = newPasswordEdit.getText().toString().trim();
                    updatePassword(UserUtil.getId(context), oldPassword, newPassword);
                }
            }
        });
    }

    private void updatePassword(int userId, String oldPassword, String newPassword) {
        Map<String, String> map = new HashMap<>();
        map.put("id", userId + "");
        map.put("oldPassword", oldPassword);
        map.put("newPassword", newPassword);
        // A new listener per request binds the new password to this request, because the response
        // body is not read for it.
        HttpUtil.post("http://203.0.113.10:80/xz/modify_password", map, new MyRequestListener(newPassword));
    }

    /**
     * Keeps the submitted new password so that a successful response can store it locally.
     */
    class MyRequestListener implements RequestListener {
        String password;

        private MyRequestListener(String password) {
            this.password = password;
        }

        @Override public void onFailure(String error) {
            progressDialog.cancel();
            ToastUtil.show(context, error);
        }

        @Override public void onSuccess(String response) {
            try {
                JSONObject object = new JSONObject(response);
                if (object.getInt("error") == 0) {
                    // Stores the password under the "password" key in the preferences file named
                    // after the package; apply() writes asynchronously. A nonzero "error" leaves
                    // the stored value unchanged.
                    SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("password", password);
                    editor.apply();
                    // The screen closes only on success; on failure it stays open so the user can
                    // retry.
                    finish();
                    ToastUtil.show(context, "修改成功");
                } else {
                    ToastUtil.show(context, "修改失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.show(context, e.getMessage());
            }
            // Runs after the try/catch, so the dialog is cancelled on success, on a nonzero error
            // and on a JSON parse failure alike; onFailure cancels it separately.
            progressDialog.cancel();
        }
    }
}
