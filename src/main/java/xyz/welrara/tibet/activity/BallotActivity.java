/*
 * Shows the results of one vote as a bar chart and lets the user cast a ballot. onCreate wires the
 * listeners, reads the vote id from the "id" extra and posts it to get_vote. voteListener parses
 * the reply into vote, draws the chart and decides whether the vote button is visible. The button
 * opens a single-choice dialog whose confirm button posts the choice to add_number, and
 * addCountListener closes the screen on success. The vote field is null until the first successful
 * reply, so chart taps and button clicks depend on that reply having arrived.
 */
package xyz.welrara.tibet.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import xyz.welrara.tibet.R;
import xyz.welrara.tibet.base.BaseActivity;
import xyz.welrara.tibet.listener.RequestListener;
import xyz.welrara.tibet.model.Option;
import xyz.welrara.tibet.model.User;
import xyz.welrara.tibet.model.Vote;
import xyz.welrara.tibet.util.HttpUtil;
import xyz.welrara.tibet.util.ProgressDialogUtil;
import xyz.welrara.tibet.util.ToastUtil;
import xyz.welrara.tibet.util.UserUtil;

public class BallotActivity extends BaseActivity {
    Toolbar toolbar;
    BarChart barChart;
    Button button;
    ProgressDialog progressDialog;                                            // 进度条
    int id;
    Vote vote;
    /**
     * Holds the position in vote's option list chosen in the dialog; it is reset to 0 each time
     * the dialog opens.
     */
    int choice;                                                               // 选择的项

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ballot);
        toolbar = findViewById(R.id.t);
        barChart = findViewById(R.id.bc);
        button = findViewById(R.id.b);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // drawChart builds each bar with x equal to its option's position, so casting x
                // back gives the list index. Tapping the third bar gives x 2.0, which selects
                // option 2.
                int i = (int) e.getX();
                Intent intent = new Intent(context, OptionActivity.class);
                intent.putExtra("option", vote.getOptionList().get(i).getName());
                // The cast checks at runtime that getUserList returns an ArrayList, and its
                // elements must be Parcelable to go into the extra.
                intent.putParcelableArrayListExtra("userList", (ArrayList<? extends Parcelable>) vote.getOptionList().get(i).getUserList());
                startActivity(intent);
            }

            @Override
            public void onNothingSelected() {

            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] strings = new String[vote.getOptionList().size()];
                for (int i = 0; i < vote.getOptionList().size(); i++) {
                    strings[i] = vote.getOptionList().get(i).getName();
                }
                // 对话框默认选中第一项
                choice = 0;
                // The dialog starts with item 0 checked, matching choice = 0, so confirming
                // without tapping anything votes for the first option.
                AlertDialog alertDialog = new AlertDialog.Builder(context)
                        .setTitle("选择")
                        .setSingleChoiceItems(strings, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                choice = which;
                            }
                        })
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The progress dialog is shown before the request is sent, and
                                // every path of addCountListener cancels it.
                                progressDialog = ProgressDialogUtil.createProgressDialog(context, "正在投票中");
                                progressDialog.show();
                                // Sends the option's server id, not its position in the list,
                                // together with the user id from UserUtil.
                                addCount(UserUtil.getId(context), vote.getOptionList().get(choice).getId());
                            }
                        })
                        .create();
                // The dialog can then only be closed with its cancel or confirm buttons.
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        });
        // If the extra is missing, id defaults to 0 and the request is still sent.
        id = getIntent().getIntExtra("id", 0);
        getVote(id);
    }

    /**
     * Draws one bar per option, with height equal to its count and the option names as x labels.
     */
    private void drawChart(final Vote vote) {
        // 横轴
        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);              // 横轴位置
        xAxis.setDrawGridLines(false);                              // 横轴是否绘制网格
        // Granularity 1 and a label count equal to the number of options keep labels on whole
        // positions, so the formatter's (int) cast maps each label to one option. With 3 options,
        // labels sit at 0, 1 and 2.
        xAxis.setGranularity(1f);                                   // 横轴网格线最小间隔
        xAxis.setLabelCount(vote.getOptionList().size());            // 标签的个数
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return vote.getOptionList().get((int) value).getName();
            }
        });

        // 左纵轴
        YAxis yAxisLeft = barChart.getAxisLeft();
        yAxisLeft.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);      // 左纵轴文字位置
        yAxisLeft.setSpaceTop(15f);                               // 顶部留白占总范围的百分比
        // The axis starts at zero, so bars are measured from zero, and 15 percent headroom is left
        // above the tallest bar.
        yAxisLeft.setAxisMinimum(0f);                           // 最小Y值

        // 右纵轴
        YAxis yAxisRight = barChart.getAxisRight();
        yAxisRight.setDrawGridLines(false);                             // 右纵轴是否绘制网格（装饰用，不绘制）
        yAxisRight.setSpaceTop(15f);                           // 顶部留白占总范围的百分比
        yAxisRight.setAxisMinimum(0f);                         // 最小Y值

        // 数据
        List<BarEntry> barEntryList = new ArrayList<>();
        for (int i = 0; i < vote.getOptionList().size(); i++) {
            barEntryList.add(new BarEntry(i, vote.getOptionList().get(i).getCount()));
        }
        // The data set label, shown in the legend, is the vote's name.
        BarDataSet barDataSet = new BarDataSet(barEntryList, vote.getName());

        List<IBarDataSet> barDataSetList = new ArrayList<>();
        barDataSetList.add(barDataSet);

        BarData barData = new BarData(barDataSetList);

        // 描述
        barChart.getDescription().setEnabled(false);

        // 禁止缩放
        barChart.setScaleEnabled(false);

        // 传入数据并绘制
        barChart.setData(barData);

        // 设置动画
        barChart.animateXY(1000, 1000);
    }

    private void getVote(int id) {
        Map<String, String> map = new HashMap<>();
        map.put("id", id+"");
        // Sends the id as a form field; the reply goes to voteListener.
        HttpUtil.post("http://203.0.113.1:80/xz/get_vote", map, voteListener);
    }

    private void addCount(int userId, int optionId) {
        Map<String, String> map = new HashMap<>();
        map.put("userId", userId+"");
        map.put("optionId", optionId+"");
        HttpUtil.post("http://203.0.113.1:80/xz/add_number", map, addCountListener);
    }

    RequestListener voteListener = new RequestListener() {
        @Override
        public void onFailure(String response) {
            ToastUtil.show(context, response);
        }

        @Override
        public void onSuccess(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // An "error" value of 0 means success; any other value only shows a failure toast.
                if (jsonObject.getInt("error") == 0) {
                    vote = new Gson().fromJson(jsonObject.getJSONObject("vote").toString(), Vote.class);
                    drawChart(vote);
                    // Voting stays open while the deadline is after now. The date is parsed as
                    // yyyy-MM-dd with no time, so it means the start of that day in the default
                    // time zone, and the vote closes at that moment.
                    if (new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(vote.getDatetime()).getTime() > System.currentTimeMillis()) {
                        List<Option> optionList = vote.getOptionList();
                        for (int i = 0; i < optionList.size(); i++) {
                            List<User> userList = optionList.get(i).getUserList();
                            for (int j = 0; j < userList.size(); j++) {
                                if (userList.get(j).getId() == UserUtil.getId(context)) {
                                    button.setVisibility(View.INVISIBLE);
                                    return;
                                }
                            }
                        }
                        // Reached only when no option lists the user and the deadline has not
                        // passed.
                        button.setVisibility(View.VISIBLE);
                    } else {
                        // Past the deadline the button is hidden, whether or not the user has
                        // voted.
                        button.setVisibility(View.INVISIBLE);
                    }
                } else {
                    ToastUtil.show(context, "获取失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.show(context, e.getMessage());
            } catch (ParseException e) {
                e.printStackTrace();
                ToastUtil.show(context, e.getMessage());
            }
        }
    };

    RequestListener addCountListener = new RequestListener() {
        @Override
        public void onFailure(String response) {
            progressDialog.cancel();
            ToastUtil.show(context, response);
        }

        @Override
        public void onSuccess(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getInt("error") == 0) {
                    // The screen closes only on success; on failure it stays open so the user can
                    // try again.
                    finish();
                    ToastUtil.show(context, "投票成功");
                } else {
                    ToastUtil.show(context, "投票失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.show(context, e.getMessage());
            }
            // Cancelled after both outcomes and after a JSON error; onFailure cancels the dialog
            // on its own path.
            progressDialog.cancel();
        }
    };
}
