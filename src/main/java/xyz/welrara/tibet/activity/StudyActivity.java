/*
 * Lists study files from the server page by page and downloads a chosen file into a Tibet folder
 * on external storage. findStudy posts a page number, and requestListener replaces the list for
 * page 0 or appends later pages. Pull-to-refresh resets to page 0, and reaching the end of the
 * list requests the next page. Each row shows whether a file with the study's name is already in
 * the folder, and its button starts a download through the application's COS client. The download
 * listener renames the saved file from its storage key to the study name and reports through a
 * main-looper handler; on success that handler refreshes the list so the row shows as downloaded.
 */
package xyz.welrara.tibet.activity;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.cos.model.COSRequest;
import com.tencent.cos.model.COSResult;
import com.tencent.cos.model.GetObjectRequest;
import com.tencent.cos.task.listener.IDownloadTaskListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import xyz.welrara.tibet.R;
import xyz.welrara.tibet.application.MyApplication;
import xyz.welrara.tibet.base.BaseActivity;
import xyz.welrara.tibet.listener.RequestListener;
import xyz.welrara.tibet.model.Study;
import xyz.welrara.tibet.util.HttpUtil;
import xyz.welrara.tibet.util.ProgressDialogUtil;
import xyz.welrara.tibet.util.ToastUtil;

public class StudyActivity extends BaseActivity {

    Toolbar toolbar;
    TextView textView;
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerView;
    /**
     * Item count reported by the server; scrolling requests more only while fewer rows than this
     * are loaded.
     */
    long total;
    /**
     * Page last requested: it starts at 0, is raised by the scroll listener and is lowered again
     * when a request fails.
     */
    int page;
    /**
     * Set when the last row is visible and more remain, and consumed when scrolling stops.
     */
    boolean load;
    List<Study> studyList = new ArrayList<>();
    ProgressDialog progressDialog;
    /**
     * Bound to the main looper: download callbacks send 0 for cancel, 1 for success and 2 for
     * failure, and the matching toast or list refresh runs on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    ToastUtil.show(context, "下载取消");
                    break;
                case 1:
                    // Rebinding makes isExists see the renamed file, so the row's button switches
                    // to the downloaded state.
                    viewHolderAdapter.notifyDataSetChanged();
                    ToastUtil.show(context, "下载成功！保存路径：" + Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Tibet");
                    break;
                case 2:
                    ToastUtil.show(context, "下载失败");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);
        toolbar = findViewById(R.id.t);
        textView = findViewById(R.id.tv);
        swipeRefreshLayout = findViewById(R.id.srl);
        recyclerView = findViewById(R.id.rv);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        textView.setText("存储路径：" + Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Tibet");
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.accent));
        // Shows the spinner for the first load below; every reply turns it off.
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh starts again from the first page, and the page-0 reply replaces the list
                // instead of appending.
                page = 0;
                findStudy(page);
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
                // Acting only when scrolling stops gives one page request per fling, and clearing
                // load prevents repeats until onScrolled sets it again.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && load) {
                    page++;
                    load = false;
                    findStudy(page);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                // Example: with 10 rows loaded and total 25, seeing row index 9 sets load; with 25
                // of 25 loaded it stays false.
                int totalItemCount = layoutManager.getItemCount();
                // Load the next page once the last item is visible and more items remain on the server
                if (lastVisibleItemPosition == totalItemCount - 1 && totalItemCount < total)
                    load = true;
            }
        });
        findStudy(page);
    }

    private void findStudy(int page) {
        Map<String, String> map = new HashMap<>();
        map.put("page", page + "");
        HttpUtil.post("http://203.0.113.1:80/xz/find_study", map, requestListener);
    }

    RequestListener requestListener = new RequestListener() {
        @Override
        public void onFailure(String msg) {
            // Undoes the increment made for the failed page so the next scroll asks for it again;
            // page 0 is never lowered.
            if (page > 0)
                page--;
            swipeRefreshLayout.setRefreshing(false);
            ToastUtil.show(context, msg);
        }

        @Override
        public void onSuccess(String result) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int error = jsonObject.getInt("error");
                if (error == 0) {
                    // Refreshed on every page so the end-of-list check uses the latest server
                    // count.
                    total = jsonObject.getLong("total");
                    Gson gson = new Gson();
                    List<Study> list = gson.fromJson(jsonObject.getJSONArray("study").toString(), new TypeToken<List<Study>>() {
                    }.getType());
                    // Page 0 swaps in the new list object; the adapter reads studyList on each
                    // call, so the swap is seen after notifyDataSetChanged.
                    if (page == 0)
                        studyList = list;
                    else
                        studyList.addAll(list);
                    viewHolderAdapter.notifyDataSetChanged();
                } else
                    ToastUtil.show(context, "查找失败");
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.show(context, e.getMessage());
            }
            // Runs after both success and error replies so the spinner is always turned off.
            swipeRefreshLayout.setRefreshing(false);
        }
    };

    RecyclerView.Adapter<RecyclerView.ViewHolder> viewHolderAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_study, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.textView.setText(studyList.get(position).getName());
            // Computed at bind time and captured by the click listener, so clicks on a row that is
            // already downloaded do nothing.
            final boolean exists = isExists(studyList.get(position).getName());
            if (exists) {
                viewHolder.button.setText("已下载");
                viewHolder.button.setBackgroundColor(Color.parseColor("#808080"));
            } else {
                viewHolder.button.setText("下载");
                viewHolder.button.setBackgroundColor(getResources().getColor(R.color.accent));
            }
            viewHolder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!exists) {
                        progressDialog = ProgressDialogUtil.createHorizontalProgressDialog(context, "正在下载中");
                        progressDialog.show();
                        // Uses the holder's current adapter position rather than the bound
                        // position, so the click reads the row as it is now if the list has
                        // shifted.
                        String url = studyList.get(viewHolder.getAdapterPosition()).getUrl();
                        // The storage key is the text after the last slash, e.g. files/a1.pdf
                        // gives a1.pdf; with no slash, lastIndexOf returns -1 and the whole url is
                        // used.
                        String key = url.substring(url.lastIndexOf("/") + 1);
                        String name = studyList.get(viewHolder.getAdapterPosition()).getName();
                        String savePath = Environment.getExternalStorageDirectory() + File.separator + "Tibet";
                        downloadFile(url, savePath, key, name);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return studyList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView textView;
            Button button;

            ViewHolder(View view) {
                super(view);
                textView = view.findViewById(R.id.tv);
                button = view.findViewById(R.id.b);
            }
        }
    };

    /**
     * Looks for an entry in the folder whose name equals the given one exactly; a missing folder
     * makes listFiles return null, and the result is then false.
     */
    private boolean isExists(String fileName) {
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Tibet");
        File[] files = file.listFiles();
        if (files != null)
            for (int i = 0; i < files.length; i++)
                if (files[i].getName().equals(fileName))
                    return true;
        return false;
    }

