package com.calvetix.callrecorder.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.calvetix.callrecorder.AppTest;

import java.io.File;

import org.junit.Test;

/** The rules that the lists, the player, the recorder and the excluded numbers rest on. */
public class IntentUtilsTest extends AppTest {

    @Test
    public void formatDurationShowsHoursOnlyWhenThereAreAny() {
        assertEquals("0:00", IntentUtils.formatDuration(999));
        assertEquals("1:05", IntentUtils.formatDuration(65000));
        assertEquals("59:59", IntentUtils.formatDuration(3599000));
        assertEquals("1:00:09", IntentUtils.formatDuration(3609000));
    }

    @Test
    public void percentagesTurnIntoPositionsAndBack() {
        assertEquals(25, IntentUtils.getPercentage(50000, 200000));
        assertEquals(0, IntentUtils.getPercentage(100, 0));
        assertEquals(50000, IntentUtils.percentToMillis(25, 200000));
        // Long recordings don't overflow: 10 hours at 90 %.
        assertEquals(32400000, IntentUtils.percentToMillis(90, 36000000));
        assertEquals(90, IntentUtils.getPercentage(32400000, 36000000));
    }

    @Test
    public void hashToIndexIsSteadyAndInRange() {
        for (String number : new String[]{"+15551234", "0123", "Incoming", "", null}) {
            int index = IntentUtils.hashToIndex(number, 5);
            assertTrue(index >= 0 && index < 5);
            assertEquals(index, IntentUtils.hashToIndex(number == null ? null : new String(number), 5));
        }
        // A negative hash code still gives an index in range.
        assertTrue("polygenelubricants".hashCode() < 0);
        assertTrue(IntentUtils.hashToIndex("polygenelubricants", 5) >= 0);
    }

    @Test
    public void normalizeKeepsOwnCountryNationalAndOthersInternational() {
        // The SIM's country, else the locale's (en-US here).
        assertEquals(1, IntentUtils.getCountryCallingCode(app));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("gb");
        assertEquals(44, IntentUtils.getCountryCallingCode(app));
        assertEquals("02079460000", IntentUtils.normalizePhoneNumber("+442079460000", 44));
        assertEquals("02079460000", IntentUtils.normalizePhoneNumber("020 7946 0000", 44));
        assertEquals("+33142685300", IntentUtils.normalizePhoneNumber("+33142685300", 44));
        assertEquals("2025550123", IntentUtils.normalizePhoneNumber("+12025550123", 1));
        assertEquals("Incoming", IntentUtils.normalizePhoneNumber("Incoming", 44));
    }

    @Test
    public void storagePathIsTheSettingElseTheAppFolderAndExists() {
        File defaultFolder = new File(IntentUtils.getStoragePath(app));
        assertEquals(Constants.APP_FOLDER_NAME, defaultFolder.getName());
        assertTrue(defaultFolder.isDirectory());
        File chosen = new File(app.getFilesDir(), "recordings/calls");
        IntentUtils.getDefaultPreferences(app).edit().putString("store_path", chosen.getPath()).apply();
        assertEquals(chosen.getPath(), IntentUtils.getStoragePath(app));
        assertTrue(chosen.isDirectory());
    }
}
