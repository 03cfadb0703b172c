// Stand-in for the storage SDK's download request: the object's URL and the folder to save it in.
package com.tencent.cos.model;

import com.tencent.cos.task.listener.IDownloadTaskListener;

public class GetObjectRequest extends COSRequest {

    private String savePath;

    public GetObjectRequest(String url, String savePath) {
        this.url = url;
        this.savePath = savePath;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setListener(IDownloadTaskListener listener) {
        this.listener = listener;
    }
}
