/*
 * Shows the master data of one construction site (street, direction, begin, end and description)
 * from the Baustelle passed as ARG_BAUSTELLE. Its button opens the site's diary either inside the
 * current activity or in a BaustellenDetailsActivity. The button is enabled only when the site has
 * a last diary entry.
 */
package de.dalrenex.baustellen;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.dalrenex.R;
import de.dalrenex.baustellen.data.Baustelle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

public class BaustellenInfoFragment extends Fragment
{
    public static final String ARG_BAUSTELLE = "baustelle";
    private Baustelle mItem;
    private Timer imageRefreshTimer;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without this argument mItem stays null, and onCreateView fails on its first access.
        if (getArguments().containsKey(ARG_BAUSTELLE))
        {
            mItem = (Baustelle) getArguments().get(ARG_BAUSTELLE);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_baustelle_info, container, false);

        // Daten anzeigen
        TextView textViewStrasse = rootView.findViewById(R.id.textViewStrasse);
        textViewStrasse.setText(mItem.getStrasse());

        TextView textViewRichtung = rootView.findViewById(R.id.textViewRichtung);
        textViewRichtung.setText(mItem.getRichtung());

        TextView textViewBeginn = rootView.findViewById(R.id.textViewMeldungszeitpunkt);
        Date begin = mItem.getBeginn();
        if (begin != null)
        {
            // Uses a medium date and short time in the default locale; a missing date shows the
            // unbekannt string.
            textViewBeginn.setText(SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT).format(begin));
        }
        else
        {
            textViewBeginn.setText(R.string.unbekannt);
        }

        TextView textViewEnde = rootView.findViewById(R.id.textViewEnde);
        Date ende = mItem.getEnde();
        if (ende != null)
        {
            textViewEnde.setText(SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT).format(ende));
        }
        else
        {
            textViewEnde.setText(R.string.unbekannt);
        }

        TextView textViewBeschreibung = rootView.findViewById(R.id.textViewBeschreibung);
        textViewBeschreibung.setText(mItem.getBeschreibung());

        Button buttonOpenBaustellenTagebuch = rootView.findViewById(R.id.buttonOpenBaustellenTagebuch);

        buttonOpenBaustellenTagebuch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // If the hosting activity also shows the site list, the diary fragment replaces
                // this fragment's container in place; otherwise a separate activity is started.
                // Both paths use the key "baustelle", the same value
                // BaustellenDetailsFragment.ARG_BAUSTELLE holds, so the diary finds the site.
                if (getActivity().findViewById(R.id.baustellen_list) != null)
                {
                    Bundle arguments = new Bundle();
                    arguments.putSerializable(BaustellenInfoFragment.ARG_BAUSTELLE, mItem);
                    BaustellenDetailsFragment fragment = new BaustellenDetailsFragment();
                    fragment.setArguments(arguments);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_baustelle_info, fragment).commit();
                }
                else
                {
                    Intent detailIntent = new Intent(getActivity(), BaustellenDetailsActivity.class);
                    detailIntent.putExtra(BaustellenInfoFragment.ARG_BAUSTELLE, mItem);
                    startActivity(detailIntent);
                }
            }
        });

        // Gray text marks the disabled state, so a site without a last diary entry cannot open the
        // diary.
        if (mItem.getLetzterTagebuchEintrag() != null)
        {
            buttonOpenBaustellenTagebuch.setEnabled(true);
            buttonOpenBaustellenTagebuch.setTextColor(Color.BLACK);
        }
        else
        {
            buttonOpenBaustellenTagebuch.setEnabled(false);
            buttonOpenBaustellenTagebuch.setTextColor(Color.GRAY);
        }

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // Cancels the timer, if one was created, before the view is torn down.
        if (imageRefreshTimer != null)
        {
            imageRefreshTimer.cancel();
        }
        super.onDestroyView();
    }
}
