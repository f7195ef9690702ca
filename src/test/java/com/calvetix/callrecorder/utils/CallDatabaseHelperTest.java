package com.calvetix.callrecorder.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvetix.callrecorder.AppTest;
import com.calvetix.callrecorder.model.Call;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The queries the lists rest on: newest first, each filter, and changes counted. */
public class CallDatabaseHelperTest extends AppTest {

    private static final long DAY = 24 * 3600 * 1000L;

    private static List<String> numbers(List<Call> calls) {
        List<String> numbers = new ArrayList<>();
        for (Call call : calls) {
            numbers.add(call.getPhoneNumber());
        }
        return numbers;
    }

    @Test
    public void filtersComeNewestFirst() throws Exception {
        long now = now();
        storeCall("5551000", 1, now - 2 * DAY);
        Call outgoing = storeCall("5552000", 2, now);
        storeCall("7775000", 1, now - DAY);
        outgoing.setFavorite(true);
        CallDatabaseHelper database = CallDatabaseHelper.getInstance(app);
        assertEquals(1, database.updateCall(outgoing));

        assertEquals(List.of("5552000", "7775000", "5551000"), numbers(database.getAllCalls()));
        assertEquals(List.of("7775000", "5551000"), numbers(database.getIncomingCalls()));
        assertEquals(List.of("5552000"), numbers(database.getOutgoingCalls()));
        assertEquals(List.of("5552000"), numbers(database.getFavoriteCalls()));
        assertEquals(List.of("5552000", "5551000"), numbers(database.searchCalls("555")));
        assertEquals(List.of("5551000"), numbers(database.getCallsByPhoneNumber("5551000")));
        assertTrue(database.getCallsByPhoneNumber("555").isEmpty());
    }

    @Test
    public void changesAreCountedAndOnlyTodaysCallsAreNew() throws Exception {
        Call today = storeCall("5551000", 1, now());
        Call old = storeCall("5552000", 2, now() - 2 * DAY);
        CallDatabaseHelper database = CallDatabaseHelper.getInstance(app);

        today.setNote("meeting");
        assertEquals(1, database.updateCall(today));
        assertEquals("meeting", database.getCallById(today.getId()).getNote());
        assertTrue(database.getCallById(today.getId()).isNew);
        assertFalse(database.getCallById(old.getId()).isNew);

        assertEquals(1, database.deleteCall(old));
        assertEquals(0, database.deleteCall(old));
        assertNull(database.getCallById(old.getId()));
    }
}
