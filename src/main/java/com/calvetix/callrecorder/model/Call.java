package com.calvetix.callrecorder.model;

import android.text.format.DateUtils;

import com.calvetix.callrecorder.utils.IntentUtils;

/**
 * One recorded call. Type 1 is incoming and 2 outgoing; createdDay is the yyyyMMdd day of the call.
 */
public class Call {

    private int id;
    private String phoneNumber;
    private String peopleName;
    private int type;
    private long callAt;
    private String note;
    private boolean favorite;
    private String filePath;
    private int duration;
    private String createdDay;
    /**
     * Nothing stores a "new" flag, so a call counts as new on the day it was recorded.
     */
    public boolean isNew;
    public boolean isSelected = false;

    public Call(String phoneNumber, String peopleName, int type, long callAt, String note, boolean favorite,
                String filePath, int duration, String createdDay) {
        this.phoneNumber = phoneNumber;
        this.peopleName = peopleName;
        this.type = type;
        this.callAt = callAt;
        this.note = note;
        this.favorite = favorite;
        this.filePath = filePath;
        this.duration = duration;
        this.createdDay = createdDay;
        this.isNew = DateUtils.isToday(callAt);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPeopleName() {
        return peopleName;
    }

    public void setPeopleName(String peopleName) {
        this.peopleName = peopleName;
    }

    public int getType() {
        return type;
    }

    public long getCallAt() {
        return callAt;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getFileDuration() {
        return duration;
    }

    public String getCreatedDay() {
        return createdDay;
    }

    /**
     * A colour index taken from the phone number, as Contact.colorCode is.
     */
    public int getColor() {
        return IntentUtils.hashToIndex(phoneNumber, 5);
    }
}
