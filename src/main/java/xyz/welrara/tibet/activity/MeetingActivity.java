/*
 * Shows a paged, pull-to-refresh list of meetings for the publisher id passed in the "id" extra,
 * and opens SignActivity for a tapped meeting. findMeeting posts the publisher id and page;
 * requestListener replaces the list for page 0 and appends for later pages, and it records the
 * server's total count. The scroll listener uses that total to set a load flag when the last row
 * is visible. When scrolling stops, the page is advanced and fetched. A failed fetch rolls the
 * page back so the same page is requested next time. Each row's status is worked out by comparing
 * the meeting's start and end times with the current time.
 */
package xyz.welrara.tibet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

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
import xyz.welrara.tibet.model.Meeting;
import xyz.welrara.tibet.util.HttpUtil;
import xyz.welrara.tibet.util.ToastUtil;

public class MeetingActivity extends BaseActivity {

    Toolbar toolbar;
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerView;
    /**
     * id is the publisher id from the intent, and page is the zero-based page last requested.
     */
    int id, page;
    /**
     * total is the server's item count from the latest response; paging stops once this many rows
     * are loaded.
     */
    long total;
    /**
     * load is set while scrolling and acted on when scrolling settles.
     */
    boolean load;
    List<Meeting> meetingList = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting);
        toolbar = findViewById(R.id.t);
        swipeRefreshLayout = findViewById(R.id.srl);
        recyclerView = findViewById(R.id.rv);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.accent));
        // The spinner is shown up front because onCreate issues the first request itself; both
        // listener paths clear it.
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting page to 0 makes the response replace the whole list instead of
                // appending to it.
                page = 0;
                findMeeting(id, page);
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(viewHolderAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int itemPosition = linearLayoutManager.findLastVisibleItemPosition();
                int itemCount = linearLayoutManager.getItemCount();
                // Mark the next page for loading once the last item is visible and more remain
                if (itemPosition == (itemCount - 1) && itemCount < total) {
                    load = true;
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Waiting for the idle state means one request per scroll gesture. load is cleared
                // before the request so later idle events do not request the same page again.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && load) {
                    page++;
                    load = false;
                    findMeeting(id, page);
                }
            }
        });
        Intent intent = getIntent();
        // A missing extra gives 0, which is still sent as the publisher.
        id = intent.getIntExtra("id", 0);
        findMeeting(id, page);
    }

    RecyclerView.Adapter<RecyclerView.ViewHolder> viewHolderAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_meeting, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            final ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, SignActivity.class);
                    // The position is read when the row is clicked, not captured at bind time,
                    // because a recycled or shifted holder can show a different row than it did
                    // when bound.
                    intent.putExtra("id", meetingList.get(viewHolder.getAdapterPosition()).getId());
                    startActivity(intent);
                }
            });
            viewHolder.nameView.setText(meetingList.get(position).getName());
            // Assumes the "yyyy-MM-dd HH:mm:ss" layout: 16 characters keep the text up to the
            // minutes, and 19 (below) keep the seconds, dropping anything that follows.
            viewHolder.timeView.setText(meetingList.get(position).getStartTime().substring(0, 16));
            try {
                // Parsing uses the device's default time zone, and the result is compared with
                // System.currentTimeMillis().
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                long startTime = simpleDateFormat.parse(meetingList.get(position).getStartTime().substring(0, 19)).getTime();
                long endTime = simpleDateFormat.parse(meetingList.get(position).getEndTime().substring(0, 19)).getTime();
                // A start time after now gives the not-started label. An end time before now gives
                // the ended label. Anything else, including an exact match on either boundary,
                // counts as in progress. If parsing fails, the status text is left untouched.
                if (startTime > System.currentTimeMillis()) {
                    viewHolder.statusView.setText("未开始");
                } else if (endTime < System.currentTimeMillis()) {
                    viewHolder.statusView.setText("已结束");
                } else {
                    viewHolder.statusView.setText("正在进行");
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return meetingList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout linearLayout;
            TextView nameView, timeView, statusView;

            ViewHolder(View view) {
                super(view);
                linearLayout = view.findViewById(R.id.ll);
                nameView = view.findViewById(R.id.tv1);
                timeView = view.findViewById(R.id.tv2);
                statusView = view.findViewById(R.id.tv3);
            }
        }
    };

    RequestListener requestListener = new RequestListener() {
        @Override
        public void onSuccess(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getInt("error") == 0) {
                    // total is refreshed on every successful response, so the scroll check always
                    // uses the latest count.
                    total = jsonObject.getLong("total");
                    List<Meeting> meetingList = new Gson().fromJson(jsonObject.getJSONArray("meetingList").toString(), new TypeToken<List<Meeting>>() {
                    }.getType());
                    // The page field, not the request argument, decides replace versus append. The
                    // local list shadows the field, hence the MeetingActivity.this qualifier.
                    if (page == 0) {
                        MeetingActivity.this.meetingList = meetingList;
                    } else {
                        MeetingActivity.this.meetingList.addAll(meetingList);
                    }
                    viewHolderAdapter.notifyDataSetChanged();
                } else {
                    ToastUtil.show(context, "查找失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.show(context, e.getMessage());
            }
            // Runs after both the success and error-code branches, so the spinner stops even when
            // the server reports an error.
            swipeRefreshLayout.setRefreshing(false);
        }

        @Override
        public void onFailure(String error) {
            // Stepping page back means the next scroll asks for the same page again; page 0 is
            // never made negative.
            if (page > 0) {
                page--;
            }
            swipeRefreshLayout.setRefreshing(false);
            ToastUtil.show(context, error);
        }
    };

    /**
     * The parameters shadow the fields; both values are sent as decimal strings.
     */
    private void findMeeting(int id, int page) {
        Map<String, String> parameter = new HashMap<>();
        parameter.put("publisher", id + "");
        parameter.put("page", page + "");
        HttpUtil.post("http://203.0.113.1:80/xz/get_meeting", parameter, requestListener);
    }
}
