/*
 * Shows the recorded calls that match one filter, grouped under a header per day, and lets the
 * user play, rename, annotate, delete, cut and multi-select them. A load runs in LoadCallsTask on
 * a thread pool. The task fills its own list from the database through loadCalls, builds day
 * sections, and on the main thread copies the results into calls and gives the sections to
 * SectionedAdapter, which wraps CallAdapter. The fragment and the task share the loadTask and
 * cancelled fields, so a superseded load can stop early and have its results dropped. Edits and
 * deletions write to the database, patch calls and the sections in place, and then ask sibling
 * tabs of FragmentMain to reload. Played record ids are kept in the default shared preferences as
 * one string, with ";" before and after each id.
 */
package com.calvetix.callrecorder.Fragment;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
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
import android.widget.TextView;
import android.widget.Toast;

import com.calvetix.R;
import com.calvetix.callrecorder.MainActivity;
import com.calvetix.callrecorder.MyApplication;
import com.calvetix.callrecorder.adapter.SectionedAdapter;
import com.calvetix.callrecorder.adapter.CallAdapter;
import com.calvetix.callrecorder.model.Call;
import com.calvetix.callrecorder.model.Section;
import com.calvetix.callrecorder.utils.CallDatabaseHelper;
import com.calvetix.callrecorder.utils.Logger;
import com.calvetix.callrecorder.view.ToastHelper;
import com.calvetix.ringdroid.AudioEditorFragment;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Receives row events from CallAdapter, menu actions from the FragmentActionBottom sheet, and the
 * saved-file callback from the audio editor.
 */
