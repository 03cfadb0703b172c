/*
 * Shows one branch's introduction as HTML in a WebView. onAttach keeps the host BranchActivity,
 * and onCreateView configures the WebView and posts that activity's id to the server.
 * requestListener parses the JSON reply and loads the branch's introduction HTML, or shows a toast
 * when the reply reports an error or cannot be parsed.
 */
package xyz.welrara.tibet.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;

import java.util.HashMap;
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
 * 介绍Fragment
 */
public class IntroduceFragment extends BaseFragment {
    BranchActivity branchActivity;//活动
    WebView webView;//网页视图
    /**
     * The reply must be JSON with an integer "error" field; 0 means a "branch" object is present,
     * and Gson maps it onto Branch.
     */
    RequestListener requestListener = new RequestListener() {
        @Override
        public void onFailure(String message) {
            ToastUtil.show(context,message);//显示错误信息
        }

        @Override
        public void onSuccess(String result) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getInt("error") == 0) {
                    Branch branch = new Gson().fromJson(jsonObject.getJSONObject("branch").toString(), Branch.class);//解析党支部信息
                    // With a null base URL, relative references inside the introduction HTML
                    // resolve against about:blank.
                    webView.loadDataWithBaseURL(null,branch.getIntroduce(),"text/html","utf-8",null);
                } else {
                    ToastUtil.show(context, "获取失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.show(context, e.getMessage());
            }
        }
    };

    @Override
    public void onAttach(Context context) {//关联
        super.onAttach(context);//上下文
        // The host must be a BranchActivity; any other host throws ClassCastException here.
        branchActivity = (BranchActivity)context;//活动
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {//layout界面
        View view = inflater.inflate(R.layout.fragment_introduce, container, false);//调用fragment_introduce布局
        webView = view.findViewById(R.id.wv);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // onAttach always runs before onCreateView, so branchActivity is already set when its id
        // is read.
        getBranch(branchActivity.id);//获取党支部信息
        return view;//返回
    }

    private void getBranch(int id)//获取党支部信息
    {
        Map<String, String> stringStringMap = new HashMap<>();//键值对
        // The id is sent as its decimal string form.
        stringStringMap.put("id", id + "");
        HttpUtil.post("http://203.0.113.1:80/xz/get_root", stringStringMap, requestListener);//发送请求
    }
}
