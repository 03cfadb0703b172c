/*
 * A plain AppCompatTextView subtype with the code and XML constructors, so it can be built in code
 * or inflated from a layout.
 */
package xyz.welrara.tibet.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * 显示自己发出的消息已读/未读状态的文字
 */
public class CustomTextView extends AppCompatTextView {
    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