    /**
     * Compares canonical paths, which resolve dot segments and links, and requires the file path
     * to start with the folder path plus a separator. The folder itself, or anything that resolves
     * outside it, gives false, and an IOException also gives false.
     */
    private boolean isInDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void downloadFile(String url, String savePath, String key, String name) {
        // The request carries the url and the target folder; onSuccess looks for the result under
        // the key name in this folder.
        GetObjectRequest getObjectRequest = new GetObjectRequest(url, savePath);
        getObjectRequest.setListener(new MyIDownloadTaskListener(key, name));
        // Asynchronous: this returns at once, and the listener reports progress and the outcome
        // later.
        MyApplication.getInstance().getCosClient().getObjectAsyn(getObjectRequest);
    }

    /**
     * Holds the key the file is saved under and the study name it is renamed to.
     */
    class MyIDownloadTaskListener implements IDownloadTaskListener {

        String oldName;
        String newName;

        private MyIDownloadTaskListener(String oldName, String newName) {
            this.oldName = oldName;
            this.newName = newName;
        }

        @Override
        public void onProgress(COSRequest cosRequest, long done, long total) {
            // Float division gives the percentage, e.g. 512 of 2048 bytes is 0.25 * 100 = 25.
            int progress = (int) ((float) done / total * 100);
            progressDialog.setProgress(progress);
        }

        @Override
        public void onCancel(COSRequest cosRequest, COSResult cosResult) {
            progressDialog.cancel();
            handler.obtainMessage(0).sendToTarget();
        }

        @Override
        public void onSuccess(COSRequest cosRequest, COSResult cosResult) {
            // The downloaded file is saved under its storage key; rename it to the study's name
            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Tibet");
            File oldFile = new File(dir, oldName);
            File newFile = new File(dir, newName);
            // The rename happens only when both names resolve inside the folder.
            if (isInDirectory(dir, oldFile) && isInDirectory(dir, newFile))
                oldFile.renameTo(newFile);
            progressDialog.cancel();
            // Message 1 triggers the list refresh and the success toast on the main thread.
            handler.obtainMessage(1).sendToTarget();
        }

        @Override
        public void onFailed(COSRequest cosRequest, COSResult cosResult) {
            progressDialog.cancel();
            handler.obtainMessage(2).sendToTarget();
        }
    }
}
