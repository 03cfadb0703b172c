/*
 * Loads every party branch from the server in one request and shows them as a tappable list; a tap
 * opens BranchActivity with that branch's id and name. onCreateView binds the views, wires
 * pull-to-refresh to the same findBranch call and starts the first load. requestListener then
 * swaps in the parsed list and redraws the adapter. There is no paging, so every refresh replaces
 * the whole list.
 */
package xyz.welrara.tibet.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import xyz.welrara.tibet.activity.BranchActivity;
import xyz.welrara.tibet.base.BaseFragment;
import xyz.welrara.tibet.listener.RequestListener;
import xyz.welrara.tibet.model.Branch;
import xyz.welrara.tibet.util.HttpUtil;
import xyz.welrara.tibet.util.ToastUtil;

/**
 * 支部Fragment：党支部列表，点击进入BranchActivity
 */
public class BranchFragment extends BaseFragment {
    List<Branch> branchList = new ArrayList<>();//党支部列表
    SwipeRefreshLayout swipeRefreshLayout;//下拉刷新布局
    RecyclerView recyclerView;//列表
    /**
     * The adapter reads the branchList field at bind time, so replacing that field and calling
     * notifyDataSetChanged is enough to redraw.
     */
    RecyclerView.Adapter<RecyclerView.ViewHolder> viewHolderAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Reuses the push item layout, which supplies the ll row and tv text ids.
            View view = LayoutInflater.from(context).inflate(R.layout.item_push, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, BranchActivity.class);
                    // The position is taken when the row is tapped, not when it was bound, so the
                    // id and name match the row's current data.
                    intent.putExtra("id", branchList.get(viewHolder.getAdapterPosition()).getId());
                    intent.putExtra("name", branchList.get(viewHolder.getAdapterPosition()).getName());
                    startActivity(intent);
                }
            });
            viewHolder.textView.setText(branchList.get(position).getName());//党支部名称
        }

        @Override
        public int getItemCount() {
            return branchList.size();
        }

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
    RequestListener requestListener = new RequestListener() {
        @Override
        public void onFailure(String message) {
            // Stops the spinner and shows the message; the list already on screen stays.
            swipeRefreshLayout.setRefreshing(false);
            ToastUtil.show(context, message);
        }

        @Override
        public void onSuccess(String result) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                // An error of 0 means success; Gson maps the branchList array onto Branch objects
                // by the field names id, name and introduce.
                if (jsonObject.getInt("error") == 0) {
                    branchList = new Gson().fromJson(jsonObject.getJSONArray("branchList").toString(), new TypeToken<List<Branch>>() {
                    }.getType());
                    viewHolderAdapter.notifyDataSetChanged();
                } else {
                    ToastUtil.show(context, "查找失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.show(context, e.getMessage());
            }
            // Reached on every success path, including a JSON error, so the spinner never stays
            // on.
            swipeRefreshLayout.setRefreshing(false);
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Uses the news fragment layout, which provides srl and rv.
        View view = inflater.inflate(R.layout.fragment_news, container, false);
        swipeRefreshLayout = view.findViewById(R.id.srl);
        recyclerView = view.findViewById(R.id.rv);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.accent));
        // The spinner covers the first load, which starts at the end of this method.
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                findBranch();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(viewHolderAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        findBranch();
        return view;
    }

    private void findBranch() {//查找党支部
        // The map stays empty because the whole list is requested at once.
        Map<String, String> stringStringMap = new HashMap<>();
        HttpUtil.post("http://203.0.113.1:80/xz/find_branch", stringStringMap, requestListener);
    }
}
