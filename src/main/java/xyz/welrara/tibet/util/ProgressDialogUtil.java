/*
 * Builds spinner or 0 to 100 horizontal progress dialogs that the caller shows, updates and
 * dismisses.
 */
package xyz.welrara.tibet.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 创建进度对话框（调用者负责show和cancel）
 */
public class ProgressDialogUtil {
    // 转圈的进度对话框
    public static ProgressDialog createProgressDialog(Context context, String message) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(message);
        // Not cancelable, so Back cannot close it; the caller must cancel it when the work ends.
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    // 0到100的水平进度条
    public static ProgressDialog createHorizontalProgressDialog(Context context, String message) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(message);
        // Progress is set as a percentage; for example, 42 fills 42 of 100.
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        return progressDialog;
    }
}
