/*
 * Callback for a download: onSuccess receives the data stream, onFailure a message.
 */
package xyz.welrara.tibet.listener;

import java.io.InputStream;

/**
 * 自定义下载监听器，在下载完成后或失败时自动回调
 */

public interface DownloadListener {
    void onSuccess(InputStream inputStream);

    void onFailure(String message);
}
