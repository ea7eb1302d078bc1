/*
 * Shows the current traffic reports in a swipe-to-refresh list. On resume the list is filled from
 * VerkehrService's data, and while resumed it is refilled from local broadcasts. Item clicks and
 * pull-to-refresh go to the hosting activity through Callbacks, which is a no-op object while
 * detached. A sort choice from the options menu sets a comparator that is applied at once and
 * again on every later load. The first visible position at the last item click is saved in
 * instance state and restored as the list selection.
 */
package de.dalrenex.verkehr;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import de.dalrenex.R;
import de.dalrenex.SwipeRefreshListFragment;
import de.dalrenex.services.VerkehrService;
import de.dalrenex.verkehr.data.Verkehr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;

/**
 * A list fragment representing a list of Verkehr items. The first visible position is
 * kept when an item is selected, so it can be restored later.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks} interface.
 */
public class VerkehrListFragment extends SwipeRefreshListFragment {
	/**
	 * A dummy implementation of the {@link Callbacks} interface that does nothing. Used
	 * only when this fragment is not attached to an activity.
	 */
	private static final Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void refreshVerkehr() {
		}
		@Override
		public void onVerkehrItemSelected(final Verkehr verkehr) {
		}
	};
	/**
	 * The serialization (saved instance state) Bundle key representing the activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	/**
	 * A single receiver instance lets the object registered in onResume be the one unregistered in
	 * onPause.
	 */
	private final VerkehrReceiver verkehrReceiver = new VerkehrReceiver();
	/**
	 * The fragment's current callback object, which is notified of list item clicks.
	 */
	private Callbacks mCallbacks = VerkehrListFragment.sDummyCallbacks;
	/**
	 * Created in onActivityCreated, so it is null before that point.
	 */
	private VerkehrArrayAdapter adapter;
	/**
	 * INVALID_POSITION means there is nothing to restore; a valid value is set by an item click or
	 * restored from saved state.
	 */
	private int mFirstVisiblePosition = ListView.INVALID_POSITION;
	/**
	 * Stays null until the user picks a sort, then is reused on every reload.
	 */
	private Comparator<Verkehr> sorter;

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		adapter = new VerkehrArrayAdapter(getActivity());
		setListAdapter(adapter);
		// The progress indicator stays up until onLoadFinished shows the list.
		setListShown(false);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case R.id.action_verkehr_sort:
				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.sortierung_nach_);
				builder.setItems(R.array.verkehr_sortierungen, new VerkehrSortierenOnClickListener());
				builder.create().show();

				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public void onViewCreated(@NonNull final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Shown when the list has no items after loading.
		setEmptyText("Es konnten keine Informationen zu den aktuellen Verkehrsmeldungen abgerufen werden.");

		if (savedInstanceState != null && savedInstanceState.containsKey(VerkehrListFragment.STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState.getInt(VerkehrListFragment.STATE_ACTIVATED_POSITION));
		}

		setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The spinner started by the swipe is stopped only when onLoadFinished calls
				// setRefreshing(false).
				mCallbacks.refreshVerkehr();
			}
		});
		setColorScheme(R.color.color_scheme_2_1, R.color.color_scheme_2_2, R.color.color_scheme_2_3, R.color.color_scheme_2_4);
	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);

		// Activities containing this fragment must implement its callbacks.
		if (!(context instanceof Callbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) context;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = VerkehrListFragment.sDummyCallbacks;
	}

	@Override
	public void onListItemClick(final ListView listView, final View view, final int position, final long id) {
		super.onListItemClick(listView, view, position, id);

		final Object itemAtPosition = listView.getItemAtPosition(position);
		if (itemAtPosition instanceof Verkehr) {
			// The first visible row is stored rather than the clicked position, so returning
			// scrolls the list back to where it stood.
			mFirstVisiblePosition = listView.getFirstVisiblePosition();
			mCallbacks.onVerkehrItemSelected((Verkehr) itemAtPosition);
		}

	}

	@Override
	public void onSaveInstanceState(@NonNull final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key is omitted when no position was recorded, so onViewCreated skips the restore.
		if (mFirstVisiblePosition != ListView.INVALID_POSITION) {
			outState.putInt(VerkehrListFragment.STATE_ACTIVATED_POSITION, mFirstVisiblePosition);
		}
	}

	private void setActivatedPosition(final int position) {
		if (position != ListView.INVALID_POSITION) {
			// setSelection scrolls the list so that this position is at the top.
			getListView().setSelection(position);
		}
		mFirstVisiblePosition = position;
	}


	/**
	 * A null collection leaves the adapter's current contents untouched and only reveals the list.
	 * A non-null collection replaces all entries and applies the chosen sort. The list is revealed
	 * with animation when resumed and without animation when merely visible; otherwise it stays as
	 * it is.
	 */
	private void onLoadFinished(final Collection<Verkehr> verkehrsmeldungen) {
		if (verkehrsmeldungen == null) {
			if (isResumed()) {
				setListShown(true);
			}
			else if (isVisible()) {
				setListShownNoAnimation(true);
			}
		}
		else {
			adapter.clear();
			adapter.addAll(verkehrsmeldungen);
			if (sorter != null) {
				adapter.sort(sorter);
			}

			if (isResumed()) {
				setListShown(true);
			}
			else if (isVisible()) {
				setListShownNoAnimation(true);
			}
		}
		// Runs on both branches, so the swipe spinner stops even when no data arrived.
		setRefreshing(false);
	}

	@Override
	public void onPause() {
		// Paired with the registration in onResume, so broadcasts reach the list only while it is
		// resumed.
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(verkehrReceiver);
		super.onPause();
	}

	@Override
	public void onResume() {
		// The service's current data is loaded first, so the list is not left empty until the next
		// broadcast arrives.
		onLoadFinished(VerkehrService.getVerkehr());
		final IntentFilter mVerkehrIntentFilter = new IntentFilter(VerkehrService.VERKEHR_BROADCAST_ACTION);
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(verkehrReceiver,
				mVerkehrIntentFilter);
		super.onResume();
	}

	/**
	 * A callback interface that all activities containing this fragment must implement. This mechanism allows
	 * activities to be notified of item selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		void onVerkehrItemSelected(Verkehr verkehr);

		void refreshVerkehr();
	}

	private final class VerkehrReceiver extends BroadcastReceiver {

		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The broadcast is expected to carry an ArrayList of Verkehr under VERKEHR_STATUS; a
			// null value takes the no-data path in onLoadFinished.
			final ArrayList<Verkehr> verkehr = (ArrayList<Verkehr>) intent.getExtras().get(VerkehrService.VERKEHR_STATUS);
			Log.d("VerkehrService", "neue Verkehrdaten im VerkehrListFragment");
			onLoadFinished(verkehr);
		}
	}

	/**
	 * Klasse, die auf Klick auf einen Sortier-Eintrag horcht
	 */
	private final class VerkehrSortierenOnClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(final DialogInterface dialog, final int selection) {
			final Resources res = getResources();
			final String[] sortierungen = res.getStringArray(R.array.verkehr_sortierungen);
			// The selection is matched by comparing the chosen entry's text against string
			// resources, so the array entries must equal those strings exactly; if none match, the
			// previous sorter stays in place.
			if (res.getString(R.string.strasse).equals(sortierungen[selection])) {
				sorter = new StrassenSorter();
			}
			else if (res.getString(R.string.entfernung).equals(sortierungen[selection])) {
				sorter = new EntfernungsSorter();
			}
			else if (res.getString(R.string.datum).equals(sortierungen[selection])) {
				sorter = new VerkehrMsgBeginnSorter();
			}

			// Sorts the rows already loaded; onLoadFinished applies the same comparator to later
			// data.
			adapter.sort(sorter);
		}
	}

	private static final class VerkehrMsgBeginnSorter implements Comparator<Verkehr> {

		@Override
		public int compare(final Verkehr verkehr1, final Verkehr verkehr2) {
			final Date m0 = verkehr1.getMeldungszeitpunkt();
			final Date m1 = verkehr2.getMeldungszeitpunkt();
			int result;
			// Reports without a date sort first and two undated reports compare equal; dated
			// reports sort in ascending order, for example null, then 1 March, then 5 March.
			if (m0 == null && m1 == null) {
				result = 0;
			}
			else if (m0 == null) {
				result = -1;
			}
			else if (m1 == null) {
				result = 1;
			}
			else {
				result = m0.compareTo(m1);
			}
			return result;
		}
	}

	/**
	 * innere Klasse, die die Verkehrsmeldungen nach der Strasse sortiert
	 */
	private static final class StrassenSorter implements Comparator<Verkehr> {

		@Override
		public int compare(final Verkehr verkehr1, final Verkehr verkehr2) {
			// The order depends entirely on the natural ordering of the street objects.
			return verkehr1.getStrasse().compareTo(verkehr2.getStrasse());
		}
	}

	/**
	 * innere Klasse, die die Verkehrsmeldungen nach der Entfernung zum aktuellen Standort sortiert; Meldungen ohne
	 * Entfernung kommen ans Ende
	 */
	private static final class EntfernungsSorter implements Comparator<Verkehr> {

		@Override
		public int compare(final Verkehr msg1, final Verkehr msg2) {
			int result;
			Log.i("VerkehrListFragment", "EntfernungsSorter");
			final Float entfernungZumStandort1 = msg1.getEntfernungZumStandort();
			final Float entfernungZumStandort2 = msg2.getEntfernungZumStandort();
			// Reports with a distance sort in ascending order and those without one go last: 300,
			// 1200 and null give 300, 1200, null.
			if (entfernungZumStandort1 != null && entfernungZumStandort2 != null) {
				result = Float.compare(entfernungZumStandort1, entfernungZumStandort2);
			}
			else if (entfernungZumStandort1 == null && entfernungZumStandort2 != null) {
				result = 1;
			}
			else if (entfernungZumStandort1 != null && entfernungZumStandort2 == null) {
				result = -1;
			}
			else {
				result = 0;
			}
			return result;
		}
	}
}
