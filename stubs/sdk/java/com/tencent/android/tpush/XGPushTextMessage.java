// Stand-in for the push SDK's result for a text (in-app) message: its title and content.
package com.tencent.android.tpush;

public class XGPushTextMessage {

    private String title;
    private String content;

    public XGPushTextMessage(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
