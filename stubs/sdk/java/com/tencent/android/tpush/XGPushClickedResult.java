// Stand-in for the push SDK's result for a clicked notification: its title and content.
package com.tencent.android.tpush;

public class XGPushClickedResult {

    private String title;
    private String content;

    public XGPushClickedResult(String title, String content) {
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
