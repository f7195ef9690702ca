package com.calvetix.callrecorder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.calvetix.R;
import com.calvetix.callrecorder.MainActivity;
import com.calvetix.callrecorder.model.Call;
import com.calvetix.callrecorder.utils.CallDatabaseHelper;
import com.calvetix.callrecorder.utils.IntentUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CallRecorderServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = IntentUtils.getDefaultPreferences(app);
    private final ServiceController<CallRecorderService> service = Robolectric.buildService(CallRecorderService.class).create();
    /** One second of a 440 Hz sine, then nothing. */
    private final CountDownLatch micDrained = new CountDownLatch(1);
    private int samplesLeft = 44100;

    @Before
    public void setUp() {
        prefs.edit().putBoolean("enable_record", true).commit();
        ShadowAudioRecord.setSourceProvider(audioRecord -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                int n = Math.min(size, samplesLeft);
                for (int i = 0; i < n; i++, samplesLeft--) {
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * samplesLeft / 44100.0));
                }
                if (samplesLeft == 0) {
                    micDrained.countDown();
                }
                return n;
            }
        });
    }

    /** Sends a broadcast as the phone does and runs the commands it starts in the service. */
    private void phone(Intent broadcast) {
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(started).startCommand(0, 1);
        }
    }

    private void state(String state, String number) {
        phone(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    /** Rings (or dials) and answers; hangUp ends the call. */
    private void answer(boolean incoming, String number) {
        if (incoming) {
            state(TelephonyManager.EXTRA_STATE_RINGING, number);
        } else {
            phone(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        }
        state(TelephonyManager.EXTRA_STATE_OFFHOOK, number);
    }

    private void hangUp(String number) {
        state(TelephonyManager.EXTRA_STATE_IDLE, number);
    }

    private void assertMp3Row(Call call, String number, int type) throws Exception {
        assertEquals(number, call.getPhoneNumber());
        assertEquals(type, call.getType());
        File file = new File(call.getFilePath());
        assertTrue(file.getName().endsWith(".mp3"));
        byte[] head = new byte[3];
        new FileInputStream(file).read(head);
        assertTrue((head[0] & 0xff) == 0xff && (head[1] & 0xe0) == 0xe0);
        // Constant bitrate: one second of samples at the first bitrate of the mp3 list.
        int kbps = Integer.parseInt(app.getResources().getStringArray(R.array.list_bitrate_mp3)[0].split(" ")[0]);
        assertEquals(kbps * 125, file.length(), kbps * 125 / 5);
    }

    @Test
    public void incomingCallIsRecordedAsMp3() throws Exception {
        answer(true, "5550101");
        assertTrue(micDrained.await(20, TimeUnit.SECONDS));
        hangUp("5550101");
        List<Call> calls = CallDatabaseHelper.getInstance(app).getIncomingCalls();
        assertEquals(1, calls.size());
        assertMp3Row(calls.get(0), "5550101", 1);
    }

    @Test
    public void outgoingCallIsRecordedAsMp3() throws Exception {
        answer(false, "5550102");
        assertTrue(micDrained.await(20, TimeUnit.SECONDS));
        hangUp("5550102");
        List<Call> calls = CallDatabaseHelper.getInstance(app).getOutgoingCalls();
        assertEquals(1, calls.size());
        assertMp3Row(calls.get(0), "5550102", 2);
    }

    @Test
    public void excludedNumberAndMissedCallMakeNoRow() throws Exception {
        prefs.edit().putString("excluded_numbers", "5550103;").commit();
        answer(true, "5550103");
        hangUp("5550103");
        state(TelephonyManager.EXTRA_STATE_RINGING, "5550104");
        state(TelephonyManager.EXTRA_STATE_IDLE, "5550104");
        assertTrue(CallDatabaseHelper.getInstance(app).getAllCalls().isEmpty());
    }
}
