/*
 * Shows one branch's page: the action bar title comes from the "name" extra, and a ViewPager holds
 * ten tabs. The first tab is an IntroduceFragment, and the other nine are NewsFragments that get
 * classify values 0 to 8, type -1, and the branch id as publisher. The TabBean list is filled
 * before the adapter is attached, and the adapter reads fragments and titles from that list by
 * position.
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
import xyz.welrara.tibet.fragment.IntroduceFragment;
import xyz.welrara.tibet.fragment.NewsFragment;

/**
 * 支部结构
 */
public class BranchActivity extends BaseActivity {
    Toolbar toolbar;
    public int id;
    public String name;
    List<TabBean> tabBeanList = new ArrayList<>();
    TabLayout tabLayout;
    ViewPager viewPager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_branch);
        toolbar = findViewById(R.id.t);
        tabLayout = findViewById(R.id.tl);
        viewPager = findViewById(R.id.vp);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // If the extra is missing, id defaults to 0, and that value is passed to every news tab as
        // publisher.
        id = getIntent().getIntExtra("id", 0);
        name = getIntent().getStringExtra("name");
        if (actionBar != null) {
            actionBar.setTitle(name);
        }
        // The order of these adds sets the tab order. After the intro tab, each tab's classify
        // value is one more than the tab before.
        tabBeanList.add(new TabBean(getResources().getString(R.string.branch_introduce), new IntroduceFragment()));
        tabBeanList.add(new TabBean(getResources().getString(R.string.branch_information), createNewsFragment(0, -1, id)));
        tabBeanList.add(new TabBean(getResources().getString(R.string.branch_notice), createNewsFragment(1, -1, id)));
        tabBeanList.add(new TabBean(getResources().getString(R.string.branch_manage), createNewsFragment(2, -1, id)));
        tabBeanList.add(new TabBean(getResources().getString(R.string.branch_study), createNewsFragment(3, -1, id)));
        tabBeanList.add(new TabBean(getResources().getString(R.string.branch_organization), createNewsFragment(4, -1, id)));
        tabBeanList.add(new TabBean(getResources().getString(R.string.branch_economy), createNewsFragment(5, -1, id)));
        tabBeanList.add(new TabBean(getResources().getString(R.string.branch_brand), createNewsFragment(6, -1, id)));
        tabBeanList.add(new TabBean(getResources().getString(R.string.branch_civilization), createNewsFragment(7, -1, id)));
        tabBeanList.add(new TabBean(getResources().getString(R.string.branch_pioneer), createNewsFragment(8, -1, id)));

        // The tab strip is linked to the pager first. The notifyDataSetChanged call after the
        // adapter is set makes views watching the adapter refresh from it.
        tabLayout.setupWithViewPager(viewPager);
        MyFragmentPagerAdapter myFragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(myFragmentPagerAdapter);
        // A limit of size minus 1 (9 here) keeps all ten pages alive once they are created, so
        // switching tabs does not rebuild their fragments.
        viewPager.setOffscreenPageLimit(tabBeanList.size() - 1);
        myFragmentPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Packs the three values into the fragment's arguments Bundle, so the fragment can read them
     * when it is created and when it is recreated.
     */
    private Fragment createNewsFragment(int classify, int type, int publisher) {
        NewsFragment fragment = new NewsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("classify", classify);
        bundle.putInt("type", type);
        bundle.putInt("publisher", publisher);
        fragment.setArguments(bundle);
        return fragment;
    }

    private class MyFragmentPagerAdapter extends FragmentPagerAdapter {

        private MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when the fragment manager has no fragment
            // for that position yet, and here it returns the instance built in onCreate.
            return tabBeanList.get(position).getFragment();
        }

        @Override
        public int getCount() {
            return tabBeanList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabBeanList.get(position).getTitle();
        }
    }

}
