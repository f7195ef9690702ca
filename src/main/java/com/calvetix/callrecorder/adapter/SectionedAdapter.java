/*
 * Wraps a CallAdapter and inserts header rows, translating between positions in the combined list
 * and positions in the wrapped list. Headers live in a SparseArray keyed by combined position.
 * Every other row is passed to the wrapped adapter with its position translated and its view type
 * shifted up by one, which reserves 0 for headers. An observer on the wrapped adapter forwards its
 * change notices with translated start positions and hides everything when it has no items.
 */
package com.calvetix.callrecorder.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvetix.R;
import com.calvetix.callrecorder.model.Section;

import java.util.Arrays;
import java.util.Comparator;

public class SectionedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_SECTION = 0;


    private Context context;
    private CallAdapter wrappedAdapter;
    /**
     * Keys are each header's sectionedPosition, so a lookup by combined position tells whether
     * that row is a header.
     */
    private SparseArray<Section> sections = new SparseArray();
    /**
     * False while the wrapped adapter is empty; getItemCount then returns 0, so headers are never
     * shown alone.
     */
    private boolean sectionsEnabled = true;

    public SectionedAdapter(Context context, CallAdapter wrappedAdapter) {
        this.context = context;
        this.wrappedAdapter = wrappedAdapter;
        this.wrappedAdapter.registerAdapterDataObserver(new WrappedDataObserver());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_SECTION) {
            View view = LayoutInflater.from(context).inflate(R.layout.section, parent, false);
            return new SectionViewHolder(view);
        } else {
            // Subtracting one undoes the shift added in getItemViewType.
            return wrappedAdapter.onCreateViewHolder(parent, viewType - 1);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isSectionHeader(position)) {
            ((SectionViewHolder) holder).titleView.setText(sections.get(position).title);
        } else {
            wrappedAdapter.onBindViewHolder((CallAdapter.MyViewHolder) holder, this.toWrappedPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isSectionHeader(position)) {
            return VIEW_TYPE_SECTION;
        } else {
            return wrappedAdapter.getItemViewType(toWrappedPosition(position)) + 1;
        }
    }

    /**
     * Sorts the given array in place by firstPosition and places each header after the ones before
     * it: first positions 0, 3 and 5 put headers at 0, 4 and 7. Each Section's sectionedPosition
     * is overwritten.
     */
    public void setSections(Section[] sections) {
        this.sections.clear();
        Arrays.sort(sections, new SectionComparator());
        int offset = 0;
        for (Section section : sections) {
            section.sectionedPosition = section.firstPosition + offset;
            this.sections.append(section.sectionedPosition, section);
            ++offset;
        }
        notifyDataSetChanged();
    }

    /**
     * Adds one for each header whose first item is at or before the wrapped position. With headers
     * for 0 and 3, wrapped 3 gets offset 2 and becomes 5, since headers sit at 0 and 4.
     */
    public int toSectionedPosition(int wrappedPosition) {
        int positionOffset = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.valueAt(i).firstPosition > wrappedPosition) {
                break;
            }
            ++positionOffset;
        }
        return wrappedPosition + positionOffset;
    }

    /**
     * Subtracts one for each header at or before the combined position: with headers at 0 and 4,
     * combined 5 maps back to 3. A header position returns NO_POSITION.
     */
    public int toWrappedPosition(int sectionedPosition) {
        if (isSectionHeader(sectionedPosition)) {
            return RecyclerView.NO_POSITION;
        }

        int offset = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.valueAt(i).sectionedPosition > sectionedPosition) {
                break;
            }
            --offset;
        }
        return sectionedPosition + offset;
    }

    public boolean isSectionHeader(int position) {
        return sections.get(position) != null;
    }

    @Override
    public long getItemId(int position) {
        if (isSectionHeader(position)) {
            // Header ids count down from Integer.MAX_VALUE by header index, using a range separate
            // from the ids the wrapped adapter returns.
            return Integer.MAX_VALUE - sections.indexOfKey(position);
        }
        return wrappedAdapter.getItemId(toWrappedPosition(position));
    }

    class WrappedDataObserver extends RecyclerView.AdapterDataObserver {

        @Override
        public void onChanged() {
            sectionsEnabled = wrappedAdapter.getItemCount() > 0;
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int startPosition, int itemCount) {
            sectionsEnabled = wrappedAdapter.getItemCount() > 0;
            notifyItemRangeChanged(toSectionedPosition(startPosition), itemCount);
        }

        @Override
        public void onItemRangeInserted(int startPosition, int itemCount) {
            sectionsEnabled = wrappedAdapter.getItemCount() > 0;
            notifyItemRangeInserted(toSectionedPosition(startPosition), itemCount);
        }

        @Override
        public void onItemRangeRemoved(int startPosition, int itemCount) {
            sectionsEnabled = wrappedAdapter.getItemCount() > 0;
            notifyItemRangeRemoved(toSectionedPosition(startPosition), itemCount);
        }
    }

    class SectionComparator implements Comparator<Section> {

        @Override
        public int compare(Section lhs, Section rhs) {
            return lhs.firstPosition == rhs.firstPosition ? 0 : lhs.firstPosition < rhs.firstPosition ? -1 : 1;
        }
    }

    public class SectionViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;

        public SectionViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.section_text);
        }
    }

    @Override
    public int getItemCount() {
        // The combined count is the wrapped items plus one row per header, or 0 when sections are
        // disabled.
        return !sectionsEnabled ? 0 : wrappedAdapter.getItemCount() + sections.size();
    }
}
