/*
 * Binds a list of Call records to RecyclerView rows for the playback screen, showing either a
 * one-based position or, for the selected call, an animated wave bar, plus a "new" badge, name,
 * time, duration, optional note and a direction icon. Row taps and taps on the more button are
 * forwarded to one ItemActionListener with the row's adapter position. The playing flag is shared
 * by all rows, and setPlaying rebinds every row so that the selected row's wave bar follows it.
 * The played-id list is read from default preferences on each bind, so rows pick up newly played
 * ids once they are rebound.
 */
package com.calvetix.callrecorder.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetix.R;
import com.calvetix.callrecorder.model.Call;
import com.calvetix.callrecorder.utils.IntentUtils;
import com.calvetix.callrecorder.view.WaveBar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CallPlayAdapter extends RecyclerView.Adapter<CallPlayAdapter.PlayViewHolder> {

    private Context context;
    private List<Call> calls;
    private ItemActionListener listener;
    /**
     * Starts true, so a selected row animates until setPlaying(false) is called.
     */
    private boolean playing = true;
    /**
     * Default preferences, read on every bind for the semicolon-delimited played_record_ids
     * string.
     */
    private SharedPreferences prefs;

    public CallPlayAdapter(Context context, List<Call> calls) {
        this.context = context;
        this.calls = calls;
        prefs = IntentUtils.getDefaultPreferences(context);
    }

    @Override
    public PlayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_call_play, parent, false);
        return new PlayViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(PlayViewHolder holder, int position) {
        // One-based: adapter position 0 shows "1".
        holder.positionView.setText(String.valueOf(position + 1));
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        final Call call = calls.get(position);
        // Defaults to ";" so the contains check below finds no id when nothing has been stored.
        String played = prefs.getString("played_record_ids", ";");
        // Ids are matched with a semicolon on each side: with ";3;12;" stored, id 12 matches
        // ";12;" but id 2 does not match inside "12". The badge shows only for calls flagged new
        // that are not in the list.
        if(!played.contains(";" + call.getId() + ";") && call.isNew) {
            holder.newBadge.setVisibility(View.VISIBLE);
        }
        else {
            holder.newBadge.setVisibility(View.GONE);
        }
        // Both branches set visibility and playing state because holders are recycled and would
        // otherwise keep the previous row's state.
        if(call.isSelected) {
            holder.positionView.setVisibility(View.GONE);
            holder.waveBar.setVisibility(View.VISIBLE);
            holder.waveBar.setPlaying(playing);
        }
        else {
            holder.positionView.setVisibility(View.VISIBLE);
            holder.waveBar.setVisibility(View.GONE);
            holder.waveBar.setPlaying(false);
        }
        // With no name the number is shown in the name view as well as the number view.
        if(TextUtils.isEmpty(call.getPeopleName())) {
            holder.peopleNameView.setText(call.getPhoneNumber());
        }
        else {
            holder.peopleNameView.setText(call.getPeopleName());
        }
        holder.phoneNumberView.setText(call.getPhoneNumber());
        // getCallAt is read as epoch milliseconds and shown as 24-hour time in the device locale.
        holder.callAtView.setText(dateFormat.format(new Date(call.getCallAt())));
        holder.durationView.setText("(" + IntentUtils.formatDuration(call.getFileDuration()) + ")");
        if(TextUtils.isEmpty(call.getNote())) {
            holder.noteView.setVisibility(View.GONE);
        }
        else {
            holder.noteView.setText(call.getNote());
            holder.noteView.setVisibility(View.VISIBLE);
        }
        // Type 1 gets the received icon; every other type value gets the calling icon.
        if(call.getType() == 1) {
            holder.callTypeIcon.setImageResource(R.drawable.ic_recvied);
        }
        else {
            holder.callTypeIcon.setImageResource(R.drawable.ic_calling);
        }

        bindClickListeners(holder, position);
    }

    /**
     * Each listener keeps the position from this bind and does nothing until a listener has been
     * set.
     */
    private void bindClickListeners(PlayViewHolder holder, final int position) {
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onPlayClick(position);
                }
            }
        });
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onMoreClick(position);
                }
            }
        });
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * Rebinds every row, since only the selected row's wave bar reads this flag.
     */
    public void setPlaying(boolean playing) {
        this.playing = playing;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return calls.size();
    }

    /**
     * Looks up the row's child views once per inflated row so binding does not search the layout
     * again.
     */
    public class PlayViewHolder extends RecyclerView.ViewHolder {

        TextView peopleNameView;
        TextView phoneNumberView;
        TextView callAtView;
        TextView durationView;
        TextView positionView;
        TextView noteView;
        TextView newBadge;
        ImageView callTypeIcon;
        View moreButton;
        View itemLayout;
        WaveBar waveBar;

        public PlayViewHolder(View itemView) {
            super(itemView);
            peopleNameView = itemView.findViewById(R.id.text_people_name);
            phoneNumberView = itemView.findViewById(R.id.text_phone_number);
            callAtView = itemView.findViewById(R.id.text_call_at);
            durationView = itemView.findViewById(R.id.text_duration);
            noteView = itemView.findViewById(R.id.text_note);
            callTypeIcon = itemView.findViewById(R.id.ic_call_type);
            moreButton = itemView.findViewById(R.id.btn_more);
            itemLayout = itemView.findViewById(R.id.item_call);
            positionView = itemView.findViewById(R.id.text_position);
            waveBar = itemView.findViewById(R.id.ic_selected);
            newBadge = itemView.findViewById(R.id.text_new);
        }
    }

    /**
     * Both callbacks receive the adapter position of the tapped row.
     */
    public interface ItemActionListener {

        void onMoreClick(int pos);

        void onPlayClick(int pos);
    }
}
