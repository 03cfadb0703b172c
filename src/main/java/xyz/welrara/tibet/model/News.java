/*
 * News item record that Gson fills from JSON by field name; text fields stay as the strings
 * received, and with getters only the values never change after parsing.
 */
package xyz.welrara.tibet.model;

/**
 * 新闻
 */
public class News {
    private int id;
    private String title;
    private String picture;
    private String content;
    private String datetime;
    private int count;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPicture() {
        return picture;
    }

    public String getContent() {
        return content;
    }

    public String getDatetime() {
        return datetime;
    }

    public int getCount() {
        return count;
    }
}
