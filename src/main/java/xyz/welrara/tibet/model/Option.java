/*
 * One choice within a Vote's optionList, filled by Gson; count and userList are separate fields,
 * each kept as the server sent it.
 */
package xyz.welrara.tibet.model;

import java.util.List;

/**
 * 投票选项，userList是选择该项的用户
 */
public class Option {
    private int id;
    private String name;
    private int count;
    private List<User> userList;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public List<User> getUserList() {
        return userList;
    }
}
