/*
 * Searches news by keyword and shows the results in a paged list, where each row opens
 * NewsActivity. search() reads the typed keyword and starts from page 0; both the button and
 * pull-to-refresh call it. searchNews posts the keyword and page, and requestListener replaces
 * newsList for page 0 or appends later pages. page, total, load and keyword are shared between the
 * scroll listener and the response handler, so loading more uses the keyword of the last search.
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
import android.widget.Button;
import android.widget.EditText;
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

/**
 * 搜索新闻：按标题关键字查找，分页显示
 */
public class SearchActivity extends BaseActivity {
    Toolbar toolbar;
    EditText editText;//关键字
    Button button;//搜索
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerView;
    /**
     * Replaced when page 0 is answered and appended to for later pages.
     */
    List<News> newsList = new ArrayList<>();
    String keyword;//当前搜索的关键字
    int page;
    /**
     * Result count from the last answer; it stays 0 until a search succeeds, so scrolling loads
     * nothing before then.
     */
    long total;
    /**
     * Set when the last row is visible and fewer rows than total are loaded; the next idle scroll
     * state consumes it once.
     */
    boolean load;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        toolbar = findViewById(R.id.t);
        editText = findViewById(R.id.et);
        button = findViewById(R.id.b);
        swipeRefreshLayout = findViewById(R.id.srl);
        recyclerView = findViewById(R.id.rv);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        // No search runs on opening; the list stays empty until the button or a pull starts one.
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.accent));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                search();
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
                if (newState == RecyclerView.SCROLL_STATE_IDLE && load) {
                    page++;
                    load = false;
                    // Uses the saved keyword, so editing the box without pressing search does not
                    // change the pages loaded later.
                    searchNews(keyword, page);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int last = layoutManager.findLastVisibleItemPosition();
                int count = layoutManager.getItemCount();
                // Example: with 10 of 32 results loaded, reaching row 9 sets load; after the
                // fourth page all 32 are loaded, count equals total, and loading stops.
                if (last == count - 1 && count < total) {
                    load = true;
                }
            }
        });
    }

    // 从第一页搜索输入框中的关键字，关键字为空时只提示
    private void search() {
        String s = editText.getText().toString().trim();
        if (s.length() == 0) {
            // A pull-to-refresh has already shown the spinner, so it is turned off before
            // returning.
            swipeRefreshLayout.setRefreshing(false);
            ToastUtil.show(context, "请输入关键字");
            return;
        }
        // Saved here for the scroll listener's later page requests.
        keyword = s;
        page = 0;
        swipeRefreshLayout.setRefreshing(true);
        searchNews(keyword, page);
    }

    private void searchNews(String keyword, int page) {
        Map<String, String> map = new HashMap<>();
        map.put("keyword", keyword);
        map.put("page", page + "");
        HttpUtil.post("http://203.0.113.1:80/xz/search_news", map, requestListener);
    }

    RequestListener requestListener = new RequestListener() {
        @Override
        public void onSuccess(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getInt("error") == 0) {
                    total = jsonObject.getLong("total");
                    List<News> list = new Gson().fromJson(jsonObject.getJSONArray("newsList").toString(), new TypeToken<List<News>>() {
                    }.getType());
                    // A new search resets page to 0, so old results are replaced rather than kept.
                    if (page == 0) {
                        newsList = list;
                    } else {
                        newsList.addAll(list);
                    }
                    viewHolderAdapter.notifyDataSetChanged();
                } else {
                    ToastUtil.show(context, "查找失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.show(context, e.getMessage());
            }
            swipeRefreshLayout.setRefreshing(false);
        }

        @Override
        public void onFailure(String error) {
            // Steps a failed later page back so the next scroll asks for the same page again.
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
            View view = LayoutInflater.from(context).inflate(R.layout.item_news, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ViewHolder viewHolder = (ViewHolder) holder;
            // The listener is set on every bind and reads getAdapterPosition when tapped, so it
            // uses the row's position at the time of the click.
            viewHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, NewsActivity.class);
                    intent.putExtra("id", newsList.get(viewHolder.getAdapterPosition()).getId());
                    startActivity(intent);
                }
            });
            viewHolder.simpleDraweeView.setImageURI(newsList.get(position).getPicture());
            viewHolder.titleView.setText(newsList.get(position).getTitle());
            // Only the first 19 characters of the datetime string are shown; a shorter string
            // would make substring throw.
            viewHolder.timeView.setText(newsList.get(position).getDatetime().substring(0, 19));
        }

        @Override
        public int getItemCount() {
            return newsList.size();
        }

        // The row's views are found once per holder and reused on every bind.
        class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout linearLayout;
            SimpleDraweeView simpleDraweeView;
            TextView titleView;
            TextView timeView;

            ViewHolder(View itemView) {
                super(itemView);
                linearLayout = itemView.findViewById(R.id.ll);
                simpleDraweeView = itemView.findViewById(R.id.sdv);
                titleView = itemView.findViewById(R.id.tv1);
                timeView = itemView.findViewById(R.id.tv2);
            }
        }
    };
}
