package de.dalrenex.verkehr;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.dalrenex.R;
import de.dalrenex.verkehr.data.Verkehr;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

/**
 * A fragment representing a single Verkehr detail screen. This fragment is
 * contained in a {@link VerkehrInfoActivity}.
 */
public class VerkehrInfoFragment extends Fragment {
    /**
     * The fragment argument representing the item that this fragment represents.
     */
    public static final String ARG_VERKEHR = "verkehr";

    /**
     * The Verkehr item this fragment is presenting.
     */
    private Verkehr mItem;
    private Timer imageRefreshTimer;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public VerkehrInfoFragment() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must not be null, so the fragment has to be created with setArguments().
        // Without the key, mItem stays null.
        if (this.getArguments().containsKey(ARG_VERKEHR)) {
            this.mItem = (Verkehr) this.getArguments().get(ARG_VERKEHR);
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // mItem is used without a null check below, so ARG_VERKEHR has to be supplied.
        final View rootView = inflater.inflate(R.layout.fragment_verkehr_info, container, false);

        final TextView textViewStrasse = rootView.findViewById(R.id.textViewStrasse);
        textViewStrasse.setText(this.mItem.getStrasse().getName());

        final TextView textViewRichtung = rootView.findViewById(R.id.textViewRichtung);
        textViewRichtung.setText(this.mItem.getStrasse().getSegment());

        final TextView textViewBeginn = rootView.findViewById(R.id.textViewMeldungszeitpunkt);
        final Date begin = this.mItem.getMeldungszeitpunkt();
        if (begin != null) {
            // Medium date plus short time in the default locale. A missing report time shows the
            // "unbekannt" string.
            textViewBeginn.setText(SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT).format(begin));
        } else {
            textViewBeginn.setText(R.string.unbekannt);
        }

        final TextView textViewBeschreibung = rootView.findViewById(R.id.textViewBeschreibung);
        textViewBeschreibung.setText(this.mItem.getText());


        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The timer is only cancelled if one was created. Cancelling stops pending tasks from
        // touching the destroyed view.
        if (imageRefreshTimer != null) {
            imageRefreshTimer.cancel();
        }
        super.onDestroyView();
    }
}
