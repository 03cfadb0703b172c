/*
 * Shows the signed-in user's fee status for the current month and lets them pay it. onCreate binds
 * the views, makes each payment row check its radio button, stores the current year and month in
 * date, and requests that month's status. statusListener fills in the summary and then either
 * locks the form if the month is paid or enables it. The pay button checks the amount, shows a
 * progress dialog and posts the amount with the same user id and date through payFee. payListener
 * closes the screen on success and cancels the dialog on every outcome.
 */
package xyz.welrara.tibet.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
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

public class PayActivity extends BaseActivity {

    Toolbar toolbar;
    TextView dateView, branchView, nameView, statusView;
    EditText editText;
    LinearLayout wechatLayout, alipayLayout;
    RadioGroup radioGroup;
    RadioButton wechatButton, alipayButton;
    Button button;
    /**
     * Set once in onCreate and sent as years by both requests, so the status check and the payment
     * refer to the same month.
     */
    String date;
    /**
     * Holds the last amount that passed parsing. The local of the same name in statusListener
     * hides it there.
     */
    float money;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        toolbar = findViewById(R.id.t);
        dateView = findViewById(R.id.tv1);
        branchView = findViewById(R.id.tv2);
        nameView = findViewById(R.id.tv3);
        statusView = findViewById(R.id.tv4);
        editText = findViewById(R.id.et);
        wechatLayout = findViewById(R.id.ll1);
        alipayLayout = findViewById(R.id.ll2);
        radioGroup = findViewById(R.id.rg);
        wechatButton = findViewById(R.id.rb1);
        alipayButton = findViewById(R.id.rb2);
        button = findViewById(R.id.b);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Tapping anywhere on the row checks its radio button, so the row and its button give the
        // same choice.
        wechatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wechatButton.setChecked(true);
            }
        });

        alipayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alipayButton.setChecked(true);
            }
        });

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            }
        });

        // Selected before the user can act, so one method is always checked when the screen opens.
        wechatButton.setChecked(true);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming first means input made only of spaces also counts as empty.
                if (editText.getText().toString().trim().equals("")) {
                    ToastUtil.show(context, "交费金额不能为空");
                    return;
                }
                try {
                    // Float.parseFloat throws NumberFormatException on text that is not a number,
                    // which returns early with an error toast. For example "12.5" parses to 12.5f.
                    money = Float.parseFloat(editText.getText().toString().trim());
                } catch (NumberFormatException e) {
                    ToastUtil.show(context, "交费金额格式错误");
                    return;
                }
                // Only a value equal to zero is stopped here. Input such as "0.00" also parses to
                // 0 and is caught.
                if (money == 0) {
                    ToastUtil.show(context, "交费金额不能为0");
                    return;
                }
                // The dialog is created for each submit. Either payListener callback cancels it.
                progressDialog = ProgressDialogUtil.createProgressDialog(context, "正在交费中");
                progressDialog.show();
                payFee(UserUtil.getId(context), date, money);
            }
        });

        // The pattern gives a four-digit year, then 年, a two-digit month, then 月. Because the
        // request on the next line sends this value and statusListener displays it, it has to be
        // set first.
        date = new SimpleDateFormat("yyyy年MM月", Locale.getDefault()).format(System.currentTimeMillis());
        getStatus(UserUtil.getId(context), date);
    }

    private void getStatus(int id, String years) {
        Map<String, String> map = new HashMap<>();
        map.put("userId", "" + id);
        map.put("years", years);
        // The response arrives later in statusListener; until then the summary views are not
        // filled.
        HttpUtil.post("http://203.0.113.1:80/xz/get_status", map, statusListener);
    }

    RequestListener statusListener = new RequestListener() {
        @Override
        public void onSuccess(String jsonString) {

            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                // An error value of 0 means success. Any other value only shows a failure toast
                // and leaves the form as it is.
                if (jsonObject.getInt("error") == 0) {
                    if (jsonObject.getBoolean("pay")) {
                        float money = (float) jsonObject.getDouble("money");
                        dateView.setText(date);
                        branchView.setText(UserUtil.getBranch(context));
                        nameView.setText(UserUtil.getName(context));
                        statusView.setText("已交");
                        // String concatenation of a float always shows a decimal part, so 50 is
                        // displayed as "50.0".
                        editText.setText("" + money);
                        editText.setEnabled(false);
                        // INVISIBLE hides the button but keeps its space, so the layout does not
                        // shift.
                        button.setVisibility(View.INVISIBLE);
                    } else {
                        dateView.setText(date);
                        branchView.setText(UserUtil.getBranch(context));
                        nameView.setText(UserUtil.getName(context));
                        statusView.setText("未交");
                        editText.setEnabled(true);
                        button.setVisibility(View.VISIBLE);
                    }
                } else {
                    ToastUtil.show(context, "获取失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.show(context, e.getMessage());
            }
        }

        @Override
        public void onFailure(String error) {
            ToastUtil.show(context, error);
        }
    };

    private void payFee(int id, String years, float money) {
        Map<String, String> map = new HashMap<>();
        map.put("userId", "" + id);
        map.put("years", years);
        // The float is sent as its string form, so 12.5f goes out as "12.5".
        map.put("money", "" + money);
        HttpUtil.post("http://203.0.113.1:80/xz/pay_fee", map, payListener);
    }

    RequestListener payListener = new RequestListener() {
        @Override
        public void onSuccess(String jsonString) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                if (jsonObject.getInt("error") == 0) {
                    // After a successful payment the screen closes instead of refreshing its
                    // status.
                    finish();
                    ToastUtil.show(context, "交费成功");
                } else {
                    ToastUtil.show(context, "交费失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.show(context, e.getMessage());
            }
            // Runs after the success branch, the failure branch and the JSON-error branch alike,
            // so the dialog never stays open after a response.
            progressDialog.cancel();
        }

        @Override
        public void onFailure(String error) {
            progressDialog.cancel();
            ToastUtil.show(context, error);
        }
    };
}
