/*
 * Meeting record parsed by Gson from matching field names; start and end times stay as the strings
 * sent, so any comparison has to parse them first.
 */
package xyz.welrara.tibet.model;

/**
 * 会议
 */
public class Meeting {
    private int id;
    private String name;
    private String place;
    private String startTime;
    private String endTime;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPlace() {
        return place;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }
}
