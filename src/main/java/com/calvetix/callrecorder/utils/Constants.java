/*
 * Holds fixed int codes and string names shared across the app: recording states, audio sources,
 * activity request codes, a notification id, folder names, intent actions, sort, filter, format,
 * color and language codes, and date patterns. Groups reuse numbers, so SOURCE_MIC, SORT_BY_DATE
 * and FORMAT_WAV are all 4, and a code only means something within its own group.
 */
package com.calvetix.callrecorder.utils;

public class Constants {

    /**
     * STATUS_NONE through STATUS_STOPPED run from 0 to 3 with no gaps.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_RECORDING = 1;
    public static final int STATUS_PAUSED = 2;
    public static final int STATUS_STOPPED = 3;

    public static final int SOURCE_MIC = 4;
    public static final int SOURCE_CALL = 5;

    /**
     * The four request codes are distinct (112, 197, 198, 199), so a result or permission callback
     * can tell which request it answers.
     */
    public static final int REQUEST_CODE_PERMISSION = 112;
    public static final int REQUEST_CODE_OVERLAY = 198;
    public static final int REQUEST_CODE_CAMERA = 197;
    public static final int REQUEST_CODE_STORAGE = 199;

    public static final int NOTIFICATION_ID = 8216;

    public static final String DOWNLOAD_FOLDER = "Download";
    public static final String ACTION_START_FOREGROUND = "action_start_foreground";
    public static final String ACTION_STOP_FOREGROUND = "action_stop_foreground";

    public static final String CROSS_APPS_URL = "http://crossapps.example/list/cross_apps.txt";

    public static final int SORT_BY_DATE = 4;
    public static final int SORT_BY_NAME = 5;

    public static final String ACTION_START_RECORD = "action_start_record";
    public static final String ACTION_STOP_RECORD = "action_stop_record";

    public static final String DATE_FILE_FORMAT = "yyyyMMdd";
    public static final String DATE_DISPLAY_FORMAT = "EEE, MMM d, yyyy";
    /**
     * Gives fourteen digits with no separators, so names built from it sort in time order as plain
     * strings.
     */
    public static final String DATE_TIME_FILE_FORMAT = "yyyyMMddHHmmss";
    public static final String APP_FOLDER_NAME = "CallRecorder";
    public static final String CONTACT_FOLDER = "contact";
    public static final String CONTACT_PHOTO_FOLDER = "contactPhoto";
    public static final int FILTER_ALL = 0;
    public static final int FILTER_INCOMING = 1;
    public static final int FILTER_OUTGOING = 2;
    public static final int FORMAT_AAC = 1;
    public static final int FORMAT_AMR = 2;
    public static final int FORMAT_3GP = 3;
    public static final int FORMAT_WAV = 4;
    public static final int COLOR_DEFAULT = 0;
    public static final int COLOR_RED = 1;
    public static final int COLOR_BLUE = 2;
    public static final int LANGUAGE_DEFAULT_CODE = 16;
    public static final int LANGUAGE_ALT_CODE = 17;
    public static final String feedback_mail = "feedback@mail.example";

}
