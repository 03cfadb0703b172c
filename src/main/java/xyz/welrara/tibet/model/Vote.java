/*
 * Vote record from the server: its id opens BallotActivity, VoteActivity parses datetime as
 * yyyy-MM-dd, and optionList holds its choices; it has getters only.
 */
package xyz.welrara.tibet.model;

import java.util.List;

/**
 * 投票
 */
public class Vote {
    private int id;
    private String name;
    private String datetime;
    private List<Option> optionList;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDatetime() {
        return datetime;
    }

    public List<Option> getOptionList() {
        return optionList;
    }
}
