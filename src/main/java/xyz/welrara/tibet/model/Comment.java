/*
 * News comment record filled by Gson from field names; name and avatar describe the author, and
 * datetime stays the string the server sent.
 */
package xyz.welrara.tibet.model;

/**
 * 新闻评论
 */
public class Comment {
    private String name;
    private String avatar;
    private String content;
    private String datetime;

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getContent() {
        return content;
    }

    public String getDatetime() {
        return datetime;
    }
}
