/*
 * Shows one image full-screen, loaded through a drawee view from the string in the "url" extra;
 * the screen has no toolbar or other controls.
 */
package xyz.welrara.tibet.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.facebook.drawee.view.SimpleDraweeView;

import xyz.welrara.tibet.R;
import xyz.welrara.tibet.base.BaseActivity;

/**
 * 查看图片：全屏显示聊天中的图片，地址来自"url"
 */
public class PhotoActivity extends BaseActivity {
    SimpleDraweeView simpleDraweeView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        simpleDraweeView = findViewById(R.id.sdv);
        simpleDraweeView.setImageURI(getIntent().getStringExtra("url"));
    }
}
