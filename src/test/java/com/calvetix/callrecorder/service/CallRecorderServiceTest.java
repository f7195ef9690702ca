package com.calvetix.callrecorder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.calvetix.R;
import com.calvetix.callrecorder.AppTest;
import com.calvetix.callrecorder.MainActivity;
import com.calvetix.callrecorder.model.Call;
import com.calvetix.callrecorder.utils.CallDatabaseHelper;
import com.calvetix.callrecorder.utils.IntentUtils;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

public class CallRecorderServiceTest extends AppTest {
    private SharedPreferences prefs;
    private ServiceController<CallRecorderService> service;
    private final CountDownLatch micDrained = new CountDownLatch(1);
    private int samplesLeft = 44100;

    /** Recording on; the microphone gives one second of a 440 Hz sine, then nothing. */
    @Before
    public void setUp() {
        prefs = IntentUtils.getDefaultPreferences(app);
        prefs.edit().putBoolean("enable_record", true).commit();
        service = Robolectric.buildService(CallRecorderService.class).create();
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

    /** Runs the commands that the app started in the service, as Android would; returns their actions. */
    private List<String> runStartedServices() {
        List<String> actions = new ArrayList<>();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            actions.add(started.getAction());
            service.withIntent(started).startCommand(0, 1);
        }
        return actions;
    }

    /** Sends a broadcast as the phone does. */
    private void phone(Intent broadcast) {
        app.sendBroadcast(broadcast);
        idle(0);
        runStartedServices();
    }

    private void state(String state, String number) {
        phone(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    /** Rings (or dials) and picks up. */
    private void answer(boolean incoming, String number) {
        if (incoming) {
            state(TelephonyManager.EXTRA_STATE_RINGING, number);
        } else {
            phone(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        }
        state(TelephonyManager.EXTRA_STATE_OFFHOOK, number);
    }

    private void assertMp3Row(Call call, String number, int type) throws Exception {
        assertEquals(number, call.getPhoneNumber());
        assertEquals(type, call.getType());
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(call.getCallAt())), call.getCreatedDay());
        File file = new File(call.getFilePath());
        assertTrue(file.getName().endsWith(".mp3"));
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(file)) {
            in.read(head);
        }
        assertTrue((head[0] & 0xff) == 0xff && (head[1] & 0xe0) == 0xe0);
        // Constant bitrate (the first of the mp3 list, 32 kbps): about one second of frames.
        assertEquals(32 * 125, file.length(), 32 * 125 / 5);
    }

    @Test
    public void incomingCallIsRecordedAsMp3() throws Exception {
        answer(true, "5550101");
        assertTrue(micDrained.await(20, TimeUnit.SECONDS));
        state(TelephonyManager.EXTRA_STATE_IDLE, "5550101");
        List<Call> calls = CallDatabaseHelper.getInstance(app).getIncomingCalls();
        assertEquals(1, calls.size());
        assertMp3Row(calls.get(0), "5550101", 1);
    }

    @Test
    public void outgoingCallIsRecordedAsMp3() throws Exception {
        answer(false, "5550102");
        assertTrue(micDrained.await(20, TimeUnit.SECONDS));
        state(TelephonyManager.EXTRA_STATE_IDLE, "5550102");
        List<Call> calls = CallDatabaseHelper.getInstance(app).getOutgoingCalls();
        assertEquals(1, calls.size());
        assertMp3Row(calls.get(0), "5550102", 2);
    }

    @Test
    public void excludedNumberAndMissedCallMakeNoRow() {
        prefs.edit().putString("excluded_numbers", "555-0199;555-0103;").commit();
        answer(true, "5550103");
        state(TelephonyManager.EXTRA_STATE_IDLE, "5550103");
        state(TelephonyManager.EXTRA_STATE_RINGING, "5550104");
        state(TelephonyManager.EXTRA_STATE_IDLE, "5550104");
        assertTrue(CallDatabaseHelper.getInstance(app).getAllCalls().isEmpty());
    }

    private void clickButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle(0);
    }

    @Test
    public void drawerSwitchStartsAndStopsForegroundService() {
        prefs.edit().putBoolean("enable_record", false).commit();
        MainActivity activity = startMain();
        // A new user is asked to turn recording on.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("action_start_foreground", "action_start_foreground"), runStartedServices());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_record_on), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        SwitchCompat recordSwitch = activity.findViewById(R.id.swEnableRecord);
        recordSwitch.performClick();
        clickButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(recordSwitch.isChecked());
        assertEquals(Arrays.asList("action_start_foreground"), runStartedServices());
        assertFalse(shadowOf(service.get()).isForegroundStopped());
        recordSwitch.performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("action_stop_foreground"), runStartedServices());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(prefs.getBoolean("enable_record", true));
    }

    @Test
    public void recordingTurnedOffDuringCallIsStored() throws Exception {
        answer(true, "5550106");
        assertTrue(micDrained.await(20, TimeUnit.SECONDS));
        MainActivity activity = startMain();
        ((SwitchCompat) activity.findViewById(R.id.swEnableRecord)).performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        runStartedServices();
        // The service stopped itself; Android then destroys it.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        state(TelephonyManager.EXTRA_STATE_IDLE, "5550106");
        List<Call> calls = CallDatabaseHelper.getInstance(app).getIncomingCalls();
        assertEquals(1, calls.size());
        assertMp3Row(calls.get(0), "5550106", 1);
    }

    private void choose(int item) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        idle(0);
    }

    @Test
    public void formatAndBitrateDialogsSetNextRecording() {
        MainActivity activity = startMain();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_format, 0);
        choose(1);
        toolbar.getMenu().performIdentifierAction(R.id.action_bitrate, 0);
        choose(1);
        answer(true, "5550105");
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(service.get(), "mediaRecorder"));
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
        assertEquals(64000, recorder.getAudioEncodingBitRate());
        assertTrue(recorder.getOutputPath().endsWith(".m4a"));
        state(TelephonyManager.EXTRA_STATE_IDLE, "5550105");
        assertEquals(recorder.getOutputPath(), CallDatabaseHelper.getInstance(app).getIncomingCalls().get(0).getFilePath());
    }
}
