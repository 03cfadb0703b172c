/*
 * Shows one news item whose id arrives as the intent extra "id". Creation starts three independent
 * POSTs: one loads the item, one bumps its view count, and, for a signed-in user, one asks whether
 * the item is in their favorites. Each response comes back through its own RequestListener field.
 * newsListener fills `news`, which the share button needs. The check, add and remove listeners
 * keep the `collection` flag and the favorite icon in step, and the favorite click reads that flag
 * to choose between add and remove. The share button opens a bottom sheet with four targets, and
 * each sends a 150x150 logo thumbnail, the news title and a page link built from the news id.
 */
package xyz.welrara.tibet.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import xyz.welrara.tibet.R;
import xyz.welrara.tibet.base.BaseActivity;
import xyz.welrara.tibet.listener.RequestListener;
import xyz.welrara.tibet.model.News;
import xyz.welrara.tibet.util.FileUtil;
import xyz.welrara.tibet.util.HttpUtil;
import xyz.welrara.tibet.util.ShareUtil;
import xyz.welrara.tibet.util.ToastUtil;
import xyz.welrara.tibet.util.UserUtil;

public class NewsActivity extends BaseActivity {

    /**
     * Views looked up in onCreate; the three ImageViews are the favorite, comment and share
     * buttons at the bottom of the layout.
     */
    Toolbar toolbar;
    TextView textView;
    WebView webView;
    ImageView favoriteView, commentView, shareView;

