/*
 * Builds an AlertDialog, not yet shown, whose content is inflated from the given layout resource,
 * so callers can show it and then look up its views.
 */
package xyz.welrara.tibet.util;

import android.content.Context;
import android.support.v7.app.AlertDialog;

/**
 * 创建显示指定布局的对话框，show之后可以findViewById
 */
public class AlertDialogUtil {
    public static AlertDialog createAlertDialog(Context context, int layoutRes) {
        return new AlertDialog.Builder(context).setView(layoutRes).create();
    }
}
