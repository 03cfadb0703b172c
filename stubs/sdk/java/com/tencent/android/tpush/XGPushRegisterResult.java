// Stand-in for the push SDK's result for a registration (title and content as sent): its title and content.
package com.tencent.android.tpush;

public class XGPushRegisterResult {

    private String title;
    private String content;

    public XGPushRegisterResult(String title, String content) {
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
