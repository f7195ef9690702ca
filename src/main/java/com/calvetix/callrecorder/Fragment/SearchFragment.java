/*
 * Shows an expanded search field above a child call list and narrows that list as the query
 * changes. onViewCreated wires the search view to the activity's searchable configuration and
 * places a FragmentCallList, created with an empty number, in the content area. Every query change
 * or submit is passed to that list through filterCalls. The public methods forward selection,
 * refresh and delete requests to the child list and do nothing before it exists.
 */
package com.calvetix.callrecorder.Fragment;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvetix.R;

public class SearchFragment extends BaseFragment {
    private SearchView searchView;
    private FragmentCallList callListFragment;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new BackClickListener());

        searchView = view.findViewById(R.id.search);
        // Opens the field at once instead of showing a collapsed search icon.
        searchView.onActionViewExpanded();
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchQueryListener());

        callListFragment = FragmentCallList.newInstanceWithNumber("filter_search_call", "");
        // The child fragment manager is used, so the call list is added and removed along with
        // this fragment.
        getChildFragmentManager().beginTransaction().replace(R.id.content_layout, callListFragment).commit();
    }

    private void filterCalls(String phoneNumber) {
        callListFragment.setPhoneNumber(phoneNumber);
    }

    @Override
    public void finishFragment() {
        // Collapses the search field before the base class closes the screen.
        searchView.onActionViewCollapsed();
        super.finishFragment();
    }

    public void setRefreshing(boolean enabled) {
        if (callListFragment != null) {
            callListFragment.setRefreshEnabled(enabled);
        }
    }

    public boolean toggleSelectAll() {
        // Returns false when the child list does not exist yet.
        return callListFragment != null && callListFragment.toggleSelectAll();
    }

    public void clearSelection() {
        if (callListFragment != null) {
            callListFragment.clearSelection();
        }
    }

    public void deleteSelectedCalls() {
        if (callListFragment != null) {
            callListFragment.deleteSelectedCalls();
        }
    }

    public void clearSearchFocus() {
        if (searchView != null) {
            searchView.clearFocus();
        }
    }

    class SearchQueryListener implements SearchView.OnQueryTextListener {

        @Override
        public boolean onQueryTextSubmit(String s) {
            // Both callbacks filter with the full query, so results follow each keystroke.
            // Returning true tells the view that the query was handled.
            filterCalls(s);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            filterCalls(s);
            return true;
        }
    }

    class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finishFragment();
        }
    }
}
