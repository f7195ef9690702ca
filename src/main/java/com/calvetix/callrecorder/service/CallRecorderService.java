package com.calvetix.callrecorder.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.calvetix.R;
import com.calvetix.callrecorder.Fragment.FragmentMain;
import com.calvetix.callrecorder.model.Call;
import com.calvetix.callrecorder.utils.CallDatabaseHelper;
import com.calvetix.callrecorder.utils.Constants;
import com.calvetix.callrecorder.utils.IntentUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * Keeps a foreground notification while recording is on and records calls on the commands that
 * CallReceiver sends. mp3 is encoded from AudioRecord's PCM with jump3r; m4a and ogg come from
 * MediaRecorder. Each finished recording is stored as a Call.
 */
public class CallRecorderService extends Service {
    private static final String CHANNEL_ID = "call_recorder";
    /**
     * The microphone is read at 44.1 kHz, the one rate every device records. The output rate is
     * left to LAME, which picks it by bitrate: at 32 kbps it resamples to 22.05 kHz and writes
     * MPEG-2 frames; at 64 and 128 kbps it keeps 44.1 kHz and writes MPEG-1 frames.
     */
    private static final int MP3_SAMPLE_RATE = 44100;
    /**
     * Both AAC and Opus encode at 48 kHz.
     */
    private static final int ENCODER_SAMPLE_RATE = 48000;

