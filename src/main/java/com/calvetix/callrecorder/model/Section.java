package com.calvetix.callrecorder.model;

/**
 * A day heading in a call list. firstPosition indexes the calls alone; SectionedAdapter fills in
 * sectionedPosition, which also counts the headings before it.
 */
public class Section {
    public int firstPosition;
    public int sectionedPosition;
    public String title;

    public Section(int firstPosition, String title) {
        this.firstPosition = firstPosition;
        this.title = title;
    }
}
