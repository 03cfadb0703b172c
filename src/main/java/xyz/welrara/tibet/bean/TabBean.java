/*
 * Holds a tab's title together with the Fragment it shows, both fixed at construction, so both
 * come from one object.
 */
package xyz.welrara.tibet.bean;

import android.support.v4.app.Fragment;

/**
 * 标签页：标题和对应的Fragment
 */
public class TabBean {
    private String title;
    private Fragment fragment;

    public TabBean(String title, Fragment fragment) {
        this.title = title;
        this.fragment = fragment;
    }

    public String getTitle() {
        return title;
    }

    public Fragment getFragment() {
        return fragment;
    }
}
