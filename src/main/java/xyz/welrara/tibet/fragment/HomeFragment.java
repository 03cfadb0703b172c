/*
 * Shows a grid of nine news categories and opens ClassifyActivity with the tapped cell's index as
 * the classify extra. The titles are resolved from string resources once in onCreateView. The
 * order in classifyList therefore decides both the grid order and the index each cell sends.
 */
package xyz.welrara.tibet.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import xyz.welrara.tibet.R;
import xyz.welrara.tibet.activity.ClassifyActivity;
import xyz.welrara.tibet.base.BaseFragment;

/**
 * 首页Fragment：九个新闻分类，点击进入ClassifyActivity
 */
public class HomeFragment extends BaseFragment {
    GridView gridView;//分类网格
    //顺序与ClassifyActivity的classify 0~8一致
    int[] classifyList = {R.string.classify_information, R.string.classify_notice, R.string.classify_manage,
            R.string.classify_study, R.string.classify_organization, R.string.classify_economy,
            R.string.classify_brand, R.string.classify_civilization, R.string.classify_pioneer};

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        gridView = view.findViewById(R.id.gv);
        // Resolves each resource id to its text in the current locale, keeping classifyList's
        // order.
        String[] strings = new String[classifyList.length];
        for (int i = 0; i < classifyList.length; i++) {
            strings[i] = getResources().getString(classifyList[i]);
        }
        gridView.setAdapter(new ArrayAdapter<>(context, R.layout.item_home, R.id.tv, strings));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, ClassifyActivity.class);
                // The grid position is the index into classifyList: tapping the fourth cell sends
                // 3, which is classify_study.
                intent.putExtra("classify", position);//分类
                startActivity(intent);
            }
        });
        return view;
    }
}
