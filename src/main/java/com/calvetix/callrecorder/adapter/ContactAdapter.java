/*
 * Shows a filterable, multi-select contact list in a RecyclerView. contacts is the visible list
 * and is changed in place by filter; allContacts is the full copy that filter searches. Selection
 * is kept both on each Contact's isSelected flag and in selectedPositions, which is keyed by
 * visible position, so filter rebuilds those keys. A tap on a row toggles its selection, animates
 * the icon flip and highlight, then tells the listener.
 */
package com.calvetix.callrecorder.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvetix.R;
import com.calvetix.callrecorder.model.Contact;
import com.calvetix.callrecorder.utils.CardFlipHelper;
import com.calvetix.callrecorder.utils.IntentUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {

    private Context context;
    /**
     * The list passed in, not a copy, so filter's clear and refill also change the caller's list.
     */
    private List<Contact> contacts;
    /**
     * Copied at construction. Later changes to the caller's list reach it only through
     * setAllContacts, addContact or removeContact.
     */
    private List<Contact> allContacts = new ArrayList<>();
    /**
     * Keyed by visible position. Only true values are stored and deselection deletes the key, so
     * its size is the selected count.
     */
    private SparseBooleanArray selectedPositions = new SparseBooleanArray();
    private OnContactClickListener listener;

    public ContactAdapter(Context context, List<Contact> contacts) {
        this.context = context;
        this.contacts = contacts;
        this.allContacts.addAll(contacts);
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView phoneView;
        ImageView photoView;
        ImageView defaultIconView;
        RelativeLayout iconContainer;
        View contentView;
        RelativeLayout iconBack;
        RelativeLayout iconFront;

        public ContactViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.text_people_name);
            phoneView = itemView.findViewById(R.id.text_phone_number);
            contentView = itemView.findViewById(R.id.item_contact);
            photoView = itemView.findViewById(R.id.ic_profile);
            defaultIconView = itemView.findViewById(R.id.ic_people);
            iconBack = itemView.findViewById(R.id.icon_back);
            iconFront = itemView.findViewById(R.id.icon_front);
            iconContainer = itemView.findViewById(R.id.icon_container);
        }
    }

    public interface OnContactClickListener {
        void onContactClick(int position);
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ContactViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact, parent, false));
    }

    @Override
    public void onBindViewHolder(final ContactViewHolder holder, final int position) {
        Contact item = contacts.get(position);
        // The photo uri is filled from the contact photo preferences and cached on the Contact, so
        // later binds skip the lookup while the uri is non-empty.
        if (TextUtils.isEmpty(item.photoUri)) {
            // the photo uri is taken from the contact photo preferences
            String uri = IntentUtils.getContactPhotoPreferences(context).getString(item.phoneNumber, null);
            item.photoUri = uri;
        }
        if (item.photoUri != null) {
            try {
                // Decodes the photo and crops it to a circle. Only IOException is caught; then the
                // default icon is shown over a tint chosen from the contact's colorCode.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(item.photoUri));
                bitmap = IntentUtils.toCircularBitmap(bitmap);
                holder.photoView.setImageBitmap(bitmap);
                holder.photoView.setColorFilter(null);

                holder.defaultIconView.setVisibility(View.GONE);
            } catch (IOException ex) {
                ex.printStackTrace();
                holder.photoView.setColorFilter(IntentUtils.getColorByIndex(context, item.colorCode));

                holder.defaultIconView.setVisibility(View.VISIBLE);
            }
        } else {
            holder.photoView.setColorFilter(IntentUtils.getColorByIndex(context, item.colorCode));

            holder.defaultIconView.setVisibility(View.VISIBLE);
        }
        // When name and number are the same string, the number is shown once, on the name line,
        // and the second line is hidden. peopleName must be non-null here.
        if (item.peopleName.equals(item.phoneNumber)) {
            holder.nameView.setText(item.phoneNumber);
            holder.phoneView.setVisibility(View.GONE);
        } else {
            holder.nameView.setText(item.peopleName);
            holder.phoneView.setText(item.phoneNumber);
            holder.phoneView.setVisibility(View.VISIBLE);
        }
        // Selected rows get the back face and a highlight background without animation. Rotation
        // is reset because a recycled view may keep an earlier flip.
        if (item.isSelected) {
            holder.iconFront.setVisibility(View.GONE);
            resetFlip(holder.iconBack);
            holder.iconBack.setVisibility(View.VISIBLE);
            holder.iconBack.setAlpha(1f);
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.colorControlHighlight));
        } else {
            holder.iconBack.setVisibility(View.GONE);
            resetFlip(holder.iconFront);
            holder.iconFront.setVisibility(View.VISIBLE);
            holder.iconFront.setAlpha(1f);
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
        // A tap always toggles selection before notifying the listener; there is no separate open
        // action as in the call list.
        holder.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelection(holder, position);
                if (listener != null) {
                    listener.onContactClick(position);
                }
            }
        });
    }

    /**
     * Keeps the flag and the position key in step; deleting a key that is absent does nothing.
     */
    private void toggleSelection(ContactViewHolder holder, int position) {
        Contact item = contacts.get(position);
        if (item.isSelected) {
            item.isSelected = false;
            selectedPositions.delete(position);
        } else {
            item.isSelected = true;
            selectedPositions.put(position, true);
        }
        updateSelectionView(holder, position);
    }

    /**
     * Animated counterpart of the bind branch: resets and shows the target face, flips with
     * CardFlipHelper, then sets the matching background.
     */
    private void updateSelectionView(ContactViewHolder holder, int position) {
        if (contacts.get(position).isSelected) {
            resetFlip(holder.iconBack);
            holder.iconBack.setVisibility(View.VISIBLE);
            holder.iconBack.setAlpha(1f);
            CardFlipHelper.flipCard(context, holder.iconBack, holder.iconFront, true);
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.colorControlHighlight));
        } else {
            resetFlip(holder.iconFront);
            holder.iconFront.setVisibility(View.VISIBLE);
            holder.iconFront.setAlpha(1f);
            CardFlipHelper.flipCard(context, holder.iconBack, holder.iconFront, false);
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private void resetFlip(View view) {
        if (view.getRotationY() != 0f) {
            view.setRotationY(0);
        }
    }

    public void filter(String key) {
        // A single space leaves the list as it is. An empty key matches every contact, since
        // contains("") is true. Only the name is compared case-insensitively; the number is tested
        // against the lowercased key. The selected contacts shown are keyed by their new positions.
        if (!key.equals(" ")) {
            // The visible list and its selection keys are emptied before the rebuild; matches keep
            // the order they have in allContacts.
            contacts.clear();
            selectedPositions.clear();
            final String lowerKey = key.toLowerCase();
            for (Contact item : allContacts) {
                if (item.peopleName.toLowerCase().contains(lowerKey)
                        || item.phoneNumber.contains(lowerKey)) {
                    if (item.isSelected) {
                        // The key is contacts.size() before the add, which is the index the item
                        // is about to take: if the third match is selected, key 2 is stored.
                        selectedPositions.put(contacts.size(), true);
                    }
                    contacts.add(item);
                }
            }
            notifyDataSetChanged();
        }
    }

    public void setOnContactClickListener(OnContactClickListener listener) {
        this.listener = listener;
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    /**
     * SparseBooleanArray keeps its keys sorted, so positions come back in ascending order.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); i++) {
            positions.add(selectedPositions.keyAt(i));
        }
        return positions;
    }

    /**
     * Maps each selected key to the contact at that visible position; the result follows ascending
     * position order.
     */
    public List<Contact> getSelectedContacts() {
        List<Integer> positions = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); i++) {
            positions.add(selectedPositions.keyAt(i));
        }
        List<Contact> selectedContacts = new ArrayList<>(selectedPositions.size());
        for (int position : positions) {
            selectedContacts.add(contacts.get(position));
        }
        return selectedContacts;
    }

    /**
     * Flags are cleared across allContacts, so contacts hidden by the filter are deselected too.
     */
    public void clearSelection() {
        selectedPositions.clear();
        for (Contact item : allContacts) {
            item.isSelected = false;
        }
        notifyDataSetChanged();
    }

    /**
     * If not every visible row is selected, all of them are selected; otherwise all are cleared.
     * With 5 rows and 2 selected, 5 != 2 selects all five; pressing again, 5 == 5 clears them.
     * Only visible contacts' flags change.
     */
    public void toggleSelectAll() {
        int itemCount = getItemCount();
        boolean selectAll = itemCount != getSelectedCount();
        if (selectAll) {
            for (int i = 0; i < itemCount; i++) {
                selectedPositions.put(i, true);
            }
        } else {
            for (int i = 0; i < itemCount; i++) {
                selectedPositions.delete(i);
            }
        }
        for (Contact contact : contacts) {
            contact.isSelected = selectAll;
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the master list only; the visible list and selection stay as they are until the
     * next filter.
     */
    public void setAllContacts(List<Contact> contacts) {
        this.allContacts.clear();
        this.allContacts.addAll(contacts);
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    /**
     * Removes the contact from both lists without notifying and without changing
     * selectedPositions.
     */
    public void removeContact(Contact contact) {
        contacts.remove(contact);
        allContacts.remove(contact);
    }

    /**
     * Appends to both lists, sorts each by Contact's natural ordering, then rebinds every row.
     */
    public void addContact(Contact contact) {
        contacts.add(contact);
        allContacts.add(contact);
        Collections.sort(contacts);
        Collections.sort(allContacts);
        notifyDataSetChanged();
    }
}
