/*
 * Names the preference keys and Intent extra keys the app reads and writes. The strings are the
 * stored and passed identifiers, so changing one leaves values saved or sent under the old name
 * unreadable through the new key.
 */
package com.calvetix.callrecorder.utils;

public class GlobalConstants {

    //preference key
    public static final String ENABLE_RECORD = "enable_record";
    public static final String PREF_PLAYED_RECORD_IDS = "played_record_ids";
    /**
     * Unlike its neighbours, this key's stored string matches the constant name.
     */
    public static final String PREF_COUNT_PRO = "PREF_COUNT_PRO";


    public final static String PREF_STORE_PATH = "store_path";
    public final static String PREF_BITRATE = "bitrate";
    public final static String PREF_BITRATE_VALUE = "bitrate_value";
    public final static String PREF_FORMAT_TYPE = "format_type";
    public final static String PREF_USE_AUDIO_SOURCE = "use_audio_source";
    public final static String PREF_LANGUAGE = "language";
    public final static String PREF_RECORD_FROM = "record_from";
    public final static String PREF_ENABLE_APP_LOCK = "enable_app_lock";
    public final static String PREF_PASSWORD = "password";
    public final static String PREF_MAILBOX = "mailbox";
    public final static String PREF_EXCLUDED_NUMBERS = "excluded_numbers";
    public final static String PREF_FIRST_LAUNCH = "first_launch";
    public final static String PREF_SHOW_ICON_ENABLE = "show_icon_enable";
    public final static String PREF_SHOW_NOTIFICATION = "show_notification";


    // intent extra
    public static final String EXTRA_CALL_ID = "extra_call_id";
    /**
     * Every extra value here starts with extra_, which keeps these names distinct from the
     * preference key strings.
     */
    public static final String EXTRA_CALL_TYPE = "extra_call_type";
    public static final String EXTRA_PHONE_NUMBER = "extra_phone_number";
    public static final String EXTRA_FILE_PATH = "extra_file_path";
    public static final String EXTRA_CALL_FILTER= "extra_call_filter";
    public static final String EXTRA_PEOPLE_NAME = "extra_people_name";
    public static final String EXTRA_COLOR = "extra_color";
    public static final String EXTRA_PASS_ACTION = "extra_pass_action";

    /**
     * These two are preference keys even though they sit after the intent extras.
     */
    public static final String PREF_AUTO_DELETE_RECORD = "auto_delete_record";
    public static final String PREF_URI_TREE = "uri_tree";

    /**
     * These three keys use a dotted package-style prefix rather than the plain lower-case names
     * above, so they must be matched exactly as written.
     */
    public static final String KEY_DRIVE_FOLDER_RES_ID = "com.dallavan.keys.DRIVE_FOLDER_RES_ID";
    public static final String KEY_LIST_FILE_PATH = "com.dallavan.keys.LIST_FILE_PATH";
    public static final String KEY_DRIVE_FOLDER_ENCODE_ID = "com.dallavan.keys.DRIVE_FOLDER_ENCODE_ID";

}
