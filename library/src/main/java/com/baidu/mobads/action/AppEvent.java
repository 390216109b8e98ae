/*
 * Holds one named event with optional JSON extras and its time in seconds, fixed at construction
 * since the class has no setters.
 */
package com.baidu.mobads.action;

import org.json.JSONObject;

public class AppEvent {

    private String name;
    private JSONObject extra;
    private long time;

    /**
     * Fills in the current Unix time in seconds, the unit the three-argument constructor expects.
     */
    public AppEvent(String name, JSONObject extra) {
        this(name, extra, System.currentTimeMillis() / 1000);
    }

    public AppEvent(String name, JSONObject extra, long time) {
        this.name = name;
        this.extra = extra;
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }

    public JSONObject getExtra() {
        return extra;
    }
}
