/*
 * Shows, searches, adds and deletes the numbers saved under the "excluded_numbers" preference,
 * stored as one ';'-terminated string with names looked up by number in the contact preferences.
 * onViewCreated parses that string into a sorted Contact list for a ContactAdapter, whose click
 * callback switches the toolbar between add mode and select mode. Adding goes through a chooser: a
 * typed number is validated and appended to both the string and the adapter, or
 * ContactSelectFragment replaces the screen. Deleting edits the string and the adapter together
 * after a confirmation dialog. Back first clears a selection and only leaves the screen when
 * nothing is selected.
 */
package com.calvetix.callrecorder.Fragment;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

public class ExcludedNumbersFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener {

    private static final int MODE_NORMAL = 0;
    private static final int MODE_SELECT = 1;

    private RecyclerView recyclerView;
    private ContactAdapter adapter;
    /**
     * Taken from the toolbar after inflateMenu so showAddMode and showSelectMode can toggle the
     * menu_excluded_numbers group.
     */
    private Menu menu;
    private Toolbar toolbar;
    private EditText searchEdit;
    private FloatingActionButton addButton;

    private SharedPreferences preferences;
    /**
     * Filled once in onViewCreated and handed to the adapter; select-all compares the adapter's
     * selected count with this list's size.
     */
    private ArrayList<Contact> contacts;