    private MediaRecorder mediaRecorder;
    private Mp3Recorder mp3Recorder;
    private String phoneNumber;
    private int callType;
    private long callAt;
    private String filePath;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A plain start (MainActivity, or a restart with no intent) turns the notification on when
     * "enable_record" is on.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (Constants.ACTION_START_RECORD.equals(action)) {
            startRecord(intent.getStringExtra("extra_phone_number"), intent.getIntExtra("extra_call_type", 1));
        } else if (Constants.ACTION_STOP_RECORD.equals(action)) {
            stopRecord();
        } else if (Constants.ACTION_STOP_FOREGROUND.equals(action)) {
            stopForeground(true);
            stopSelf();
        } else if (Constants.ACTION_START_FOREGROUND.equals(action)
                || IntentUtils.getDefaultPreferences(this).getBoolean("enable_record", false)) {
            startForeground(Constants.NOTIFICATION_ID, buildNotification());
        }
        return START_STICKY;
    }

    /**
     * A recording still running when the service is stopped (the switch turned off during a
     * call) is ended and stored.
     */
    @Override
    public void onDestroy() {
        stopRecord();
        super.onDestroy();
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.notification_channel_record), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_record_on))
                .setOngoing(true)
                .build();
    }

    /**
     * Starts one recording at a time (a second call while one runs is not recorded) in the
     * stored format and bitrate, unless the number is excluded.
     */
    private void startRecord(String number, int type) {
        if (mediaRecorder != null || mp3Recorder != null || isExcluded(number)) {
            return;
        }
        SharedPreferences prefs = IntentUtils.getDefaultPreferences(this);
        int format = prefs.getInt("format_type", 0);
        int kbps = prefs.getInt("bitrate_value", 0);
        if (kbps == 0) {
            int arrayRes = format == 1 ? R.array.list_bitrate_m4a : format == 2 ? R.array.list_bitrate_ogg : R.array.list_bitrate_mp3;
            kbps = Integer.parseInt(getResources().getStringArray(arrayRes)[0].split(" ")[0]);
        }
        phoneNumber = number;
        callType = type;
        callAt = System.currentTimeMillis();
        String name = new SimpleDateFormat(Constants.DATE_TIME_FILE_FORMAT, Locale.US).format(new Date(callAt));
        String extension = format == 1 ? ".m4a" : format == 2 ? ".ogg" : ".mp3";
        filePath = new File(IntentUtils.getStoragePath(this), name + extension).getPath();
        if (format == 1 || format == 2) {
            mediaRecorder = new MediaRecorder();
            try {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
                mediaRecorder.setOutputFormat(format == 1 ? MediaRecorder.OutputFormat.MPEG_4 : MediaRecorder.OutputFormat.OGG);
                mediaRecorder.setAudioEncoder(format == 1 ? MediaRecorder.AudioEncoder.AAC : MediaRecorder.AudioEncoder.OPUS);
                mediaRecorder.setAudioChannels(1);
                mediaRecorder.setAudioSamplingRate(ENCODER_SAMPLE_RATE);
                mediaRecorder.setAudioEncodingBitRate(kbps * 1000);
                mediaRecorder.setOutputFile(filePath);
                mediaRecorder.prepare();
                mediaRecorder.start();
            } catch (Exception e) {
                // The microphone may be busy, or the device lacks the encoder (Opus needs API 29).
                e.printStackTrace();
                mediaRecorder.release();
                mediaRecorder = null;
            }
        } else {
            mp3Recorder = new Mp3Recorder(filePath, kbps);
            mp3Recorder.start();
        }
    }

    /**
     * Ends the recording, stores it as a Call and tells the visible list to reload.
     */
    private void stopRecord() {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // Thrown when nothing was recorded; the file is then unusable.
                new File(filePath).delete();
                filePath = null;
            }
            mediaRecorder.release();
            mediaRecorder = null;
        } else if (mp3Recorder != null) {
            mp3Recorder.recording = false;
            try {
                mp3Recorder.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mp3Recorder = null;
            // The worker deletes the file when the microphone or the file failed.
            if (!new File(filePath).exists()) {
                filePath = null;
            }
        } else {
            return;
        }
        if (filePath == null) {
            return;
        }
        String name = IntentUtils.getContactPreferences(this).getString(
                IntentUtils.normalizePhoneNumber(phoneNumber, IntentUtils.getCountryCallingCode(this)), null);
        if (name == null) {
            name = IntentUtils.lookupContactName(this, phoneNumber);
        }
        Call call = new Call(phoneNumber, name, callType, callAt, "", false, filePath,
                (int) (System.currentTimeMillis() - callAt),
                new SimpleDateFormat(Constants.DATE_FILE_FORMAT, Locale.US).format(new Date(callAt)));
        CallDatabaseHelper.getInstance(this).insertCall(call);
        sendBroadcast(new Intent(FragmentMain.FINISH_RECORD_ACTION));
    }

    /**
     * Compares the normalized number with each normalized "num;" entry of "excluded_numbers".
     */
    private boolean isExcluded(String number) {
        int callingCode = IntentUtils.getCountryCallingCode(this);
        String normalized = IntentUtils.normalizePhoneNumber(number, callingCode);
        String excludedNumbers = IntentUtils.getDefaultPreferences(this).getString("excluded_numbers", "");
        for (String excluded : excludedNumbers.split(";")) {
            if (!excluded.isEmpty() && TextUtils.equals(normalized, IntentUtils.normalizePhoneNumber(excluded, callingCode))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads 16-bit mono PCM from the microphone and writes it to the file as mp3 frames until
     * recording is cleared, then flushes the last frames.
     */
    class Mp3Recorder extends Thread {
        volatile boolean recording = true;
        private final String path;
        private final int kbps;

        Mp3Recorder(String path, int kbps) {
            this.path = path;
            this.kbps = kbps;
        }

        @Override
        public void run() {
            // jump3r's modules wired together the way its LameEncoder does it.
            Lame lame = new Lame();
            GainAnalysis gainAnalysis = new GainAnalysis();
            BitStream bitStream = new BitStream();
            Presets presets = new Presets();
            QuantizePVT quantizePVT = new QuantizePVT();
            Quantize quantize = new Quantize();
            VBRTag vbrTag = new VBRTag();
            Version version = new Version();
            ID3Tag id3Tag = new ID3Tag();
            Reservoir reservoir = new Reservoir();
            Takehiro takehiro = new Takehiro();
            MPGLib mpgLib = new MPGLib();
            lame.setModules(gainAnalysis, bitStream, presets, quantizePVT, quantize, vbrTag, version, id3Tag, mpgLib);
            bitStream.setModules(gainAnalysis, mpgLib, version, vbrTag);
            id3Tag.setModules(bitStream, version);
            presets.setModules(lame);
            quantize.setModules(bitStream, reservoir, quantizePVT, takehiro);
            quantizePVT.setModules(takehiro, reservoir, lame.enc.psy);
            reservoir.setModules(bitStream);
            takehiro.setModules(quantizePVT);
            vbrTag.setModules(lame, bitStream, version);
            LameGlobalFlags flags = lame.lame_init();
            flags.num_channels = 1;
            flags.in_samplerate = MP3_SAMPLE_RATE;
            flags.mode = MPEGMode.MONO;
            flags.brate = kbps;
            flags.bWriteVbrTag = false;
            flags.write_id3tag_automatic = false;
            lame.lame_init_params(flags);

            int bufferSize = Math.max(AudioRecord.getMinBufferSize(MP3_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), MP3_SAMPLE_RATE / 5);
            short[] pcm = new short[bufferSize / 2];
            // lame_encode_buffer_int takes samples in the top 16 bits of an int.
            int[] samples = new int[pcm.length];
            byte[] mp3 = new byte[pcm.length * 5 / 4 + 7200];
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, MP3_SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            try {
                FileOutputStream out = new FileOutputStream(path);
                audioRecord.startRecording();
                while (recording) {
                    int read = audioRecord.read(pcm, 0, pcm.length);
                    for (int i = 0; i < read; i++) {
                        samples[i] = pcm[i] << 16;
                    }
                    if (read > 0) {
                        out.write(mp3, 0, lame.lame_encode_buffer_int(flags, samples, samples, read, mp3, 0, mp3.length));
                    }
                }
                audioRecord.stop();
                out.write(mp3, 0, lame.lame_encode_flush(flags, mp3, 0, mp3.length));
                out.close();
            } catch (Exception e) {
                // The microphone may be busy or the folder not writable.
                e.printStackTrace();
                new File(path).delete();
            }
            audioRecord.release();
            lame.lame_close(flags);
        }
    }
}
