/*
 * Lists the votes of the publisher id passed in the Intent, one page at a time, and opens
 * BallotActivity for a tapped vote. findVote posts the id and page number, and the shared
 * requestListener either replaces the list (page 0) or appends to it before redrawing the adapter.
 * Pull-to-refresh resets to page 0. The scroll listener marks when the end of the list is reached
 * and fetches the next page once scrolling stops. The fields page, total and load carry the paging
 * state between these callbacks.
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
import xyz.welrara.tibet.model.Vote;
import xyz.welrara.tibet.util.HttpUtil;
import xyz.welrara.tibet.util.ToastUtil;

/**
 * 投票列表：党支部（"id"，与会议同一编号）的投票，点击进入BallotActivity
 */
public class VoteActivity extends BaseActivity {

    Toolbar toolbar;
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerView;
    /**
     * id is the publisher sent with every request; page is the zero-based page last requested.
     */
    int id, page;
    /**
     * Item count the server reports for this publisher, used to decide whether more pages exist;
     * it stays 0 until the first success.
     */
    long total;
    /**
     * Set when the last row comes into view while more items remain, and consumed when scrolling
     * settles.
     */
    boolean load;
    List<Vote> voteList = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the meeting list layout, which supplies the t, srl and rv ids.
        setContentView(R.layout.activity_meeting);
        toolbar = findViewById(R.id.t);
        swipeRefreshLayout = findViewById(R.id.srl);
        recyclerView = findViewById(R.id.rv);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.vote_title);
        }
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.accent));
        // The spinner starts at once because the first load is fired at the end of onCreate.
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Going back to the first page makes the next success replace the list instead of
                // appending to it.
                page = 0;
                findVote(id, page);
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
                // Example: with 10 rows loaded, total 25 and last visible position 9, load is set;
                // once all 25 are loaded, itemCount < total fails and no further page is
                // requested.
                if (itemPosition == (itemCount - 1) && itemCount < total) {
                    load = true;
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Fetching only when the list is idle avoids a request on every scroll frame, and
                // clearing load first keeps one stop from triggering twice.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && load) {
                    page++;
                    load = false;
                    findVote(id, page);
                }
            }
        });
        // If the extra is missing, the publisher sent is 0.
        id = getIntent().getIntExtra("id", 0);
        findVote(id, page);
    }

    RecyclerView.Adapter<RecyclerView.ViewHolder> viewHolderAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_vote, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            final ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, BallotActivity.class);
                    // getAdapterPosition is read at click time, so the tap opens the vote now in
                    // that row even if the list changed after binding.
                    intent.putExtra("id", voteList.get(viewHolder.getAdapterPosition()).getId());
                    startActivity(intent);
                }
            });
            viewHolder.nameView.setText(voteList.get(position).getName());
            viewHolder.timeView.setText(voteList.get(position).getDatetime());
            // DateFormat.parse reads from the start of the string and ignores trailing text, so a
            // value with a time part still parses by its date. The cutoff is 00:00 local time on
            // that day, so a vote dated day D shows as ended from the start of D. If parsing
            // fails, the status text is not set here.
            try {
                // Same rule as BallotActivity: open while the vote's day is still ahead
                if (new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(voteList.get(position).getDatetime()).getTime() > System.currentTimeMillis()) {
                    viewHolder.statusView.setText("进行中");
                } else {
                    viewHolder.statusView.setText("已结束");
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return voteList.size();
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
                // Any nonzero error code is shown as a failed lookup and leaves the current list
                // unchanged.
                if (jsonObject.getInt("error") == 0) {
                    total = jsonObject.getLong("total");
                    List<Vote> voteList = new Gson().fromJson(jsonObject.getJSONArray("voteList").toString(), new TypeToken<List<Vote>>() {
                    }.getType());
                    // page is the field's value when the response arrives: page 0 swaps in the new
                    // list and any later page appends to the existing one.
                    if (page == 0) {
                        VoteActivity.this.voteList = voteList;
                    } else {
                        VoteActivity.this.voteList.addAll(voteList);
                    }
                    viewHolderAdapter.notifyDataSetChanged();
                } else {
                    ToastUtil.show(context, "查找失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.show(context, e.getMessage());
            }
            // Runs after a success, an error code or a JSON failure alike, so the spinner stops in
            // every case.
            swipeRefreshLayout.setRefreshing(false);
        }

        @Override
        public void onFailure(String error) {
            // Rolls the page back so that the next end-of-list scroll asks for the same page
            // again; page 0 stays at 0.
            if (page > 0) {
                page--;
            }
            swipeRefreshLayout.setRefreshing(false);
            ToastUtil.show(context, error);
        }
    };

    /**
     * Sends publisher and page as strings; the answer arrives through requestListener, which uses
     * the field page rather than this parameter.
     */
    private void findVote(int id, int page) {
        Map<String, String> parameter = new HashMap<>();
        parameter.put("publisher", id + "");
        parameter.put("page", page + "");
        HttpUtil.post("http://203.0.113.1:80/xz/find_vote", parameter, requestListener);
    }
}
