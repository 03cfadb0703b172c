/*
 * Shows the fixed activity_forget screen with a toolbar and back arrow; it makes no request and
 * reads no extra.
 */
package xyz.welrara.tibet.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import xyz.welrara.tibet.R;
import xyz.welrara.tibet.base.BaseActivity;

/**
 * 忘记密码：说明密码由所在党支部管理员重置（后台没有找回密码的接口）
 */
public class ForgetActivity extends BaseActivity {
    Toolbar toolbar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget);
        toolbar = findViewById(R.id.t);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the arrow is enabled only when an action bar is
        // present.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
