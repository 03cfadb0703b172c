// Stand-in for the chat SDK's file element: path and name; once sent a uuid and its file size;
// the download copies the sent file.
package com.tencent.imsdk;

import java.io.File;
import java.util.UUID;

public class TIMFileElem extends TIMElem {
    private String path;
    private String fileName;
    private String uuid;
    private long fileSize;

    public TIMFileElem() {
        super(TIMElemType.File);
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Copies the local file rather than downloading it from the chat server, as the SDK does.
     */
    public void getToFile(String path, TIMCallBack callBack) {
        ChatService.copy(this.path, path, callBack);
    }

    @Override
    void sent() {
        uuid = UUID.randomUUID().toString();
        // The size is the local file's length when sent, 0 if no file is there; the SDK takes it
        // from the uploaded file.
        fileSize = new File(path).length();
    }
}
