/*
 * Shows the comments of one news item, whose id comes from the "id" extra, in a paged list, and
 * lets the signed-in user post a new comment. Every request goes through findComment or
 * addComment, and the answers come back to findListener or addListener, which update commentList
 * and refresh the adapter. The fields page, total and load are shared by the refresh, scroll and
 * response handlers. A pull-to-refresh or a successful post resets page to 0 so the list is
 * replaced, while scrolling to the end raises page so the next batch is appended.
 */
package xyz.welrara.tibet.activity;

import android.app.ProgressDialog;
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
import xyz.welrara.tibet.model.Comment;
import xyz.welrara.tibet.util.HttpUtil;
import xyz.welrara.tibet.util.ProgressDialogUtil;
import xyz.welrara.tibet.util.ToastUtil;
import xyz.welrara.tibet.util.UserUtil;

/**
 * 评论：新闻（"id"）的评论列表，分页显示，并可发表评论
 */
public class CommentActivity extends BaseActivity {
    Toolbar toolbar;
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerView;
    EditText editText;
    Button button;
    ProgressDialog progressDialog;
    /**
     * Backing list of the adapter. It is replaced by the server's list when page 0 is answered and
     * appended to for later pages.
     */
    List<Comment> commentList = new ArrayList<>();
    /**
     * page is the zero-based page last asked for; id stays 0 when the intent carries no "id"
     * extra.
     */
    int id, page;
    /**
     * Count of comments reported by the server in its last answer, used to tell whether more pages
     * remain.
     */
    long total;
    /**
     * Set during scrolling when the last row is visible and more comments exist; the next idle
     * scroll state consumes it to fetch exactly one page.
     */
    boolean load;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        toolbar = findViewById(R.id.t);
        swipeRefreshLayout = findViewById(R.id.srl);
        recyclerView = findViewById(R.id.rv);
        editText = findViewById(R.id.et);
        button = findViewById(R.id.b);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.accent));
        // The spinner is on from the start because onCreate ends by loading the first page;
        // findListener turns it off.
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting to page 0 makes findListener replace commentList instead of appending
                // to it.
                page = 0;
                findComment(id, page);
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
                // Loading waits for the scroll to stop, and load is cleared at once so one gesture
                // asks for only one page.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && load) {
                    page++;
                    load = false;
                    findComment(id, page);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int last = layoutManager.findLastVisibleItemPosition();
                int count = layoutManager.getItemCount();
                // Example: with 10 rows shown and total 25, seeing row 9 sets load; once 25 rows
                // are in, count equals total and no further page is requested.
                if (last == count - 1 && count < total) {
                    load = true;
                }
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = editText.getText().toString().trim();
                // Blank or whitespace-only input is refused before any dialog is shown or request
                // is made.
                if (content.length() == 0) {
                    ToastUtil.show(context, "评论内容不能为空");
                    return;
                }
                // The dialog is kept in a field so that addListener can cancel it when the answer
                // arrives.
                progressDialog = ProgressDialogUtil.createProgressDialog(context, "正在发表中");
                progressDialog.show();
                addComment(UserUtil.getId(context), id, content);
            }
        });
        // The id must be read before the first request; the listeners set up above only use it
        // later, when the user acts.
        id = getIntent().getIntExtra("id", 0);
        findComment(id, page);
    }

    private void findComment(int newsId, int page) {
        Map<String, String> map = new HashMap<>();
        // Both values are sent as form strings, and the answer is handled by findListener.
        map.put("newsId", newsId + "");
        map.put("page", page + "");
        HttpUtil.post("http://203.0.113.1:80/xz/find_comment", map, findListener);
    }

    private void addComment(int userId, int newsId, String content) {
        Map<String, String> map = new HashMap<>();
        map.put("userId", userId + "");
        map.put("newsId", newsId + "");
        map.put("content", content);
        // The posting user's id comes from UserUtil, and the result goes to addListener.
        HttpUtil.post("http://203.0.113.1:80/xz/add_comment", map, addListener);
    }

    RequestListener findListener = new RequestListener() {
        @Override
        public void onSuccess(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // An "error" of 0 means success; any other value only shows a toast and leaves the
                // list unchanged.
                if (jsonObject.getInt("error") == 0) {
                    total = jsonObject.getLong("total");
                    List<Comment> list = new Gson().fromJson(jsonObject.getJSONArray("commentList").toString(), new TypeToken<List<Comment>>() {
                    }.getType());
                    // The page field, which holds the page last asked for, decides between
                    // replacing and appending.
                    if (page == 0) {
                        commentList = list;
                    } else {
                        commentList.addAll(list);
                    }
                    viewHolderAdapter.notifyDataSetChanged();
                } else {
                    ToastUtil.show(context, "查找失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.show(context, e.getMessage());
            }
            // Runs after success, a server error and a parse error alike, so the spinner is always
            // turned off.
            swipeRefreshLayout.setRefreshing(false);
        }

        @Override
        public void onFailure(String error) {
            // Steps page back so the next scroll to the end asks for the same page again; page is
            // never made negative.
            if (page > 0) {
                page--;
            }
            swipeRefreshLayout.setRefreshing(false);
            ToastUtil.show(context, error);
        }
    };

    RequestListener addListener = new RequestListener() {
        @Override
        public void onSuccess(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getInt("error") == 0) {
                    editText.setText("");
                    ToastUtil.show(context, "评论成功");
                    // Reload from the first page so the new comment shows
                    page = 0;
                    // The spinner shows while the list reloads from page 0, and findListener turns
                    // it off.
                    swipeRefreshLayout.setRefreshing(true);
                    findComment(id, page);
                } else {
                    ToastUtil.show(context, "评论失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.show(context, e.getMessage());
            }
            // Runs on every success path, including a refused post and an unreadable answer, so
            // the dialog is always closed.
            progressDialog.cancel();
        }

        @Override
        public void onFailure(String error) {
            progressDialog.cancel();
            ToastUtil.show(context, error);
        }
    };

    RecyclerView.Adapter<RecyclerView.ViewHolder> viewHolderAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_comment, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            // Each row reads the avatar, name, content and datetime of the comment at its
            // position; the avatar string is loaded as an image URI by the drawee view.
            viewHolder.simpleDraweeView.setImageURI(commentList.get(position).getAvatar());
            viewHolder.nameView.setText(commentList.get(position).getName());
            viewHolder.contentView.setText(commentList.get(position).getContent());
            viewHolder.timeView.setText(commentList.get(position).getDatetime());
        }

        @Override
        public int getItemCount() {
            return commentList.size();
        }

        // Holds the views of one item_comment row, found once when the holder is created and
        // reused on every bind.
        class ViewHolder extends RecyclerView.ViewHolder {
            SimpleDraweeView simpleDraweeView;
            TextView nameView, contentView, timeView;

            ViewHolder(View itemView) {
                super(itemView);
                simpleDraweeView = itemView.findViewById(R.id.sdv);
                nameView = itemView.findViewById(R.id.tv1);
                contentView = itemView.findViewById(R.id.tv2);
                timeView = itemView.findViewById(R.id.tv3);
            }
        }
    };
}
