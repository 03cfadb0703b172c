/*
 * Party branch record that Gson fills from JSON by field name; it has getters only, so nothing
 * changes after parsing.
 */
package xyz.welrara.tibet.model;

/**
 * 党支部
 */
public class Branch {
    private int id;
    private String name;
    private String introduce;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIntroduce() {
        return introduce;
    }
}
