/*
 * Holds an app entry's id, title, icon URL, raw JSON and priority.
 */
package com.calvetix.callrecorder.model;

public class App {
    public String id;
    public String title;
    public String iconUrl;
    public String json;
    public int prio;
}
