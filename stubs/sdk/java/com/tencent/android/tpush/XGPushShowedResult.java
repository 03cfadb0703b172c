// Stand-in for the push SDK's result for a shown notification: its title and content.
package com.tencent.android.tpush;

public class XGPushShowedResult {

    private String title;
    private String content;

    public XGPushShowedResult(String title, String content) {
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