    public static ExcludedNumbersFragment newInstance() {
        return new ExcludedNumbersFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.setting_excluded_numbers);
        toolbar.inflateMenu(R.menu.menu_excluded_numbers);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new BackClickListener());
        menu = toolbar.getMenu();

        searchEdit = view.findViewById(R.id.edit_search);
        searchEdit.addTextChangedListener(new SearchTextWatcher());

        addButton = view.findViewById(R.id.btn_action);
        addButton.setOnClickListener(new AddButtonClickListener());
        // showAddMode dereferences both menu and addButton, so it can only run after both are
        // assigned; it starts the screen in add mode.
        showAddMode();

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        contacts = new ArrayList<>();
        ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        // The spinner is tinted with the accent color using MULTIPLY.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent),
                PorterDuff.Mode.MULTIPLY);

        preferences = IntentUtils.getDefaultPreferences(getActivity());
        SharedPreferences contactPreferences = IntentUtils.getContactPreferences(getActivity());
        // Excluded numbers are stored as one ';'-separated string
        String savedNumbers = preferences.getString("excluded_numbers", "");
        // An empty string means no saved numbers. For example, "123;456;" splits to ["123",
        // "456"], because String.split drops trailing empty strings.
        if (!TextUtils.isEmpty(savedNumbers)) {
            String[] numbers = savedNumbers.split(";");
            for (String number : numbers) {
                // The name is null when the contact preferences hold no entry for that number.
                contacts.add(new Contact(number, contactPreferences.getString(number, null)));
            }
            // Sorting uses Contact's natural ordering.
            Collections.sort(contacts);
        }
        // Loading happens synchronously above, so the spinner is hidden right away.
        progressBar.setVisibility(View.GONE);

        adapter = new ContactAdapter(getActivity(), contacts);
        adapter.setOnContactClickListener(new SelectionChangeListener());
        recyclerView.setAdapter(adapter);
    }

    private void showAddMode() {
        menu.setGroupVisible(R.id.menu_excluded_numbers, false);
        addButton.show();
    }

    private void showSelectMode() {
        menu.setGroupVisible(R.id.menu_excluded_numbers, true);
        addButton.hide();
    }

    /**
     * Maps the adapter's selected count to the UI. With 0 selected, the title returns, search is
     * enabled and add mode is shown. With, say, 3 selected, the title becomes "3", search is
     * disabled and the selection menu replaces the button.
     */
    private void refreshSelectionUi() {
        int selectedCount = adapter.getSelectedCount();
        if (selectedCount == 0) {
            searchEdit.setEnabled(true);
            toolbar.setTitle(R.string.setting_excluded_numbers);
            showAddMode();
        } else if (selectedCount > 0) {
            searchEdit.setEnabled(false);
            toolbar.setTitle(String.valueOf(selectedCount));
            showSelectMode();
        }
    }

    /**
     * Items come from list_choose_contact_from, and AddSourceChooserListener handles indexes 0 and
     * 1. Cancelling re-enables the search that AddButtonClickListener disabled.
     */
    private void showAddChooser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setItems(R.array.list_choose_contact_from, new AddSourceChooserListener());
        builder.setOnCancelListener(new AddChooserCancelListener());
        showDialog(builder);
    }

    /**
     * The dialog is built here rather than through showDialog so it can also request the keyboard.
     * It is still stored in dialog so onPause can dismiss it.
     */
    private void showAddNumberDialog() {
        View view = View.inflate(getContext(), R.layout.dialog_add_number, null);
        final EditText editText = view.findViewById(R.id.edit_text);

        dialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_add_new_number)
                .setView(view)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // For example, " +1 555 " is trimmed to "+1 555", spaces are removed to
                        // give "+1555", and the digits after '+' pass the check. Input such as "+"
                        // alone or "12a" shows the format toast and leaves the dialog handler
                        // without saving.
                        String phoneNumber = editText.getText().toString().trim();
                        if (TextUtils.isEmpty(phoneNumber)) {
                            ToastHelper.showToast(getActivity(), getString(R.string.msg_number_empty), Toast.LENGTH_SHORT);
                        } else {
                            phoneNumber = phoneNumber.replaceAll(" ", "");
                            if (phoneNumber.startsWith("+")) {
                                if (phoneNumber.length() == 1 || !TextUtils.isDigitsOnly(phoneNumber.substring(1))) {
                                    ToastHelper.showToast(getActivity(),
                                            getString(R.string.msg_incorrect_phone_number_format),
                                            Toast.LENGTH_SHORT);
                                    return;
                                }
                                // Only '+'-prefixed numbers are normalized with the device's
                                // country calling code; plain digit strings are stored as typed.
                                phoneNumber = IntentUtils.normalizePhoneNumber(phoneNumber, IntentUtils.getCountryCallingCode(getActivity()));
                            } else if (!TextUtils.isDigitsOnly(phoneNumber)) {
                                ToastHelper.showToast(getActivity(),
                                        getString(R.string.msg_incorrect_phone_number_format),
                                        Toast.LENGTH_SHORT);
                                return;
                            }

                            String oldNumbers = preferences.getString("excluded_numbers", "");
                            // Duplicates are checked against the stored string, since a search
                            // narrows the in-memory list to its matches.
                            for (String number : oldNumbers.split(";")) {
                                // The check runs on the cleaned-up number. An empty stored string
                                // splits to [""], which never equals a non-empty number.
                                if (number.equalsIgnoreCase(phoneNumber)) {
                                    ToastHelper.showToast(getActivity(), getString(R.string.msg_exist_number), Toast.LENGTH_SHORT);
                                    return;
                                }
                            }

                            // Appending with a trailing ';' keeps the "a;b;" format that deletion
                            // relies on.
                            preferences.edit().putString("excluded_numbers",
                                    oldNumbers + phoneNumber + ";").apply();
                            adapter.clearSelection();
                            // The name lookup matches the one in onViewCreated, so a new entry
                            // shows a contact name if one is stored for the number.
                            adapter.addContact(new Contact(phoneNumber,
                                    IntentUtils.getContactPreferences(getActivity()).getString(phoneNumber, null)));
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();

        if (dialog.getWindow() != null) {
            // Asks for the keyboard to be visible as soon as the dialog opens.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }

    private void showDeleteConfirm() {
        // Goes through showDialog so the animation is applied and onPause can dismiss the dialog.
        showDialog(new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_delete)
                .setMessage(R.string.msg_confirm_delete_number)
                .setPositiveButton(R.string.dialog_btn_ok, new ConfirmDeleteListener())
                .setNegativeButton(R.string.dialog_btn_cancel, null));
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_select_all:
                // After toggling, a full selection shows its count in the title. Any other result
                // resets the title, re-enables search and returns to add mode.
                adapter.toggleSelectAll();
                if (adapter.getSelectedCount() == contacts.size()) {
                    toolbar.setTitle(String.valueOf(adapter.getSelectedCount()));
                } else {
                    searchEdit.setEnabled(true);
                    toolbar.setTitle(R.string.setting_excluded_numbers);
                    showAddMode();
                }
                return true;

            case R.id.action_delete:
                // With nothing selected, delete only shows a toast and opens no dialog.
                if (adapter.getSelectedCount() > 0) {
                    showDeleteConfirm();
                } else {
                    ToastHelper.showToast(getActivity(), getString(R.string.msg_no_select_number), Toast.LENGTH_SHORT);
                }
                return true;
        }
        // Other items are reported as not consumed.
        return false;
    }

    @Override
    public void finishFragment() {
        // The first back press while items are selected only leaves select mode; the fragment is
        // popped only when nothing is selected.
        if (adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
            toolbar.setTitle(R.string.setting_excluded_numbers);
            showAddMode();
            searchEdit.setEnabled(true);
        } else {
            searchEdit.setEnabled(false);
            super.finishFragment();
        }
    }

    class ConfirmDeleteListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Each selected number is removed as a whole "number;" entry from the stored string
            // (a leading ';' keeps it from matching the tail of a longer number) and from the
            // adapter, and the string is saved once at the end. The screen then returns to add
            // mode.
            String oldNumbers = preferences.getString("excluded_numbers", "");
            for (Contact contact : adapter.getSelectedContacts()) {
                // For example, stored "12;123;" and contact "12": ";12;123;" becomes ";123;", and
                // substring(1) leaves "123;".
                oldNumbers = (";" + oldNumbers).replace(";" + contact.phoneNumber + ";", ";").substring(1);
                adapter.removeContact(contact);
            }
            preferences.edit().putString("excluded_numbers", oldNumbers).apply();
            adapter.clearSelection();
            // The list is refreshed once, after all removals.
            adapter.notifyDataSetChanged();
            toolbar.setTitle(R.string.setting_excluded_numbers);
            showAddMode();
            searchEdit.setEnabled(true);
        }
    }

    class AddChooserCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            searchEdit.setEnabled(true);
        }
    }

    class AddButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            searchEdit.setEnabled(false);
            showAddChooser();
        }
    }

    class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Jumps to the top before the filter changes, so results are shown from the start.
            recyclerView.scrollToPosition(0);
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // The adapter is filtered with the full current text on every change.
            adapter.filter(charSequence.toString());
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    class SelectionChangeListener implements ContactAdapter.OnContactClickListener {
        @Override
        public void onContactClick(int position) {
            // The position is ignored; the UI is recomputed from the adapter's selected count.
            refreshSelectionUi();
        }
    }

    class AddSourceChooserListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            // Search is re-enabled whichever item is chosen, since the chooser is closing.
            searchEdit.setEnabled(true);
            searchEdit.clearFocus();
            if (which == 0) {
                showAddNumberDialog();
            } else if (which == 1) {
                // The contact picker replaces the whole main_layout and is added to the back
                // stack. When the user returns, this fragment's onViewCreated runs again and
                // rereads the stored string.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.main_layout, ContactSelectFragment.newInstance())
                        .addToBackStack(null)
                        .commit();
            }
            dialogInterface.dismiss();
        }
    }

    class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Back navigation goes through the finishFragment override, so a selection is cleared
            // before the screen is left.
            finishFragment();
        }
    }
}
