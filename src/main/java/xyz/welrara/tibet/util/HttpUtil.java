/*
 * Posts UTF-8 form data from a background thread and reports the outcome on the main thread. post
 * queues the work on a shared pool. request builds the form, rewrites the address through
 * serverUrl, rejects non-2xx statuses and reads the whole body. Each call ends in exactly one of
 * onSuccess or onFailure, and it always runs on the main looper.
 */
package xyz.welrara.tibet.util;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import xyz.welrara.tibet.listener.RequestListener;

/**
 * 网络请求：在后台线程以UTF-8表单POST，结果在主线程回调。
 * 系统属性xz.server（如http://127.0.0.1:8080）替换地址的协议、主机和端口。
 */
public class HttpUtil {
    /**
     * A cached pool reuses idle threads and creates new ones as needed, so concurrent posts never
     * queue behind each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void post(final String url, final Map<String, String> params, final RequestListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String result = request(url, params);
                    // Posting to the main looper lets listeners update views directly.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(result);
                        }
                    });
                } catch (final IOException e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(e.getMessage());
                        }
                    });
                }
            }
        });
    }

    private static String request(String url, Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        // Pairs are joined in the map's iteration order. For example, id=1 and name="a b" give
        // id=1&name=a+b, because URLEncoder writes a space as '+'.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Connect and read each time out after 10 seconds, which surfaces as an IOException
            // through onFailure.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(form.toString().getBytes("UTF-8"));
            outputStream.close();
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 becomes an IOException carrying the code.
            if (code < 200 || code >= 300) {
                throw new IOException("请求失败，状态码：" + code);
            }
            InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                body.write(buffer, 0, length);
            }
            inputStream.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    // 有xz.server时用它替换协议、主机和端口，保留路径
    private static String serverUrl(String url) {
        String server = System.getProperty("xz.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        int start = url.indexOf('/', url.indexOf("://") + 3);
        return start < 0 ? server : server + url.substring(start);
    }
}
