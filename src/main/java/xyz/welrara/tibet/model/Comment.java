package xyz.welrara.tibet.model;

/**
 * 新闻评论
 */
public class Comment {
    private int id;
    private int userId;
    private String name;
    private String avatar;
    private String content;
    private String datetime;

    public int getId() {
        return id;
    }

    public int getUserId() {
        return userId;
    }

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
