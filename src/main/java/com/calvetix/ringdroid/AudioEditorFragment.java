package com.calvetix.ringdroid;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calvetix.R;
import com.calvetix.callrecorder.utils.IntentUtils;
import com.calvetix.callrecorder.view.ToastHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Lets the user pick a start and an end in a recording and saves that part as a new file beside
 * it. The listener gets the new path, then the editor leaves through the back stack.
 */
public class AudioEditorFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private String filePath;
    private EditorSaveListener listener;

    private SeekBar startBar;
    private SeekBar endBar;
    private TextView startText;
    private TextView endText;

    public interface EditorSaveListener {
        void onCutSuccess(String newPath);
    }

    /**
     * The path goes into the arguments bundle. The listener is set directly on the instance.
     */
    public static AudioEditorFragment newInstance(String filePath, EditorSaveListener listener) {
        AudioEditorFragment fragment = new AudioEditorFragment();
        Bundle args = new Bundle();
        args.putString("extra_file_path", filePath);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio_editor, container, false);
    }

    /**
     * Both bars count milliseconds up to the recording's length; the end starts at the length.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        filePath = getArguments().getString("extra_file_path");
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(filePath);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        int length = duration == null ? 0 : Integer.parseInt(duration);

        ((TextView) view.findViewById(R.id.text_file_name)).setText(new File(filePath).getName());
        ((TextView) view.findViewById(R.id.text_duration)).setText(IntentUtils.formatDuration(length));
        startText = view.findViewById(R.id.text_start);
        endText = view.findViewById(R.id.text_end);
        startBar = view.findViewById(R.id.seek_start);
        endBar = view.findViewById(R.id.seek_end);
        startBar.setMax(length);
        endBar.setMax(length);
        endBar.setProgress(length);
        startBar.setOnSeekBarChangeListener(this);
        endBar.setOnSeekBarChangeListener(this);
        onProgressChanged(startBar, 0, false);
        view.findViewById(R.id.btn_save).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save:
                save();
                break;
            case R.id.btn_cancel:
                requireActivity().getSupportFragmentManager().popBackStack();
                break;
        }
    }

    /**
     * The new file is named after the original plus "_cut_" and the time of the cut, with the
     * same extension. A failed cut leaves no file behind.
     */
    private void save() {
        int start = startBar.getProgress();
        int end = endBar.getProgress();
        if (end <= start) {
            ToastHelper.showToast(getActivity(), R.string.msg_cut_end_before_start, Toast.LENGTH_SHORT);
            return;
        }
        File source = new File(filePath);
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        File target = new File(source.getParentFile(), (dot < 0 ? name : name.substring(0, dot)) + "_cut_" + time
                + (dot < 0 ? "" : name.substring(dot)));
        try {
            AudioCutter.cut(source, target, start, end);
        } catch (IOException | RuntimeException e) {
            target.delete();
            ToastHelper.showToast(getActivity(), R.string.msg_cut_failed, Toast.LENGTH_SHORT);
            return;
        }
        listener.onCutSuccess(target.getAbsolutePath());
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        startText.setText(IntentUtils.formatDuration(startBar.getProgress()));
        endText.setText(IntentUtils.formatDuration(endBar.getProgress()));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
