/*
 * Lists the users followed by the signed-in user in a grid and opens PersonActivity for the one
 * tapped. findFollow posts the user id and a page number, and requestListener appends each
 * answered page to userList. The listener then asks for the next page itself until all users are
 * loaded, so the whole list arrives as a chain of requests that onCreate starts once.
 */
package xyz.welrara.tibet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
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
import xyz.welrara.tibet.model.User;
import xyz.welrara.tibet.util.HttpUtil;
import xyz.welrara.tibet.util.ToastUtil;
import xyz.welrara.tibet.util.UserUtil;

/**
 * 我的关注：当前用户关注的人，点击进入PersonActivity
 */
public class FollowActivity extends BaseActivity {

    Toolbar toolbar;
    GridView gridView;
    /**
     * Grows only by appending; nothing in this class clears it.
     */
    List<User> userList = new ArrayList<>();
    /**
     * Zero-based page number, raised by requestListener before each follow-up request.
     */
    int page;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_option);
        toolbar = findViewById(R.id.t);
        gridView = findViewById(R.id.gv);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.follow_title);
        }
        gridView.setAdapter(baseAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, PersonActivity.class);
                // The position indexes userList directly because the grid shows it in order; the
                // chosen user's id goes in the "id" extra.
                intent.putExtra("id", userList.get(position).getId());
                startActivity(intent);
            }
        });
        // Starts the request chain at page 0.
        findFollow(UserUtil.getId(context), page);
    }

    private void findFollow(int id, int page) {
        Map<String, String> map = new HashMap<>();
        map.put("id", id + "");
        map.put("page", page + "");
        HttpUtil.post("http://203.0.113.1:80/xz/find_follow", map, requestListener);
    }

    RequestListener requestListener = new RequestListener() {
        @Override
        public void onSuccess(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getInt("error") == 0) {
                    // Kept local because it is only compared within this answer.
                    long total = jsonObject.getLong("total");
                    List<User> list = new Gson().fromJson(jsonObject.getJSONArray("userList").toString(), new TypeToken<List<User>>() {
                    }.getType());
                    userList.addAll(list);
                    baseAdapter.notifyDataSetChanged();
                    // The grid shows everyone, so the next page is asked for until all have come
                    if (list.size() > 0 && userList.size() < total) {
                        // Example: with total 25 and 10 users per answer, pages 0, 1 and 2 are
                        // fetched and the third brings userList to 25, ending the chain; an empty
                        // page also ends it.
                        page++;
                        findFollow(UserUtil.getId(context), page);
                    }
                } else {
                    // A non-zero "error" ends the chain without a retry.
                    ToastUtil.show(context, "查找失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.show(context, e.getMessage());
            }
        }

        @Override
        public void onFailure(String error) {
            // A failed request also ends the chain, keeping the users loaded so far.
            ToastUtil.show(context, error);
        }
    };

    BaseAdapter baseAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return userList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A recycled view reuses the holder stored in its tag, so findViewById runs only for
            // newly inflated rows.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_option, viewGroup, false);
                holder = new ViewHolder();
                holder.simpleDraweeView = view.findViewById(R.id.sdv);
                holder.textView = view.findViewById(R.id.tv);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.simpleDraweeView.setImageURI(userList.get(i).getAvatar());
            holder.textView.setText(userList.get(i).getName());
            return view;
        }

        class ViewHolder {
            SimpleDraweeView simpleDraweeView;
            TextView textView;
        }
    };
}
