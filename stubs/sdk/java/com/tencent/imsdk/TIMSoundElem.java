// Stand-in for the chat SDK's sound element: path and duration; once sent a uuid; the download
// copies the sent file.
package com.tencent.imsdk;

import java.util.UUID;

public class TIMSoundElem extends TIMElem {
    private String path;
    private long duration;
    private String uuid;

    public TIMSoundElem() {
        super(TIMElemType.Sound);
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Copies the local recording rather than downloading it from the chat server, as the SDK does.
     */
    public void getSoundToFile(String path, TIMCallBack callBack) {
        ChatService.copy(this.path, path, callBack);
    }

    @Override
    void sent() {
        uuid = UUID.randomUUID().toString();
    }
}