public class FragmentCallList extends BaseFragment implements CallAdapter.OnCallClickListener,
        FragmentActionBottom.ActionListener, AudioEditorFragment.EditorSaveListener {
    /**
     * The values read from the "extra_call_filter" argument. loadCalls switches on them to pick a
     * database query and an empty-list message.
     */
    public static final String FILTER_ALL_CALLS = "filter_all_calls";
    public static final String FILTER_INCOMING_CALL = "filter_incoming_call";
    public static final String FILTER_OUTGOING_CALL = "filter_outgoing_call";
    public static final String FILTER_FAVORITE_CALL = "filter_favorite_call";
    public static final String FILTER_SEARCH_CALL = "filter_search_call";

    /**
     * Lists the calls for one number, taken from phoneNumber.
     */
    public static final String FILTER_CALLS_HISTORY = "filter_calls_history";
    /**
     * Static, so it is shared by every instance. onMoreClick sets it to the number of the tapped
     * call before it opens the bottom sheet.
     */
    public static String lastPhoneNumber;
    /**
     * The same list object is passed to CallAdapter, so loads replace its contents with clear and
     * addAll instead of assigning a new list.
     */
    private List<Call> calls;
    /**
     * Index into calls of the row whose menu was opened last. The rename, note and delete actions
     * act on this index.
     */
    private int selectedPosition = 0;
    private SwipeRefreshLayout refreshLayout;
    private CallDatabaseHelper database;
    private CallAdapter callAdapter;
    private SectionedAdapter sectionAdapter;
    private TextView txtNoMsg;
    private ImageView ivEmpty;

    private String emptyMessage;
    private String filter;// filter all calls, incoming call, outgoing call, favorite call

    /**
     * Used only by the search and call-history filters.
     */
    private String phoneNumber;

    private Call pendingCall;
    private LoadCallsTask loadTask;
    /**
     * Read by buildSections on the background thread so a cancelled load stops early.
     * LoadCallsTask's constructor sets it to false, and onCancelled of the current load sets it
     * to true.
     */
    private boolean cancelled;

    public FragmentCallList() {
    }

    /**
     * The filter goes in the arguments bundle, so it is restored when the system recreates the
     * fragment.
     */
    public static FragmentCallList getInstance(String filter) {
        FragmentCallList frag = new FragmentCallList();

        Bundle bundle = new Bundle();
        bundle.putString("extra_call_filter", filter);
        frag.setArguments(bundle);

        return frag;
    }

    public static FragmentCallList newInstanceWithNumber(String filter, String phoneNumber) {
        FragmentCallList frag = new FragmentCallList();
        Bundle bundle = new Bundle();
        bundle.putString("extra_call_filter", filter);
        bundle.putString("extra_phone_number", phoneNumber);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        database = CallDatabaseHelper.getInstance(MyApplication.getInstance());

        // Without arguments, filter stays null, and the switch in loadCalls would then throw.
        if (getArguments() != null) {
            filter = getArguments().getString("extra_call_filter");
            phoneNumber = getArguments().getString("extra_phone_number");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calls_list, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        refreshLayout = v.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new RefreshListener());
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);

        RecyclerView listView = v.findViewById(R.id.rv_call);
        listView.setHasFixedSize(true);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // A new list is made each time the view is created. The adapter is built around this exact
        // instance.
        calls = new ArrayList<>();

        callAdapter = new CallAdapter(getActivity(), calls);
        callAdapter.setOnCallClickListener(this);

        // Wraps callAdapter so that day headers are added between the call rows.
        sectionAdapter = new SectionedAdapter(getActivity(), callAdapter);
        listView.setAdapter(sectionAdapter);

        txtNoMsg = v.findViewById(R.id.text_no_record);
        ivEmpty = v.findViewById(R.id.ivEmpty);

        initAds(v);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A reload only happens when nothing is selected. reloadCalls clears the selection, so
        // returning to the screen mid-selection keeps it.
        if (callAdapter.getSelectedCount() == 0) {
            reloadCalls();
        }
    }

    /**
     * Reloads at once, so it needs onViewCreated to have run first. reloadCalls uses refreshLayout
     * and the other views.
     */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        reloadCalls();
    }

    /**
     * Called on the LoadCallsTask background thread. loadCalls appends to the task's own empty
     * list, not to the shown one.
     */
    public List<Section> getSections(List<Call> calls) {
        loadCalls(calls);
        return buildSections(calls);
    }

    /**
     * Makes one Section per distinct created day, placed at the index of that day's first call, so
     * calls from the same day must be next to each other. For example, days A, A, B, C, C give
     * sections at 0, 2 and 3. A day that shows up again after a different day gets no second
     * header, because sectionMap already holds it.
     */
    public List<Section> buildSections(List<Call> calls) {
        List<Section> sections = new ArrayList<>();
        // getString below needs the fragment attached. A cancelled load also stops here and
        // returns no sections.
        if (!this.isAdded() || cancelled) {
            return sections;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault());
        // Matches the format of the createdDay values. onCutSuccess writes createdDay with this
        // same pattern.
        SimpleDateFormat smallSdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

        // Only used to test whether a day already has a section. The stored index is never read.
        Map<String, Integer> sectionMap = new LinkedHashMap<>();

        if (calls != null && !calls.isEmpty()) {
            for (int i = 0; i < calls.size(); i++) {
                // Checked on every pass, so a cancel or a detach during a long list stops the
                // loop.
                if (!this.isAdded() || cancelled) {
                    break;
                }
                Call call = calls.get(i);
                String createdAt = call.getCreatedDay();
                if (sectionMap.get(createdAt) == null) {
                    sectionMap.put(createdAt, i);
                    // The "today" label is used only when the very first call is from today. Every
                    // other header shows the formatted date of its call.
                    if (i == 0 && smallSdf.format(new Date()).equals(createdAt)) {
                        sections.add(new Section(i, getString(R.string.today)));
                    } else {
                        sections.add(new Section(i, sdf.format(new Date(call.getCallAt()))));
                    }
                }
            }
        }
        return sections;
    }

    /**
     * Appends without clearing, so callers pass an empty list. filter must not be null,
     * because a switch on a null String throws NullPointerException. emptyMessage is set here for
     * showSections to use.
     */
    public void loadCalls(List<Call> calls) {
        // default shares the branch of FILTER_ALL_CALLS, so any unknown non-null filter loads all
        // calls.
        switch (filter) {
            case FILTER_ALL_CALLS:
            default:
                calls.addAll(database.getAllCalls());
                emptyMessage = getString(R.string.msg_no_call_record);
                break;

            case FILTER_INCOMING_CALL:
                calls.addAll(database.getIncomingCalls());
                emptyMessage = getString(R.string.msg_no_incoming_call_record);
                break;

            case FILTER_OUTGOING_CALL:
                calls.addAll(database.getOutgoingCalls());
                emptyMessage = getString(R.string.msg_no_outgoing_call_record);
                break;

            case FILTER_FAVORITE_CALL:
                calls.addAll(database.getFavoriteCalls());
                emptyMessage = getString(R.string.msg_no_fav_call_record);
                break;

            case FILTER_SEARCH_CALL:
                // Matches calls against phoneNumber. Its empty message says that nothing was
                // found, not that there are no records.
                calls.addAll(database.searchCalls(phoneNumber));
                emptyMessage = getString(R.string.msg_not_found_call_record);
                break;
            case FILTER_CALLS_HISTORY:
                calls.addAll(database.getCallsByPhoneNumber(phoneNumber));
                emptyMessage = getString(R.string.msg_no_call_record);
                break;
        }
    }

    /**
     * A running load is cancelled, so its results are dropped. The new task loads into its own
     * list, which replaces calls on the main thread when it ends.
     */
    public void reloadCalls() {
        // A task that is still running is cancelled with interruption. Either way, the field is
        // dropped before the new task is made.
        if (loadTask != null) {
            if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadTask.cancel(true);
            }
            loadTask = null;
        }
        // Shows the spinner and hides the empty-state views while the load runs. showSections
        // undoes this when the load finishes.
        refreshLayout.setVisibility(View.VISIBLE);
        refreshLayout.setRefreshing(true);
        txtNoMsg.setVisibility(View.GONE);
        ivEmpty.setVisibility(View.GONE);

        // Selections and played markers refer to the old rows, so they are cleared before the rows
        // are replaced.
        callAdapter.clearSelection();
        callAdapter.clearPlayedRecords();

        // The constructor sets cancelled back to false for the new load.
        loadTask = new LoadCallsTask(this);
        // The thread-pool executor lets loads from several tab fragments run side by side instead
        // of waiting in the serial queue.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showSections(List<Section> sections) {
        // With no sections, the list is hidden and the message that loadCalls chose for this
        // filter is shown in its place.
        if (sections.isEmpty()) {
            txtNoMsg.setVisibility(View.VISIBLE);
            ivEmpty.setVisibility(View.VISIBLE);
            txtNoMsg.setText(emptyMessage);
            refreshLayout.setVisibility(View.GONE);
        } else {
            txtNoMsg.setVisibility(View.GONE);
            ivEmpty.setVisibility(View.GONE);

            refreshLayout.setVisibility(View.VISIBLE);

            Section[] dummy = new Section[sections.size()];
            sectionAdapter.setSections(sections.toArray(dummy));

            callAdapter.clearPlayedRecords();
            sectionAdapter.notifyDataSetChanged();
        }
        // The spinner stops in both branches.
        refreshLayout.setRefreshing(false);
    }

    /**
     * After a favorite is toggled from the favorite or outgoing tab, only the favorite tab
     * reloads. Other filters, and screens where FragmentMain is not in main_layout, refresh
     * nothing.
     */
    public void refreshRelatedLists() {
        if (getActivity() instanceof MainActivity) {
            if (!TextUtils.isEmpty(filter)) {
                switch (filter) {
                    case FragmentCallList.FILTER_FAVORITE_CALL:
                    case FragmentCallList.FILTER_OUTGOING_CALL:
                        // check filter type for other call list to refresh content
                        Fragment mainFragment = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentById(R.id.main_layout);
                        if (mainFragment instanceof FragmentMain) {
                            FragmentCallList callListFragment = ((FragmentMain) mainFragment).getCallListFragment(FragmentMain.TAB_FAVORITE);
                            if (callListFragment != null) {
                                callListFragment.reloadCalls();
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Reloads sibling tabs after this list changes the database. All reloads incoming; incoming
     * reloads all and outgoing; outgoing reloads favorite and incoming; favorite reloads outgoing.
     * Search and history filters reload nothing, and a tab that getCallListFragment does not
     * return is skipped.
     */
    public void refreshAllFilterLists() {
        if (getActivity() instanceof MainActivity) {
            if (!TextUtils.isEmpty(filter)) {
                Fragment mainFragment = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentById(R.id.main_layout);
                if (mainFragment instanceof FragmentMain) {
                    FragmentMain main = ((FragmentMain) mainFragment);
                    FragmentCallList callListFragment;
                    switch (filter) {
                        case FragmentCallList.FILTER_ALL_CALLS:
                            callListFragment = main.getCallListFragment(FragmentMain.TAB_INCOMING);
                            if (callListFragment != null) {
                                callListFragment.reloadCalls();
                            }
                            break;
                        case FragmentCallList.FILTER_INCOMING_CALL:
                            callListFragment = main.getCallListFragment(FragmentMain.TAB_ALL);
                            if (callListFragment != null) {
                                callListFragment.reloadCalls();
                            }
                            callListFragment = main.getCallListFragment(FragmentMain.TAB_OUTGOING);
                            if (callListFragment != null) {
                                callListFragment.reloadCalls();
                            }
                            break;
                        case FragmentCallList.FILTER_OUTGOING_CALL:
                            callListFragment = main.getCallListFragment(FragmentMain.TAB_FAVORITE);
                            if (callListFragment != null) {
                                callListFragment.reloadCalls();
                            }
                            callListFragment = main.getCallListFragment(FragmentMain.TAB_INCOMING);
                            if (callListFragment != null) {
                                callListFragment.reloadCalls();
                            }
                            break;
                        case FragmentCallList.FILTER_FAVORITE_CALL:
                            callListFragment = main.getCallListFragment(FragmentMain.TAB_OUTGOING);
                            if (callListFragment != null) {
                                callListFragment.reloadCalls();
                            }
                            break;
                    }
                }
            }
        }
    }

    private void showRenameDialog() {
        // Takes the call from selectedPosition, as set by onMoreClick, not the call handed to
        // onRename.
        final Call call = calls.get(selectedPosition);
        View view = View.inflate(getContext(), R.layout.dialog_edit, null);
        final EditText editText = view.findViewById(R.id.edit_text);
        if (!TextUtils.isEmpty(call.getPeopleName())) {
            editText.setText(call.getPeopleName());
            editText.selectAll();
        }

        dialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_rename)
                .setView(view)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is trimmed before saving, so spaces alone become an empty name.
                        call.setPeopleName(editText.getText().toString().trim());
                        // updateCall returns the number of rows changed. Only a count above zero
                        // updates the list and the other tabs.
                        int nUpdated = database.updateCall(call);
                        if (nUpdated > 0) {
                            refreshAllFilterLists();
                            calls.set(selectedPosition, call);
                            callAdapter.notifyDataSetChanged();
                            Toast.makeText(getActivity(), R.string.rename_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.msg_error_rename_call, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();

        // getWindow can be null, so the keyboard mode and the animation are set only when a window
        // exists. SOFT_INPUT_STATE_VISIBLE opens the keyboard with the dialog.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }

    private void showEditNoteDialog(final Call call) {
        View view = View.inflate(getContext(), R.layout.dialog_edit, null);
        final EditText editText = view.findViewById(R.id.edit_text);
        if (!TextUtils.isEmpty(call.getNote())) {
            editText.setText(call.getNote());
            // The cursor goes to the end of the old note, so typing appends to it. Rename instead
            // selects the whole name.
            editText.setSelection(call.getNote().length());
        }

        dialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_edit_note)
                .setView(view)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        call.setNote(editText.getText().toString().trim());
                        int nUpdated = database.updateCall(call);
                        if (nUpdated > 0) {
                            refreshAllFilterLists();
                            // The edited call is stored back at selectedPosition.
                            calls.set(selectedPosition, call);
                            callAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(getActivity(), R.string.msg_error_update_record, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }

    private void showDeleteDialog(final Call call) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_delete)
                .setMessage(R.string.confirm_delete_record)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCall(call);
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null);
        showDialog(builder);
    }

    private void deleteCall(Call call) {
        // The database row goes first. The file and the played marker are touched only if at least
        // one row was deleted.
        int nDeleted = database.deleteCall(call);
        if (nDeleted > 0) {
            refreshAllFilterLists();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String viewedIds = pref.getString("played_record_ids", ";");
            File file = new File(call.getFilePath());
            if (file.exists()) {
                if (file.delete()) {
                    // Removes this id from the played list. For example, ";5;3;" with id 5 becomes
                    // ";3;". This runs, and the success toast shows, only when the file existed
                    // and was deleted.
                    pref.edit().putString("played_record_ids", viewedIds.replace(";" + call.getId() + ";", ";")).apply();
                    ToastHelper.show(getActivity(), getString(R.string.msg_delete_record_success), Toast.LENGTH_SHORT);
                }
            }
            // Removes by index, so it relies on selectedPosition still pointing at the deleted
            // call. The sections are then rebuilt from the list that remains.
            calls.remove(selectedPosition);
            List<Section> newList = buildSections(calls);
            Section[] dummy = new Section[newList.size()];
            sectionAdapter.setSections(newList.toArray(dummy));
            callAdapter.notifyItemChanged(selectedPosition);
            sectionAdapter.notifyDataSetChanged();
            // When the last call is deleted, the empty message for this filter is shown.
            if (newList.isEmpty()) {
                txtNoMsg.setVisibility(View.VISIBLE);
                ivEmpty.setVisibility(View.VISIBLE);
                txtNoMsg.setText(emptyMessage);
                refreshLayout.setVisibility(View.GONE);
            }
        } else {
            Toast.makeText(getActivity(), R.string.msg_delete_record_fail, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRename(Call call) {
        showRenameDialog();
    }

    @Override
    public void onEdit(Call call) {
        showEditNoteDialog(call);
    }

    @Override
    public void onDelete(Call call) {
        showDeleteDialog(call);
    }

    /**
     * pendingCall is kept so onCutSuccess can copy its number, name and type onto the new
     * recording.
     */
    @Override
    public void onCut(Call call) {
        // Kept so that onCutSuccess can copy this call's number, name and type onto the new
        // recording.
        pendingCall = call;
        Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.main_layout);
        // If a search screen is on top, it is closed first. The editor then replaces main_layout
        // and goes on the back stack, so Back returns to the list.
        if (fragment instanceof SearchFragment) {
            ((SearchFragment) fragment).finishFragment();
        }
        requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_layout, AudioEditorFragment.newInstance(call.getFilePath(), this))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onFavoriteChanged() {
        refreshRelatedLists();
    }

    @Override
    public void onCallClick(int position) {
        // Plays only when the recording file is still on disk. Otherwise a toast says that the
        // file is missing.
        File file = new File(calls.get(position).getFilePath());
        if (file.exists()) {
            Call call = calls.get(position);
            if (call.isNew) {
                // save played ids to list
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String viewedIds = pref.getString("played_record_ids", ";");
                // The ";" on each side keeps id 5 from matching inside 15. A new id is put at the
                // front, so ";3;" becomes ";5;3;".
                if (!viewedIds.contains(";" + call.getId() + ";")) {
                    pref.edit().putString("played_record_ids", ";" + call.getId() + viewedIds).apply();
                }
            }

            // navigate to play screen
            Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.main_layout);
            if (fragment instanceof SearchFragment) {
                ((SearchFragment) fragment).finishFragment();
            }
            // commitAllowingStateLoss lets the navigation go ahead even after the activity state
            // has been saved.
            requireActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_layout, FragmentPlayRecord.newInstance(call.getId(), call.getPhoneNumber(), call.getPeopleName(), call.getFilePath()))
                    .addToBackStack(null).commitAllowingStateLoss();
        } else {
            ToastHelper.show(getActivity(), getString(R.string.msg_record_file_not_exist), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onCallSelect(int position) {
        updateSelectionTitle(callAdapter.getSelectedCount());
    }

    public void updateSelectionTitle(int selectedCount) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).beginSelectionMode();
            ((MainActivity) getActivity()).updateSelectionCount(selectedCount);
        }
    }

    @Override
    public void onMoreClick(int position) {
        Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.main_layout);
        if (fragment instanceof SearchFragment) {
            ((SearchFragment) fragment).clearSearchFocus();
        }
        // Both the position and the number are stored before the sheet opens, because its actions
        // come back without an index.
        lastPhoneNumber = calls.get(position).getPhoneNumber();
        selectedPosition = position;
        Call call = calls.get(position);
        FragmentActionBottom bottomSheetFragment = FragmentActionBottom.newInstance(call.getId(), call.getColor(), this);
        bottomSheetFragment.show(requireActivity().getSupportFragmentManager(), FragmentActionBottom.TAG);
    }

    @Override
    public void onIconClick(int position) {
        updateSelectionTitle(callAdapter.getSelectedCount());
    }

    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            reloadCalls();
        }
    }

    public void setRefreshEnabled(boolean refreshEnabled) {
        refreshLayout.setEnabled(refreshEnabled);
    }

    public void clearSelection() {
        if (callAdapter.getSelectedCount() > 0) {
            callAdapter.clearSelection();
            callAdapter.notifyDataSetChanged();
        }
    }

    /**
     * For each selected call, deletes the database row, the file and the call in calls (removed by
     * object, not by index), and drops its played id. The preference is then written once after
     * the loop. The success toast shows whatever the results of the database and file deletes.
     */
    public void deleteSelectedCalls() {
        List<Call> selectedCalls = callAdapter.getSelectedCalls();
        if (selectedCalls.isEmpty()) return;

        // remove calls from database
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String viewedIds = pref.getString("played_record_ids", ";");
        for (Call call : selectedCalls) {
            database.deleteCall(call);

            // delete files on disk
            File file = new File(call.getFilePath());
            if (file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }

            calls.remove(call);
            // Same ";id;" to ";" removal as deleteCall, applied to a local copy that builds up
            // over the loop.
            viewedIds = viewedIds.replace(";" + call.getId() + ";", ";");
        }

        pref.edit().putString("played_record_ids", viewedIds).apply();

        // Sections are rebuilt from the calls that remain, because the removals shift every later
        // index.
        List<Section> newList = buildSections(calls);
        Section[] dummy = new Section[newList.size()];
        sectionAdapter.setSections(newList.toArray(dummy));
        callAdapter.notifyDataSetChanged();
        sectionAdapter.notifyDataSetChanged();

        if (newList.isEmpty()) {
            txtNoMsg.setVisibility(View.VISIBLE);
            ivEmpty.setVisibility(View.VISIBLE);
            txtNoMsg.setText(emptyMessage);
            refreshLayout.setVisibility(View.GONE);
        }

        refreshAllFilterLists();
        ToastHelper.show(getActivity(), getString(R.string.msg_delete_record_success), Toast.LENGTH_SHORT);
    }

    public boolean toggleSelectAll() {
        // Selects all unless every row is already selected, in which case it clears them all. For
        // example, 3 of 5 selected gives select all, and 5 of 5 gives clear. The return value is
        // the new state.
        boolean select = (callAdapter.getSelectedCount() != calls.size());

        for (Call call : calls) {
            call.isSelected = select;
        }
        callAdapter.notifyDataSetChanged();
        if (select) {
            callAdapter.setSelectedCalls(calls);
            // The selection title is only updated when selecting. Clearing leaves the title to the
            // caller.
            updateSelectionTitle(callAdapter.getSelectedCount());
        } else {
            callAdapter.setSelectedCalls(new ArrayList<>());
        }
        return select;
    }

    @Override
    public void onCutSuccess(String path) {
        Logger.log("onCutSuccess");
        // The duration comes back as milliseconds in a string. That string is parsed into the
        // duration field of the new call.
        Uri uri = Uri.parse(path);
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(getActivity(), uri);
        String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            // release is declared to throw IOException here, so the call is wrapped and the error
            // is printed.
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        int durationMs = Integer.parseInt(duration);
        SimpleDateFormat smallSdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        // The new recording takes its number, name and type from pendingCall, uses the current
        // time, and gets an empty note. Its createdDay is today in the same yyyyMMdd form that
        // buildSections groups by.
        Call call = new Call(pendingCall.getPhoneNumber(), pendingCall.getPeopleName(), pendingCall.getType(), System.currentTimeMillis(),
                "", false, path, durationMs, smallSdf.format(new Date()));
        database.insertCall(call);
        // Only the sibling tabs are told to reload here. This list is not reloaded in this method.
        refreshAllFilterLists();
    }

    /**
     * Static and holding only a weak reference, so a pending load does not keep a destroyed
     * fragment in memory.
     */
    private static class LoadCallsTask extends AsyncTask<Void, Void, List<Section>> {
        private WeakReference<FragmentCallList> listRef;
        /**
         * Filled on the background thread and copied into the fragment's calls only in
         * onPostExecute, so the shown list is never changed off the main thread.
         */
        private final List<Call> loaded = new ArrayList<>();

        LoadCallsTask(FragmentCallList fragment) {
            listRef = new WeakReference<>(fragment);
            // The reference was just created from a live fragment, so get() here is not null.
            listRef.get().cancelled = false;
        }

        @Override
        public List<Section> doInBackground(Void... voids) {
            // If the fragment has been collected, the task returns null and onPostExecute does
            // nothing.
            if (listRef.get() != null) {
                return listRef.get().getSections(loaded);
            }
            return null;
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            // Only the current load may stop buildSections: a reload has already replaced this
            // task, and the flag would stop the new one.
            if (listRef.get() != null && listRef.get().loadTask == this) {
                listRef.get().cancelled = true;
            }
            Logger.log("onCancelled");
        }

        /**
         * The loaded calls replace the shown ones only if the fragment still exists and this load
         * was not cancelled.
         */
        @Override
        public void onPostExecute(List<Section> sections) {
            if (sections != null) {
                if (listRef.get() != null && !listRef.get().cancelled) {
                    // clear and addAll keep the same list object that CallAdapter holds, so the
                    // adapter sees the new rows.
                    listRef.get().calls.clear();
                    listRef.get().calls.addAll(loaded);
                    listRef.get().showSections(sections);
                }
            }
        }
    }

    // ====== Ads
    private void initAds(View v) {
    }

    private void initBannerContainer(View v) {
    }
}
