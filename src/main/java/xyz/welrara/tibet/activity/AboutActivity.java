/*
 * Shows the About screen: a toolbar with an up arrow and a text view showing "V" followed by the
 * installed package's versionName, for example "V1.2".
 */
package xyz.welrara.tibet.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import xyz.welrara.tibet.R;
import xyz.welrara.tibet.base.BaseActivity;

/**
 * 关于
 */
public class AboutActivity extends BaseActivity {
    Toolbar toolbar;
    TextView textView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        toolbar = findViewById(R.id.t);
        textView = findViewById(R.id.tv);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // 显示当前版本号
        try {
            // Looks up this app's own package with no extra flags. If the lookup fails, the trace
            // is printed and the text view keeps its layout text.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            textView.setText("V" + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
