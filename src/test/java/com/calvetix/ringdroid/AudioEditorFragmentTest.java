package com.calvetix.ringdroid;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvetix.R;
import com.calvetix.callrecorder.AppTest;
import com.calvetix.callrecorder.Fragment.FragmentMain;
import com.calvetix.callrecorder.MainActivity;
import com.calvetix.callrecorder.model.Call;
import com.calvetix.callrecorder.utils.CallDatabaseHelper;
import com.calvetix.callrecorder.utils.IntentUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AudioEditorFragmentTest extends AppTest {
    private MainActivity activity;
    private FragmentManager fm;

    /**
     * Frames first to last-1, each 26.12 ms with its index as payload and frames 1, 4, 7... padded:
     * MPEG-1 Layer III 128 kbps 44.1 kHz (417 bytes) or MPEG-2 64 kbps 22.05 kHz (208 bytes).
     */
    static byte[] frames(int first, int last, boolean mpeg1) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = first; i < last; i++) {
            int pad = i % 3 == 1 ? 1 : 0;
            byte[] f = new byte[(mpeg1 ? 417 : 208) + pad];
            java.util.Arrays.fill(f, (byte) i);
            f[0] = (byte) 0xff;
            f[1] = (byte) (mpeg1 ? 0xfb : 0xf3);
            f[2] = (byte) ((mpeg1 ? 0x90 : 0x80) | pad << 1);
            out.write(f, 0, f.length);
        }
        return out.toByteArray();
    }

    @Before
    public void startApp() throws Exception {
        File source = new File(IntentUtils.getStoragePath(app), "20240101100000.mp3");
        Files.write(source.toPath(), frames(0, 40, true));
        ShadowMediaMetadataRetriever.addMetadata(source.getPath(), METADATA_KEY_DURATION, "1045");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source.getPath()), new ShadowMediaPlayer.MediaInfo(1045, 0));
        // The cut file is named after the second of the cut.
        SimpleDateFormat second = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        for (int s = 0; s < 30; s++) {
            ShadowMediaMetadataRetriever.addMetadata(source.getParent() + "/20240101100000_cut_"
                    + second.format(System.currentTimeMillis() + s * 1000L) + ".mp3", METADATA_KEY_DURATION, "209");
        }
        CallDatabaseHelper.getInstance(app).insertCall(new Call("5550100", "Ann", 1, System.currentTimeMillis(), "", false,
                source.getPath(), 1045, new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date())));
        activity = startMain();
        fm = activity.getSupportFragmentManager();
    }

    /** Opens the row's bottom sheet, taps cut, keeps 100 to 300 ms and saves. */
    private void cut(View moreButton) {
        moreButton.performClick();
        idle(1000);
        ShadowDialog.getLatestDialog().findViewById(R.id.action_cut).performClick();
        idle(1000);
        View editor = fm.findFragmentById(R.id.main_layout).getView();
        ((SeekBar) editor.findViewById(R.id.seek_start)).setProgress(100);
        ((SeekBar) editor.findViewById(R.id.seek_end)).setProgress(300);
        editor.findViewById(R.id.btn_save).performClick();
        idle(1000);
    }

    private View callList() {
        return ((FragmentMain) fm.findFragmentById(R.id.main_layout)).getCallListFragment(0).getView();
    }

    @Test
    public void cutFromMainListStoresChosenFramesAsNewCall() throws Exception {
        cut(callList().findViewById(R.id.btn_more));
        List<Call> calls = CallDatabaseHelper.getInstance(activity).getAllCalls();
        assertEquals(2, calls.size());
        assertArrayEquals(frames(4, 12, true), Files.readAllBytes(new File(calls.get(0).getFilePath()).toPath()));
        // "Today" and both calls
        assertEquals(3, ((RecyclerView) callList().findViewById(R.id.rv_call)).getAdapter().getItemCount());
    }

    @Test
    public void cutFromPlayScreenShowsNewCallOnTop() {
        callList().findViewById(R.id.item_call).performClick();
        idle(1000);
        View play = fm.findFragmentById(R.id.main_layout).getView();
        cut(play.findViewById(R.id.btn_more));
        RecyclerView list = play.findViewById(R.id.rv_call);
        assertEquals(2, list.getAdapter().getItemCount());
        TextView duration = list.getLayoutManager().findViewByPosition(0).findViewById(R.id.text_duration);
        assertEquals("(0:00)", duration.getText().toString());
    }

    @Test
    public void mp3CutSkipsTagAndKeepsWholeFramesInRange() throws Exception {
        File in = File.createTempFile("cut", ".mp3");
        File out = File.createTempFile("cut", ".mp3");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // An ID3v2 tag of 500 bytes (syncsafe 3 * 128 + 116) whose body starts like a frame.
        byte[] tag = {'I', 'D', '3', 4, 0, 0, 0, 0, 3, 116, (byte) 0xff, (byte) 0xfb, (byte) 0x90, 0};
        data.write(java.util.Arrays.copyOf(tag, 510));
        data.write(frames(0, 10, true));
        data.write(frames(10, 20, false));
        Files.write(in.toPath(), data.toByteArray());
        AudioCutter.cut(in, out, 100, 400);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(frames(4, 10, true));
        expected.write(frames(10, 16, false));
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(out.toPath()));
    }
}
