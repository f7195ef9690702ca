package com.calvetix.ringdroid;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Writes the part of a recording between two times to a new file: mp3 frame by frame, m4a and
 * ogg sample by sample through MediaExtractor and MediaMuxer. An empty part throws IOException.
 */
class AudioCutter {
    private static final int[] BITRATES_MPEG1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_MPEG2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] SAMPLE_RATES_MPEG1 = {44100, 48000, 32000};

    static void cut(File in, File out, long startMs, long endMs) throws IOException {
        String name = in.getName().toLowerCase(Locale.US);
        if (name.endsWith(".mp3")) {
            cutMp3(in, out, startMs, endMs);
        } else {
            cutSamples(in, out, startMs, endMs, name.endsWith(".ogg")
                    ? MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG : MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }
    }

    /**
     * Copies the MPEG-1/2/2.5 Layer III frames that start in [startMs, endMs). An ID3v2 tag at
     * the front is skipped, and bytes that are no frame header are passed over one at a time.
     */
    static void cutMp3(File in, File out, long startMs, long endMs) throws IOException {
        byte[] data = new byte[(int) in.length()];
        DataInputStream input = new DataInputStream(new FileInputStream(in));
        try {
            input.readFully(data);
        } finally {
            input.close();
        }
        int pos = 0;
        if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            // The size is syncsafe (7 bits a byte) and leaves out the header and a footer.
            pos = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f))
                    + ((data[5] & 0x10) != 0 ? 10 : 0);
        }
        double timeMs = 0;
        int copied = 0;
        OutputStream output = new BufferedOutputStream(new FileOutputStream(out));
        try {
            while (pos + 4 <= data.length && timeMs < endMs) {
                int b1 = data[pos + 1] & 0xff;
                int b2 = data[pos + 2] & 0xff;
                int version = (b1 >> 3) & 3; // 0 MPEG-2.5, 1 reserved, 2 MPEG-2, 3 MPEG-1
                int bitrateIndex = b2 >> 4;
                int rateIndex = (b2 >> 2) & 3;
                if ((data[pos] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0 || version == 1 || ((b1 >> 1) & 3) != 1
                        || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                    pos++;
                    continue;
                }
                int sampleRate = SAMPLE_RATES_MPEG1[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
                int bitrate = (version == 3 ? BITRATES_MPEG1 : BITRATES_MPEG2)[bitrateIndex] * 1000;
                int samples = version == 3 ? 1152 : 576;
                int length = samples / 8 * bitrate / sampleRate + ((b2 >> 1) & 1);
                if (pos + length > data.length) {
                    break;
                }
                if (timeMs >= startMs) {
                    output.write(data, pos, length);
                    copied++;
                }
                timeMs += samples * 1000.0 / sampleRate;
                pos += length;
            }
        } finally {
            output.close();
        }
        if (copied == 0) {
            throw new IOException("No frames between " + startMs + " and " + endMs);
        }
    }

    /**
     * Copies the samples of the first track whose times lie in [startMs, endMs), shifted to start
     * at zero.
     */
    private static void cutSamples(File in, File out, long startMs, long endMs, int outputFormat) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(in.getAbsolutePath());
            extractor.selectTrack(0);
            MediaFormat format = extractor.getTrackFormat(0);
            muxer = new MediaMuxer(out.getAbsolutePath(), outputFormat);
            int track = muxer.addTrack(format);
            muxer.start();
            extractor.seekTo(startMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            ByteBuffer buffer = ByteBuffer.allocate(format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                    ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 1 << 20);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int copied = 0;
            while ((info.size = extractor.readSampleData(buffer, 0)) >= 0 && extractor.getSampleTime() < endMs * 1000) {
                if (extractor.getSampleTime() >= startMs * 1000) {
                    info.offset = 0;
                    info.presentationTimeUs = extractor.getSampleTime() - startMs * 1000;
                    info.flags = extractor.getSampleFlags();
                    muxer.writeSampleData(track, buffer, info);
                    copied++;
                }
                extractor.advance();
            }
            if (copied == 0) {
                throw new IOException("No samples between " + startMs + " and " + endMs);
            }
            muxer.stop();
        } finally {
            extractor.release();
            if (muxer != null) {
                muxer.release();
            }
        }
    }
}
