/*
 * Study material entry that pairs a display name with a url string, both filled by Gson.
 */
package xyz.welrara.tibet.model;

/**
 * 学习资料
 */
public class Study {
    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
