/*
 * Lists the news items the current user has collected, loaded one page at a time from a server
 * endpoint. A first request for page 0 runs on creation; a pull-to-refresh resets to page 0;
 * scrolling to the end asks for the next page. The fields page, total and load carry state between
 * the scroll listener, the request helper and the response listener. A page 0 response replaces
 * the list, later pages append to it, and a failed request steps the page number back.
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

import com.facebook.drawee.view.SimpleDraweeView;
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
import xyz.welrara.tibet.model.News;
import xyz.welrara.tibet.util.HttpUtil;
import xyz.welrara.tibet.util.ToastUtil;
import xyz.welrara.tibet.util.UserUtil;

public class CollectionActivity extends BaseActivity {

    Toolbar toolbar;

    SwipeRefreshLayout swipeRefreshLayout;

    RecyclerView recyclerView;

    /**
     * Backing data for the adapter; it is replaced on a page 0 response, which works because the
     * adapter reads this field on every call.
     */
    List<News> newsList = new ArrayList<>();

    RecyclerView.Adapter<RecyclerView.ViewHolder> viewHolderAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_collection, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ViewHolder viewHolder = (ViewHolder) holder;

            viewHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, NewsActivity.class);
                    // The position is read when the click happens, not when the row is bound,
                    // because a recycled or moved row may since stand for a different item.
                    intent.putExtra("id", newsList.get(viewHolder.getAdapterPosition()).getId());
                    startActivity(intent);
                }
            });

            viewHolder.simpleDraweeView.setImageURI(newsList.get(position).getPicture());
            viewHolder.titleView.setText(newsList.get(position).getTitle());
            // Keeps the first 19 characters, the length of a yyyy-MM-dd HH:mm:ss value; a shorter
            // string throws StringIndexOutOfBoundsException.
            viewHolder.timeView.setText(newsList.get(position).getDatetime().substring(0, 19));
        }

        @Override
        public int getItemCount() {
            return newsList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            LinearLayout linearLayout;

            SimpleDraweeView simpleDraweeView;

            TextView titleView, timeView;

            ViewHolder(View itemView) {
                super(itemView);

                linearLayout = itemView.findViewById(R.id.ll);
                simpleDraweeView = itemView.findViewById(R.id.sdv);
                titleView = itemView.findViewById(R.id.tv1);
                timeView = itemView.findViewById(R.id.tv2);
            }

        }

    };

    /**
     * Item count reported by the server; scrolling requests no further pages once the list holds
     * this many.
     */
    long total;

    /**
     * Zero-based page number of the most recent request.
     */
    int page;

    /**
     * Set by onScrolled when the last row is visible and more items exist; consumed when scrolling
     * stops.
     */
    boolean load;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);

        toolbar = findViewById(R.id.t);
        swipeRefreshLayout = findViewById(R.id.srl);
        recyclerView = findViewById(R.id.rv);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.accent));
        // The spinner is shown for the first load and cleared in either listener callback.
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh restarts from the first page, so its response replaces the list
                // instead of appending.
                page = 0;
                findCollection(UserUtil.getId(context), page);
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
                // Fetching only once scrolling stops sends one request per fling; clearing the
                // flag first blocks a second request until the last row is reached again.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && load) {
                    page++;
                    load = false;
                    findCollection(UserUtil.getId(context), page);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                int itemCount = linearLayoutManager.getItemCount();
                // For example, if the first page held 10 items of a total of 25, seeing row 9 sets
                // the flag; once all 25 are loaded the count check stops further loads.
                if (lastVisibleItemPosition == itemCount - 1 && itemCount < total) {
                    load = true;
                }
            }
        });

        // The page field is still 0 here, so this is the initial first-page request.
        findCollection(UserUtil.getId(context), page);
    }

    /**
     * Both values are sent as text form parameters; the page argument shadows the field but holds
     * the same value at every call site.
     */
    private void findCollection(int id, int page) {
        Map<String, String> map = new HashMap<>();
        map.put("id", id + "");
        map.put("page", page + "");
        HttpUtil.post("http://203.0.113.1:80/xz/find_collection", map, requestListener);
    }

    /**
     * Although declared after onCreate, this field is initialised when the activity is
     * constructed, so it is already non-null when onCreate first calls findCollection.
     */
    RequestListener requestListener = new RequestListener() {
        @Override
        public void onFailure(String error) {
            // Undoes the increment made before the request, so the next scroll to the end asks for
            // the same page again.
            if (page > 0) {
                page--;
            }
            swipeRefreshLayout.setRefreshing(false);
            ToastUtil.show(context, error);
        }

        @Override
        public void onSuccess(String body) {
            try {
                JSONObject jsonObject = new JSONObject(body);
                if (jsonObject.getInt("error") == 0) {
                    total = jsonObject.getLong("total");
                    List<News> list = new Gson().fromJson(jsonObject.getJSONArray("newsList").toString(), new TypeToken<List<News>>() {
                    }.getType());
                    // This tests the page field, so a refresh that resets it to 0 replaces the
                    // whole list.
                    if (page == 0) {
                        newsList = list;
                    } else {
                        newsList.addAll(list);
                    }
                    viewHolderAdapter.notifyDataSetChanged();
                } else {
                    // A non-zero error code from the server leaves the current list unchanged.
                    ToastUtil.show(context, "查找失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.show(context, e.getMessage());
            }
            // Runs after both a handled response and a JSON parse failure, so the spinner never
            // stays on in those cases.
            swipeRefreshLayout.setRefreshing(false);
        }
    };

}
