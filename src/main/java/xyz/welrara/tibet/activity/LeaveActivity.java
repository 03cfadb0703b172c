/*
 * Collects a leave request (start date, day count and reason) and posts it to the server. Two
 * clickable rows each open a dialog: a date picker limited to the next seven days, and a number
 * picker from 1 to 30. Each dialog writes the chosen value back into its text view. The submit
 * button reads those text views, validates them, shows a progress dialog and calls leave().
 * requestListener handles the reply: it closes the screen when the server's error field is 0 and
 * always dismisses the progress dialog.
 */
package xyz.welrara.tibet.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import xyz.welrara.tibet.R;
import xyz.welrara.tibet.base.BaseActivity;
import xyz.welrara.tibet.listener.RequestListener;
import xyz.welrara.tibet.util.AlertDialogUtil;
import xyz.welrara.tibet.util.HttpUtil;
import xyz.welrara.tibet.util.ProgressDialogUtil;
import xyz.welrara.tibet.util.ToastUtil;
import xyz.welrara.tibet.util.UserUtil;

public class LeaveActivity extends BaseActivity {
    Toolbar toolbar;
    LinearLayout dateLayout;
    LinearLayout dayLayout;
    TextView dateView;
    TextView dayView;
    EditText editText;
    Button button;
    /**
     * Created anew on every valid submit; only requestListener cancels it, on both the failure and
     * the success paths.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave);
        toolbar = findViewById(R.id.t);
        dateLayout = findViewById(R.id.ll1);
        dayLayout = findViewById(R.id.ll2);
        dateView = findViewById(R.id.tv1);
        dayView = findViewById(R.id.tv2);
        editText = findViewById(R.id.et);
        button = findViewById(R.id.b);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog must be shown before findViewById, because its content views are only
                // looked up from the shown dialog.
                final AlertDialog alertDialog = AlertDialogUtil.createAlertDialog(context, R.layout.dialog_leave_date);
                alertDialog.show();
                final DatePicker datePicker = alertDialog.findViewById(R.id.dp);
                Button cancelButton = alertDialog.findViewById(R.id.b1);
                Button confirmButton = alertDialog.findViewById(R.id.b2);
                // Bounds run from now to now + 604,800,000 ms. That is 7 × 24 × 60 × 60 × 1000, or
                // seven days, which still fits in an int.
                datePicker.setMinDate(System.currentTimeMillis());
                datePicker.setMaxDate(System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.cancel();
                    }
                });
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int year = datePicker.getYear();
                        int month = datePicker.getMonth();
                        int dayOfMonth = datePicker.getDayOfMonth();
                        // DatePicker gives a zero-based month, which matches this Date
                        // constructor. The year is passed as an offset from 1900, so a picked year
                        // Y becomes Y − 1900.
                        Date date = new Date(year - 1900, month, dayOfMonth);
                        // The formatted text is both the label shown and the exact string later
                        // sent as the date parameter.
                        String dateString = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault()).format(date);
                        dateView.setText(dateString);
                        alertDialog.cancel();
                    }
                });
            }
        });
        dayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog alertDialog = AlertDialogUtil.createAlertDialog(context, R.layout.dialog_leave_day);
                alertDialog.show();
                final NumberPicker numberPicker = alertDialog.findViewById(R.id.np);
                Button cancelButton = alertDialog.findViewById(R.id.b1);
                Button confirmButton = alertDialog.findViewById(R.id.b2);
                // Days are limited to 1–30, so dayView only ever holds a positive integer once a
                // value has been picked.
                numberPicker.setMinValue(1);
                numberPicker.setMaxValue(30);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.cancel();
                    }
                });
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int value = numberPicker.getValue();
                        // The value is stored as plain digits so it can be parsed back with
                        // Integer.parseInt when the request is submitted.
                        dayView.setText(value + "");
                        alertDialog.cancel();
                    }
                });
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text 请选择 is treated as "nothing picked yet". The date and day checks depend
                // on the views still holding exactly that text until a dialog confirms a value.
                if (dateView.getText().toString().trim().equals("请选择")) {
                    ToastUtil.show(context, "请选择日期");
                    return;
                }
                if (dayView.getText().toString().trim().equals("请选择")) {
                    ToastUtil.show(context, "请选择天数");
                    return;
                }
                // Only whitespace counts as an empty reason, because the text is trimmed before
                // the comparison.
                if (editText.getText().toString().trim().equals("")) {
                    ToastUtil.show(context, "请填写请假理由");
                    return;
                }
                progressDialog = ProgressDialogUtil.createProgressDialog(context, "正在提交中");
                progressDialog.show();
                String date = dateView.getText().toString().trim();
                // parseInt cannot fail here: the placeholder was already rejected, and only the
                // number picker sets this text.
                int day = Integer.parseInt(dayView.getText().toString().trim());
                String reason = editText.getText().toString().trim();
                leave(UserUtil.getId(context), date, day, reason);
            }
        });
    }

    /**
     * All values are sent as strings in the form map, with the id and day converted to text. The
     * reply arrives asynchronously in requestListener.
     */
    private void leave(int id, String date, int day, String reason) {
        Map<String, String> map = new HashMap<>();
        map.put("id", id + "");
        map.put("date", date);
        map.put("day", day + "");
        map.put("reason", reason);
        HttpUtil.post("http://203.0.113.1:80/xz/app_leave", map, requestListener);
    }

    RequestListener requestListener = new RequestListener() {
        @Override
        public void onFailure(String message) {
            progressDialog.cancel();
            ToastUtil.show(context, message);
        }

        @Override
        public void onSuccess(String message) {
            try {
                JSONObject jsonObject = new JSONObject(message);
                // If the error field is missing or not an int, getInt throws JSONException. The
                // catch block then shows that message instead.
                int error = jsonObject.getInt("error");
                if (error == 0) {
                    // finish() does not stop this method, so the toast and the progress dialog
                    // cancel below still run.
                    finish();
                    ToastUtil.show(context, "提交成功");
                } else {
                    ToastUtil.show(context, "提交失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.show(context, e.getMessage());
            }
            // Reached after success, after a non-zero error and after a parse exception, so the
            // dialog is dismissed in every onSuccess case.
            progressDialog.cancel();
        }
    };
}
