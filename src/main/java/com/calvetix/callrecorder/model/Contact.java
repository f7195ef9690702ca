/*
 * Holds a phone contact's number, display name, optional photo URI, selection flag and a colour
 * index derived from the number, and sorts contacts by display name ignoring case.
 */
package com.calvetix.callrecorder.model;

import com.calvetix.callrecorder.utils.IntentUtils;

public class Contact implements Comparable<Contact> {

    /**
     * Computed by IntentUtils.hashToIndex from the phone number with 5 as the second argument.
     */
    public int colorCode;
    public boolean isSelected = false;
    public String phoneNumber;
    public String peopleName;
    public String photoUri;

    public Contact(String phoneNumber, String peopleName) {
        this.phoneNumber = phoneNumber;
        // A null name falls back to the phone number, so compareTo has a name to compare whenever
        // a number was given.
        if(peopleName == null) {
            this.peopleName = phoneNumber;
        }
        else {
            this.peopleName = peopleName;
        }
        this.colorCode = IntentUtils.hashToIndex(this.phoneNumber, 5);
    }

    public Contact(String phoneNumber, String peopleName, String photoUri){
        this.phoneNumber = phoneNumber;
        if(peopleName == null) {
            this.peopleName = phoneNumber;
        }
        else {
            this.peopleName = peopleName;
        }
        this.photoUri = photoUri;
        this.colorCode = IntentUtils.hashToIndex(this.phoneNumber, 5);
    }

    /**
     * Case-insensitive order by display name; contacts without a name sort by their digits.
     */
    @Override
    public int compareTo(Contact another) {
        return peopleName.toLowerCase().compareTo(another.peopleName.toLowerCase());
    }
}
