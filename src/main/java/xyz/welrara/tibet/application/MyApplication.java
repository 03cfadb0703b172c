/*
 * Sets up process-wide objects once in onCreate: it stores itself as the static instance and
 * initializes Fresco, the TIMManager messaging client and a COSClient. Every screen and service
 * then reaches the same objects through getInstance(), which returns null until onCreate has run.
 */
package xyz.welrara.tibet.application;

import android.app.Application;
import android.util.DisplayMetrics;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.tencent.cos.COSClient;
import com.tencent.imsdk.TIMManager;

/**
 * 应用：初始化图片加载、即时通信和文件存储
 */
public class MyApplication extends Application {
    private static MyApplication instance;
    private TIMManager timManager;
    private COSClient cosClient;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Fresco.initialize(this);
        TIMManager.getInstance().init(this);
        timManager = TIMManager.getInstance();
        cosClient = new COSClient(this);
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public TIMManager getTimManager() {
        return timManager;
    }

    public COSClient getCosClient() {
        return cosClient;
    }

    public DisplayMetrics getDisplayMetrics() {
        return getResources().getDisplayMetrics();
    }
}
