/*
 * Shows the call list for one phone number. newInstance packs the number and contact name into
 * arguments, and onCreate reads them back. onViewCreated titles the toolbar and embeds a
 * FragmentCallList, filtered by that number, in content_layout. The toolbar's call action dials
 * the number, and back navigation goes through finishFragment. The public selection and reload
 * methods forward to the embedded list.
 */
package com.calvetix.callrecorder.Fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.calvetix.R;

public class CallHistoryFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener {

    private String phoneNumber;
    private String peopleName;

    private Toolbar toolbar;
    /**
     * Null until onViewCreated runs; every forwarding method below dereferences it, so they must
     * not be called before the view exists.
     */
    private FragmentCallList callList;

    /**
     * The values go into the arguments bundle so they are kept if the framework recreates the
     * fragment; onCreate reads them back under the same keys.
     */
    public static CallHistoryFragment newInstance(String phoneNumber, String peopleName) {
        CallHistoryFragment fragment = new CallHistoryFragment();
        Bundle bundle = new Bundle();
        bundle.putString("extra_phone_number", phoneNumber);
        bundle.putString("extra_people_name", peopleName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.phoneNumber = getArguments().getString("extra_phone_number");
        this.peopleName = getArguments().getString("extra_people_name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call_history, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(R.id.toolbar);
        // TextUtils.isEmpty covers both null and "", so a missing name falls back to the number,
        // e.g. name "" and number "555" give the title "555".
        if (TextUtils.isEmpty(peopleName)) {
            toolbar.setTitle(phoneNumber);
        } else {
            toolbar.setTitle(peopleName);
        }
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new NavigationClickListener());
        toolbar.inflateMenu(R.menu.menu_calls_history);
        toolbar.setOnMenuItemClickListener(this);

        // The child fragment manager ties the list to this fragment's lifetime; replace swaps out
        // any list already in content_layout, such as one left from an earlier view.
        callList = FragmentCallList.newInstanceWithNumber("filter_calls_history", phoneNumber);
        getChildFragmentManager().beginTransaction().replace(R.id.content_layout, callList).commit();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_call) {
            // ACTION_CALL starts the call directly rather than opening the dialer, and it needs
            // the CALL_PHONE permission; the URI is built from the number exactly as passed in.
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber)));
        }
        // False reports the click as not consumed, including after the call action.
        return false;
    }

    @Override
    public void finishFragment() {
        super.finishFragment();
    }

    public void setRefreshEnabled(boolean enabled) {
        callList.setRefreshEnabled(enabled);
    }

    public void clearSelection() {
        callList.clearSelection();
    }

    public boolean toggleSelectAll() {
        return callList.toggleSelectAll();
    }

    public void deleteSelectedCalls() {
        callList.deleteSelectedCalls();
    }

    public void reloadCalls() {
        callList.reloadCalls();
    }

    class NavigationClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            finishFragment();
        }
    }
}
