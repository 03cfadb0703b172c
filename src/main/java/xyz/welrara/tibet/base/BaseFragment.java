/*
 * Keeps the Context handed to onAttach so subclasses can inflate views and start activities; it is
 * null before the first attach.
 */
package xyz.welrara.tibet.base;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * 所有Fragment的父类：关联时保存context
 */
public class BaseFragment extends Fragment {
    protected Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
