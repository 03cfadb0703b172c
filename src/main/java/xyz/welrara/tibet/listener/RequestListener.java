/*
 * Callback for a request: onSuccess receives the result text, onFailure an error.
 */
package xyz.welrara.tibet.listener;

/**
 * 自定义网络请求监听器，在数据请求完成后或失败时自动回调
 */

public interface RequestListener {
    void onSuccess(String result);

    void onFailure(String errorMessage);
}
