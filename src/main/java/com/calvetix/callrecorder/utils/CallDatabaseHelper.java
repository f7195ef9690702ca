package com.calvetix.callrecorder.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvetix.callrecorder.model.Call;

import java.util.ArrayList;
import java.util.List;

/**
 * One table of recorded calls. Every list comes newest first, so the calls of one day stand
 * together as FragmentCallList.buildSections needs.
 */
public class CallDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "calls.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_CALLS = "calls";
    private static final String NEWEST_FIRST = "call_at DESC, id DESC";

    private static CallDatabaseHelper instance;

    public static synchronized CallDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CallDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private CallDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_CALLS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, phone_number TEXT, "
                + "people_name TEXT, type INTEGER, call_at INTEGER, note TEXT, favorite INTEGER, file_path TEXT, "
                + "duration INTEGER, created_day TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Call> getAllCalls() {
        return queryCalls(null);
    }

    public List<Call> getIncomingCalls() {
        return queryCalls("type = ?", "1");
    }

    public List<Call> getOutgoingCalls() {
        return queryCalls("type = ?", "2");
    }

    public List<Call> getFavoriteCalls() {
        return queryCalls("favorite = ?", "1");
    }

    /**
     * Calls whose number contains the given part, e.g. "555" finds "+15551234".
     */
    public List<Call> searchCalls(String phoneNumber) {
        return queryCalls("phone_number LIKE '%' || ? || '%'", phoneNumber);
    }

    public List<Call> getCallsByPhoneNumber(String phoneNumber) {
        return queryCalls("phone_number = ?", phoneNumber);
    }

    /**
     * Returns null when no row has that id.
     */
    public Call getCallById(int id) {
        List<Call> calls = queryCalls("id = ?", String.valueOf(id));
        return calls.isEmpty() ? null : calls.get(0);
    }

    /**
     * Returns the new row id, or -1 on failure.
     */
    public long insertCall(Call call) {
        return getWritableDatabase().insert(TABLE_CALLS, null, toValues(call));
    }

    /**
     * Returns the number of rows changed.
     */
    public int updateCall(Call call) {
        return getWritableDatabase().update(TABLE_CALLS, toValues(call), "id = ?", new String[]{String.valueOf(call.getId())});
    }

    public int deleteCall(Call call) {
        return getWritableDatabase().delete(TABLE_CALLS, "id = ?", new String[]{String.valueOf(call.getId())});
    }

    private ContentValues toValues(Call call) {
        ContentValues values = new ContentValues();
        values.put("phone_number", call.getPhoneNumber());
        values.put("people_name", call.getPeopleName());
        values.put("type", call.getType());
        values.put("call_at", call.getCallAt());
        values.put("note", call.getNote());
        values.put("favorite", call.isFavorite() ? 1 : 0);
        values.put("file_path", call.getFilePath());
        values.put("duration", call.getFileDuration());
        values.put("created_day", call.getCreatedDay());
        return values;
    }

    private List<Call> queryCalls(String selection, String... selectionArgs) {
        List<Call> calls = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_CALLS, null, selection, selectionArgs, null, null, NEWEST_FIRST);
        try {
            while (cursor.moveToNext()) {
                Call call = new Call(cursor.getString(cursor.getColumnIndex("phone_number")),
                        cursor.getString(cursor.getColumnIndex("people_name")),
                        cursor.getInt(cursor.getColumnIndex("type")),
                        cursor.getLong(cursor.getColumnIndex("call_at")),
                        cursor.getString(cursor.getColumnIndex("note")),
                        cursor.getInt(cursor.getColumnIndex("favorite")) == 1,
                        cursor.getString(cursor.getColumnIndex("file_path")),
                        cursor.getInt(cursor.getColumnIndex("duration")),
                        cursor.getString(cursor.getColumnIndex("created_day")));
                call.setId(cursor.getInt(cursor.getColumnIndex("id")));
                calls.add(call);
            }
        } finally {
            cursor.close();
        }
        return calls;
    }
}
