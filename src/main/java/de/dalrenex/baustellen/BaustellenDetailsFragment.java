/*
 * Lists the diary entries of one construction site, newest first. onCreate takes the Baustelle
 * from the arguments, onActivityCreated installs a BaustellenDetailsArrayAdapter with the list
 * hidden, and onViewCreated starts a background task. That task uses the entries already on the
 * Baustelle or fetches them with BaustellenXMLParser. Back on the main thread, the result fills
 * and sorts the adapter and reveals the list; an empty result shows a toast and, in the standalone
 * activity, leaves the screen. onDestroy cancels any image downloads.
 */
package de.dalrenex.baustellen;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import de.dalrenex.baustellen.data.Baustelle;
import de.dalrenex.baustellen.data.BaustellenTagebuchEintrag;
import de.dalrenex.xml.BaustellenXMLParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class BaustellenDetailsFragment extends ListFragment
{
    public static final String ARG_BAUSTELLE = "baustelle";
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    private Baustelle baustelle;
    private BaustellenDetailsArrayAdapter adapter;
    /**
     * INVALID_POSITION means no row is activated; only other values are saved and restored.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        this.adapter = new BaustellenDetailsArrayAdapter(getActivity());
        setListAdapter(this.adapter);
        // Shows the ListFragment's progress indicator until onLoadFinished reveals the list.
        setListShown(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null, so the fragment has to be created with an arguments
        // bundle, as both places that create it here do.
        if (getArguments().containsKey(ARG_BAUSTELLE))
        {
            this.baustelle = (Baustelle) getArguments().get(ARG_BAUSTELLE);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION))
        {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }

        // A new task is created on every view creation, because an AsyncTask instance can run only
        // once.
        BaustellenTagebuchEintraegeTask task = new BaustellenTagebuchEintraegeTask();
        task.execute(this.baustelle);
    }

    private void onLoadFinished(List<BaustellenTagebuchEintrag> eintraege)
    {
        // The task always delivers a list, possibly empty, so this check only guards other
        // callers.
        if (eintraege != null)
        {
            this.adapter.clear();
            this.adapter.addAll(eintraege);
            // Sorting also clears the adapter's cached rows.
            this.adapter.sort(new BaustellenTagebuchEintragComparator());

            // The list should now be shown.
            if (isResumed())
            {
                setListShown(true);
            }
            else if (isVisible())
            {
                setListShownNoAnimation(true);
            }

            if (eintraege.isEmpty())
            {
                if (isAdded())
                {
                    getLoaderManager().destroyLoader(0);
                    String toastText = "Es konnten keine Informationen zu der Baustelle von strassen-sh.de abgerufen werden.\n" +
                            "Bitte versuchen Sie es sp\u00e4ter nocheinmal.";
                    Toast messageToast = Toast.makeText(getActivity(),
                            toastText,
                            Toast.LENGTH_LONG);
                    messageToast.setGravity(Gravity.CENTER, 0, 0);
                    messageToast.show();
                    // Only the standalone details activity is closed; when another activity hosts
                    // this fragment, the empty list stays.
                    if (getActivity() instanceof BaustellenDetailsActivity)
                    {
                        getActivity().onBackPressed();
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != AbsListView.INVALID_POSITION)
        {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    public void setActivateOnItemClick(boolean activateOnItemClick)
    {
        this.getListView().setChoiceMode(
                activateOnItemClick ? AbsListView.CHOICE_MODE_SINGLE : AbsListView.CHOICE_MODE_NONE);
    }

    private void setActivatedPosition(int position)
    {
        // Clearing unchecks the previously activated row before that position is overwritten.
        if (position == ListView.INVALID_POSITION)
        {
            this.getListView().setItemChecked(mActivatedPosition, false);
        }
        else
        {
            this.getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        adapter.cancelDownload();
    }

    /**
     * Newest first, because o2 is compared with o; entries without a date come last.
     */
    private class BaustellenTagebuchEintragComparator implements Comparator<BaustellenTagebuchEintrag>
    {
        @Override
        public int compare(BaustellenTagebuchEintrag o, BaustellenTagebuchEintrag o2)
        {
            Date erstellungszeitpunkt = o.getErstellungszeitpunkt();
            Date erstellungszeitpunkt2 = o2.getErstellungszeitpunkt();

            // With both dates present the arguments are swapped. Otherwise Boolean.compare(true,
            // false) is 1, so an entry without a date sorts after one with a date, and two undated
            // entries compare equal.
            if (erstellungszeitpunkt != null && erstellungszeitpunkt2 != null)
                return erstellungszeitpunkt2.compareTo(erstellungszeitpunkt);
            else
                return Boolean.compare(erstellungszeitpunkt == null, erstellungszeitpunkt2 == null);
        }
    }

    private class BaustellenTagebuchEintraegeTask extends AsyncTask<Baustelle, Void, List<BaustellenTagebuchEintrag>>
    {
        @Override
        protected List<BaustellenTagebuchEintrag> doInBackground(Baustelle... baustellen)
        {
            List<BaustellenTagebuchEintrag> result = new ArrayList<>();

            if (baustellen != null)
            {
                // Only the first site passed to execute is used; onViewCreated passes exactly one.
                Baustelle ersteBaustelle = baustellen[0];

                // The parser is used only when the site has no entries yet. The fetched list is
                // stored on the Baustelle object, so later loads of that object skip the download.
                if (ersteBaustelle.getBaustellenTagebuchEintraege() == null
                        || ersteBaustelle.getBaustellenTagebuchEintraege().isEmpty())
                {
                    BaustellenXMLParser parser = new BaustellenXMLParser();
                    try
                    {
                        List<BaustellenTagebuchEintrag> eintraege = parser.findBaustellenTagebuchEintraege(ersteBaustelle);
                        ersteBaustelle.setBaustellenTagebuchEintraege(eintraege);
                    }
                    catch (XmlPullParserException | IOException e)
                    {
                        // A parse or IO error leaves the site's entries as they were, and the
                        // result may stay empty.
                        e.printStackTrace();
                    }
                }

                // Nach einem Fehler beim Laden kann die Liste fehlen
                if (baustelle.getBaustellenTagebuchEintraege() != null)
                {
                    // Reads the fragment's baustelle field, which is the same object passed to
                    // execute in onViewCreated.
                    result.addAll(baustelle.getBaustellenTagebuchEintraege());
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<BaustellenTagebuchEintrag> result)
        {
            super.onPostExecute(result);
            // Runs on the main thread, where touching the adapter and views is allowed.
            BaustellenDetailsFragment.this.onLoadFinished(result);
        }
    }
}
