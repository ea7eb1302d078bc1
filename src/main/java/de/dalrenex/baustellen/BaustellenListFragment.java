package de.dalrenex.baustellen;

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
import de.dalrenex.baustellen.data.Baustelle;
import de.dalrenex.services.BaustellenService;
import de.dalrenex.tools.LexiComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

/**
 * Ein Fragment der Baustellenliste
 */
public class BaustellenListFragment extends SwipeRefreshListFragment {


	/**
	 * Der Serialisierungsschlüssel, welcher verwendet wird, um zu speichern, welcher Listeneintrag ausgewählt ist. Dies dient dazu, dem Benutzer
	 * immer anzuzeigen, welche Baustelle ausgewählt ist.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * Die Callbacks, welche durch die Activity definier werden, um benachrichtig zu werden, wenn eine Baustelle aus der Liste ausgewählt ist.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * Den ausgewählten/aktuellen Listeneintrag.
	 */
	private int mFirstVisiblePosition = ListView.INVALID_POSITION;
	
	/**
	 * Ein Dummy Callbacks Objekt, dass nur <tt>NOP</tt> ausführt.
	 */
	private static final Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onBaustelleItemSelected(final Baustelle baustelle) {
		}

		@Override
		public void refreshBaustellen() {
			
		}

	};

	private BaustellenArrayAdapter adapter;

	/**
	 * Der Receiver, mit dem die Ergebnisse vom {@link BaustellenService} empfangen werden können
	 */
	private final BaustellenReceiver baustellenReceiver = new BaustellenReceiver();
	
	/**
	 * Das Sortierungsobjekt, welches das {@link #adapter} nutzt um die Baustellen zu sortieren
	 */
	private Comparator<Baustelle> sorter;

	/**
	 * Eine Callback-Schnittstelle, welches eine Activity implementiert, um von diesem
	 * Fragment Baustellenauswahlereignisse zu empfangen
	 */
	public interface Callbacks {
		/**
		 * Callback für wenn eine Baustelle ausgewählt ist.
		 */
		void onBaustelleItemSelected(Baustelle baustelle);
		
		/**
		 * Anfordern von Baustelleninformationen. Es soll sichergestellt sein, dass es bei mehrfachem Aufruf nur zu einem Aufruf des
		 * entsprechenden WebServices kommt
		 */
		void refreshBaustellen();
	}

	/**
	 * The list stays hidden until the first data arrives, so the progress view shows instead of an
	 * empty list.
	 */
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);
		
		adapter = new BaustellenArrayAdapter(getActivity());
		setListAdapter(adapter);
		setListShown(false);
		
	}

	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Behandle das Auswählen des Eintrags in der Aktionsleiste
        switch (item.getItemId()) {
            case R.id.action_baustellen_sort:
            	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            	builder.setTitle(R.string.sortierung_nach_);
            	builder.setItems(R.array.baustellen_sortierungen, new BaustellenSortierenOnClickListener());
            	builder.create().show();
                return true;

            default:
                // Wenn wir dieses Element hier nicht behandeln konnten, behandeln
                // wir es in der Elternklasse.
                return super.onOptionsItemSelected(item);
        }
    }

	@Override
	public void onViewCreated(@NonNull final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setEmptyText("Es konnten keine Informationen zu den Baustellen abgerufen werden.");
		// Restauriere den zuvor ausgewählten Element-Status.
		if ((savedInstanceState != null) && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
		}
		// The swipe gesture does not load data itself. It asks the hosting activity, whose
		// contract is to start at most one web-service call however often this fires.
		final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				mCallbacks.refreshBaustellen();
			}
		};
		setOnRefreshListener(refreshListener);
		setColorScheme(R.color.color_scheme_2_1, R.color.color_scheme_2_2, R.color.color_scheme_2_3, R.color.color_scheme_2_4);
	}

	/**
	 * The host context must implement Callbacks, or attaching fails at once instead of failing
	 * later on a click or swipe.
	 */
	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);

		// Aktivitäten müssen diese Schnittstelle implementieren
		// um Ereignisse zu empfangen.
		if (!(context instanceof Callbacks)) {
			throw new IllegalStateException("Context must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) context;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// The no-op callbacks replace the activity, so a late click or refresh after detaching is
		// ignored and there is no null check.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onListItemClick(final ListView listView, final View view, final int position, final long id) {
		super.onListItemClick(listView, view, position, id);

		final Object listItem = listView.getItemAtPosition(position);
		if (listItem instanceof Baustelle) {
			// This stores the first visible row, not the clicked row. It is used to restore the
			// scroll position after reloads and recreation.
			mFirstVisiblePosition = listView.getFirstVisiblePosition();

			// Benachrichtige den aktiven Callback über die ausgewählte Baustelle
			mCallbacks.onBaustelleItemSelected((Baustelle) listItem);
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mFirstVisiblePosition != ListView.INVALID_POSITION) {
			// Stelle sicher, dass die ausgewählte Position auch gespeichert wird.
			outState.putInt(STATE_ACTIVATED_POSITION, mFirstVisiblePosition);
		}
	}

	/**
	 * Wählt das entsprechende {@code position}-Element in der Liste aus.
	 * 
	 * @param position
	 */
	private void setActivatedPosition(final int position) {
		// INVALID_POSITION only records that nothing is remembered; it is never passed to
		// setSelection.
		if (position != ListView.INVALID_POSITION) {
			getListView().setSelection(position);
		}

		mFirstVisiblePosition = position;
	}

	/**
	 * A null collection means no data is available yet. The list is still revealed so the empty
	 * text appears instead of the progress view. Only a non-null collection replaces the adapter
	 * contents.
	 */
	private void onLoadFinished(final Collection<Baustelle> loadedBaustellen) {
		if (loadedBaustellen == null) {
			if (isResumed()) {
				// Zeige die Baustellenliste an, auch wenn kein Ergebnis vorliegt.
				setListShown(true);
			} else if (isVisible()) {
				// Wenn der Benutzer die Baustellenanzeige sieht, dann wollen wir überhaupt kein
				// Übergangs-Feedback zeigen.
				setListShownNoAnimation(true);
			}
		} else {

			// Clear before adding so a reload replaces the old entries instead of appending
			// duplicates.
			adapter.clear();
			adapter.addAll(loadedBaustellen);
			// The last chosen order is kept across reloads. While none has been chosen, the
			// service order is shown.
			if(sorter!=null){
				adapter.sort(sorter);
			}
			// Der Listen-Adapter enthält die Daten nun, also zeigen wir jetzt die
			// Baustellenliste/-Daten an.
			if (isResumed()) {
				setListShown(true);
			} else if (isVisible()) {
				// Wenn der Benutzer die Baustellenanzeige sieht, dann wollen wir überhaupt kein
				// Übergangs-Feedback zeigen.
				setListShownNoAnimation(true);
			}
			
			// Scrolling back must come after the new data is in the adapter, or the position would
			// point into the old list.
			setActivatedPosition(mFirstVisiblePosition);
		}
		setRefreshing(false);
	}
	
	@Override
	public void onPause() {
		// Unregister before super.onPause so no broadcast reaches a paused fragment. This pairs
		// with the registration in onResume.
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(baustellenReceiver);
		super.onPause();
	}

	@Override
	public void onResume() {

		// für den Fall, das die Baustellendaten vor Erstellung des Fragments geladen wurden...
		final Collection<Baustelle> baustellen = BaustellenService.getBaustellen();
		// This runs before the receiver is registered, so data loaded while the fragment was not
		// listening is still shown.
		onLoadFinished(baustellen);		

		final IntentFilter mBaustellenIntentFilter = new IntentFilter(BaustellenService.BAUSTELLEN_BROADCAST_ACTION);
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(baustellenReceiver, mBaustellenIntentFilter);
		super.onResume();

	}
	
	private final class BaustellenReceiver extends BroadcastReceiver {
		
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The service sends the list as a serializable extra. A null list is passed on and
			// handled like "no data".
			final ArrayList<Baustelle> baustellen = (ArrayList<Baustelle>) intent.getExtras().get(BaustellenService.BAUSTELLEN_STATUS);
			Log.d("BaustellenService", "neue Baustellendaten im BaustellenListFragment");
			onLoadFinished(baustellen);
		}

		
		
	}
	
	private final class BaustellenSortierenOnClickListener implements DialogInterface.OnClickListener{

		@Override
		public void onClick(final DialogInterface dialog, final int selection) {
			final Resources res = getResources();
			final String[] sortierungen = res.getStringArray(R.array.baustellen_sortierungen);
			// The choice is matched by its displayed text, so the array entries must equal these
			// string resources exactly. If nothing matches, the previous sorter stays in place.
			if(res.getString(R.string.strasse).equals(sortierungen[selection])){
				sorter = new StrassenSorter();
			}else
			if(res.getString(R.string.entfernung).equals(sortierungen[selection])){
				sorter = new EntfernungsSorter();
			}else
			if(res.getString(R.string.datum).equals(sortierungen[selection])){
				sorter = new BaubeginnSorter();
			}
			adapter.sort(sorter);
		}
		
	}
	
	/**
	 * Entries flagged isVorBauBeginnHinweisen always come first. Within each group, entries are
	 * ordered by street name.
	 */
	private static final class StrassenSorter implements Comparator<Baustelle>{

		@Override
		public int compare(final Baustelle lhs, final Baustelle rhs) {
			int result=0;
			if(lhs.isVorBauBeginnHinweisen()&&!rhs.isVorBauBeginnHinweisen())
			{
				result=-1;
			}
			else if(!lhs.isVorBauBeginnHinweisen()&&rhs.isVorBauBeginnHinweisen())
			{
				result=1;
			}else{
				result = LexiComparator.getInstance().compare(lhs.getStrasse(), rhs.getStrasse());
			}
			return result;
		}

	}
	
	/**
	 * Flagged entries come first, then by start date ascending; an unknown start date comes last.
	 */
	private static final class BaubeginnSorter implements Comparator<Baustelle>{

		@Override
		public int compare(final Baustelle lhs, final Baustelle rhs) {
			int result=0;
			if(lhs.isVorBauBeginnHinweisen()&&!rhs.isVorBauBeginnHinweisen())
			{
				result=-1;
			}
			else if(!lhs.isVorBauBeginnHinweisen()&&rhs.isVorBauBeginnHinweisen())
			{
				result=1;
			}else if(lhs.getBeginn() == null || rhs.getBeginn() == null){
				result = Boolean.compare(lhs.getBeginn() == null, rhs.getBeginn() == null);
			}else{
				result = lhs.getBeginn().compareTo(rhs.getBeginn());
			}
			return result;
		}

	}

	
	/**
	 * Flagged entries come first, then by distance ascending.
	 */
	private static final class EntfernungsSorter implements Comparator<Baustelle>{

		@Override
		public int compare(final Baustelle lhs, final Baustelle rhs) {
			if(lhs.isVorBauBeginnHinweisen()&&!rhs.isVorBauBeginnHinweisen())
			{
				return -1;
			}
			if(!lhs.isVorBauBeginnHinweisen()&&rhs.isVorBauBeginnHinweisen())
			{
				return 1;
			}
			
			// Baustellen ohne bekannte Entfernung werden hinter
			// Baustellen mit bekannter Entfernung einsortiert.
			
			final Float lhsEntfernung = lhs.getEntfernungZumStandort();
			final Float rhsEntfernung = rhs.getEntfernungZumStandort();
			
			// A null distance sorts after any known one, for example (1.5, null) gives -1 and
			// (null, null) gives 0.
			if((lhsEntfernung != null) && (rhsEntfernung != null)){
				return Float.compare(lhsEntfernung, rhsEntfernung);
			}else if(rhsEntfernung != null){
				return 1;
			}else if(lhsEntfernung == null){
				return 0;
			}else return -1;
			
			
		}

	}
}
