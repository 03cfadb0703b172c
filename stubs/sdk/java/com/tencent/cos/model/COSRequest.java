// Stand-in for the storage SDK's request base class: the object's URL and its listener.
package com.tencent.cos.model;

import com.tencent.cos.task.listener.IDownloadTaskListener;

public class COSRequest {

    protected String url;
    protected IDownloadTaskListener listener;

    public String getUrl() {
        return url;
    }

    public IDownloadTaskListener getListener() {
        return listener;
    }
}
