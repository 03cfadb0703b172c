// Stand-in for the chat SDK's message element: the base of the text, image, sound and file elements.
package com.tencent.imsdk;

public class TIMElem {
    private final TIMElemType type;

    TIMElem(TIMElemType type) {
        this.type = type;
    }

    public TIMElemType getType() {
        return type;
    }

    // Called when the message is sent
    void sent() {
    }
}
