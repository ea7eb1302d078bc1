/*
 * Shows cameras grouped under their sections in a swipe-to-refresh list and passes user actions to
 * the hosting activity. On resume it draws the current data from KameraService, then listens for
 * local broadcasts carrying new camera lists until pause. Each batch goes through onLoadFinished,
 * which rebuilds the adapter and restores the scroll position. Clicks on active cameras and swipe
 * refreshes go to the activity's callbacks, which are swapped for a no-op implementation while the
 * fragment is detached.
 */
package de.dalrenex.kameras;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import de.dalrenex.R;
import de.dalrenex.SwipeRefreshListFragment;
import de.dalrenex.kameras.data.Kamera;
import de.dalrenex.kameras.data.KameraSection;
import de.dalrenex.services.KameraService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list fragment representing a list of Kameras, grouped by sections.
 * <p/>
 * Activities containing this fragment MUST implement the {@link KameraViewCallbacks}
 * interface.
 */
public class KameraListFragment extends SwipeRefreshListFragment {

    /**
     * A dummy implementation of the {@link KameraViewCallbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static final KameraViewCallbacks sDummyCallbacks = new DummyKameraViewCallbacks();

    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    /**
     * Registered in onResume and unregistered in onPause, so updates arrive only while the
     * fragment is resumed.
     */
    private final KameraReceiver kameraReceiver = new KameraReceiver();
    private KameraViewCallbacks mCallbacks = sDummyCallbacks;
    /**
     * Records the list's first visible row at the last camera click, not the clicked row.
     * INVALID_POSITION means there is nothing to restore or save.
     */
    private int mFirstVisiblePosition = ListView.INVALID_POSITION;
    private KameraArrayAdapter adapter;

    /**
     * Called when list items are clicked.
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        Object itemAtPosition = listView.getItemAtPosition(position);
        // Section headers are ignored; only camera rows react to a click.
        if (itemAtPosition instanceof Kamera) {
            mFirstVisiblePosition = listView.getFirstVisiblePosition();
            Kamera kamera = (Kamera) itemAtPosition;
            if (kamera.isActive()) {

                // Notify the active callbacks interface (the activity, if the
                // fragment is attached to one) that an item has been selected.
                mCallbacks.onKameraItemSelected(kamera);
            } else {
                // An inactive camera is not passed to the callbacks; the user only sees a centered
                // toast naming it.
                CharSequence text = "Die Kamera " + kamera.getName() + " ist Offline.";
                Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setEmptyText("Es konnten keine Informationen zu den Kameras abgerufen werden.");

        // Restores the scroll position saved by onSaveInstanceState. The key is absent when no
        // camera was clicked before the state was saved.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }

        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mCallbacks.refreshKameras();
            }
        });
        setColorScheme(R.color.color_scheme_2_1, R.color.color_scheme_2_2, R.color.color_scheme_2_3, R.color.color_scheme_2_4);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new KameraArrayAdapter(getActivity());

        setListAdapter(adapter);
        // Keeps the list hidden until onLoadFinished first runs, with data or with null.
        setListShown(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Activities containing this fragment must implement its callbacks.
        if (!(context instanceof KameraViewCallbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (KameraViewCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mFirstVisiblePosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mFirstVisiblePosition);
        }
    }

    private void setActivatedPosition(int position) {
        if (position != ListView.INVALID_POSITION) {
            // setSelection scrolls so this position becomes the top row, matching what
            // getFirstVisiblePosition recorded.
            getListView().setSelection(position);
        }

        // store the position
        mFirstVisiblePosition = position;
    }

    private void onLoadFinished(Collection<Kamera> daten) {

        // Even with no data the list is shown, so the empty text set in onViewCreated can appear.
        // It animates only when the fragment is resumed.
        if (daten == null) {
            if (isResumed()) {
                setListShown(true);
            } else if (isVisible()) {
                setListShownNoAnimation(true);
            }
        } else {
            // Set the new data in the adapter.
            List<KameraSection> sectionListe = new ArrayList<>();
            // Collects sections in the order their first camera appears, dropping repeats by
            // equals. For example, cameras A(s1), B(s2), C(s1) give [s1, s2].
            for (Kamera c : daten) {
                KameraSection section = c.getSection();
                if (!sectionListe.contains(section)) {
                    sectionListe.add(section);
                }
            }

            List toInsert = new ArrayList<>();
            for (KameraSection section : sectionListe) {
                if (!toInsert.contains(section)) {
                    toInsert.add(section);
                    // Each header is followed by the cameras its own section lists, so these rows
                    // come from getCameras() and not from daten directly. The example above
                    // becomes s1, the cameras of s1, s2, the cameras of s2.
                    toInsert.addAll(section.getCameras());
                }
            }

            // Clearing before adding replaces the previous batch instead of appending to it.
            adapter.clear();
            adapter.addAll(toInsert);

            // The list should now be shown.
            if (isResumed()) {
                setListShown(true);
            } else if (isVisible()) {
                setListShownNoAnimation(true);
            }
            // Applies the remembered scroll position again after the rows are replaced.
            setActivatedPosition(mFirstVisiblePosition);
        }
        // Ends the swipe-refresh indicator whether or not data arrived.
        setRefreshing(false);
    }

    public void onLoaderReset() {
        adapter.clear();
    }

    @Override
    public void onPause() {
        // Uses the same application-context manager as onResume, so the receiver registered there
        // is the one removed here.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(kameraReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Shows the service's current data first, so the list does not wait for the next
        // broadcast.
        onLoadFinished(KameraService.getKameras());

        IntentFilter mKameraIntentFilter = new IntentFilter(KameraService.KAMERA_BROADCAST_ACTION);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(kameraReceiver, mKameraIntentFilter);
        super.onResume();
    }

    private final class KameraReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            @SuppressWarnings("unchecked")
            ArrayList<Kamera> kameras = (ArrayList<Kamera>) intent.getExtras().get(KameraService.KAMERA_STATUS);
            Log.d("KameraService", "neue Kameradaten im Videolistfragment");
            onLoadFinished(kameras);
        }
    }
}
