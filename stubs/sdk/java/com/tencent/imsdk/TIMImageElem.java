// Stand-in for the chat SDK's image element: once sent, one TIMImage whose URL is its local file.
package com.tencent.imsdk;

import java.util.ArrayList;

public class TIMImageElem extends TIMElem {
    private String path;
    private final ArrayList<TIMImage> imageList = new ArrayList<>();

    public TIMImageElem() {
        super(TIMElemType.Image);
    }

    public void setPath(String path) {
        this.path = path;
    }

    public ArrayList<TIMImage> getImageList() {
        return imageList;
    }

    @Override
    void sent() {
        imageList.clear();
        // One local-file URL, where the SDK lists original, thumbnail and large images.
        imageList.add(new TIMImage(ChatService.fileUrl(path)));
    }
}
