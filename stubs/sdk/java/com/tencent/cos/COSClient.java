// Stand-in for the storage SDK's client: getObjectAsyn downloads the request's URL over HTTP on a
// background thread into its save path, under the URL's last path segment (decoded), and reports
// progress, then success or failure, on the main looper.
package com.tencent.cos;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.tencent.cos.model.COSResult;
import com.tencent.cos.model.GetObjectRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class COSClient {

    private Handler handler = new Handler(Looper.getMainLooper());

    public COSClient(Context context) {
    }

    /**
     * Nothing here can cancel a download, so onCancel is never called; the SDK calls it for a
     * cancelled task.
     */
    public void getObjectAsyn(final GetObjectRequest request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(request);
            }
        }).start();
    }

    private void download(final GetObjectRequest request) {
        File dir = new File(request.getSavePath());
        dir.mkdirs();
        File file = new File(dir, Uri.parse(request.getUrl()).getLastPathSegment());
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                String message = connection.getResponseMessage();
                connection.disconnect();
                failed(request, new COSResult(status, message));
                return;
            }
            final long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long done = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                final long d = done;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        request.getListener().onProgress(request, d, total);
                    }
                });
            }
            out.close();
            in.close();
            connection.disconnect();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    request.getListener().onSuccess(request, new COSResult(0, "success"));
                }
            });
        } catch (IOException e) {
            file.delete();
            failed(request, new COSResult(-1, e.getMessage()));
        }
    }

    private void failed(final GetObjectRequest request, final COSResult result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                request.getListener().onFailed(request, result);
            }
        });
    }
}
