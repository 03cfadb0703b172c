/*
 * Shows the push switch and news language as PushUtil and LanguageUtil report them, writes each
 * change straight back through the same utilities, and opens the password and about screens.
 * onCreate binds the views and shows the toolbar up arrow, which BaseActivity turns into finish().
 * It then fills in the stored values and only after that attaches the listeners.
 */
package xyz.welrara.tibet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import xyz.welrara.tibet.R;
import xyz.welrara.tibet.base.BaseActivity;
import xyz.welrara.tibet.util.LanguageUtil;
import xyz.welrara.tibet.util.PushUtil;

/**
 * 设置：推送开关、新闻语言（中文/藏文）、修改密码、关于
 */
public class SettingActivity extends BaseActivity {
    Toolbar toolbar;
    SwitchCompat switchCompat;//推送开关
    RadioGroup radioGroup;//语言
    RadioButton zhButton, boButton;//中文，藏文
    LinearLayout passwordLayout, aboutLayout;//修改密码，关于

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        toolbar = findViewById(R.id.t);
        switchCompat = findViewById(R.id.sc);
        radioGroup = findViewById(R.id.rg);
        zhButton = findViewById(R.id.rb1);
        boButton = findViewById(R.id.rb2);
        passwordLayout = findViewById(R.id.ll1);
        aboutLayout = findViewById(R.id.ll2);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Current values first, then the listeners, so showing them saves nothing
        switchCompat.setChecked(PushUtil.isPush(context));
        // Only the stored value "bo" selects the Tibetan button; any other value falls back to
        // Chinese.
        if (LanguageUtil.getLanguage(context).equals("bo")) {
            boButton.setChecked(true);
        } else {
            zhButton.setChecked(true);
        }
        // Each toggle is saved as soon as it happens, with no separate save step, so leaving the
        // screen keeps the last state set.
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PushUtil.setPush(context, isChecked);
            }
        });
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Both buttons sit in one RadioGroup, so this fires once per user change with the
                // newly checked id: rb2 maps to "bo" and every other id maps to "zh".
                if (checkedId == R.id.rb2) {
                    LanguageUtil.setLanguage(context, "bo");//藏文
                } else {
                    LanguageUtil.setLanguage(context, "zh");//中文
                }
            }
        });
        // Both rows only start another screen, and this one stays underneath on the back stack.
        passwordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PasswordActivity.class);
                startActivity(intent);
            }
        });
        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AboutActivity.class);
                startActivity(intent);
            }
        });
    }
}
