/*
 * Plays one call recording and lists the other recordings stored for the same phone number, so the
 * user can switch between them, rename them, edit their notes, delete them or open them in an
 * audio editor. One MediaPlayer is created and started in onCreate from the file path in the
 * arguments, and playCall later resets it for each chosen Call. ProgressUpdater runs on the shared
 * handler and refreshes the time text and seek bar while audio plays. RecordLoadTask fills the
 * calls list off the main thread, and refreshSelection marks the playing entry. onMoreClick stores
 * selectedPosition, which the rename, note and delete paths later read, so it must run before
 * them.
 */
package com.calvetix.callrecorder.Fragment;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calvetix.R;
import com.calvetix.callrecorder.MyApplication;
import com.calvetix.callrecorder.adapter.CallPlayAdapter;
import com.calvetix.callrecorder.model.Call;
import com.calvetix.callrecorder.utils.CallDatabaseHelper;
import com.calvetix.callrecorder.utils.Logger;
import com.calvetix.callrecorder.utils.IntentUtils;
import com.calvetix.callrecorder.utils.SharedPreferenceUtility;
import com.calvetix.callrecorder.view.ToastHelper;
import com.calvetix.ringdroid.AudioEditorFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FragmentPlayRecord extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, FragmentActionBottom.ActionListener, AudioEditorFragment.EditorSaveListener {

    /**
     * Static and written only in onMoreClick, so it keeps the number of the last row whose menu
     * was opened, across instances.
     */
    public static String lastPhoneNumber;
    private MediaPlayer mediaPlayer;
    private TextView currentTimeText;
    private TextView durationText;
    private SeekBar seekBar;
    private ImageView playPauseButton;
    private TextView nameText;

    private Handler handler = new Handler();
    private Runnable progressRunnable = new ProgressUpdater();

    private String phoneNumber;
    private String peopleName;
    private String filePath;
    /**
     * Id of the Call loaded into mediaPlayer. It is compared with list ids to mark the selected
     * row, to find neighbours for next and previous, and to block deletion of the playing item.
     */
    private int playingCallId;

    private CallDatabaseHelper callDatabase;

    private List<Call> calls;
    private CallPlayAdapter adapter;
    /**
     * Index into calls of the row whose action menu was opened. Rename, note and delete act on
     * this index, not on the item passed to the callbacks.
     */
    private int selectedPosition;
    private Call sourceCall;

    public void showInterstitialAd() {
        if (getActivity() != null && SharedPreferenceUtility.getProdVersion(getActivity())) {
        }
    }

    /**
     * Runs when playback reaches the end. It stops the progress loop and pins the time text and
     * seek bar to the full duration, so the view does not freeze just short of the end.
     */
    class CompletionListener implements MediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mp) {
            handler.removeCallbacks(progressRunnable);
            currentTimeText.setText(durationText.getText().toString());
            seekBar.setProgress(seekBar.getMax());
            // The button shows ic_pause while stopped and ic_play while audio runs, here and in
            // the rest of the class.
            playPauseButton.setImageResource(R.drawable.ic_pause);
            adapter.setPlaying(false);
            showInterstitialAd();
        }
    }

    /**
     * Reposts itself only while mediaPlayer is playing. Pausing or finishing therefore ends the
     * loop on the next tick, even without removeCallbacks.
     */
    class ProgressUpdater implements Runnable {

        @Override
        public void run() {
            if (mediaPlayer.isPlaying()) {
                long totalDuration = mediaPlayer.getDuration();
                long currentPosition = mediaPlayer.getCurrentPosition();

                currentTimeText.setText(IntentUtils.formatDuration(currentPosition));
                seekBar.setProgress(IntentUtils.getPercentage(currentPosition, totalDuration));

                // repeat every 200 milliseconds while playing
                handler.postDelayed(this, 200);
            }
        }
    }

    class PlayAdapterListener implements CallPlayAdapter.ItemActionListener {

        @Override
        public void onPlayClick(int position) {
            // Tapping the row that is already loaded does nothing, so the current position is not
            // lost.
            if (playingCallId != calls.get(position).getId()) {
                playCall(calls.get(position));
            }
        }

        @Override
        public void onMoreClick(int position) {
            lastPhoneNumber = calls.get(position).getPhoneNumber();
            selectedPosition = position;
            Call call = calls.get(position);
            // Opens the bottom action sheet with this fragment as its listener. Its choices come
            // back through onRename, onEdit, onDelete, onCut and onFavoriteChanged.
            FragmentActionBottom.newInstance(call.getId(), call.getColor(), FragmentPlayRecord.this)
                    .show(requireActivity().getSupportFragmentManager(), FragmentActionBottom.TAG);
        }
    }

    /**
     * The four bundle keys must match the ones read in onCreate. A missing call id is read back as
     * 0.
     */
    public static FragmentPlayRecord newInstance(int callId, String phoneNumber, String peopleName, String filePath) {
        FragmentPlayRecord f = new FragmentPlayRecord();
        Bundle bundle = new Bundle();
        bundle.putInt("extra_call_id", callId);
        bundle.putString("extra_phone_number", phoneNumber);
        bundle.putString("extra_people_name", peopleName);
        bundle.putString("extra_file_path", filePath);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callDatabase = CallDatabaseHelper.getInstance(MyApplication.getInstance());
        if (getArguments() != null) {
            playingCallId = getArguments().getInt("extra_call_id");
            phoneNumber = getArguments().getString("extra_phone_number");
            peopleName = getArguments().getString("extra_people_name");
            filePath = getArguments().getString("extra_file_path");

        }
        // The player is prepared synchronously and started here, before any view exists, so audio
        // begins as soon as the fragment is created. Any failure, including a null path, is caught
        // and shown as a toast.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new CompletionListener());
        try {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            mediaPlayer.start();
            // Starts the progress loop for the first file, with the same runnable that playCall
            // and the play button post.
            handler.post(progressRunnable);
        } catch (Exception e) {
            e.printStackTrace();
            ToastHelper.showToast(getActivity(), getString(R.string.msg_error_play_record), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_play_record, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        initAds(view);
    }

    private void initAds(View view) {
    }

    private void initBannerContainer(View view) {
    }

    private void bindViews(View view) {
        // A missing contact name falls back to the phone number for the header.
        if (peopleName == null) {
            peopleName = phoneNumber;
        }
        nameText = view.findViewById(R.id.text_people_name);
        nameText.setText(peopleName);

        CircleImageView ivPeople = view.findViewById(R.id.iv_people);

        // fetch contact avatar
        SharedPreferences contactPhotos = IntentUtils.getContactPhotoPreferences(requireActivity());
        String contactPhotoUri = contactPhotos.getString(phoneNumber, null);
        if (contactPhotoUri != null) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(requireContext().getContentResolver(), Uri.parse(contactPhotoUri));
                if (bitmap != null) {
                    ivPeople.setImageBitmap(bitmap);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        durationText = view.findViewById(R.id.text_duration);
        // Read after prepare in onCreate, so the duration is already known when the view is built.
        durationText.setText(IntentUtils.formatDuration(mediaPlayer.getDuration()));

        currentTimeText = view.findViewById(R.id.text_current_duration);

        seekBar = view.findViewById(R.id.seek_bar_duration);
        playPauseButton = view.findViewById(R.id.btn_play_pause);

        // Must run before RecordLoadTask starts and before the adapter call below, because both
        // use the adapter and the calls list created there.
        setupCallList(view);

        view.findViewById(R.id.btn_back).setOnClickListener(this);
        view.findViewById(R.id.btn_next).setOnClickListener(this);
        view.findViewById(R.id.btn_pre).setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        new RecordLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        currentTimeText.setText(IntentUtils.formatDuration(mediaPlayer.getCurrentPosition()));

        // Sets the first button icon from the real player state. If onCreate failed to start, the
        // adapter is also told nothing is playing.
        if (mediaPlayer.isPlaying()) {
            playPauseButton.setImageResource(R.drawable.ic_play);
        } else {
            playPauseButton.setImageResource(R.drawable.ic_pause);
            adapter.setPlaying(false);
        }
    }

    private void setupCallList(View v) {
        // Starts empty. RecordLoadTask later replaces its contents in place, so this same
        // instance, handed to the adapter, stays in use.
        calls = new ArrayList<>();

        adapter = new CallPlayAdapter(getActivity(), calls);
        adapter.setListener(new PlayAdapterListener());
        RecyclerView recyclerView = v.findViewById(R.id.rv_call);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Holds the fragment only weakly, so a slow query does not keep a closed fragment alive. If
     * the fragment is gone, the result is dropped.
     */
    private static class RecordLoadTask extends AsyncTask<Void, Void, List<Call>> {

        private WeakReference<FragmentPlayRecord> recordRef;

        RecordLoadTask(FragmentPlayRecord fragment) {
            recordRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<Call> doInBackground(Void... voids) {
            if (recordRef.get() != null) {
                // loadCalls queries the database on a pool thread and does not touch the list or
                // the views.
                return recordRef.get().loadCalls();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Call> loaded) {
            if (recordRef.get() != null) {
                // The shown list changes here, on the main thread, where the adapter reads it.
                recordRef.get().calls.clear();
                recordRef.get().calls.addAll(loaded);
                // After the list is refilled, the row whose id matches playingCallId is flagged
                // and the adapter redraws.
                recordRef.get().refreshSelection();
            }
        }
    }

    /**
     * Sets isSelected on every loaded Call: true only when its id equals playingCallId, false for
     * the rest.
     */
    private void refreshSelection() {
        for (Call r : calls) {
            r.isSelected = r.getId() == playingCallId;
        }
        adapter.notifyDataSetChanged();
    }

    private List<Call> loadCalls() {
        // Matches on the phone number from the arguments, so the list shows recordings of one
        // number only.
        return callDatabase.searchCalls(phoneNumber);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the loop while the user drags, so timed updates do not move the thumb away from
        // the finger.
        handler.removeCallbacks(progressRunnable);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Removing again before posting leaves only one progress loop queued.
        handler.removeCallbacks(progressRunnable);
        int totalDuration = mediaPlayer.getDuration();
        // The bar's progress is turned into milliseconds against the total duration by
        // percentToMillis, on the same scale that ProgressUpdater writes with getPercentage.
        int currentPosition = IntentUtils.percentToMillis(this.seekBar.getProgress(), totalDuration);

        currentTimeText.setText(IntentUtils.formatDuration(currentPosition));
        mediaPlayer.seekTo(currentPosition);
        handler.post(progressRunnable);
    }

    private void playCall(Call record) {
        try {
            // Played ids are kept as one string of ids wrapped in semicolons. Starting from ";",
            // playing id 7 gives ";7;" and then id 3 gives ";3;7;". Checking ";7;" with its
            // semicolons keeps id 17 from matching.
            if (record.isNew) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

                String playedRecordIds = pref.getString("played_record_ids", ";");
                if (!playedRecordIds.contains(";" + record.getId() + ";")) {
                    playedRecordIds = ";" + record.getId() + playedRecordIds;
                    pref.edit().putString("played_record_ids", playedRecordIds).apply();
                }
            }

            if (TextUtils.isEmpty(record.getPeopleName())) {
                nameText.setText(record.getPhoneNumber());
            } else {
                nameText.setText(record.getPeopleName());
            }
            // reset returns the shared player to its idle state, so the next file can be set on
            // the same instance.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(record.getFilePath());
            mediaPlayer.prepare();
            mediaPlayer.start();

            handler.post(progressRunnable);
            // Updated only after prepare and start succeed. If they throw, playingCallId and the
            // selection keep pointing at the earlier record.
            playingCallId = record.getId();

            durationText.setText(IntentUtils.formatDuration(mediaPlayer.getDuration()));
            playPauseButton.setImageResource(R.drawable.ic_play);

            // Selection flags change here, but the adapter is only told through setPlaying, with
            // no notify call in this method.
            for (Call r : calls) {
                r.isSelected = (r.getId() == playingCallId);
            }
            adapter.setPlaying(true);

        } catch (Exception e) {
            e.printStackTrace();
            adapter.setPlaying(false);
            ToastHelper.showToast(getActivity(), getString(R.string.msg_error_play_record), Toast.LENGTH_SHORT);
        }
    }

    private void playNext() {
        int recordsCount = calls.size();

        // The loop stops one short of the end, so the last item has no next. With three calls and
        // the playing id at index 2, nothing happens. An id not found in the list also does
        // nothing.
        for (int i = 0; i < recordsCount - 1; i++) {
            if (calls.get(i).getId() == playingCallId) {
                playCall(calls.get(i + 1));
                break;
            }
        }
    }

    private void playPrevious() {
        int recordsCount = calls.size();

        // Starts at index 1, so the first item has no previous, and a missing id does nothing.
        for (int i = 1; i < recordsCount; i++) {
            if (calls.get(i).getId() == playingCallId) {
                playCall(calls.get(i - 1));
                break;
            }
        }
    }

    // Event Onclick
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pre:
                playPrevious();
                break;

            case R.id.btn_next:
                playNext();
                break;

            case R.id.btn_back:
                finishFragment();
                break;

            case R.id.btn_play_pause:
                // Pausing also cancels the queued progress update. Resuming posts it again.
                if (mediaPlayer.isPlaying()) {
                    playPauseButton.setImageResource(R.drawable.ic_pause);
                    mediaPlayer.pause();
                    handler.removeCallbacks(progressRunnable);
                } else {
                    playPauseButton.setImageResource(R.drawable.ic_play);
                    mediaPlayer.start();
                    handler.post(progressRunnable);
                }
                // Reads isPlaying after the toggle, so the adapter gets the state the player
                // actually reached.
                adapter.setPlaying(mediaPlayer.isPlaying());
                break;

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Playback pauses when the fragment leaves the screen and does not resume on its own. The
        // user must press play again.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playPauseButton.setImageResource(R.drawable.ic_pause);
            handler.removeCallbacks(progressRunnable);
        }
    }

    @Override
    public void onDestroy() {
        // The callback is removed before the handler and player are cleared, so no queued update
        // can run against a released player.
        handler.removeCallbacks(progressRunnable);
        handler = null;
        mediaPlayer.release();
        mediaPlayer = null;
        super.onDestroy();
    }

    @Override
    public void onFavoriteChanged() {
    }

    @Override
    public void onRename(Call item) {
        showRenameDialog();
    }

    @Override
    public void onEdit(Call item) {
        showEditNoteDialog(item);
    }

    @Override
    public void onDelete(Call item) {
        // The loaded recording cannot be deleted. The user is told why instead of being shown the
        // confirm dialog.
        if (item.getId() == playingCallId) {
            ToastHelper.showToast(getActivity(), getString(R.string.msg_delete_record_playing), Toast.LENGTH_SHORT);
        } else {
            confirmDelete(item);
        }
    }

    @Override
    public void onCut(Call item) {
        // Saved for onCutSuccess, which copies the number, name and type of this call into the new
        // trimmed recording.
        this.sourceCall = item;
        if (mediaPlayer.isPlaying()) {
            playPauseButton.setImageResource(R.drawable.ic_pause);
            mediaPlayer.pause();
            handler.removeCallbacks(progressRunnable);
            adapter.setPlaying(false);
        }
        // The editor is added on top with a back-stack entry, so this fragment stays underneath
        // with its state and returns on back.
        requireActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.main_layout, AudioEditorFragment.newInstance(item.getFilePath(), this))
                .addToBackStack(null)
                .commit();
    }

    private void showRenameDialog() {
        // Uses the row chosen in onMoreClick, not an argument, so selectedPosition must still
        // point at that row when OK is pressed.
        Call item = calls.get(selectedPosition);
        final View view = View.inflate(getContext(), R.layout.dialog_edit, null);
        final EditText editText = view.findViewById(R.id.edit_text);
        if (!TextUtils.isEmpty(item.getPeopleName())) {
            editText.setText(item.getPeopleName());
            // The existing name is fully selected, so typing replaces it.
            editText.selectAll();
        }
        dialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_rename)
                .setView(view)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is trimmed and may end up empty. The header, like playCall, then
                        // shows the phone number.
                        String newName = editText.getText().toString().trim();
                        item.setPeopleName(newName);
                        // The list and header change only when the database reports at least one
                        // updated row. Otherwise an error toast is shown.
                        int rs = callDatabase.updateCall(item);
                        if (rs > 0) {
                            calls.set(selectedPosition, item);
                            adapter.notifyItemChanged(selectedPosition);
                            // Only the header of the loaded recording follows the rename. Renaming
                            // another row leaves the header alone.
                            if (item.isSelected) {
                                nameText.setText(TextUtils.isEmpty(item.getPeopleName()) ? item.getPhoneNumber() : item.getPeopleName());
                            }
                            Toast.makeText(getActivity(), R.string.rename_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.msg_error_rename_call, Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }

    private void showEditNoteDialog(Call item) {
        final View view = View.inflate(getContext(), R.layout.dialog_edit, null);
        final EditText editText = view.findViewById(R.id.edit_text);
        if (!TextUtils.isEmpty(item.getNote())) {
            editText.setText(item.getNote());
            // Unlike rename, the cursor goes to the end of the note, so text is appended instead
            // of replaced.
            editText.setSelection(item.getNote().length());
        }
        dialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_edit_note)
                .setView(view)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newNote = editText.getText().toString().trim();
                        item.setNote(newNote);
                        int rs = callDatabase.updateCall(item);
                        if (rs > 0) {
                            calls.set(selectedPosition, item);
                            // Writes the edited item back at selectedPosition, which was set in
                            // onMoreClick, not at the item's own position.
                            adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(getActivity(), R.string.msg_error_update_record, Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }

    private void confirmDelete(Call item) {
        // showDialog receives the builder, so the delete confirmation is shown there rather than
        // through the dialog pattern used for rename and notes.
        showDialog(new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_delete)
                .setMessage(R.string.confirm_delete_record)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCall(item);
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null));
    }

    private void deleteCall(Call item) {
        // The database row is removed first. The file and the played-ids entry are cleaned up only
        // after that succeeds.
        int rs = callDatabase.deleteCall(item);
        if (rs > 0) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String playedRecordIds = pref.getString("played_record_ids", ";");

            File file = new File(item.getFilePath());
            if (file.exists()) {
                boolean deleted = file.delete();
                if (deleted) {
                    // Replacing ";7;" with ";" takes id 7 out of the played list: ";3;7;" becomes
                    // ";3;".
                    playedRecordIds = playedRecordIds.replace(";" + item.getId() + ";", ";");
                    pref.edit().putString("played_record_ids", playedRecordIds).apply();

                    ToastHelper.showToast(getActivity(), getString(R.string.msg_delete_record_success), Toast.LENGTH_SHORT);
                }
            }
            // The row leaves the list once the database delete succeeds, whether or not a file
            // existed or could be deleted. The success toast only appears when the file was
            // actually removed.
            calls.remove(selectedPosition);
            adapter.notifyDataSetChanged();

        } else {
            Toast.makeText(getActivity(), R.string.msg_delete_record_fail, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCutSuccess(String filePath) {
        Logger.log("onCutSuccess");
        // The duration is read from the saved file's metadata and parsed as whole milliseconds for
        // the new Call.
        Uri uri = Uri.parse(filePath);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(getActivity(), uri);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        int durationInMillis = Integer.parseInt(duration);

        // The new recording takes its number, name and type from sourceCall, the current time as
        // its timestamp and today's date as yyyyMMdd in the device locale.
        Call r = new Call(sourceCall.getPhoneNumber(), sourceCall.getPeopleName(), sourceCall.getType(),
                System.currentTimeMillis(), "",
                false, filePath, durationInMillis,
                new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()));
        // The row id from insertCall is narrowed to int to match the Call id used in all
        // comparisons here.
        int id = (int) callDatabase.insertCall(r);
        r.setId(id);
        // Marked new, so playing it later adds its id to played_record_ids.
        r.isNew = true;
        // Added at the top without a reload, which shifts every existing row down by one.
        calls.add(0, r);

        adapter.notifyDataSetChanged();
    }
}
