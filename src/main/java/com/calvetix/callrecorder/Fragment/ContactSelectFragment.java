/*
 * Lets the user pick contacts from the device and saves their numbers as excluded numbers.
 * onViewCreated builds the toolbar, the search field and the list, then loads contacts on a
 * background task and hands them to the adapter on the UI thread. Each tap on a row calls
 * updateTitle, which swaps the title for the selected count and shows the select action.
 * Confirming writes each name and photo under its number in two preference stores, appends the
 * numbers to a ";"-separated setting and pops back. Back clears a selection first and only leaves
 * the screen when nothing is selected.
 */
package com.calvetix.callrecorder.Fragment;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.calvetix.R;
import com.calvetix.callrecorder.adapter.ContactAdapter;
import com.calvetix.callrecorder.model.Contact;
import com.calvetix.callrecorder.utils.IntentUtils;
import com.calvetix.callrecorder.view.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactSelectFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener {
    private Toolbar toolbar;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private ContactAdapter contactAdapter;
    /**
     * This is the same list instance passed to the adapter in onViewCreated; positions the adapter
     * reports as selected are looked up here when saving.
     */
    private List<Contact> contacts;
    private MenuItem selectMenuItem;
    private EditText searchEdit;

    public static ContactSelectFragment newInstance() {
        return new ContactSelectFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_select_contact);
        toolbar.inflateMenu(R.menu.menu_select_contact);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new BackClickListener());
        selectMenuItem = toolbar.getMenu().findItem(R.id.action_select);
        // Hidden until updateTitle sees at least one selected row.
        selectMenuItem.setVisible(false);

        searchEdit = view.findViewById(R.id.edit_search);
        searchEdit.addTextChangedListener(new SearchTextWatcher());

        progressBar = view.findViewById(R.id.progress_bar);
        Drawable progressDrawable = progressBar.getIndeterminateDrawable();
        progressDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
        // The shared list layout's action button has no role on this screen, so it is hidden.
        view.findViewById(R.id.btn_action).setVisibility(View.GONE);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        contacts = new ArrayList<>();
        contactAdapter = new ContactAdapter(getActivity(), contacts);
        contactAdapter.setOnContactClickListener(new AdapterSelectionListener());
        recyclerView.setAdapter(contactAdapter);

        // THREAD_POOL_EXECUTOR lets the load run in parallel instead of waiting behind other
        // AsyncTasks on the default serial executor.
        new LoadContactsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Rebuilds the toolbar from the adapter's selection count after each row tap. With no
     * selection, the search field is re-enabled and the default title returns. With one or more
     * rows selected, search is disabled so the filter cannot change, and the title shows the
     * count: three selected rows give "3".
     */
    private void updateTitle() {
        int count = contactAdapter.getSelectedCount();
        if (count == 0) {
            searchEdit.setEnabled(true);
            toolbar.setTitle(R.string.title_select_contact);
            selectMenuItem.setVisible(false);
        } else if (count > 0) {
            searchEdit.setEnabled(false);
            toolbar.setTitle(String.valueOf(count));
            selectMenuItem.setVisible(true);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only the select action is handled, and false is returned on every path.
        if (item.getItemId() == R.id.action_select) {
            if (contactAdapter.getSelectedCount() > 0) {
                SharedPreferences settings = IntentUtils.getDefaultPreferences(getActivity());
                SharedPreferences.Editor contactEditor = IntentUtils.getContactPreferences(getActivity()).edit();
                SharedPreferences.Editor contactUriEditor = IntentUtils.getContactPhotoPreferences(getActivity()).edit();

                // Numbers are appended to the stored value, each followed by ";". An existing
                // "111;" plus selected "222" and "333" becomes "111;222;333;".
                String excludedNumbers = settings.getString("excluded_numbers", "");
                for (Integer index : contactAdapter.getSelectedPositions()) {
                    Contact contact = contacts.get(index);
                    contactEditor.putString(contact.phoneNumber, contact.peopleName);
                    contactUriEditor.putString(contact.phoneNumber, contact.photoUri);
                    excludedNumbers += contacts.get(index).phoneNumber + ";";
                }
                // All three stores are written with apply, which saves asynchronously, before the
                // screen pops back.
                contactEditor.apply();
                contactUriEditor.apply();
                settings.edit().putString("excluded_numbers", excludedNumbers).apply();

                getActivity().getSupportFragmentManager().popBackStack();
            } else {
                ToastHelper.show(getActivity(), getString(R.string.msg_no_select_contact), Toast.LENGTH_SHORT);
                return false;
            }
        }
        return false;
    }

    @Override
    public void finishFragment() {
        // Back works in two steps. With rows selected, it only clears the selection and restores
        // the title, the menu and the search field. With none, it disables search and lets the
        // base class leave.
        if (contactAdapter.getSelectedCount() > 0) {
            contactAdapter.clearSelection();
            toolbar.setTitle(R.string.title_select_contact);
            selectMenuItem.setVisible(false);
            searchEdit.setEnabled(true);
        } else {
            searchEdit.setEnabled(false);
            super.finishFragment();
        }
    }

    private class LoadContactsTask extends AsyncTask<Void, Void, List<Contact>> {
        @Override
        public List<Contact> doInBackground(Void... params) {
            // Runs off the UI thread. The result is sorted by Contact's own ordering, so the list
            // order is whatever that class's compareTo defines.
            List<Contact> items = IntentUtils.getContacts(getActivity());
            Collections.sort(items);
            return items;
        }

        @Override
        public void onPostExecute(List<Contact> items) {
            super.onPostExecute(items);
            progressBar.setVisibility(View.GONE);
            // The list and the adapter get the new items here, on the UI thread, after loading
            // ends.
            contacts.addAll(items);
            contactAdapter.setAllContacts(items);
            contactAdapter.notifyDataSetChanged();
        }
    }

    class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // The list jumps to the top before each edit, so the filtered results are seen from
            // their first row.
            recyclerView.scrollToPosition(0);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Filters on every keystroke with the whole current text, not just the changed part.
            contactAdapter.filter(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            finishFragment();
        }
    }

    class AdapterSelectionListener implements ContactAdapter.OnContactClickListener {

        @Override
        public void onContactClick(int position) {
            // The clicked position is not used; the title is rebuilt from the adapter's selection
            // count.
            updateTitle();
        }
    }
}
