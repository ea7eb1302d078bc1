/*
 * Wraps the list fragment's own view in a SwipeRefreshLayout, so pulling the list down can trigger
 * a refresh. The wrapper is built in onCreateView. The three public setters only forward to it, so
 * they must be called after the view exists.
 */
package de.dalrenex;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A {@link ListFragment} whose list can be pulled down to refresh.
 */
public class SwipeRefreshListFragment extends ListFragment {

    /**
     * Null until onCreateView runs; each setter below dereferences it.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View listFragmentView = super.onCreateView(inflater, container, savedInstanceState);
        swipeRefreshLayout = new SwipeRefreshLayout(inflater.getContext());
        // The list fragment's view fills the refresh layout, which then becomes the fragment's
        // root view.
        swipeRefreshLayout.addView(listFragmentView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The list, not its container, decides whether a downward pull scrolls or refreshes.
        swipeRefreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(@NonNull SwipeRefreshLayout parent, View child) {
                // True keeps a downward pull scrolling the list up. A hidden list, as when the
                // empty view shows instead, never blocks the refresh gesture.
                return getListView().getVisibility() == View.VISIBLE && getListView().canScrollVertically(-1);
            }
        });
        return swipeRefreshLayout;
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        swipeRefreshLayout.setOnRefreshListener(listener);
    }

    public void setColorScheme(int... colorResIds) {
        // Expects color resource ids, not color values.
        swipeRefreshLayout.setColorSchemeResources(colorResIds);
    }

    public void setRefreshing(boolean refreshing) {
        swipeRefreshLayout.setRefreshing(refreshing);
    }
}