    /**
     * Stays null until newsListener parses a successful response; the share click returns early
     * while it is null.
     */
    News news;
    /**
     * Read from the "id" extra, defaulting to 0 when absent; the same value goes to every request
     * and to CommentActivity.
     */
    int id;
    /**
     * Mirrors the server's favorite state for this user and item. Only checkListener, addListener
     * and removeListener assign it, and it stays false until the check answers.
     */
    boolean collection;

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        toolbar = findViewById(R.id.t);
        webView = findViewById(R.id.wv);
        textView = findViewById(R.id.tv);
        favoriteView = findViewById(R.id.iv1);
        commentView = findViewById(R.id.iv2);
        shareView = findViewById(R.id.iv3);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Setting a plain WebViewClient keeps link navigation inside this WebView rather than
        // handing it to another app; the WebChromeClient lets pages use JavaScript dialogs.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        favoriteView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The flag and icon change only in the response listeners, so a tap always acts on
                // the last state the server confirmed.
                if (collection) {
                    removeCollection(UserUtil.getId(context), id);
                } else {
                    addCollection(UserUtil.getId(context), id);
                }
            }
        });

        commentView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The comment screen gets the same id taken from the intent, not news.getId(), so
                // it works before the item has loaded.
                Intent intent = new Intent(context, CommentActivity.class);
                intent.putExtra("id", id);
                startActivity(intent);
            }
        });

        shareView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Every share target needs the title and id from the loaded item, so a tap before
                // newsListener succeeds does nothing.
                if (news == null) {
                    return;
                }
                // The sheet is shown before its target views are looked up; each target dismisses
                // it once its share call returns.
                final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
                bottomSheetDialog.setContentView(R.layout.dialog_news_share);
                bottomSheetDialog.show();
                ImageView wxView = bottomSheetDialog.findViewById(R.id.iv1);
                ImageView circleView = bottomSheetDialog.findViewById(R.id.iv2);
                ImageView qqView = bottomSheetDialog.findViewById(R.id.iv3);
                ImageView qzoneView = bottomSheetDialog.findViewById(R.id.iv4);

                wxView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        try {
                            // The thumbnail is built in memory: the logo is decoded, scaled to
                            // 150x150 with filtering, and compressed as JPEG at quality 80 into a
                            // byte array. Of these steps, only close() declares the IOException.
                            Bitmap bm = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.icon_tibet_logo);
                            Bitmap thumbBmp = Bitmap.createScaledBitmap(bm, 150, 150, true);
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            thumbBmp.compress(Bitmap.CompressFormat.JPEG, 80, output);
                            byte[] result = output.toByteArray();
                            output.close();
                            // The link is the fixed news page with news.getId() appended as the id
                            // query parameter, e.g. id=42 gives a link ending in "?id=42".
                            ShareUtil.shareToWx("泽当阳光党建", news.getTitle(), result,
                                    "http://203.0.113.10:80/xz/news.html?id=" + news.getId());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        bottomSheetDialog.dismiss();
                    }
                });

                // Same thumbnail and link as the target above, but sent through shareToCircle.
                circleView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        try {
                            Bitmap bm = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.icon_tibet_logo);
                            Bitmap thumbBmp = Bitmap.createScaledBitmap(bm, 150, 150, true);
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            thumbBmp.compress(Bitmap.CompressFormat.JPEG, 80, output);
                            byte[] result = output.toByteArray();
                            output.close();
                            ShareUtil.shareToCircle("泽当阳光党建", news.getTitle(), result,
                                    "http://203.0.113.10:80/xz/news.html?id=" + news.getId());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        bottomSheetDialog.dismiss();
                    }
                });

                qqView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // This target takes an image file path rather than bytes, so the scaled
                        // logo is written out by FileUtil.copyImageFile. When that returns null,
                        // an empty path is passed instead.
                        String imagePath = "";
                        Bitmap bm = BitmapFactory.decodeResource(getResources(),
                                R.drawable.icon_tibet_logo);
                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bm, 150, 150, true);
                        File file = FileUtil.copyImageFile(context, thumbBmp);
                        if (file != null) {
                            imagePath = file.getAbsolutePath();
                        }
                        ShareUtil.shareToQQ(NewsActivity.this, "泽当阳光党建", news.getTitle(), imagePath,
                                "http://203.0.113.10:80/xz/news.html?id=" + news.getId(), qqListener);
                        bottomSheetDialog.dismiss();
                    }
                });

                qzoneView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // shareToQZone takes a list of image paths. The list always holds exactly
                        // one entry, which is an empty string when the file copy failed.
                        List<String> list = new ArrayList<>();
                        Bitmap bm = BitmapFactory.decodeResource(getResources(),
                                R.drawable.icon_tibet_logo);
                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bm, 150, 150, true);
                        File file = FileUtil.copyImageFile(context, thumbBmp);
                        if (file != null) {
                            list.add(file.getAbsolutePath());
                        } else {
                            list.add("");
                        }
                        ShareUtil.shareToQZone(NewsActivity.this, "泽当阳光党建", news.getTitle(), list,
                                "http://203.0.113.10:80/xz/news.html?id=" + news.getId(), qqListener);
                        bottomSheetDialog.dismiss();
                    }
                });
            }
        });

        // Requests start only after all listeners are attached. getNews and addCount run
        // independently, so their responses may arrive in either order.
        id = getIntent().getIntExtra("id", 0);
        getNews(id);
        addCount(id);

        // A user id of 0 means no one is signed in, and both buttons are hidden. A signed-in user
        // sees the comment button at once, but the favorite button appears only when checkListener
        // succeeds. INVISIBLE keeps each button's space in the layout.
        if (UserUtil.getId(context) != 0) {
            checkCollection(UserUtil.getId(context), id);
            commentView.setVisibility(View.VISIBLE);
        } else {
            favoriteView.setVisibility(View.INVISIBLE);
            commentView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Jsoup parses the HTML fragment into a full document and sets width="100%" and height="auto"
     * on every img, so images scale to the WebView's width. The whole document is returned. For
     * example, <img src="a.png"> comes back wrapped in html/head/body as <img src="a.png"
     * width="100%" height="auto">.
     */
    private String replaceContent(String content) {
        Document doc = Jsoup.parse(content);
        Elements elements = doc.getElementsByTag("img");
        for (Element e : elements) {
            e.attr("width", "100%").attr("height", "auto");
        }
        return doc.toString();
    }

    private void getNews(int id) {
        Map<String, String> map = new HashMap<>();
        // The id goes as a string form field; the response is handled by newsListener.
        map.put("id", id + "");
        HttpUtil.post("http://203.0.113.10:80/xz/get_newsbyid", map, newsListener);
    }

    private void addCount(int id) {
        Map<String, String> map = new HashMap<>();
        map.put("id", id + "");
        // Only increments the server-side counter; countListener ignores the reply.
        HttpUtil.post("http://203.0.113.10:80/xz/add_count", map, countListener);
    }

    private void checkCollection(int userId, int newsId) {
        Map<String, String> map = new HashMap<>();
        map.put("userId", userId + "");
        map.put("newsId", newsId + "");
        // Sends both ids as strings; checkListener sets `collection` and decides whether the
        // favorite button is shown.
        HttpUtil.post("http://203.0.113.10:80/xz/check_collection", map, checkListener);
    }

    private void addCollection(int userId, int newsId) {
        Map<String, String> map = new HashMap<>();
        map.put("userId", userId + "");
        map.put("newsId", newsId + "");
        // Called only when `collection` is false; addListener flips it on success.
        HttpUtil.post("http://203.0.113.10:80/xz/add_collection", map, addListener);
    }

    private void removeCollection(int userId, int newsId) {
        Map<String, String> map = new HashMap<>();
        map.put("userId", userId + "");
        map.put("newsId", newsId + "");
        // Called only when `collection` is true; removeListener clears it on success.
        HttpUtil.post("http://203.0.113.10:80/xz/remove_collection", map, removeListener);
    }

    /**
     * Expects a JSON object with an integer "error", where 0 means success and a "news" object is
     * present. Gson maps that object to News. A nonzero error or a parse failure shows a toast and
     * leaves `news` null, so sharing stays disabled.
     */
    RequestListener newsListener = new RequestListener() {
        @Override public void onFailure(String error) {
            ToastUtil.show(context, error);
        }

        @Override public void onSuccess(String response) {
            try {
                JSONObject object = new JSONObject(response);
                if (object.getInt("error") == 0) {
                    news = new Gson().fromJson(object.getJSONObject("news").toString(), News.class);
                    ActionBar actionBar = getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.setTitle(news.getTitle());
                    }
                    // The content goes through replaceContent first so images fit the screen
                    // width.
                    webView.loadDataWithBaseURL(null, replaceContent(news.getContent()), "text/html", "utf-8", null);
                    // The displayed count comes only from this response, so the add_count call
                    // never changes what is shown here.
                    textView.setText("浏览量：" + news.getCount());
                } else {
                    ToastUtil.show(context, "获取失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.show(context, e.getMessage());
            }
        }
    };

    /**
     * The view-count increment is fire-and-forget: both success and failure are ignored.
     */
    RequestListener countListener = new RequestListener() {
        @Override public void onFailure(String error) {

        }

        @Override public void onSuccess(String response) {

        }
    };

    RequestListener checkListener = new RequestListener() {
        // Any failure keeps the favorite button hidden, so the user can never toggle from an
        // unknown state.
        @Override public void onFailure(String error) {
            favoriteView.setVisibility(View.INVISIBLE);
            ToastUtil.show(context, error);
        }

        @Override public void onSuccess(String response) {
            try {
                JSONObject object = new JSONObject(response);
                if (object.getInt("error") == 0) {
                    // The flag is assigned before the icon is picked and the button is shown, so
                    // the first tap already sees the server's answer.
                    collection = object.getBoolean("collection");
                    if (collection) {
                        favoriteView.setImageResource(R.drawable.vector_news_favorite_true);
                    } else {
                        favoriteView.setImageResource(R.drawable.vector_news_favorite_false);
                    }
                    favoriteView.setVisibility(View.VISIBLE);
                } else {
                    favoriteView.setVisibility(View.INVISIBLE);
                    ToastUtil.show(context, "检查失败");
                }

            } catch (JSONException e) {
                e.printStackTrace();
                favoriteView.setVisibility(View.INVISIBLE);
                ToastUtil.show(context, e.getMessage());
            }
        }
    };

    /**
     * Only a response with error 0 sets the flag and the filled icon; a failure leaves both
     * unchanged, so the next tap tries to add again.
     */
    RequestListener addListener = new RequestListener() {
        @Override public void onFailure(String error) {
            ToastUtil.show(context, error);
        }

        @Override public void onSuccess(String response) {
            try {
                JSONObject object = new JSONObject(response);
                if (object.getInt("error") == 0) {
                    collection = true;
                    favoriteView.setImageResource(R.drawable.vector_news_favorite_true);
                    ToastUtil.show(context, "添加收藏成功");
                } else {
                    ToastUtil.show(context, "添加收藏失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.show(context, e.getMessage());
            }
        }
    };

    /**
     * Mirrors addListener: error 0 clears the flag and shows the empty icon, and anything else
     * leaves the state as it was.
     */
    RequestListener removeListener = new RequestListener() {
        @Override public void onFailure(String error) {
            ToastUtil.show(context, error);
        }

        @Override public void onSuccess(String response) {
            try {
                JSONObject object = new JSONObject(response);
                if (object.getInt("error") == 0) {
                    collection = false;
                    favoriteView.setImageResource(R.drawable.vector_news_favorite_false);
                    ToastUtil.show(context, "取消收藏成功");
                } else {
                    ToastUtil.show(context, "取消收藏失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.show(context, e.getMessage());
            }
        }
    };

    /**
     * Passed to both the QQ and QZone share calls; all three callbacks are empty, so the share
     * outcome is never reported to the user.
     */
    IUiListener qqListener = new IUiListener() {
        @Override public void onComplete(Object o) {

        }

        @Override public void onError(UiError uiError) {

        }

        @Override public void onCancel() {
        }
    };
}
