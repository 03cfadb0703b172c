/*
 * Lists pushes one page at a time, with pull-to-refresh and loading more when the list reaches its
 * end. page, total and load are shared by the scroll listener, the refresh listener and
 * requestListener. onScrolled sets load once the last row is visible and fewer rows than total are
 * held. When scrolling stops, onScrollStateChanged advances page and requests it. requestListener
 * replaces the list for page 0 and appends for later pages, and on a network failure it moves page
 * back. Tapping a row opens ContentActivity with that Push.
 */
package xyz.welrara.tibet.activity;

import android.content.Intent;
import android.os.Bundle;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import xyz.welrara.tibet.R;
import xyz.welrara.tibet.base.BaseActivity;
import xyz.welrara.tibet.listener.RequestListener;
import xyz.welrara.tibet.model.Push;
import xyz.welrara.tibet.util.HttpUtil;
import xyz.welrara.tibet.util.ToastUtil;

public class PushActivity extends BaseActivity {

    Toolbar toolbar;
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerView;
    List<Push> pushList = new ArrayList<>();
    /**
     * The page currently requested or shown. It starts at 0, and requestListener reads it to
     * choose between replacing and appending.
     */
    int page;
    /**
     * The server's count of all pushes. It stays 0 until the first response, so loading more is
     * blocked until then.
     */
    long total;
    /**
     * Set by onScrolled and used up by onScrollStateChanged, so a page is requested once per
     * scroll that reaches the end.
     */
    boolean load;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push);

        toolbar = findViewById(R.id.t);
        swipeRefreshLayout = findViewById(R.id.srl);
        recyclerView = findViewById(R.id.rv);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.accent));
        // The spinner shows during the first request and is cleared by requestListener.
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Going back to page 0 makes requestListener replace the list instead of appending
                // to it.
                page = 0;
                findPush(page);
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(viewHolderAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Waiting until scrolling stops means only one request is sent, even though
                // onScrolled fires many times. load is cleared before the request so the end has
                // to be reached again before another page is fetched.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && load) {
                    page++;
                    load = false;
                    findPush(page);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int last = layoutManager.findLastVisibleItemPosition();
                int count = layoutManager.getItemCount();
                // Example: 10 rows held, total 25, and the last visible position is 9, so 9 == 10
                // - 1 and 10 < 25 set load. Once 25 rows are held, this test no longer passes.
                if (last == count - 1 && count < total) {
                    load = true;
                }
            }
        });
        // The field is still 0 here, so the first response fills the list.
        findPush(page);
    }

    /**
     * The parameter only builds the request. requestListener reads the field page instead.
     */
    private void findPush(int page) {
        Map<String, String> map = new HashMap<>();
        map.put("page", "" + page);
        HttpUtil.post("http://203.0.113.1:80/xz/find_push", map, requestListener);
    }

    RequestListener requestListener = new RequestListener() {
        @Override
        public void onSuccess(String jsonString) {

            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                if (jsonObject.getInt("error") == 0) {
                    total = jsonObject.getLong("total");
                    List<Push> list = new Gson().fromJson(jsonObject.getJSONArray("push").toString(), new TypeToken<List<Push>>() {
                    }.getType());
                    if (page == 0) {
                        // For page 0 the list is replaced rather than cleared. The adapter reads
                        // pushList on every call, so it sees the new list.
                        pushList = list;
                    } else {
                        pushList.addAll(list);
                    }
                    viewHolderAdapter.notifyDataSetChanged();
                } else {
                    ToastUtil.show(context, "查找失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.show(context, e.getMessage());
            }
            // Runs after the success, error-code and JSON-error branches, so the spinner always
            // stops.
            swipeRefreshLayout.setRefreshing(false);
        }

        @Override
        public void onFailure(String error) {
            // Moving page back makes the next scroll to the end request the same page again. page
            // never goes below 0.
            if (page > 0) {
                page--;
            }
            swipeRefreshLayout.setRefreshing(false);
            ToastUtil.show(context, error);
        }
    };

    RecyclerView.Adapter<RecyclerView.ViewHolder> viewHolderAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_push, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ViewHolder viewHolder = (ViewHolder) holder;
            // The position is taken when the row is tapped, so a recycled holder opens the push it
            // shows now, not the one it was first bound to.
            viewHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ContentActivity.class);
                    // Passing Push as an intent extra requires it to be Serializable or
                    // Parcelable.
                    intent.putExtra("push", pushList.get(viewHolder.getAdapterPosition()));
                    startActivity(intent);
                }
            });
            viewHolder.textView.setText(pushList.get(position).getTitle());
        }

        @Override
        public int getItemCount() {
            // Reads the current pushList, so the count follows both replacing and appending.
            return pushList.size();
        }

        // Caches the clickable row and its title view, so binding does not look them up again.
        class ViewHolder extends RecyclerView.ViewHolder {

            LinearLayout linearLayout;
            TextView textView;

            ViewHolder(View itemView) {
                super(itemView);
                linearLayout = itemView.findViewById(R.id.ll);
                textView = itemView.findViewById(R.id.tv);
            }
        }
    };
}
