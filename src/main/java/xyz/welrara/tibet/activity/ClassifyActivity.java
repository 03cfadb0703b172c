/*
 * Shows one news category as a set of swipeable tabs, each tab holding its own news list. The
 * integer "classify" extra picks the category: it sets the toolbar title and decides how many tabs
 * are built and which string resources label them. Each tab is a news fragment created up front
 * with its category, its tab index as "type", and a publisher value. The filled tab list is the
 * single source the pager adapter reads for page count, fragments and titles, so it must be
 * complete before the adapter is attached.
 */
package xyz.welrara.tibet.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import xyz.welrara.tibet.R;
import xyz.welrara.tibet.base.BaseActivity;
import xyz.welrara.tibet.bean.TabBean;
import xyz.welrara.tibet.fragment.NewsFragment;

public class ClassifyActivity extends BaseActivity {

    Toolbar toolbar;

    TabLayout tabLayout;

    ViewPager viewPager;

    /**
     * Category index from the launching intent; the switch below handles the values 0 to 8.
     */
    int classify;

    /**
     * Each entry pairs a tab title with its fragment; list position equals page position in the
     * pager.
     */
    List<TabBean> tabBeanList = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_classify);

        toolbar = findViewById(R.id.t);
        tabLayout = findViewById(R.id.tl);
        viewPager = findViewById(R.id.vp);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // A missing extra falls back to 0, so the activity then shows the first category rather
        // than an empty screen.
        classify = getIntent().getIntExtra("classify", 0);
        // Each case sets the title and adds between two and four tabs, passing the tab's position
        // as the type, so classify 1 yields two tabs with types 0 and 1. Any other value leaves
        // the default title and an empty tab list.
        switch (classify) {
            case 0:
                if (actionBar != null) {
                    actionBar.setTitle(getResources().getString(R.string.classify_information));
                }
                // Every tab built in this switch passes 1 as the publisher argument.
                tabBeanList.add(new TabBean(getResources().getString(R.string.classify_information_1), createNewsFragment(classify, 0, 1)));
                tabBeanList.add(new TabBean(getResources().getString(R.string.classify_information_2), createNewsFragment(classify, 1, 1)));
                tabBeanList.add(new TabBean(getResources().getString(R.string.classify_information_3), createNewsFragment(classify, 2, 1)));
                tabBeanList.add(new TabBean(getResources().getString(R.string.classify_information_4), createNewsFragment(classify, 3, 1)));
                break;
            case 1:
                if (actionBar != null) {
                    actionBar.setTitle(getResources().getString(R.string.classify_notice));
                }
                tabBeanList.add(new TabBean(getResources().getString(R.string.classify_notice_1), createNewsFragment(classify, 0, 1)));
                tabBeanList.add(new TabBean(getResources().getString(R.string.classify_notice_2), createNewsFragment(classify, 1, 1)));
                break;
            case 2:
                if (actionBar != null) {
                    actionBar.setTitle(getResources().getString(R.string.classify_manage));
                }
                tabBeanList.add(new TabBean(getResources().getString(R.string.classify_manage_1), createNewsFragment(classify, 0, 1)));
                tabBeanList.add(new TabBean(getResources().getString(R.string.classify_manage_2), createNewsFragment(classify, 1, 1)));
                break;
            case 3:
                if (actionBar != null) {
                    actionBar.setTitle(getResources().getString(R.string.classify_study));
                }
                tabBeanList.add(new TabBean(getResources().getString(R.string.classify_study_1), createNewsFragment(classify, 0, 1)));
                tabBeanList.add(new TabBean(getResources().getString(R.string.classify_study_2), createNewsFragment(classify, 1, 1)));
                tabBeanList.add(new TabBean(getResources().getString(R.string.classify_study_3), createNewsFragment(classify, 2, 1)));
                tabBeanList.add(new TabBean(getResources().getString(R.string.classify_study_4), createNewsFragment(classify, 3, 1)));
                break;
            case 4:
                if (actionBar != null) {
                    actionBar.setTitle(getResources().getString(R.string.classify_organization));
                }
                tabBeanList.add(new TabBean(getResources().getString(R.string.classify_organization_1), createNewsFragment(classify, 0, 1)));
                tabBeanList.add(new TabBean(getResources().getString(R.string.classify_organization_2), createNewsFragment(classify, 1, 1)));
                tabBeanList.add(new TabBean(getResources().getString(R.string.classify_organization_3), createNewsFragment(classify, 2, 1)));
                tabBeanList.add(new TabBean(getResources().getString(R.string.classify_organization_4), createNewsFragment(classify, 3, 1)));
                break;
            case 5:
                if (actionBar != null) {
                    actionBar.setTitle(getResources().getString(R.string.classify_economy));
                }
                tabBeanList.add(new TabBean(getResources().getString(R.string.classify_economy_1), createNewsFragment(classify, 0, 1)));
                tabBeanList.add(new TabBean(getResources().getString(R.string.classify_economy_2), createNewsFragment(classify, 1, 1)));
                tabBeanList.add(new TabBean(getResources().getString(R.string.classify_economy_3), createNewsFragment(classify, 2, 1)));
                break;
            case 6:
                if (actionBar != null) {
                    actionBar.setTitle(getResources().getString(R.string.classify_brand));
                }
                tabBeanList.add(new TabBean(getResources().getString(R.string.classify_brand_1), createNewsFragment(classify, 0, 1)));
                tabBeanList.add(new TabBean(getResources().getString(R.string.classify_brand_2), createNewsFragment(classify, 1, 1)));
                tabBeanList.add(new TabBean(getResources().getString(R.string.classify_brand_3), createNewsFragment(classify, 2, 1)));
                break;
            case 7:
                if (actionBar != null) {
                    actionBar.setTitle(getResources().getString(R.string.classify_civilization));
                }
                tabBeanList.add(new TabBean(getResources().getString(R.string.classify_civilization_1), createNewsFragment(classify, 0, 1)));
                tabBeanList.add(new TabBean(getResources().getString(R.string.classify_civilization_2), createNewsFragment(classify, 1, 1)));
                break;
            case 8:
                if (actionBar != null) {
                    actionBar.setTitle(getResources().getString(R.string.classify_pioneer));
                }
                tabBeanList.add(new TabBean(getResources().getString(R.string.classify_pioneer_1), createNewsFragment(classify, 0, 1)));
                tabBeanList.add(new TabBean(getResources().getString(R.string.classify_pioneer_2), createNewsFragment(classify, 1, 1)));
                break;
            default:
                break;
        }

        // The tab strip is linked before the adapter exists; once the adapter is set below, the
        // tabs are rebuilt from its page titles.
        tabLayout.setupWithViewPager(viewPager);
        // Up to four tabs share the width evenly; a longer list would scroll sideways so labels
        // stay readable.
        if (tabBeanList.size() <= 4) {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        } else {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }

        // Created only after the switch, so getCount already reflects the final number of tabs.
        MyFragmentPagerAdapter myFragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(myFragmentPagerAdapter);
        // Keeps every tab except the visible one alive, so four tabs give a limit of 3 and no list
        // reloads when the user switches tabs. With an empty list the value is -1, which ViewPager
        // replaces with its default of 1.
        viewPager.setOffscreenPageLimit(tabBeanList.size() - 1);
        // Makes the pager and the linked tab strip re-read the count and titles after setup.
        myFragmentPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Packs the three values into the fragment's arguments bundle rather than its constructor, so
     * the fragment can read them again when the system recreates it.
     */
    private Fragment createNewsFragment(int classify, int type, int publisher) {
        NewsFragment newsFragment = new NewsFragment();
        Bundle args = new Bundle();
        args.putInt("classify", classify);
        args.putInt("type", type);
        args.putInt("publisher", publisher);
        newsFragment.setArguments(args);
        return newsFragment;
    }

    /**
     * Inner class so it reads the activity's tab list directly; it holds no data of its own.
     */
    private class MyFragmentPagerAdapter extends FragmentPagerAdapter {

        private MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment for the position is already in the
         * fragment manager, so the prebuilt instance is used only the first time.
         */
        @Override
        public Fragment getItem(int position) {
            return tabBeanList.get(position).getFragment();
        }

        @Override
        public int getCount() {
            return tabBeanList.size();
        }

        /**
         * Supplies the label that the linked tab strip shows for each page.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return tabBeanList.get(position).getTitle();
        }

    }

}
