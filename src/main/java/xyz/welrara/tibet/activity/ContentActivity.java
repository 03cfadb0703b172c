/*
 * Shows one push's title, time and content, read from the Push object in the "push" extra; apart
 * from the toolbar's back arrow it has no other behaviour.
 */
package xyz.welrara.tibet.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import xyz.welrara.tibet.R;
import xyz.welrara.tibet.base.BaseActivity;
import xyz.welrara.tibet.model.Push;

/**
 * 推送详情：显示PushActivity传来的推送的标题、时间和内容
 */
public class ContentActivity extends BaseActivity {
    Toolbar toolbar;
    TextView titleView, timeView, contentView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        toolbar = findViewById(R.id.t);
        titleView = findViewById(R.id.tv1);
        timeView = findViewById(R.id.tv2);
        contentView = findViewById(R.id.tv3);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // PushActivity passes the whole Push with putExtra
        Push push = (Push) getIntent().getExtras().get("push");
        // The cast above needs the extra to hold a Push; its three getters fill the text views in
        // layout order.
        titleView.setText(push.getTitle());
        timeView.setText(push.getDatetime());
        contentView.setText(push.getContent());
    }
}
