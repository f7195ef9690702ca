/*
 * Shows recorded calls in a RecyclerView, binding each Call to a row with name, number, time,
 * duration, note, direction icon, contact photo and a "new" badge. Selection is kept in two places
 * that toggleSelection changes together: the isSelected flag on each Call and the selectedCalls
 * list. Taps and long presses go to the registered OnCallClickListener. Once anything is selected,
 * a plain tap toggles selection instead of opening the call. The badge depends on a
 * semicolon-delimited id list in the default preferences, which clearPlayedRecords prunes.
 */
package com.calvetix.callrecorder.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvetix.R;
import com.calvetix.callrecorder.model.Call;
import com.calvetix.callrecorder.utils.CardFlipHelper;
import com.calvetix.callrecorder.utils.IntentUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CallAdapter extends RecyclerView.Adapter<CallAdapter.MyViewHolder> {

    private Context context;
    /**
     * Default preferences. They hold "played_record_ids", a string of call ids each wrapped in
     * semicolons, such as ";3;7;".
     */
    private SharedPreferences prefs;
    private List<Call> calls;
    /**
     * Holds the Call objects whose flag was set through toggleSelection. getSelectedCount reads
     * its size, so whether a tap opens or selects depends on this list.
     */
    private List<Call> selectedCalls = new ArrayList<>();
    /**
     * Null until setOnCallClickListener is called; while it is null, every tap and long press does
     * nothing and selection never changes.
     */
    private OnCallClickListener listener;

    /**
     * Caches view lookups once per inflated row. icFront and icBack are the two faces of the icon
     * that flip on selection; icProfile shows a stored photo and ivPeople is the fallback.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView phoneView;
        TextView callAtView;
        TextView durationView;
        TextView noteView;
        ImageView callTypeView;
        View moreButton;
        View contentView;
        ImageView ivPeople;
        CircleImageView icProfile;
        RelativeLayout iconContainer;
        RelativeLayout icBack;
        RelativeLayout icFront;
        TextView newView;

        public MyViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.text_people_name);
            phoneView = view.findViewById(R.id.text_phone_number);
            callAtView = view.findViewById(R.id.text_call_at);
            durationView = view.findViewById(R.id.text_duration);
            noteView = view.findViewById(R.id.text_note);
            callTypeView = view.findViewById(R.id.ic_call_type);
            moreButton = view.findViewById(R.id.btn_more);
            contentView = view.findViewById(R.id.item_call);
            icProfile = view.findViewById(R.id.ic_profile);
            ivPeople = view.findViewById(R.id.ic_people);
            icBack = view.findViewById(R.id.icon_back);
            icFront = view.findViewById(R.id.icon_front);
            iconContainer = view.findViewById(R.id.icon_container);
            newView = view.findViewById(R.id.text_new);
        }
    }

    public CallAdapter(Context context, List<Call> calls) {
        this.context = context;
        this.calls = calls;
        prefs = IntentUtils.getDefaultPreferences(context);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_call, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // A new formatter is built on each bind and shows only hour and minute, so a call at 2:05
        // PM reads "14:05" with no date.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        Call call = calls.get(position);
        // The badge is hidden when the call is not new or its id is in the played list. Delimiters
        // on both sides make the match exact: with ";12;" stored, id 1 builds ";1;", which does
        // not match, so call 1 keeps its badge. The default ";" means nothing has been played.
        if (prefs.getString("played_record_ids", ";").contains(";" + call.getId() + ";") || !call.isNew) {
            holder.newView.setVisibility(View.GONE);
        } else {
            holder.newView.setVisibility(View.VISIBLE);
        }
        // The photo uri is looked up by phone number in the separate contact photo preferences;
        // with no entry, the row shows the default icon.
        String uri = IntentUtils.getContactPhotoPreferences(context).getString(call.getPhoneNumber(), null);
        if (uri != null) {
            try {
                // Decodes synchronously during the bind. Any exception, such as a missing file or
                // a bad uri, falls back to the default icon instead of failing the bind.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(uri));
                holder.icProfile.setImageBitmap(bitmap);
                // Removes any colour filter so the photo shows in its own colours.
                holder.icProfile.setColorFilter(null);
                holder.icProfile.setVisibility(View.VISIBLE);
                holder.ivPeople.setVisibility(View.GONE);
            } catch (Exception ex) {
                ex.printStackTrace();
                holder.ivPeople.setVisibility(View.VISIBLE);
                holder.icProfile.setVisibility(View.GONE);
            }
        } else {
            holder.ivPeople.setVisibility(View.VISIBLE);
            holder.icProfile.setVisibility(View.GONE);
        }
        // A null or empty name falls back to the number, so the number then appears on both lines.
        if (TextUtils.isEmpty(call.getPeopleName())) {
            holder.nameView.setText(call.getPhoneNumber());
        } else {
            holder.nameView.setText(call.getPeopleName());
        }
        holder.phoneView.setText(call.getPhoneNumber());
        holder.callAtView.setText(dateFormat.format(new Date(call.getCallAt())));
        holder.durationView.setText("(" + IntentUtils.formatDuration(call.getFileDuration()) + ")");
        if (TextUtils.isEmpty(call.getNote())) {
            holder.noteView.setVisibility(View.GONE);
        } else {
            holder.noteView.setText(call.getNote());
            holder.noteView.setVisibility(View.VISIBLE);
        }
        // Type 1 gets the received icon; every other value gets the outgoing icon.
        if (call.getType() == 1) {
            holder.callTypeView.setImageResource(R.drawable.ic_recvied);
        } else {
            holder.callTypeView.setImageResource(R.drawable.ic_calling);
        }
        // The bind sets the final face without animation. A recycled row may still carry rotation
        // or alpha from an earlier flip, so resetFlip and alpha 1 restore it. The more button is
        // hidden while the row is selected.
        if (call.isSelected) {
            holder.icFront.setVisibility(View.GONE);
            resetFlip(holder.icBack);
            holder.icBack.setVisibility(View.VISIBLE);
            holder.icBack.setAlpha(1f);
            holder.moreButton.setVisibility(View.GONE);
        } else {
            holder.icBack.setVisibility(View.GONE);
            resetFlip(holder.icFront);
            holder.icFront.setVisibility(View.VISIBLE);
            holder.icFront.setAlpha(1f);
            holder.moreButton.setVisibility(View.VISIBLE);
        }
        // Listeners are rebuilt on every bind so they capture this holder and position.
        setupClickListeners(holder, position);
    }

    /**
     * The animated counterpart of the bind branch, used right after a toggle. The face to be shown
     * is reset and made visible, then CardFlipHelper.flipCard animates between the faces in the
     * direction given by the flag.
     */
    private void updateSelectionView(MyViewHolder holder, int position) {
        if (calls.get(position).isSelected) {
            resetFlip(holder.icBack);
            holder.icBack.setVisibility(View.VISIBLE);
            holder.icBack.setAlpha(1f);
            CardFlipHelper.flipCard(context, holder.icBack, holder.icFront, true);
            holder.moreButton.setVisibility(View.GONE);
        } else {
            resetFlip(holder.icFront);
            holder.icFront.setVisibility(View.VISIBLE);
            holder.icFront.setAlpha(1f);
            CardFlipHelper.flipCard(context, holder.icBack, holder.icFront, false);
            holder.moreButton.setVisibility(View.VISIBLE);
        }
    }

    private void setupClickListeners(final MyViewHolder holder, final int position) {
        // An icon tap always toggles selection, whatever the current count.
        holder.iconContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    toggleSelection(holder, position);
                    listener.onIconClick(position);
                }
            }
        });
        holder.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Selection mode follows the count. After a long press selects one call, later
                    // taps add or remove calls; once the last one is deselected the count is 0 and
                    // the next tap opens the call.
                    if (getSelectedCount() > 0) {
                        toggleSelection(holder, position);
                        listener.onCallSelect(position);
                    } else {
                        listener.onCallClick(position);
                    }
                }
            }
        });
        holder.contentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    // A long press toggles selection, and returning true consumes the event so the
                    // click listener does not also fire.
                    toggleSelection(holder, position);
                    listener.onCallSelect(position);
                    // call this for creating touch feedback
                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    return true;
                }
                // With no listener, false leaves the press to the system's default handling.
                return false;
            }
        });
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMoreClick(position);
                }
            }
        });
    }

    /**
     * Writes rotation only when it is nonzero, undoing a flip left on a recycled view.
     */
    private void resetFlip(View view) {
        if (view.getRotationY() != 0f) {
            view.setRotationY(0);
        }
    }

    public void setOnCallClickListener(OnCallClickListener listener) {
        this.listener = listener;
    }

    /**
     * Flips the call's flag, mirrors the change in selectedCalls, then animates only this holder
     * without rebinding other rows.
     */
    private void toggleSelection(MyViewHolder holder, int position) {
        Call call = calls.get(position);
        if (call.isSelected) {
            call.isSelected = false;
            selectedCalls.remove(call);
        } else {
            call.isSelected = true;
            selectedCalls.add(call);
        }

        updateSelectionView(holder, position);
    }

    /**
     * Clears both the list and every flag but sends no notification, so rows keep their icons
     * until the caller refreshes them.
     */
    public void clearSelection() {
        selectedCalls.clear();
        for (Call call : calls) {
            call.isSelected = false;
        }
    }

    public int getSelectedCount() {
        return selectedCalls.size();
    }

    public List<Call> getSelectedCalls() {
        // Returns the live list, not a copy, so changes made through it alter getSelectedCount.
        return selectedCalls;
    }

    @Override
    public int getItemCount() {
        return calls.size();
    }

    /**
     * Every callback receives a position in calls, the same index the adapter binds with.
     */
    public interface OnCallClickListener {
        void onCallClick(int position);

        void onCallSelect(int position);

        void onMoreClick(int position);

        void onIconClick(int position);
    }

    /**
     * Copies the given calls into the existing list. It leaves each Call's isSelected flag
     * unchanged and does not notify.
     */
    public void setSelectedCalls(List<Call> selectedCalls) {
        this.selectedCalls.clear();
        this.selectedCalls.addAll(selectedCalls);
    }

    public void clearPlayedRecords() {
        // For each call that is not new, replaces its ";id;" token with ";" so its neighbours keep
        // their delimiters: removing 3 from ";3;7;" gives ";7;". The result is saved
        // asynchronously with apply.
        String ids = prefs.getString("played_record_ids", ";");
        for (Call call : calls) {
            // drop the ids of calls that are no longer new
            if (call.isNew) {
                continue;
            }
            ids = ids.replace(";" + call.getId() + ";", ";");
        }
        prefs.edit().putString("played_record_ids", ids).apply();
        // Rebinds all rows so each badge is worked out again from the pruned list.
        notifyDataSetChanged();
    }
}
