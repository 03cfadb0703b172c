/*
 * Push notification record of three strings, made Serializable so a whole instance can go into an
 * Intent extra and be read back on the receiving screen.
 */
package xyz.welrara.tibet.model;

import java.io.Serializable;

/**
 * 推送通知，整个放在Intent里传递
 */
public class Push implements Serializable {
    private String title;
    private String content;
    private String datetime;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getDatetime() {
        return datetime;
    }
}
