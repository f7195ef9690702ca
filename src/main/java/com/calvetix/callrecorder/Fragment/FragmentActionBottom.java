/*
 * Shows one stored call's details in a bottom sheet and runs the actions a user picks for it.
 * onCreate loads the call from the database by the id in the arguments, and setupDialog builds the
 * view from it, hiding actions by number kind, listener presence, the fragment on screen and a
 * preference flag. onClick handles sharing, calling, contacts, history, details and playback
 * itself, and passes edit, delete, cut and rename to the ActionListener. Upload runs through a
 * Drive connection, a folder chooser whose result handleDriveResponse takes, and
 * DriveUploadService.
 */
package com.calvetix.callrecorder.Fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveId;
import com.calvetix.R;
import com.calvetix.callrecorder.MainActivity;
import com.calvetix.callrecorder.MyApplication;
import com.calvetix.callrecorder.model.Call;
import com.calvetix.callrecorder.service.DriveUploadService;
import com.calvetix.callrecorder.utils.CallDatabaseHelper;
import com.calvetix.callrecorder.utils.DialogUtils;
import com.calvetix.callrecorder.utils.Logger;
import com.calvetix.callrecorder.utils.FileUriUtils;
import com.calvetix.callrecorder.utils.IntentUtils;
import com.calvetix.callrecorder.utils.SharedPreferenceUtility;
import com.calvetix.callrecorder.view.ToastHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FragmentActionBottom extends BottomSheetDialogFragment implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    public static final String TAG = FragmentActionBottom.class.getSimpleName();

    /**
     * Loaded in onCreate from the id argument, and read by every later step, so it must exist
     * before setupDialog runs.
     */
    private Call call;

    /**
     * These views are kept as fields so showNote can fill in the note after the layout is
     * inflated.
     */
    private ImageView favIcon;
    private TextView favText;
    private TextView noteText;

    /**
     * Built lazily by connectDrive and reused across uploads; onPause disconnects it but keeps the
     * instance.
     */
    private GoogleApiClient driveClient;

    /**
     * Created on the first upload tap and reused; each connection callback dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Not kept in the arguments, so it is null after the system recreates the sheet.
     */
    private ActionListener listener;

    /**
     * Only the id and colour go into the arguments bundle. The listener is set directly on the
     * instance, so a sheet that the system recreates (after a rotation, say) has none.
     */
    public static FragmentActionBottom newInstance(int callId, int color, ActionListener listener) {
        FragmentActionBottom fragment = new FragmentActionBottom();
        Bundle args = new Bundle();
        args.putInt("extra_call_id", callId);
        args.putInt("extra_color", color);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // On Lollipop and later, the window height is set to wrap its content; the null check
        // covers a dialog without a window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id comes from newInstance; getInt yields 0 if the key is missing.
        int callId = getArguments().getInt("extra_call_id");
        CallDatabaseHelper databaseHelper = CallDatabaseHelper.getInstance(MyApplication.getInstance());
        call = databaseHelper.getCallById(callId);
    }

    @Override
    public void onPause() {
        // Disconnecting here means each upload tap reconnects through connectDrive.
        if (driveClient != null) {
            driveClient.disconnect();
        }
        super.onPause();
    }

    @Override
    public void setupDialog(final Dialog bottomSheetDialog, int style) {
        View contentView = requireActivity().getLayoutInflater().inflate(R.layout.fragment_action_bottom_sheet, null);
        TextView textPeopleName = contentView.findViewById(R.id.text_people_name);
        ImageView iconCallType = contentView.findViewById(R.id.ic_call_type);
        favIcon = contentView.findViewById(R.id.ic_fav);
        favText = contentView.findViewById(R.id.text_fav);
        TextView textCallAt = contentView.findViewById(R.id.text_call_at);
        TextView textDuration = contentView.findViewById(R.id.text_duration);
        noteText = contentView.findViewById(R.id.text_note);
        String phoneNumber;
        // Any exception while reading the number leaves an empty string, which later fails both
        // checks and takes the else branch.
        try {
             phoneNumber = call.getPhoneNumber();
        } catch (Exception e) {
            e.printStackTrace();
            phoneNumber = "";
        }
        // Numbers stored as these two literal words are treated as having no real number, so
        // calling, history and adding a contact are hidden and renaming is offered in their place.
        if (phoneNumber.equals("Incoming") || phoneNumber.equals("Outgoing")) {
            contentView.findViewById(R.id.action_add_to_contact).setVisibility(View.GONE);
            contentView.findViewById(R.id.action_history).setVisibility(View.GONE);
            contentView.findViewById(R.id.action_call).setVisibility(View.GONE);
            contentView.findViewById(R.id.action_rename).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.action_rename).setOnClickListener(this);
            if (TextUtils.isEmpty(call.getPeopleName())) {
                textPeopleName.setText(phoneNumber);
            } else {
                textPeopleName.setText(call.getPeopleName());
            }
        } else {
            // For a real number, the add-to-contact action is hidden whether or not a name is
            // known; only the shown text differs, falling back to the number when the name is
            // empty.
            if (TextUtils.isEmpty(call.getPeopleName())) {
                textPeopleName.setText(phoneNumber);
                contentView.findViewById(R.id.action_add_to_contact).setVisibility(View.GONE);
            } else {
                textPeopleName.setText(call.getPeopleName());
                contentView.findViewById(R.id.action_add_to_contact).setVisibility(View.GONE);
            }
        }
        // type 1 is an incoming call
        if (call.getType() == 1) {
            iconCallType.setImageResource(R.drawable.ic_recvied_white);
        } else {
            iconCallType.setImageResource(R.drawable.ic_calling_white);
        }
        // The formatted duration is wrapped in parentheses next to the call time.
        textDuration.setText(String.format("(%s)", IntentUtils.formatDuration(call.getFileDuration())));
        // The call time shows in 24-hour form, e.g. 14:05 for a call at five past two in the
        // afternoon.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        textCallAt.setText(simpleDateFormat.format(new Date(call.getCallAt())));
        // The favourite row shows the action that a tap would take, so a favourite offers removal.
        if (call.isFavorite()) {
            favIcon.setImageResource(R.drawable.ic_favorite_black_24dp);
            favText.setText(R.string.action_remove_favorites_list);
        } else {
            favIcon.setImageResource(R.drawable.ic_favorite_border_black_24dp);
            favText.setText(R.string.action_add_to_favorites_list);
        }
        showNote(call.getNote());
        // The history action is hidden when call history is already the fragment in the main
        // layout.
        Fragment currentFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.main_layout);
        if (currentFragment instanceof CallHistoryFragment) {
            contentView.findViewById(R.id.action_history).setVisibility(View.GONE);
        }
        // Without a listener, the actions that report to it are hidden.
        if (listener == null) {
            for (int id : new int[]{R.id.action_add_to_fav, R.id.action_edit, R.id.action_delete, R.id.action_cut, R.id.action_rename}) {
                contentView.findViewById(id).setVisibility(View.GONE);
            }
        }
        // Views hidden above keep their click listeners, but hidden views cannot be tapped, so the
        // listener calls in onClick are reached only when a listener exists.
        bottomSheetDialog.setContentView(contentView);
        contentView.findViewById(R.id.action_add_to_fav).setOnClickListener(this);
        contentView.findViewById(R.id.action_edit).setOnClickListener(this);
        contentView.findViewById(R.id.action_delete).setOnClickListener(this);
        contentView.findViewById(R.id.action_share).setOnClickListener(this);
        contentView.findViewById(R.id.action_history).setOnClickListener(this);
        contentView.findViewById(R.id.action_upload).setOnClickListener(this);
        contentView.findViewById(R.id.action_add_to_contact).setOnClickListener(this);
        contentView.findViewById(R.id.action_call).setOnClickListener(this);
        contentView.findViewById(R.id.action_detail).setOnClickListener(this);
        contentView.findViewById(R.id.action_cut).setOnClickListener(this);
        contentView.findViewById(R.id.action_open_with).setOnClickListener(this);

        // Upload is shown only when this preference flag is true.
        if (SharedPreferenceUtility.getProdVersion(getActivity())) {
            contentView.findViewById(R.id.action_upload).setVisibility(View.VISIBLE);
        } else {
            contentView.findViewById(R.id.action_upload).setVisibility(View.GONE);
        }
    }

    private void showNote(String note) {
        // An empty or null note leaves the layout's own text unchanged; otherwise the label is
        // followed by the note in coloured parentheses.
        if (!TextUtils.isEmpty(note)) {
            noteText.setText(Html.fromHtml(getString(R.string.action_edit_note) + " <font color='#ea2965'>(" + note + ")</font>"));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_add_to_contact:
                Intent addContactIntent = new Intent(Intent.ACTION_INSERT);
                addContactIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, call.getPhoneNumber());
                // Started from the activity with request code 3, so its result goes to the
                // activity; the sheet is dismissed right after.
                requireActivity().startActivityForResult(addContactIntent, 3);
                dismiss();
                break;
            case R.id.action_call:
                // ACTION_CALL places the call at once rather than opening the dialer; Android
                // allows this only when the CALL_PHONE permission is granted.
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + call.getPhoneNumber()));
                startActivity(callIntent);
                dismiss();
                break;
            case R.id.action_share:
                share();
                dismiss();
                break;
            case R.id.action_add_to_fav:
                // The flag is flipped in memory first and then saved; the listener hears of it
                // only if the update reports at least one changed row, while the toast always
                // follows the new in-memory value.
                call.setFavorite(!call.isFavorite());
               CallDatabaseHelper databaseHelper = CallDatabaseHelper.getInstance(MyApplication.getInstance());
                if (databaseHelper.updateCall(call) > 0) {
                    listener.onFavoriteChanged();
                }
                if (call.isFavorite()) {
                    ToastHelper.showToast(requireContext(), R.string.action_add_to_favorites_list, Toast.LENGTH_SHORT);
                } else {
                    ToastHelper.showToast(requireContext(), R.string.action_remove_favorites_list, Toast.LENGTH_SHORT);
                }
                dismiss();
                break;
            case R.id.action_edit:
                listener.onEdit(call);
                dismiss();
                break;
            case R.id.action_delete:
                listener.onDelete(call);
                dismiss();
                break;
            case R.id.action_history:
                // Selection mode ends and any search screen closes before the history screen
                // replaces the main layout.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).finishSelectionMode();
                }
                Fragment currentFragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.main_layout);
                if (currentFragment instanceof SearchFragment) {
                    ((SearchFragment) currentFragment).finishFragment();
                }
                // Added to the back stack, so back returns to the screen that opened the sheet.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_layout, CallHistoryFragment.newInstance(call.getPhoneNumber(), call.getPeopleName())).addToBackStack(null).commit();
                dismiss();
                break;
            case R.id.action_detail:
                // The pattern puts the time first, then the month, day and year.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm - MMM, dd yyyy", Locale.getDefault());
                String detail = getString(R.string.detail_phone_number) + " " + call.getPhoneNumber();
                // The contact line is left out when no name is stored; the other lines always
                // appear.
                if (!TextUtils.isEmpty(call.getPeopleName())) {
                    detail += "\n" + getString(R.string.detail_contact_name) + " " + call.getPeopleName();
                }
                detail += "\n" + getString(R.string.detail_call_at) + " " + simpleDateFormat.format(new Date(call.getCallAt()));
                detail += "\n" + getString(R.string.detail_duration) + " " + IntentUtils.formatDuration(call.getFileDuration());
                detail += "\n" + getString(R.string.detail_file_path) + " " + call.getFilePath();
                DialogUtils.createAlertDialog(getActivity(), getString(R.string.action_detail), detail).show();
                dismiss();
                break;
            case R.id.action_cut:
                // Selection mode ends before the call goes to the listener.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).finishSelectionMode();
                }
                listener.onCut(call);
                dismiss();
                break;
            case R.id.action_open_with:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The path becomes a URI through FileUriUtils, and the read-permission flag lets
                // the app the user chooses open the file.
                intent.setDataAndType(FileUriUtils.getFileUri(getContext(), new File(call.getFilePath())), "audio/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, getString(R.string.action_open_with)));
                dismiss();
                break;
            case R.id.action_upload:
                // Unlike the other actions, the sheet is not dismissed here, because the
                // connection callbacks below still use its activity and progress dialog.
                if (IntentUtils.isNetworkAvailable(requireActivity())) {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage(getString(R.string.msg_loading));
                    }
                    progressDialog.show();
                    connectDrive();
                } else {
                    Toast.makeText(getActivity(), R.string.not_connect_internet, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.action_rename:
                listener.onRename(call);
                dismiss();
                break;
        }
    }

    private void share() {
        // The recording goes out as an audio stream extra, with read permission granted to the
        // receiving app.
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("audio/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileUriUtils.getFileUri(getContext(), new File(call.getFilePath())));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));
    }

    public void connectDrive() {
        // Missing Play services triggers the resolution prompt, but the code goes on to build and
        // connect the client regardless.
        if (!IntentUtils.isPlayServicesAvailable(getActivity())) {
            IntentUtils.resolvePlayServicesError(getActivity());
        }
        Logger.log("connectDrive");
        if (driveClient == null) {
            // File and app-folder scopes are requested, and this sheet receives both connection
            // callbacks.
            driveClient = new GoogleApiClient.Builder(requireActivity())
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        // connect is asynchronous; the outcome comes back through onConnected or
        // onConnectionFailed.
        driveClient.connect();
    }

    private void openDirChooser() {
        Logger.log("startDirChooser");
        try {
            // The Drive picker is limited to the folder MIME type, so only folders can be chosen.
            IntentSender intentSender = Drive
                    .DriveApi
                    .newOpenFileActivityBuilder()
                    .setMimeType(new String[]{"application/vnd.google-apps.folder"})
                    .build(getDriveClient());
            // Started from the activity with request code 198, so the activity receives the chosen
            // folder; a send failure is only logged.
            requireActivity().startIntentSenderForResult(
                    intentSender, 198, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Logger.log("Unable to send intent: " + e.toString());
        }
    }

    public GoogleApiClient getDriveClient() {
        return driveClient;
    }

    public void handleDriveResponse(Intent intent) {
        // Expects the picker's result extra; the id is used without a null check.
        DriveId id = intent.getParcelableExtra("response_drive_id");
        // A folder with a resource id is stored in default preferences in both encoded and
        // resource-id form, then the upload service starts with a one-element array holding this
        // call's file path.
        if (id.getResourceId() != null) {
            SharedPreferences.Editor editor = IntentUtils.getDefaultPreferences(getActivity()).edit();
            editor.putString("com.dallavan.keys.DRIVE_FOLDER_ENCODE_ID", id.encodeToString());
            editor.putString("com.dallavan.keys.DRIVE_FOLDER_RES_ID", id.getResourceId());
            editor.apply();
            Intent serviceIntent = new Intent(getActivity(), DriveUploadService.class);
            Logger.log(call.getFilePath());
            serviceIntent.putExtra("com.dallavan.keys.LIST_FILE_PATH", new String[]{call.getFilePath()});
            requireActivity().startService(serviceIntent);
        } else {
            // Without a resource id the user picks again: directly if still connected, or by
            // reconnecting, since onConnected opens the chooser.
            if (getDriveClient().isConnected()) {
                openDirChooser();
            } else {
                connectDrive();
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Every successful connection leads straight to the folder chooser.
        openDirChooser();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspension only clears the progress dialog; nothing reconnects here.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // With no resolution, Play services shows its own error dialog and the flow stops.
        if (!connectionResult.hasResolution()) {
            GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), connectionResult.getErrorCode(), 0).show();
            return;
        }
        try {
            // The resolution runs from the activity with request code 199; this sheet does not
            // reconnect by itself afterwards.
            connectionResult.startResolutionForResult(getActivity(), 199);
            Logger.log("GoogleApiClient connection failed: REQUEST_CODE_RESOLUTION: " + connectionResult.toString());
        } catch (IntentSender.SendIntentException e) {
            Logger.log("Exception while starting resolution activity: " + e.toString());
        }
    }

    /**
     * Favourite saving happens in the sheet, which only reports it; the other methods hand over
     * the call for the host to act on.
     */
    interface ActionListener {
        void onEdit(Call call);

        void onDelete(Call call);

        void onCut(Call call);

        void onFavoriteChanged();

        void onRename(Call call);
    }
}
