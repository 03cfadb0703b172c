/*
 * Shows a paged news list filtered by classify, type, publisher and language. The filters come
 * from the fragment arguments and the app language, and findNews posts them with the current page.
 * requestListener replaces the list for page 0 and appends for later pages. Pull-to-refresh resets
 * page to 0. Reaching the last row while fewer rows than total are loaded sets load, and the next
 * idle scroll state then fetches the following page. If a later page fails, page is stepped back
 * so the next attempt asks for it again.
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
import xyz.welrara.tibet.activity.NewsActivity;
import xyz.welrara.tibet.base.BaseFragment;
import xyz.welrara.tibet.listener.RequestListener;
import xyz.welrara.tibet.model.News;
import xyz.welrara.tibet.util.HttpUtil;
import xyz.welrara.tibet.util.LanguageUtil;
import xyz.welrara.tibet.util.ToastUtil;

/**
 * 新闻Fragment
 */
public class NewsFragment extends BaseFragment {
    /**
     * Replaced outright when page 0 arrives and appended to for later pages, so the adapter must
     * always read this field rather than a saved reference.
     */
    List<News> newsList = new ArrayList<>();//新闻组
    SwipeRefreshLayout swipeRefreshLayout;//下拉刷新布局
    RecyclerView recyclerView;//列表
    /**
     * classify, type and publisher stay 0 when the fragment has no arguments.
     */
    int classify;//分类
    int type;//类型
    int publisher;//发布者
    /**
     * Stays 0 when the app language is neither "zh" nor "bo".
     */
    int language;//语言
    /**
     * Zero-based. It is raised before a next-page request and lowered again if that request fails.
     */
    int page;//页码
    /**
     * Taken from every successful reply and compared with the loaded row count to decide whether
     * more pages exist.
     */
    long total;//总数
    /**
     * Set by onScrolled and consumed by onScrollStateChanged, so a next-page request starts only
     * after scrolling stops.
     */
    boolean load;//开启加载
    RecyclerView.Adapter<RecyclerView.ViewHolder> viewHolderAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_news, parent, false);//item_news布局
            return new ViewHolder(view);//返回ViewHolder
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, NewsActivity.class);//数据类型，目标类型
                    // Reads the position at click time so the click still matches the shown row
                    // after the list has been replaced or extended.
                    intent.putExtra("id", newsList.get(viewHolder.getAdapterPosition()).getId());
                    startActivity(intent);//启动窗口
                }
            });
            viewHolder.simpleDraweeView.setImageURI(newsList.get(position).getPicture());//新闻图片，图片头url
            viewHolder.titleView.setText(newsList.get(position).getTitle());//显示新闻标题
            // Keeps the first 19 characters of the server's datetime string; a shorter string
            // throws StringIndexOutOfBoundsException.
            viewHolder.timeView.setText(newsList.get(position).getDatetime().substring(0, 19));//新闻发布时间
        }

        @Override
        public int getItemCount() {
            return newsList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout linearLayout;//列表，单击，跳转新闻详细页面
            SimpleDraweeView simpleDraweeView;//新闻图片，图片头url
            TextView titleView;
            TextView timeView;

            ViewHolder(View itemView) {//构造器
                super(itemView);
                linearLayout = itemView.findViewById(R.id.ll);//获取布局ID
                simpleDraweeView = itemView.findViewById(R.id.sdv);//新闻图片
                titleView = itemView.findViewById(R.id.tv1);//新闻标题
                timeView = itemView.findViewById(R.id.tv2);//发布时间
            }
        }
    };
    RequestListener requestListener = new RequestListener() {
        @Override
        public void onFailure(String message) {
            // For example, if page 2 fails, page returns to 1, and the next idle scroll raises it
            // to 2 again. Page 0 has nothing to roll back.
            if (page > 0) {//加载下一页失败
                page--;//页码恢复，下次仍加载这一页
            }
            swipeRefreshLayout.setRefreshing(false);//关闭刷新
            ToastUtil.show(context, message);//显示
        }

        @Override
        public void onSuccess(String result) {
            try {
                JSONObject jsonObject = new JSONObject(result);//json对象
                if (jsonObject.getInt("error") == 0) {//如果无错误
                    total = jsonObject.getLong("total");//获取总计
                    List<News> list = new Gson().fromJson(jsonObject.getJSONArray("newsList").toString(), new TypeToken<List<News>>() {
                    }.getType());//新闻列表类型
                    // Page 0 covers both the first load and pull-to-refresh, so a refresh discards
                    // all previously appended pages.
                    if (page == 0) {//如果页数=0
                        newsList = list;//新闻列表
                    } else {
                        newsList.addAll(list);//新闻列表增加
                    }
                    viewHolderAdapter.notifyDataSetChanged();//通知数据更改
                } else {
                    ToastUtil.show(context, "查找失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.show(context, e.getMessage());
            }
            // Runs after every success-path outcome, including a non-zero error and a parse
            // failure, so the indicator never stays on.
            swipeRefreshLayout.setRefreshing(false);//关闭刷新
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, container, false);//使用fragment_news布局
        swipeRefreshLayout = view.findViewById(R.id.srl);//获取下拉刷新ID
        recyclerView = view.findViewById(R.id.rv);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.accent));//刷新图标颜色
        // Shown from the start because the first request is sent at the end of this method.
        swipeRefreshLayout.setRefreshing(true);//开启刷新
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting to 0 makes the reply replace the list instead of appending to it.
                page = 0;//页码清零
                findNews(classify, type, publisher, language, page);//按条件查找新闻
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);//LinearLayout布局管理，线性布局,context
        recyclerView.setLayoutManager(linearLayoutManager);//设置layout
        recyclerView.setAdapter(viewHolderAdapter);//通过adapter把它们转换成视图（ListView等）
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));//子view分割线
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {//滚动监听器
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {//当滚动状态改变时调用
                super.onScrollStateChanged(recyclerView, newState);//列表，新状态
                // load is cleared before the request, so further idle events do not send the same
                // page again.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {//如果是空闲状态
                    if (load) {//如果开启加载
                        page++;//页码+1
                        load = false;//关闭加载
                        findNews(classify, type, publisher, language, page);//按条件查找新闻
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {//列表，左右滚动的像素值，上下滚动的像素值
                super.onScrolled(recyclerView, dx, dy);//列表，左右滚动的像素值，上下滚动的像素值
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();//布局管理er——>线性布局管理er
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();//最后可见项的位置
                int itemCount = layoutManager.getItemCount();//获取项数量
                // For example, with total 25 and 20 rows loaded, the last visible index 19 equals
                // itemCount - 1 and 20 < 25, so load is set. Once 25 rows are loaded, 25 < 25
                // fails and loading stops.
                if (lastVisibleItemPosition == itemCount - 1) {//如果已滚动到最后一项
                    if (itemCount < total) {//如果 项数量<查找总数
                        load = true;//开启加载
                    }
                }
            }
        });
        Bundle bundle = getArguments();//获取参数
        if (bundle != null) {//如果参数不为空
            classify = bundle.getInt("classify");//键值对，分类
            type = bundle.getInt("type");//键值对，类型
            publisher = bundle.getInt("publisher");//键值对，发布者ID
        }
        // Maps the app language to the server's numeric language code.
        switch (LanguageUtil.getLanguage(context))//获取语言
        {
            case "zh":
                language = 0;//语言=0，中文
                break;
            case "bo":
                language = 1;//语言=1，藏文
                break;
        }
        // The first request uses page at its field default of 0.
        findNews(classify, type, publisher, language, page);//按条件查找新闻
        return view;//返回视图
    }

    private void findNews(int classify, int type, int publisher, int language, int page)//按条件查找新闻
    {
        // All filters and the page number are sent as decimal strings.
        Map<String, String> stringStringMap = new HashMap<>();//键值对
        stringStringMap.put("classify", classify + "");//分类
        stringStringMap.put("type", type + "");//类型
        stringStringMap.put("publisher", publisher + "");//发布者
        stringStringMap.put("language", language + "");//语言
        stringStringMap.put("page", page + "");//页码
        HttpUtil.post("http://203.0.113.1:80/xz/find_main_news", stringStringMap, requestListener);//发送请求
    }
}
